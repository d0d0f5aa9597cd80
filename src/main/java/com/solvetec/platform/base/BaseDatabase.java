package com.solvetec.platform.base;

import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.database.jdbc.JBaseDao;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据访问基类: 用调用者的连接(同一事务), 或自取连接并由 returnConnection 归还。
 */
public class BaseDatabase extends JBaseDao {

	private Connection conn;

	private boolean own;

	public BaseDatabase() {
		own = true;
	}

	public BaseDatabase(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		if (conn == null && own) {
			conn = DBConnection.getConnection();
		}
		return conn;
	}

	public void returnConnection() {
		if (own && conn != null) {
			DBConnection.closeConnection(conn);
			conn = null;
		}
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
