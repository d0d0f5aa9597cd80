/*
 * Checks and updates a single user's records across fuser_info, ffunc_ctl, facct_reg and
 * fuser_info_bc, building each SQL string by concatenating esc-quoted values. The lookups return a
 * boolean, a column value or null. The writes set a close date and status on the user and set
 * status 0 in ffunc_ctl and facct_reg, throwing MBException when executeSql reports false.
 * checkCorUserId looks through fuser_info_bc for users linked by cor_userid.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;

public class ywqt993300db extends BaseDatabase {
	
	public ywqt993300db(Connection conn) {
		super(conn);
	}
	
	/**
	 * Parsed at construction, after super(conn) returns; a non-numeric RespCode_fail makes
	 * construction throw.
	 */
	int errNum = Integer.parseInt(ywqtCommand.RespCode_fail);
	/**
	 * Built on this instance's connection and used only after the close-status update succeeds.
	 */
	Global g = new Global(getConnection());
	
	/**
	 * 单引号加倍，使值可安全放入 SQL 字符串字面量
	 * @param value
	 * @return
	 */
	private static String esc(String value)
	{
		// Doubles single quotes, so O'Neil becomes O''Neil, and passes null through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 判读当前用户信息是否存在
	 * @param userId  user_id
	 * @return
	 * @throws Exception
	 */
	public boolean checkUserId(String userId) throws Exception
	{
		String sql = "Select * from fuser_info where user_id = '"+esc(userId)+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// Any row counts, whatever its status.
		if(cr != null)
			return true;
		return false;
		
	}
	/**
	 * 获取当前用户的用户状态
	 * @param userId user_id
	 * @return
	 * @throws Exception
	 */
	 public String getUserStatus(String userId)throws Exception
	 {
			String sql = "Select status from fuser_info where user_id = '"+esc(userId)+"'";
			CustomRow cr = executeQueryByPK(sql, getConnection());
			// cr is read without a null check, so the user must exist; checkUserId can confirm
			// that first.
			return (String)(cr.getColValue("status"));
	 }
	 
	 /**
	  * 获取当前用户注册机构码
	  * @param user_id
	  * @return
	  * @throws Exception
	  */
	 public String getUserRegJgm(String user_id)
	 		throws Exception
	 {
			String sql = "Select reg_jgm From fuser_info where user_id = '"+esc(user_id)+"'";
			CustomRow cr = executeQueryByPK(sql, getConnection());
			// Same precondition as getUserStatus: an unknown user_id leaves cr null.
			return (String)(cr.getColValue("reg_jgm"));
			 
	 }
 
	
	 /**
	  * 更新用户信息注销状态
	  * @param hm
	  * @throws Exception
	  */
	 public void  updateUserInfo(HashMap hm)
	 		throws Exception
	 {
		   // close_date and status must be in hm, as toString on a missing key throws before the
		   // update. user_id goes through String.valueOf, so a missing id is written as the text
		   // null.
		   String sql = "Update fuser_info set close_date = '"+esc(hm.get("close_date").toString())
		   									+"' , status = '"+esc(hm.get("status").toString())
		   									+"' where user_id = '"+esc(String.valueOf(hm.get("user_id")))+"'";
		   boolean result = executeSql(sql, getConnection());
			if(!result)				
			  throw new MBException(5, "5000", "", getConnection());
			// Reached only after a successful update. Here user_id is read with toString, so it
			// must be present.
			if(result)
				g.updateUserInfoDac(hm.get("user_id").toString());
			
	 }
	 /**
	  * 从FUSER_INFO表 中查询动户的手机信箱
	  * @param user_id
	  * @return
	  * @throws Exception
	  */
	public String getUserMbNumber(String user_id)
		 throws Exception
	 {
		CustomRow cr ;
		String sql = "select mb_num from fuser_info where user_id = '"+esc(user_id)+"'";
		cr = executeQueryByPK(sql, getConnection());
		// Unlike getUserStatus, an unknown user gives null instead of an exception.
		if(cr == null)    //该用户不存在
		  return null;
		return (String)(cr.getColValue("mb_num"));
	 }
	 /**
	  * 用户中心的状态置为无效
	  * @param user_id
	  * @throws Exception
	  */
	 public void upffunc_ctl(String user_id)
	 		throws Exception
	 {
		 // Sets status 0 on every ffunc_ctl row of the user, whatever its current status.
		 String sql = "update ffunc_ctl set status = 0 where user_id = '"+esc(user_id)+"'";
		 boolean result = executeSql(sql, getConnection());
		 if(!result)
			 throw new MBException(5, "5000", "", getConnection());  	 		 
		
	 }
	 /**
	  * 将该用户名下的可用资金账户置为无效
	  * @param user_id
	  * @throws Exception
	  */
	 public void upfacct_reg(String user_id)
	 		throws Exception
	 {
		 // Every facct_reg row of the user gets status 0, not only those at status 1.
		 String sql = "update facct_reg set status = 0 where user_id = '"+esc(user_id)+"'";
		 boolean result = executeSql(sql, getConnection());
		 if(!result)				
		 	throw new MBException(5, "5000", "", getConnection());  	
	 }
	 /**
	  * 检查合作用户下是否有可用的子账户
	  * @param UserId
	  * @return
	  * @throws Exception
	  */
	public boolean checkCorUserId(String  UserId)
			 throws Exception
	{
		// Counts users linked to UserId through fuser_info_bc.cor_userid whose own status starts
		// with 0.
		String sql = "Select count(*) as c From fuser_info Where user_id in"
								 +"(select user_id from fuser_info_bc " 
								 +"where cor_userid = '"+esc(UserId)+"') " 
								 +"and substr(status,1,1) = '0'";		
		CustomRow cr = executeQueryByPK(sql, getConnection());
		 // Returns true only when that count is 0; a single linked user whose status starts with 0
		 // gives false.
		 if(Integer.parseInt(cr.getColValue("c").toString())> 0)
				 return false;
		 return true;
		
	}

}
