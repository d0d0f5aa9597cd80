/*
 * Static JDBC helpers that all go through prepare, which binds parameters in order. From there a
 * call runs either query, which copies every row into a CustomRow keyed by column label, or
 * executeUpdate. The caller owns the connection and the transaction. Statements are closed here,
 * but connections never are.
 */
package com.solvetec.platform.database.jdbc;

import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC访问: 查询返回 CustomRow(无记录时单行查询为null, 列表为空表); executeSql 执行失败时记日志并返回false。
 */
public class JBaseDao {

	public static CustomRow executeQueryByPK(String sql, Connection conn) throws SQLException {
		return executeQueryByPK(sql, null, conn);
	}

	public static CustomRow executeQueryByPK(String sql, Object[] params, Connection conn) throws SQLException {
		List list = query(sql, params, 1, conn);
		// maxRows 1 limits the query to one row, so any further matches are neither fetched nor
		// reported.
		return list.isEmpty() ? null : (CustomRow) list.get(0);
	}

	public static List executeQueryByList(String sql, Connection conn) throws SQLException {
		// maxRows 0 means no row limit.
		return query(sql, null, 0, conn);
	}

	public static List executeQueryByList(String sql, int maxRows, Connection conn) throws SQLException {
		return query(sql, null, maxRows, conn);
	}

	public static List<CustomRow> executeQuery(String sql, Object[] params, Connection conn) throws SQLException {
		return query(sql, params, 0, conn);
	}

	public static boolean executeSql(String sql, Connection conn) throws SQLException {
		return executeSql(sql, null, conn);
	}

	public static boolean executeSql(String sql, Object[] params, Connection conn) throws SQLException {
		try {
			// Only SQLException is caught. That includes a null connection rejected by prepare,
			// which therefore yields false instead of an exception.
			executeUpdate(sql, params, conn);
			return true;
		} catch (SQLException e) {
			LogUtil.log(e, "执行[" + sql + "]失败", "err");
			return false;
		}
	}

	public static int executeUpdate(String sql, Connection conn) throws SQLException {
		return executeUpdate(sql, null, conn);
	}

	public static int executeUpdate(String sql, Object[] params, Connection conn) throws SQLException {
		PreparedStatement ps = prepare(sql, params, conn);
		try {
			return ps.executeUpdate();
		} finally {
			// The statement is closed even when the update fails.
			ps.close();
		}
	}

	private static List<CustomRow> query(String sql, Object[] params, int maxRows, Connection conn) throws SQLException {
		List<CustomRow> list = new ArrayList<CustomRow>();
		PreparedStatement ps = prepare(sql, params, conn);
		try {
			ps.setMaxRows(maxRows);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				CustomRow cr = new CustomRow();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// getColumnLabel returns the SQL alias when one is given, so rows are keyed by
					// alias.
					cr.addColValue(md.getColumnLabel(i), rs.getObject(i));
				}
				list.add(cr);
			}
			rs.close();
		} finally {
			// Closing the statement in finally also closes its result set if reading threw before
			// rs.close.
			ps.close();
		}
		return list;
	}

	private static PreparedStatement prepare(String sql, Object[] params, Connection conn) throws SQLException {
		if (conn == null) {
			throw new SQLException("没有数据库连接");
		}
		PreparedStatement ps = conn.prepareStatement(sql);
		// Parameters are bound 1-based in array order. A null array binds nothing.
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
