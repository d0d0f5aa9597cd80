/*
 * Handles wrong-password records in FPWD_WRG_REC. getUserRegJgm lists affected users with their
 * reg_jgm, getUserWrgCount counts one user's records, and clearFpwdWrgRec deletes them.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.SQLException;
import java.util.List;

public class autoClearDataDb extends BaseDatabase{

	/**
	 * 清除错误密码记录
	 */
	public void clearFpwdWrgRec(String sUserId) throws Exception{
		String sql="delete from FPWD_WRG_REC where user_id='"+sUserId+"'";
		this.executeSql(sql, getConnection());	
	}
	
	/**
	 * 查找错误密码记录
	 */
	public List getUserRegJgm() throws SQLException{
		// Grouping the subquery lists each user once, however many wrong entries they have.
		String sSql= "select reg_jgm,user_id from fuser_info where user_id in(select user_id from fpwd_wrg_rec group by user_id)";
		return this.executeQueryByList(sSql,getConnection());
	}
	
	/**
	 * 查找用户错误密码条数
	 */
	public int getUserWrgCount(String userId) throws SQLException{
		String sSql= "select count(*) as count from fpwd_wrg_rec where user_id='"+userId+"'";
		CustomRow cr=this.executeQueryByPK(sSql, getConnection());
		return Integer.parseInt(cr.getColValue("count").toString());
	}	

}
