/*
 * Purges old data before a cutoff date. It removes function-control rows of users whose first
 * status character is '1' and whose close_date is before the date, and FTRANS_INFO rows with
 * tran_code 8888 and status 8 dated before it. Each delete is committed at once.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.platform.base.BaseDatabase;

public class autoClearInfoDb extends BaseDatabase {
	/**
	 * 指定日期之前功能被清除
	 * 
	 * @throws Exception
	 */
	public void clearFuncCtl(String date) throws Exception {
		String sql = "delete from FFUNC_CTL where user_id in "
				+ " (select user_id from fuser_info where substr(status,1,1)='1' and close_date<'"
				+ date + "')";
		executeSql(sql, getConnection());
	   	commit();
	}
	
	public void clearTransInfo(String date) throws Exception {
		String sql = "delete from FTRANS_INFO where tran_code='8888' and status =8 and tran_date<'"
				+ date + "'";
		executeSql(sql ,getConnection());
		commit();
	}
}
