/*
 * Database steps for closing a user's registration. updateUserInfo writes the closing date and new
 * status to fuser_info, then calls the shared Global's updateUserInfoDac. The other methods set
 * status to 0 in ffunc_ctl and facct_reg, and to 2 in FUSER_AUTH, for every row of the user. Each
 * step throws MBException code "5000" when executeSql reports failure, which stops any later step
 * in the caller.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * 销户服务数据操作
 */
public class ywqt990200db extends BaseDatabase {

	/**
	 * 构造函数。
	 * 
	 * @param conn
	 */
	public ywqt990200db(Connection conn) {
		super(conn);
	}

	/**
	 * Created after super(conn) returns, from the connection that getConnection() then supplies.
	 */
	Global g = new Global(getConnection());

	/**
	 * 更新注册表为销户状态。
	 * 
	 * @param hm
	 *            包含用户ID、销户日期、状态。
	 * @throws Exception
	 */
	public void updateUserInfo(HashMap hm) throws Exception {

		StringBuffer sql = new StringBuffer();
		boolean result;

		// status is written as a quoted string, matching the character-coded status that the
		// registration checks read with substr.
		sql.append("Update fuser_info set ");
		sql.append("close_date");
		sql.append(" = '");
		sql.append(escapeSql(hm.get("close_date").toString()));
		sql.append("' , ");
		sql.append("status");
		sql.append(" = '");
		sql.append(escapeSql(hm.get("status").toString()));
		sql.append("' where ");
		sql.append("user_id");
		sql.append(" = '");
		sql.append(escapeSql(hm.get("user_id")));
		sql.append("'");

		result = executeSql(sql.toString(), getConnection());
		if (!result)
			throw new MBException(5, "5000", "",
					getConnection());
		// Reached only on success, so the Global follow-up runs after the row is updated.
		if (result)
			g.updateUserInfoDac(hm.get("user_id").toString());
	}

	/**
	 * 更新用户功能控制信息为无效状态。
	 * 
	 * @param user_id
	 * @throws Exception
	 */
	public void upffunc_ctl(String user_id) throws Exception {

		StringBuffer sql = new StringBuffer();
		boolean result;

		// Applies to every ffunc_ctl row of the user, not to a single function.
		sql
				.append("update ffunc_ctl set status = 0 where user_id = '"
						+ user_id + "'");
		result = executeSql(sql.toString(), getConnection());
		if (!result)
			throw new MBException(5, "5000", "",
					getConnection());

	}

	/**
	 * 更新用户账号信息为无效状态。
	 * 
	 * @param user_id
	 * @throws Exception
	 */
	public void upfacct_reg(String user_id) throws Exception {

		StringBuffer sql = new StringBuffer();
		boolean result;

		sql.append("update facct_reg set status = 0 where user_id = '"
				+ user_id + "'");
		result = executeSql(sql.toString(), getConnection());
		if (!result)
			throw new MBException(5, "5000", "",
					getConnection());

	}

	/**
	 * 更新用户认证信息状态为2。
	 * 
	 * @param user_id
	 * @throws Exception
	 */
	public void upfuser_auth(String user_id) throws Exception {

		StringBuffer sql = new StringBuffer();
		boolean result;

		sql.append("update FUSER_AUTH set status = 2 where user_id = '"
				+ user_id + "'");
		result = executeSql(sql.toString(), getConnection());
		if (!result)
			throw new MBException(5, "5000", "",
					getConnection());

	}

}
