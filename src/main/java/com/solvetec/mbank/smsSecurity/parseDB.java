/*
 * Looks up and updates per-phone-number user rows through SQL strings, using the connection and
 * query helpers inherited from BaseDatabase. Each text value is quoted with single quotes doubled.
 * Card counters arrive as hex strings and are parsed base 16 before they are compared with, or
 * stored into, fuser_cnt as decimal integers. Session ids and counters in fuser_info are read,
 * incremented and written back in two separate statements. Most failures are logged and turned
 * into a null, false or -1 result instead of an exception.
 */
package com.solvetec.mbank.smsSecurity;

import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.Date;

public class parseDB extends BaseDatabase {

	/**********************************************************
	 * 转义SQL字符串字面量中的单引号
	 **********************************************************/
	private static String escapeSql(String value) {
		// Doubles every single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**********************************************************
	 * 通过手机号码获取用户信息
	 **********************************************************/
	public CustomRow getUserInfoByMbNum(String mobile_number) {
		// Only active rows match, meaning the first status character is '0'. The SQL is built
		// outside the try, so a null mobile_number throws NullPointerException to the caller.
		String sql = "SELECT mbs_num,user_id,reg_jgm  FROM fuser_info where mb_num='"
				+ escapeSql(mobile_number.trim()) + "' and substr(status,1,1)='0'";
		LogUtil.log("SQL====" + sql);
		CustomRow row = null;
		try {
			row = this.executeQueryByPK(sql, getConnection());
			LogUtil.log("row====" + row);
		} catch (Exception e) {
			LogUtil.logError(e, e.getMessage(), "err");
		}
		// Null both when no active row matches and when the query fails.
		return row;
	}

	/**********************************************************
	 * 判断用户计数器是否合法
	 **********************************************************/
	public boolean CheckUserCounter(String user_id, String mobilenum,
			String cardCounter) {
		String sql = "";
		try {
			// 判断计数器是否有效
			sql = "select card_cnt from fuser_cnt where user_id='"
					+ escapeSql(user_id.trim()) + "'";
			CustomRow row = this.executeQueryByPK(sql, getConnection());
			// A user seen for the first time gets a new row holding the card's counter, and that
			// counter is accepted without comparison.
			if (row == null) {// 该用户未在计数器表有数据,第一次操作增加一条数据
				sql = "insert into fuser_cnt values('" + UuidGenerator.generate() + "','"
						+ escapeSql(user_id.trim()) + "','" + escapeSql(mobilenum.trim()) + "',"
						+ Integer.parseInt(cardCounter, 16) + ")";
				executeSql(sql, getConnection());
				return true;
			}
			// 根据数据库中存放的计数判断当前计数的合法性
			if (Integer.parseInt(row.getColValue("card_cnt").toString()) >= Integer
					.parseInt(cardCounter, 16)) {
				return false;
			} else {
				sql = "update fuser_cnt set card_cnt="
						+ Integer.parseInt(cardCounter, 16)
						+ " where user_id='" + escapeSql(user_id.trim()) + "'";
				executeSql(sql, getConnection());
				return true;
			}

		} catch (Exception e) {
			LogUtil.logError(e, e.getMessage(), "err");
			return false;
		}
	}

	/**********************************************************
	 * 删除用户计数器
	 **********************************************************/
	public boolean DeleteUserCounter(String mobile) {
		String sql = "";
		try {
			// Returns whatever executeSql reports; errors are logged and give false.
			sql = "delete  from fuser_cnt where mb_num='" + escapeSql(mobile.trim()) + "'";
			return this.executeSql(sql, getConnection());

		} catch (Exception e) {
			LogUtil.logError(e, e.getMessage(), "err");
			return false;
		}
	}

	/**********************************************************
	 * 保存交易日志
	 **********************************************************/
	public boolean addTransLog(String pk1, String userID, String mobileNumber,
			String tranCode, String CardCounter, String sRegJgm) {
		String sql = "";
		// The SQL is built before the try, so a CardCounter that is not valid hex throws to the
		// caller. The note text comes from a config key built from tranCode, e.g. "1100" reads
		// "SystemConfig.mBank.froadqz.smsqz.stk1100[name]", and ";卡片Counter" plus the decimal
		// counter is appended, so "0000000A" adds 10.
		sql = "insert into ftrans_log values('" + escapeSql(pk1) + "',0,'" + escapeSql(userID)
				+ "','" + escapeSql(mobileNumber) + "','" + escapeSql(tranCode) + "','"
				+ CalendarUtil.formatDateByFormat(new Date(System.currentTimeMillis()),
						"yyyy-MM-dd") + "','"
				+ CalendarUtil.formatDateByFormat(new Date(System.currentTimeMillis()),
						"HH:mm:ss") + "','"
				+ escapeSql(SystemUtilEncoding.toISO(SystemConfigUtil.getConfigValue("SystemConfig.mBank.froadqz.smsqz.stk" + tranCode + "[name]") + ";卡片Counter")) + Integer.parseInt(CardCounter, 16)
				+ "','" + escapeSql(sRegJgm) + "')";
		try {
			executeSql(sql, getConnection());
			return true;
		} catch (Exception e) {
			LogUtil.logError(e, e.getMessage(), "err");
			return false;
		}
	}

	/*****************************************************************
	 * 获取SESSIONID,以及保存SESSIONID到数据库
	 *****************************************************************/
	public int geSessionID(String mobilenum) {
		int sessionid = -1;
		String sql = "SELECT sessionid FROM fuser_info where mb_num='"
				+ escapeSql(mobilenum.trim()) + "' and substr(status,1,1)='0'";

		try {
			CustomRow row = this.executeQueryByPK(sql, getConnection());
			if (row == null) {
				return -1;
			} else {
				// The stored id wraps to stay within 1..255: 255 becomes 256 and is reset to 1.
				// The new value is saved and returned, and -1 means no active row or an error.
				sessionid = Integer.parseInt(row.getColValue("sessionid"
						.toUpperCase()).toString());
				sessionid++;
				if (sessionid > 255)
					sessionid = 1;

				sql = "update fuser_info set sessionid=" + sessionid
						+ " where mb_num='" + escapeSql(mobilenum.trim())
						+ "' and substr(status,1,1)='0'";
				this.executeSql(sql, getConnection());
			}
		} catch (Exception e) {
			LogUtil.logError(e, e.getMessage(), "err");
			sessionid = -1;
			return -1;
		}

		return sessionid;
	}

	/*****************************************************************
	 * 获取Counter, 以及保存Counter到数据库
	 *****************************************************************/
	public int getCounter(String mobilenum) {
		int counterid = -1;
		String sql = "SELECT counterid FROM fuser_info where mb_num='"
				+ escapeSql(mobilenum.trim()) + "' and substr(status,1,1)='0'";

		try {
			CustomRow row = this.executeQueryByPK(sql, getConnection());
			if (row == null) {
				counterid = -1;
				return -1;
			} else {
				// The new value is written back with the same active-row filter, and -1 means no
				// active row or an error.
				counterid = Integer.parseInt(row.getColValue("counterid"
						.toUpperCase()).toString());
				counterid++;
				if (counterid > Integer.MAX_VALUE)
					counterid = 1;

				sql = "update fuser_info set counterid=" + counterid
						+ " where mb_num='" + escapeSql(mobilenum.trim())
						+ "' and substr(status,1,1)='0'";
				executeSql(sql, getConnection());
			}
		} catch (Exception e) {
			LogUtil.logError(e, e.getMessage(), "err");
			counterid = -1;
			return -1;
		}
		return counterid;
	}

	/**
	 * Manual check that advances the stored session id for a fixed number and prints it in hex,
	 * passed to Tools.LeftFill with width 2 and fill "0".
	 */
	public static void main(String args[]) throws Exception {
		parseDB pd = new parseDB();
		System.err.println(Tools.LeftFill(
				Integer.toHexString(pd.geSessionID("13000000001")), 2, "0")
				.toUpperCase());
	}
}
