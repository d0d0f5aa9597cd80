/*
 * Keeps a customer's signed-up functions in ffunc_ctl in step with each request, checks customer
 * registration and the bank-wide daily limit, and logs function changes to ffunc_chg_rec. Every
 * method builds its SQL as text and runs it through the inherited executeQueryByPK,
 * executeQueryByList or executeSql on the connection given to the constructor. The main path is
 * updateUserFunc: status "1" finds the institution's function group, works out a signing date and
 * then updates or inserts the row, and status "0" only updates it. updateMinDate then copies the
 * earliest enabled date onto fuser_info and asks Global to refresh the customer record.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * DAC业务功能相关
 */
public class ywqt993400db extends BaseDatabase
{
    public ywqt993400db(Connection iConnection)
    {
        super(iConnection);
    }
    
    /**
     * Field initializers run after super(iConnection), so getConnection() here already returns the
     * connection passed to the constructor; g shares it for the system-parameter lookup and the
     * customer-info refresh.
     */
    Global g=new Global(getConnection());  
    /**
	 * 查询客户状态
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public HashMap getUserStatus(String user_id) throws Exception{
		// Returns null when no fuser_info row matches (customer not registered); otherwise returns
		// a map with only status, mb_num and reg_jgm, read from the row as stored.
		String strsql = "select * from fuser_info where user_id = '"+escapeSql(user_id)+"'";
		CustomRow cr = (CustomRow) executeQueryByPK(strsql,getConnection());
		if (cr == null) {
			return null; //客户未注册
		}
		
		HashMap hm = new HashMap();
		hm.put("status", cr.getColValue("status"));
		hm.put("mb_num", cr.getColValue("mb_num"));
		hm.put("reg_jgm", cr.getColValue("reg_jgm"));
		
		return hm;
	}
	
	/**
	 * 查询客户是否存在
	 */
	public boolean checkUserId(String user_id) throws Exception{
		// True as soon as executeQueryByPK returns any row for the id; only the user_id column is
		// selected.
		String strsql = "select user_id from fuser_info where user_id = '"+user_id+"'";
		CustomRow cr = (CustomRow) executeQueryByPK(strsql,getConnection());
		if (cr == null) {
			return false; //客户未注册
		}
		return true;
	}
	
	/*
	 * 检查交易限额是否小于银行一天的交易限额
	 * @param dayLimit : 日交易限额
	 * return true(小于等于)  false(超出)
	 */
	public boolean checkLimit(String dayLimit) throws Exception{
        
        // The bank limit comes from the TranDayLimit system parameter; a missing or non-numeric
        // value makes parseDouble throw before any comparison.
        double bankLimt=Double.parseDouble(g.getSysParaByString("TranDayLimit"));//从后台参数表中获取的一天的交易限额
        //去掉小数部分后再比较
        if(dayLimit.indexOf(".")!=-1){
        	// The fraction is cut off, not rounded: "1500.99" becomes "1500", so with a bank limit
        	// of 1500 it passes, while "1501" fails. A value such as ".5" leaves an empty string,
        	// which parseDouble rejects with NumberFormatException.
        	dayLimit = dayLimit.substring(0,dayLimit.indexOf("."));            	
        }
        if(Double.parseDouble(dayLimit)<=bankLimt)//银行限制一天的限额，小于这个金额时，可以开通，大于这个金额时，不能开通
        {
            return true;
        }
        return false;
    }
	
	/*
	 * 变更功能状态
	 * return true(成功)    false(失败)
	 */
	public boolean updateFunc_ctl(HashMap hm) throws Exception {
		// The row is keyed by user_id and tran_code, with tran_code taken from the func_code
		// entry. status is parsed as an int and both limits as floats, so a non-numeric entry
		// throws before the SQL runs. The result is whatever executeSql reports.
		String sql="update ffunc_ctl set status = "+Integer.parseInt(hm.get("status").toString())
											+",tran_limit = "+Float.parseFloat(hm.get("tran_limit").toString())
											+",day_limit = "+Float.parseFloat(hm.get("day_limit").toString()) 
											+" where user_id = '"+hm.get("user_id").toString()
											+"' and tran_code = '"+hm.get("func_code").toString()+"'";
		boolean result=executeSql(sql,getConnection());
		return result;
	}
	
	/**
     * 判断用户的功能是否存在
     * @param user_id 客户号
     * @param trancode 交易码
     * @return true  功能存在
     *         false 功能不存在
     */
    public boolean checkUserFuncCtl(String user_id,String trancode) throws Exception{
    	String sql="select user_id from ffunc_ctl where user_id = '"+user_id+"' and tran_code = '"+trancode+"'";
		CustomRow cr = (CustomRow) executeQueryByPK(sql,getConnection());
		if (cr == null) {
			return false; 
		}
		return true;
    }
    
	public boolean insertFunc_ctl(HashMap hm)throws Exception{
		// A positional insert with no column list, so the eight values must follow the table's
		// column order: pk1, user_id, mb_num, tran_code, status, tran_limit, day_limit,
		// valid_date. Here tran_code is parsed as an integer and written unquoted.
		String sql="Insert Into ffunc_ctl values('"+hm.get("pk1").toString()+
										"','"+hm.get("user_id").toString()+
										"','"+hm.get("mb_num").toString()+
										"',"+Integer.parseInt(hm.get("tran_code").toString())+
										","+Integer.parseInt(hm.get("status").toString())+
										","+Float.parseFloat(hm.get("tran_limit").toString())+
										","+Float.parseFloat(hm.get("day_limit").toString())+
										",'"+hm.get("valid_date").toString()+"')";
        boolean result = executeSql(sql,getConnection());	
        return result;
	}
	
	public void updateMinDate(String userId,String mbnum)throws Exception{
		// Takes the earliest valid_date among this user's enabled (status = 1) functions for the
		// given mobile number.
		String sql="select min(valid_date) from ffunc_ctl where user_id = '"+userId+"' and mb_num ='"+mbnum+"' and status = 1  ";
		boolean result;
		String date;
		CustomRow cr = (CustomRow) executeQueryByPK(sql,getConnection());
		if (cr == null || cr.size() == 0) {
			// An empty result and a failed update both raise error 5000, so fuser_info and the
			// central refresh are reached only when both steps work.
			throw new MBException(5, "5000", "",getConnection());
		}
		date=cr.getColValue(1).toString();
		sql="update fuser_info set valid_date = '"+date+"' where user_id = '"+userId+"'";
		result=executeSql(sql,getConnection()); 
		if(!result){
			throw new MBException(5, "5000", "",getConnection());
		}
		//调用中心刷客户信息表
		g.updateUserInfoDac(userId);
	}
	
	/*
	 * 维护客户签约交易功能表
	 */
	public boolean updateUserFunc(HashMap hm)throws Exception{
		// status "1" runs the full enable path, "0" only updates the existing row through
		// updateFunc_ctl, and any other value writes nothing and returns false. The date is taken
		// once, as yyyy-MM-dd, and used as the fallback for every date comparison below.
		String status=hm.get("status").toString();
		boolean flag=false;
		String today="";
		//取系统日期
	    today=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
	    
		if(status.equals("1")){
			 String userId=escapeSql(hm.get("user_id").toString());
			 String funcCode=escapeSql(hm.get("func_code").toString());
			 String sql="";
			 //取客户信息主表
			 sql="select * from fuser_info where user_id = '"+userId+"'" ; 
			 // The fifth and sixth characters of fuser_info.status give the fcharge_set TARGET and
			 // mode, so status must be at least six characters long. The institution is the group
			 // institution that fm_jgm maps from the customer's reg_jgm.
			 CustomRow crUser = (CustomRow) executeQueryByPK(sql,this.getConnection());
			   
		       //取机构对应交易信息
			   sql="select * from fcharge_set where " +
			   		"  TARGET = "+crUser.getColValue("status").toString().substring(4, 5)+" and mode = "
			   									+crUser.getColValue("status").toString().substring(5, 6)+" " +
			   											"and jgm = " +
			   													"( select groupjgm from fm_jgm where jgm= '"+crUser.getColValue("reg_jgm").toString()+"')" ;

			   // No charge rows for this target, mode and group gives error 2047.
			   List chargeList= executeQueryByList(sql, this.getConnection());
			   if(chargeList==null||chargeList.size()==0){
				   throw new MBException(1, "2047", "",getConnection());
			   }

			   String dbFunc="";
			   //循环取出机构交易组,
			   for(int i=0;i<chargeList.size();i++){
				   // The first item that contains funcCode as a substring is taken, and it is
				   // later placed directly inside an IN (...) list. It must therefore be a list of
				   // codes that SQL accepts; if no item matches, error 2048 carries funcCode.
				   String item=((CustomRow) chargeList.get(i)).getColValue("item").toString();
					if(item.indexOf(funcCode)!=-1){
						dbFunc=item;
						break;
					}
			   }
			   if("".equals(dbFunc)){
				   throw new MBException(1, "2048", funcCode, getConnection());
			   }
			   String validDate_max="";
			   String validDate="";
			   //取当前功能的签约日期
				sql=
					 "SELECT valid_date FROM ffunc_ctl " +
					 "WHERE user_id = '"+userId+"' " +
					 "and tran_code = '"+funcCode+"'";
				String validDate_me="";
				CustomRow crValidDate_me = (CustomRow) executeQueryByPK(sql,getConnection());
				// With no existing row or a blank date, this function's date defaults to today.
				if(crValidDate_me==null||crValidDate_me.getColValue(1).toString().trim().equals("")){
					validDate_me=today;
				}else{
					validDate_me=crValidDate_me.getColValue(1).toString().trim();
				}
			   //根据来源取出启用客户的最大签约日期
				sql="select max(valid_date) from ffunc_ctl where user_id = '"+userId+"' and tran_code in ("+dbFunc+") and tran_code !='"+funcCode+"'";
				// Takes the latest date among the other codes in the same group, leaving out
				// funcCode itself; with no such rows or a blank result it defaults to today.
				CustomRow crValidDate = (CustomRow) executeQueryByPK(sql,getConnection());	
				if(crValidDate==null||crValidDate.getColValue(1).toString().trim().equals("")){
					validDate_max=today;
				}else{
					validDate_max=crValidDate.getColValue(1).toString();
				}
				//校验当前请求功能的签约日期是否小于当前系统日期
				//不带功能时,日期为最大的时候,一定大于等于当前日期
				if(CalendarUtil.compareDate(validDate_max, today, "yyyy-MM-dd")>=0){
					//如果修改后，当前功能的日期大于等于当前系统日期，则取当前记录签约日期；否则取客户启用的最大签约日期
					if(CalendarUtil.compareDate(validDate_me, today, "yyyy-MM-dd")>=0){
						//表中的值大就取大的值
						if(CalendarUtil.compareDate(validDate_me, validDate_max, "yyyy-MM-dd")>=0){
							// The group date and this function's date are both today or later, so
							// the later of the two is kept, e.g. group date two days ahead and own
							// date five days ahead keeps the own date.
							validDate=validDate_me;
						}else{
							validDate=validDate_max;
						}
					}else{
						// This function's date is already past but the group date is not, so the
						// group date is used.
						validDate=validDate_max;
					}
				}else{
					if(CalendarUtil.compareDate(validDate_me, today, "yyyy-MM-dd")<0){
						// The group date is in the past: a past own date is raised to today, and a
						// future own date is kept.
						validDate=today;
					}else{
						validDate=validDate_me;
					}
				}
				
				//如果功能存在,就更新对应功能的信息,否则插入一笔数据
				if(checkUserFuncCtl(userId,funcCode)){
					// An existing row has its date, status and limits overwritten. Otherwise a row
					// is inserted in the same eight-column order as insertFunc_ctl, but with
					// funcCode written as a quoted string.
					sql = 
						"update ffunc_ctl set valid_date = '"+validDate+"'," +
											"status = "+Integer.parseInt(hm.get("status").toString())+"," +
											"tran_limit = "+Float.parseFloat(hm.get("tran_limit").toString())+"," +
											"day_limit = "+Float.parseFloat(hm.get("day_limit").toString())+" " +
																					" where user_id = '"+userId+"' and tran_code = '"+funcCode+"'";
				}else{
					sql = 
						"Insert Into ffunc_ctl values('"+hm.get("pk1").toString()+
														"','"+hm.get("user_id").toString()+
														"','"+hm.get("mb_num").toString()+
														"','"+funcCode+"'"+
														","+Integer.parseInt(hm.get("status").toString())+
														","+Float.parseFloat(hm.get("tran_limit").toString())+
														","+Float.parseFloat(hm.get("day_limit").toString())+
														",'"+validDate+"')";
												
				}
				   // A failed write raises 5000. Note that flag is never set on this path, so a
				   // successful enable still returns false.
				   if(!executeSql(sql,this.getConnection())){
					   throw new MBException(5, "5000", "",getConnection());
				   }

    	return flag;
    }else if(status.equals("0")){
    	//更新状态
    	flag=updateFunc_ctl(hm);
    }
 	// Reached for status "0", returning updateFunc_ctl's result, and for any other status,
 	// returning false.
 	return flag;
	}
	
	/**
	 * 检查客户功能变更记录表中是否有相同记录
	 * @param HashMap  hm  条件
	 * @throws Exception
	 */
	public void checkUserFuncChange(HashMap hm)throws Exception{
		// A change is logged only when ffunc_ctl holds no row that already matches the user, code,
		// status and both limits, so it has to run before the new values are written to ffunc_ctl.
		// If it ran after, the fresh row would match and nothing would be logged. The log row gets
		// a new UUID, the current date and time, the fixed value 2, the operator institution and
		// both operator fields.
		String pk1 = UuidGenerator.generate();
		String userId=escapeSql(hm.get("user_id").toString());
		String tranCode=escapeSql(hm.get("func_code").toString());
		double tranLimit=Double.parseDouble(hm.get("tran_limit").toString());
		double dayLimit=Double.parseDouble(hm.get("day_limit").toString());
		String status=String.valueOf(Integer.parseInt(hm.get("status").toString()));
		String operJgm=escapeSql(hm.get("oper_jgm").toString());
		String oper_gy1=escapeSql(hm.get("oper_gy1").toString());
		String oper_gy2=escapeSql(hm.get("oper_gy2").toString());
		
		//判断记录是否重复
		String sql="select * from ffunc_ctl where user_id = '"+userId+"' and tran_code = '"+tranCode+"'  and status = "+status
						+" and tran_limit = "+tranLimit+" and day_limit = "+dayLimit;
		CustomRow crUserFunc = (CustomRow) executeQueryByPK(sql,getConnection());
		if (crUserFunc == null) {
			//插入客户功能记录表
			sql = "insert into ffunc_chg_rec values ('"
       	 	+pk1+"','"+
       	 	userId+"','"+
       	 	CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),
		 	"yyyy-MM-dd")+"','"+
		 	CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss")+"','"+
            tranCode+"',"+
            tranLimit+","+
            dayLimit+","+
            status+",2,'"+
            operJgm+"','"+
            oper_gy1+"','"+
            oper_gy2+"')";
			// A failed log insert raises error 5000.
			if(!executeSql(sql,getConnection()))
     			throw new MBException(5, "5000", "",getConnection());
		}
		
	}
}
