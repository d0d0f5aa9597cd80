/*
 * Reads and updates floan_remind rows, where zt is the flag column: getAllLoanNoticeInfo lists
 * rows with zt 0, and updateLoanNoticeInfo writes tz_date and sets zt to 1 on the zt-0 rows of one
 * khh.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.platform.base.BaseDatabase;

import java.sql.SQLException;
import java.util.List;

public class autoSendLoanNoticeDb extends BaseDatabase{
	//更新指定账号状态
	public boolean updateLoanNoticeInfo(String date, String user_id) throws Exception{
		String sql = "update floan_remind set " +
			"tz_date = '" + date + "' " +
			",zt = 1 " +
			"where zt = 0 and khh = '" + user_id + "'  " ;
				return executeSql(sql, this.getConnection());
	}
	//获取全部账号
	public List getAllLoanNoticeInfo() throws SQLException{
		String sql = "select * from floan_remind where zt=0";
		return executeQueryByList(sql, this.getConnection());
	}
}
