/*
 * Looks up a signed user by mbs_num, changes a user's status, and clears that user's fuser_cnt
 * rows. Each method runs one SQL statement on the connection from BaseDatabase, with text quoted
 * through sqlText. None of them throws on a false executeSql result; the booleans are handed
 * straight back.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;

/**
 * ywqt981800命令数据库函数集合
 */
public class ywqt981800db extends BaseDatabase {
	/**
	 * 初始化类
	 * @param myconn 数据库连接
	 */
	public ywqt981800db(Connection myconn) {
		super(myconn);
	}

	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 检查该手机签约状态
	 * @param mbs_num
	 * @throws Exception 
	 */
	public HashMap getUserInfo(String mbs_num) throws Exception {
		
		// Only a user whose status starts with '0' matches. Otherwise the method returns null
		// rather than throwing.
		String sql = "select * from fuser_info where mbs_num = '" + sqlText(mbs_num)
		   	       + "' and substr(status,1,1) = '0'";
        
	       CustomRow cr = executeQueryByPK(sql,getConnection());
		
	       if(cr == null)
	         return null;
	       
	       HashMap hm = new HashMap();
	       hm.put("status", cr.getColValue("status"));
	       hm.put("user_id", cr.getColValue("user_id"));
	       hm.put("mb_num", cr.getColValue("mb_num"));

	       return hm;
	}

	/**
	 * 修改用户状态信息
	 * 	
	 * 
	 * @param user_id
	 * @param status
	 * @return 是否更新成功
	 * @throws Exception 
	 */
	public boolean updateUserStatus(String user_id, String status) throws Exception {
         // The result of executeSql is returned unchanged, so the caller decides what a false
         // update means.
         String sql = "update fuser_info set status = '" + sqlText(status) + "'" +
        		      "where user_id = '" + sqlText(user_id) + "'";
         
         return executeSql(sql,getConnection());
	}

	/**
	 * 清除该成员条数信息表
	 * 	
	 * 
	 * @param user_id
	 * @return 是否删除成功
	 * @throws Exception 
	 */
	public boolean deleteUserCount(String user_id) throws Exception {
		 // Removes every fuser_cnt row for the user, not just one.
		 String sql = "delete from fuser_cnt where user_id = '" + sqlText(user_id) + "'";
		 return executeSql(sql, getConnection());
	}
}
