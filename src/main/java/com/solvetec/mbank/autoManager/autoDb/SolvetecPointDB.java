/*
 * Works out how many points a transaction earns from configured amount tiers, and keeps the
 * fuser_points records of granted points. getAllUserTransInfo reads one day's status-1
 * transactions. checkUserPointInfo tells whether a bill number is absent from both the live and
 * history tables, and insertUserPointInfo writes a record. getUserPoint lists records up to a
 * date, and delExportPoint copies those same records to fuser_points_hst before deleting them from
 * fuser_points. Every statement runs on the connection returned by getConnection.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

/**
 * 福汇赠送积分规则
 *
 */
public class SolvetecPointDB extends BaseDatabase{
	public SolvetecPointDB()
	{
		
	}
	/**
	 * Hands the connection to the base class, which getConnection then supplies to every query
	 * below.
	 */
	public SolvetecPointDB(Connection conn){
		super(conn);
	}
	public String getSolvetecPoint(String tranType,double tranAmt)
	{
		try
		{
	   // Thresholds and points come from two comma-separated config lists keyed by the transaction
	   // type and are paired by index, so the thresholds are expected in ascending order.
	   String[] amt=SystemConfigUtil.getConfigValue("SystemConfig.SolvetecPointCfg.cfg"+tranType+"[amt]").split(",");
	   String[] points=SystemConfigUtil.getConfigValue("SystemConfig.SolvetecPointCfg.cfg"+tranType+"[point]").split(",");
	   // Lists of different length give no result rather than pairing values wrongly.
	   if(amt.length!=points.length)
		   return null;
	   // Scans from the highest tier down and returns the first tier whose threshold the amount
	   // reaches. With amt 100,1000 and point 1,10, an amount of 500 fails 1000, meets 100 and
	   // yields "1"; an amount below 100 falls through to null.
	   for(int i=amt.length-1;i>=0;i--)
	   {
		   if(tranAmt>=Double.parseDouble(amt[i]))
			   return points[i];
	   }		
		}
		catch(Exception ex)
		{
		// Any exception, such as a non-numeric threshold, is logged and the method returns null.
		LogUtil.logError(ex.getMessage(),"err");	
		}
		return null;
	}
	
   /**
	 *查询当前通知日期中所有交易记录
	 * @param tranDate
	 * @return
	 * @throws Exception
	 */
	public List getAllUserTransInfo(String tranDate,String tranCode)throws Exception{
		// Dashes are stripped from the stored date, so tranDate must be given without dashes.
		// tranCode is placed directly inside the IN list, so it is a comma-separated list of
		// codes. Only rows with status 1 are returned.
		String sql="select * from ftrans_info where replace(tran_date,'-','') = '"+tranDate+"' "+
				   " and tran_code in ("+tranCode+")  "+
				   " and status = 1";

		return executeQueryByList(sql,getConnection());
	}
	
	/**
	 * 向用户赠送积分记录表添加记录
	 * @param userPoint
	 * @return
	 * @throws Exception
	 */
	public boolean insertUserPointInfo(HashMap userPoint)throws Exception{
		// Values are positional in table column order. tran_code, tran_amt and points are written
		// unquoted, so they must be numeric text, and a missing key throws NullPointerException
		// from toString.
		String sql="insert into fuser_points values ('"+userPoint.get("bill_no").toString()+"'"+
		",'"+userPoint.get("tran_date").toString()+"','"+userPoint.get("tran_time").toString()+"'"+
		",'"+userPoint.get("user_id").toString()+"','"+userPoint.get("mb_num").toString()+"'"+
		","+userPoint.get("tran_code").toString()+"," +userPoint.get("tran_amt").toString() +
		","+userPoint.get("points").toString()+"," +
		"'"+userPoint.get("point_date").toString()+"'," +
		"'"+userPoint.get("point_time").toString()+"'" +
		")";
		return executeSql(sql,getConnection());
		
	}
	
	
	/**
	 * 用户积分赠送信息是否已经账单号的积分赠送数据
	 * @param billid
	 * @return
	 */
	public boolean checkUserPointInfo(String billid)throws Exception{
		// Returns true only when the bill number is in neither fuser_points nor fuser_points_hst,
		// so true means the bill has not been given points yet. The history table is queried only
		// when the live table has no row.
		CustomRow cr=executeQueryByPK("select * from fuser_points where bill_no = '"+billid+"'",getConnection());
		if(cr==null){
			cr=executeQueryByPK("select * from fuser_points_hst where bill_no = '"+billid+"'",getConnection());
			if(cr==null)
				return true;
		}
		else
			return false;
		return false;
	}
	
	
	/**
	 * 查询到今天积分都可兑换现金
	 * @param date
	 * @return
	 * @throws Exception
	 */
	public List getUserPoint(String date) throws Exception{
		// point_date is compared as text, so date must use the same format as the stored values.
		String sql="select * from fuser_points where point_date <= '"+date+"'";
		return executeQueryByList(sql,getConnection());
	}
	
	/**
	 * 删除最后一条清算之前的所有兑换积分信息
	 */
	public boolean delExportPoint(String date) throws Exception{
		boolean flag=false;
		// Rows are copied to the history table first so that the delete does not lose them; if the
		// copy fails, nothing is deleted and false is returned.
		String sql="insert into fuser_points_hst select * from fuser_points where point_date <= '"+date+"'";
		flag=executeSql(sql,getConnection());
		if(!flag)
		{
			return false;
		} 
		// Uses the same condition as the copy, so the deleted rows are the ones just archived.
		sql="delete from fuser_points where point_date <= '"+date+"'"; 
		flag=executeSql(sql,getConnection());
		if(!flag)
		{
			return false;
		} 		
		return flag;
	}
	
	public static void main(String[] args)
	{
		SolvetecPointDB test=new SolvetecPointDB();
		try
		{
		// Manual check that prints the points for type 6410 and an amount of 100000, using the
		// no-argument constructor.
		System.err.println("result="+test.getSolvetecPoint("6410",100000)+"分");
		}catch(Exception e) {e.printStackTrace();}
	}
}
