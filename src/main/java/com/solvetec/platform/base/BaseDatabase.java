/*
 * Gives DAO subclasses a JDBC connection: either one supplied by the caller, which is never closed
 * here, or one taken lazily from DBConnection on first use. Each lazily taken connection is
 * recorded in a thread-local list, so returnConnections can hand all of them back when a thread's
 * unit of work ends.
 */
package com.solvetec.platform.base;

import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.database.jdbc.JBaseDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据访问基类: 用调用者的连接(同一事务), 或自取连接并由 returnConnection 归还;
 * 自取而未归还的, 在本线程的一次处理(一个连接的报文、一次定时任务)结束时由 returnConnections 归还。
 */
public class BaseDatabase extends JBaseDao {

	/**
	 * Instances are kept per thread, so a connection taken on one thread is swept only by
	 * returnConnections on that same thread.
	 */
	private static final ThreadLocal<List<BaseDatabase>> taken = new ThreadLocal<List<BaseDatabase>>() {
		protected List<BaseDatabase> initialValue() {
			return new ArrayList<BaseDatabase>();
		}
	};

	private Connection conn;

	private boolean own;

	public BaseDatabase() {
		own = true;
	}

	public BaseDatabase(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		// own is false for supplied connections, so those are never replaced or closed. If the
		// pool gives null, the instance is still registered, and the next call tries again.
		if (conn == null && own) {
			conn = DBConnection.getConnection();
			taken.get().add(this);
		}
		return conn;
	}

	public void returnConnection() {
		if (own && conn != null) {
			DBConnection.closeConnection(conn);
			conn = null;
			taken.get().remove(this);
		}
	}

	/**
	 * 归还本线程自取而未归还的连接
	 */
	public static void returnConnections() {
		// Iterates over a copy because returnConnection removes entries from the live list.
		for (BaseDatabase db : new ArrayList<BaseDatabase>(taken.get())) {
			db.returnConnection();
		}
		taken.get().clear();
	}

	public void setAutoCommit(boolean flag) throws SQLException {
		getConnection().setAutoCommit(flag);
	}

	public void commit() throws SQLException {
		getConnection().commit();
	}

	public void rollback() throws SQLException {
		getConnection().rollback();
	}

	public CustomRow executeQueryByPK(String sql) throws SQLException {
		return executeQueryByPK(sql, getConnection());
	}
}
