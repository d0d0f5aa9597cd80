/*
 * Reads and writes binding rows in FBIND_RECORD, each found by user id and channel code. isBind
 * returns the stored BIND_STATUS as text. The three write methods build positional parameters from
 * a HashMap with toString and Integer.valueOf. A missing key or a non-numeric bind_status fails
 * before the try block. Only a failure inside executeSql becomes MBException level 5, code "5000".
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;

/**
 * 
 * 1、查询绑定状态
 * 2、更新绑定状态信息
 *
 */
public class ywqt660001db extends BaseDatabase {

	public  ywqt660001db(Connection conn) {

	}

	/**
	 * 检查是否存在绑定信息
	 * 
	 * @return 绑定标识
	 *  */
	public String isBind(String user_id, String channel_code) throws Exception {
		String sql = "SELECT BIND_STATUS FROM FBIND_RECORD WHERE USER_ID =? and CHANNELSCODE =?";
		String[] param = { user_id, channel_code };
		CustomRow cr = executeQueryByPK(sql, param, getConnection());
		// A null row gives an empty string, so callers test for "" rather than null.
		if (cr == null) {
			return "";
		}
		// String.valueOf turns a null column value into the text "null".
		return String.valueOf(cr.getColValue("BIND_STATUS"));
	}

	/**
	 * 插入绑定信息
	 * 
	 * @param hm
	 * @throws Exception
	 */
	public void insertBind(HashMap<String, Object> hm) throws Exception {
		String sql = "INSERT INTO FBIND_RECORD VALUES(?,?,?,?,?,?,?)";
		// Values follow table column order. A sixth column is filled with an empty string.
		// bind_status must parse as an int, for example "1" gives 1.
		Object[] params = { hm.get("pk1").toString(),
				hm.get("channel_code").toString(), hm.get("user_id").toString(),
				Integer.valueOf(hm.get("bind_status").toString()),
				hm.get("bind_date").toString(),"",hm.get("core_user_id").toString() };
		try {
			executeSql(sql, params, getConnection());
		} catch (Exception e) {
			throw new MBException(5, "5000",
					"", getConnection());
		}
	}

	/**
	 * 更新绑定信息
	 * 
	 * @param hm
	 * @throws Exception
	 */
	public void updateBind(HashMap<String, Object> hm) throws Exception {
		String sql = "UPDATE FBIND_RECORD SET BIND_STATUS =?,BIND_DATE=?,COREUSERID=? WHERE USER_ID =? AND CHANNELSCODE =?";
		// The order matches the placeholders: status, bind date and core user id, then the WHERE
		// keys user id and channel code.
		Object[] params = { Integer.valueOf(hm.get("bind_status").toString()),
				hm.get("bind_date").toString(), hm.get("core_user_id").toString(),
				hm.get("user_id").toString(), hm.get("channel_code").toString() };
		try {
			executeSql(sql, params, getConnection());
		} catch (Exception e) {
			throw new MBException(5, "5000",
					"", getConnection());
		}
	}

	/**
	 * 更新解绑信息
	 * 
	 * @param hm
	 * @throws Exception
	 */
	public void updateUnBind(HashMap<String, Object> hm) throws Exception {
		// Only the status and UNBIND_DATE change; BIND_DATE and COREUSERID keep their values.
		String sql = "UPDATE FBIND_RECORD set BIND_STATUS =?,UNBIND_DATE=? WHERE USER_ID =? AND CHANNELSCODE =?";
		Object[] params = { Integer.valueOf(hm.get("bind_status").toString()),
				hm.get("unbind_date").toString(), hm.get("user_id").toString(),
				hm.get("channel_code").toString() };
		try {
			executeSql(sql, params, getConnection());
		} catch (Exception e) {
			throw new MBException(5, "5000",
					"", getConnection());
		}
	}

}
