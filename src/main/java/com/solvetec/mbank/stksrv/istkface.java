/*
 * Base class for transaction handlers: each subclass implements execute to read an upMsg and fill
 * a DownMsg. Each instance opens one connection in its constructor and shares it with subclasses.
 * The commit, rollback and auto-commit helpers act on that connection. close hands the connection
 * to DBConnection and sets the field to null, so calling these helpers after close throws
 * NullPointerException.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;

public abstract class istkface {

	public abstract int execute(upMsg _upmsg, DownMsg _downmsg);

	Connection conn;

	public istkface() {
		conn = DBConnection.getConnection();
	}

	public void setAutoCommit(boolean commitS) throws Exception {
		conn.setAutoCommit(commitS);
	}

	public void commit() throws Exception {
		conn.commit();
	}

	public void rollback() throws Exception {
		conn.rollback();
	}

	int errNum = 99;

	/**
	 * Fixed six-digit bank transaction codes visible to handlers in this package.
	 */
	String BANKCODE_WZFZDCX = "880100";
	String BANKCODE_JFZDZF = "880200";
	String BANKCODE_ZHYECX = "880300";
	String BANKCODE_ZZ = "880400";
	String BANKCODE_HK = "880500";
	String BANKCODE_SFWF = "880600";
	String BANKCODE_DZ = "880700";
	String BANKCODE_YHZFMMYZ = "880800";
	String BANKCODE_XFJFCX = "881100";
	String BANKCODE_DKXXCX = "881200";
	String BANKCODE_YEDZQR = "881300";
	String BANKCODE_ZHKTGS = "881400";
	String BANKCODE_ZFMMXG = "881500";
	String BANKCODE_DLMMXG = "881600";
	String BANKCODE_HKJGCX = "881700";
	String BANKCODE_YEDZTZ = "881800";
	String BANKCODE_YLZZ = "881900";

	public void close() {
		try {
			DBConnection.closeConnection(conn);
			conn = null;
		} catch (Exception e) {
			// A close failure is only logged, and it leaves conn still set.
			LogUtil.logError(e, e.getMessage(), "err");
		}
	}
}
