/*
 * Supports changing a user's charging method. getPayChargeName maps a code to its display name.
 * checkTodayModifyJustOne refuses a second type-1 change on the same day by looking in
 * finfo_chg_rec. updateUserValidDate updates the user's status and, when switching from
 * per-transaction charging to monthly or yearly, also raises expired validity dates.
 * insertFinfoChgRec writes the change record that the daily check later finds. All SQL is built by
 * concatenating the arguments.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class stk1620db extends BaseDatabase
{	
	public stk1620db(Connection conn)
	{
		super(conn);
	}

	/**
	 * 获取缴费方式名称
	 * @return
	 * @throws MBException
	 */
	public String getPayChargeName(int newPayChargeNo)throws MBException{
		// Code 1 maps to monthly, 2 to yearly and 3 to per-transaction. Any other code throws
		// error 1118 instead of returning an empty string.
		String retStr = "";
		if (newPayChargeNo==1)
		{
			retStr = "按月收费";
		}
		else if (newPayChargeNo==2)
		{
			retStr = "按年收费";
		}
		else if (newPayChargeNo==3)
		{
			retStr = "按笔收费";
		}
		else 
		{
			throw  new MBException(1, "1118","",getConnection());
		}
		return retStr;
	}
	/**
	 * 判断今日只能更改一次缴费方式
	 * @throws SQLException 
	 */
	public void checkTodayModifyJustOne(String user_id,String sToday)throws SQLException,MBException
	{
      	//判断当前交易机构or用户当天改变某种服务等级的次数(1-缴费方式、2-注册渠道等级)
    	
 		 String sSql = "select pk1 from finfo_chg_rec where user_id = '"+user_id+"' and oper_date = '"+sToday+"' and type = 1";
 		 // A non-null, non-empty result means the user already has a type-1 change recorded for
 		 // sToday, so error 1120 is thrown.
 		 List list = executeQueryByList(sSql,getConnection());
 		 if(list != null && list.size() != 0)
 		 {
 		 	throw  new MBException(1, "1120","",getConnection());
 		 }

	}
	
	/**
	 * 更改个人用户状态
	 * @throws Exception 
	 */
	public void updateUserValidDate(String user_id,String today,String status,int oldChargeNo,int chargeNo)throws Exception
	{
		//	按笔转为按月、按年前更新有效期；
		if (oldChargeNo==3 && (chargeNo==1||chargeNo==2))
		{
			//更改用户有效期
    		String sSqlSelect = "select * from ffunc_ctl where user_id='"+user_id+"'";
    		// This branch runs only when the old code is 3 and the new code is 1 or 2. It loads
    		// every ffunc_ctl row for the user, one per tran_code.
    		List listUserCtl = executeQueryByList(sSqlSelect,getConnection());
    		if(listUserCtl != null && listUserCtl.size() != 0)
    		{
        		for(int i=0;i<listUserCtl.size();i++)
    	    	{
        			CustomRow cr = (CustomRow) listUserCtl.get(i);
    	        	// valid_date and tran_code are dereferenced with toString, so a null in either
    	        	// column throws.
    	        	String sValidDate = cr.getColValue("valid_date").toString();//更改用户有效期
    	        	String sTranCode = cr.getColValue("tran_code").toString();
    	        	// A negative comparison means valid_date is before today. Only those rows are
    	        	// moved to today, and later dates are kept.
    	        	if(CalendarUtil.compareDate(sValidDate,today,"yyyy-MM-dd")<0)
    		    	{		    		
    	        		// The update is keyed by both user_id and tran_code, so only that one
    	        		// function row changes.
    	        		String sSqlUpdate = "update ffunc_ctl set valid_date='"+today+"'  where user_id = '"+user_id+"' and tran_code = '"+sTranCode+"'";

    		            boolean result = executeSql(sSqlUpdate,getConnection());
    					if (!result){
    						throw  new MBException(5, "5000","",getConnection());
    					}
    	        		
    		    	} 		    	
    	    	}
    	    	
    	    	
    		}
    		//更改用户主表有效期
    		String sSqlUpdateUser = "update fuser_info set valid_date='"+today+"', status ='"+status+"' where user_id ='"+user_id+"'";

        	// After the per-function rows, the main fuser_info row gets both today's validity date
        	// and the new status.
        	boolean result = executeSql(sSqlUpdateUser,getConnection());
			if (!result){
				throw  new MBException(5, "5000","",getConnection());
			}
    	    	
		}
		else
		{
			//更改用户主表状态
			String sSqlUpdateUser = "update fuser_info set status ='"+status+"' where user_id ='"+user_id+"'";

    	// All other code combinations change only the status and leave valid_date alone.
    	boolean result = executeSql(sSqlUpdateUser,getConnection());
			if (!result){
				throw  new MBException(5, "5000","",getConnection());
			}
		}	
      //  同时更新dac表
      Global g= new Global(getConnection());
      // Both branches end by syncing the user's dac data through Global.
      g.updateUserInfoDac(user_id);

    }
	/**
	 *插入信息变更记录
	 * @throws Exception 
	 */
	public void insertFinfoChgRec(HashMap hm) throws Exception
	{
		// The insert is positional. The fourth column is always an empty string and type is
		// written unquoted. Every key must be present, because toString on a missing value throws.
		String sql = "insert into finfo_chg_rec "+
		            "values('"+UuidGenerator.generate()+"','"+hm.get("user_id").toString()+"','"+
		            hm.get("old_mbnum").toString()+"','','"+hm.get("oper_date").toString()+"','"+hm.get("oper_time").toString()+"',"+
		            hm.get("type").toString()+",'"+hm.get("oper_jgm").toString()+"','"+hm.get("oper_gy1").toString()+"','"+
                    hm.get("oper_gy2").toString()+"','"+hm.get("memo").toString()+"')";

		// A failed insert throws code 5000.
		boolean result = executeSql(sql,getConnection());
		if (!result){
		throw  new MBException(5, "5000","",getConnection());			
	    }
	}
}
