/*
 * Reads and updates finq_balance rows for a sending job: getAllInqInfo returns rows where
 * inq_status and status are both 0, and updateInqInfo writes snd_date and sets status to 1 for one
 * user and account.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.platform.base.BaseDatabase;

import java.util.List;

public class autoSendBalanceDb extends BaseDatabase{
	//更新指定账号状态
	public boolean updateInqInfo(String date ,String user_id,String account) throws Exception{
		String sql = "update finq_balance set " +
				"snd_date = '" + date + "' " +
				",status = 1 " +
				"where user_id = '" + user_id + "' " +
				"and account = '" + account + "' " +
				"and status=0";
				return executeSql(sql, this.getConnection());
	}
	//获取全部账号
	public List getAllInqInfo() throws Exception{
		String sql = "SELECT * FROM finq_balance" +
				" WHERE  inq_status=0 AND status=0 ";
		return executeQueryByList(sql, this.getConnection());
	}
}
