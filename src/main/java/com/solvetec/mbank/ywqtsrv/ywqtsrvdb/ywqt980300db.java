/*
 * Fetches signed-user details from fuser_info, records loss and unloss operations in
 * frpt_lost_rec, and changes a user's status. Two fields are set when each instance is built:
 * errNum, the failure code used in user-lookup errors, and a Global bound to the same connection.
 * updateUserStats calls that Global after a successful update. Text values are quoted through
 * sqlText.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

public class ywqt980300db extends BaseDatabase {
	public ywqt980300db(Connection myconn) {
		super(myconn);
	}

	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Parsed once per instance, so a non-numeric RespCode_fail makes construction itself throw.
	 */
	int errNum = Integer.parseInt(ywqtCommand.RespCode_fail);

	/**
	 * Field initializers run after super(myconn) returns, so getConnection() here already sees the
	 * connection passed in.
	 */
	Global global = new Global(getConnection());

	/**
	 * 根据用户ID获取用户信息
	 * 
	 * 
	 * @param user_id
	 * @return HashMap
	 * @throws Exception
	 */
	public HashMap getUserInfo(String user_id) throws Exception {
		String sql = "Select * from fuser_info where user_id = '" + sqlText(user_id)
				+ "'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// A missing user throws with errNum and a message naming the user id. On success only four
		// columns are copied into the map.
		if (cr == null)
			throw new MBException(errNum, "获取用户信息失败!用户["
					+ user_id + "]未签约");
		HashMap hm = new HashMap();
		hm.put("mb_num", cr.getColValue("mb_num"));
		hm.put("mbs_num", cr.getColValue("mbs_num"));
		hm.put("status", cr.getColValue("status"));
		hm.put("reg_jgm", cr.getColValue("reg_jgm"));
		return hm;
	}

	/**
	 * 插入挂失解挂信息
	 * 
	 * 
	 * @param hm
	 * @throws Exception
	 */
	public void insertFrptLostRec(HashMap hm) throws Exception {
		String sql = "Insert into frpt_lost_rec(pk1,user_id,mb_num,old_mbs_num,oper_type,oper_date,oper_time,oper_jgm,status,oper_gy1,oper_gy2) values ('";
		// Every key must be present in hm, or toString on a missing one throws before any SQL
		// runs. oper_type is parsed as an int and written unquoted.
		sql = sql + sqlText(hm.get("pk1").toString()) + "','"
				+ sqlText(hm.get("user_id").toString()) + "'" + ",'"
				+ sqlText(hm.get("mb_num").toString()) + "','"
				+ sqlText(hm.get("old_mbs_num").toString()) + "',"
				+ Integer.parseInt(hm.get("oper_type").toString()) + ","
				+ "'" + sqlText(hm.get("oper_date").toString()) + "',"
				+ "'" + sqlText(hm.get("oper_time").toString()) + "',"
				+ "'" + sqlText(hm.get("oper_jgm").toString()) + "',"
				+ "'" + sqlText(hm.get("status").toString()) + "',"
				+ "'" + sqlText(hm.get("oper_gy1").toString()) + "',"
				+ "'" + sqlText(hm.get("oper_gy2").toString()) + "') ";
		boolean result = executeSql(sql, getConnection());
		if (!result)
			throw new MBException(5, "5000", "", getConnection());
	}

	/**
	 * 查询用户最近一次该类操作的机构码
	 * 
	 * 
	 * @param user_id
	 * @param oper_type
	 * @return 无记录时返回null
	 * @throws Exception
	 */
	public String getUserLostJgm(String user_id, int oper_type)
			throws Exception {
		// Sorted newest first by date and then time, so row 0 is the latest operation of this
		// type. No rows gives null.
		String sql = "select oper_jgm from frpt_lost_rec where user_id = '"
				+ sqlText(user_id) + "' and oper_type = " + oper_type
				+ " order by oper_date desc,oper_time desc";
		List result = executeQueryByList(sql, getConnection());
		if (result == null || result.size() == 0)
			return null;
		CustomRow cr = (CustomRow) result.get(0);
		if (cr == null) {
			throw new MBException(1, "2030", "", getConnection());
		}
		return (String) cr.getColValue("oper_jgm");
	}

	/**
	 * 修改用户状态, 成功后同步用户信息
	 * 
	 * @param user_id
	 * @param stats
	 * @return 是否更新成功
	 * @throws Exception
	 */
	public boolean updateUserStats(String user_id, String stats)
			throws Exception {
		String sql = "update fuser_info set status = '" + sqlText(stats)
				+ "' where user_id = '" + sqlText(user_id) + "'";
		boolean result = executeSql(sql, getConnection());
		// Syncing through Global happens only after a successful update. On false, the result is
		// returned without it.
		if (result)
			global.updateUserInfoDac(user_id);
		return result;
	}
}
