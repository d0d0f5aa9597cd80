/*
 * Test-only database access through the program's own connection pool: rows runs a query, value
 * takes one cell from it, and exec runs an update. Each call borrows its own connection and
 * returns it in a finally block, even when the statement fails.
 */
package com.solvetec.mbank;

import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.database.jdbc.JBaseDao;

import java.sql.Connection;
import java.util.List;

/**
 * 测试用: 经程序的连接池直接查、改数据库(测试自己的准备数据与核对写入的行)。
 */
public class TestDb {

	/**
	 * 第一行第一列, 无记录时为null
	 */
	public static String value(String sql) throws Exception {
		List<CustomRow> rows = rows(sql);
		// Column indexes start at 1; both an empty result and a SQL NULL give null.
		return rows.isEmpty() || rows.get(0).getColValue(1) == null ? null : rows.get(0).getColValue(1).toString();
	}

	public static List<CustomRow> rows(String sql) throws Exception {
		Connection conn = DBConnection.getConnection();
		try {
			return JBaseDao.executeQuery(sql, null, conn);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * 执行增删改(自动提交), 返回影响的行数
	 */
	public static int exec(String sql) throws Exception {
		Connection conn = DBConnection.getConnection();
		try {
			return JBaseDao.executeUpdate(sql, conn);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}
}
