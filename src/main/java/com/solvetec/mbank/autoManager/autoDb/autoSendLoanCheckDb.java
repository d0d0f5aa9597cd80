/*
 * Reads and updates floan_check rows: getAllLoanInfo lists rows with status 0, and updateLoanInfo
 * writes snd_date and sets status to 1 on every status-0 row of one user_id.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.platform.base.BaseDatabase;

import java.util.List;

public class autoSendLoanCheckDb extends BaseDatabase{
	//更新指定账号状态
	public boolean updateLoanInfo(String date,String user_id) throws Exception{
		String sql = "update floan_check set " +
				"snd_date = '" + date + "' " +
				",status = 1 " +
				"where user_id = '" + user_id + "' and status = 0" ;
				return executeSql(sql, this.getConnection());
	}
	//获取全部账号
	public List getAllLoanInfo() throws Exception{
		String sql = "SELECT * FROM floan_check WHERE status=0";
		return executeQueryByList(sql, this.getConnection());
	}
}
