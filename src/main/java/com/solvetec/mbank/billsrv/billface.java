/*
 * Base for bill transaction handlers: each instance opens its own database connection when built
 * and offers transaction control over it, while subclasses supply the request-to-response work in
 * execute.
 */
package com.solvetec.mbank.billsrv;

import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;

public abstract class billface {
	int errNum = Integer.parseInt(ywqtCommand.RespCode_fail);
	
	/**
	 * Opened during construction, so every handler holds one connection until close is called;
	 * after close it is null and the transaction methods can no longer be used.
	 */
	public Connection conn = DBConnection.getConnection();

	public void setAutoCommit(boolean flag) throws Exception {
		conn.setAutoCommit(flag);
	}

	public void commit() throws Exception {
		conn.commit();
	}

	public void rollback() throws Exception {
		conn.rollback();
	}

	public void close() {
		try {
			DBConnection.closeConnection(conn);
			conn=null;
		} catch (Exception e) {
			LogUtil.logError(e, e.getMessage(), "err");
		}
	}
	
	public abstract int execute(UpMsg _upmsg, DownMsg _dmsg);
}
