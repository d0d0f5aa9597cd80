/*
 * Pools JDBC connections under the class lock. idle holds returned connections, and used counts
 * connections handed out or being opened, capped by a poolSize read on each call. getConnection
 * waits about ten seconds for room, then reuses a valid idle connection or opens a new one outside
 * the lock. closeConnection rolls back uncommitted work, puts the connection back on idle and
 * frees its slot.
 */
package com.solvetec.platform.database.connection;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedList;

/**
 * 数据库连接池: 连接参数取自配置 SystemConfig.DataSource(driver、url、user、password、poolSize)。
 */
public class DBConnection {

	private static LinkedList idle = new LinkedList();

	private static int used = 0;

	/**
	 * 取连接, 取不到时返回null
	 */
	public static Connection getConnection() {
		int poolSize = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.DataSource.poolSize"));
		// The deadline is set before taking the lock, so time spent waiting for the lock counts
		// toward the ten seconds.
		long end = System.currentTimeMillis() + 10000;
		synchronized (DBConnection.class) {
			while (idle.isEmpty() && used >= poolSize && System.currentTimeMillis() < end) {
				try {
					// wait releases the lock. It wakes on the notifyAll in release, or after one
					// second to recheck the deadline.
					DBConnection.class.wait(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
			while (!idle.isEmpty()) {
				Connection conn = (Connection) idle.removeFirst();
				try {
					// Stale idle connections are closed and skipped, and each validity check waits
					// at most 2 seconds.
					if (conn.isValid(2)) {
						used++;
						return conn;
					}
					conn.close();
				} catch (Exception e) {
					LogUtil.log(e, "数据库连接失效", "err");
				}
			}
			if (used >= poolSize) {
				LogUtil.log("数据库连接池已满[" + poolSize + "]", "err");
				return null;
			}
			// The slot is reserved before leaving the lock, so the slow connect runs unlocked
			// without other threads overfilling the pool. A failed connect gives the slot back
			// through release.
			used++;
		}
		try {
			Class.forName(SystemConfigUtil.getConfigValue("SystemConfig.DataSource.driver"));
			return DriverManager.getConnection(SystemConfigUtil.getConfigValue("SystemConfig.DataSource.url"),
					SystemConfigUtil.getConfigValue("SystemConfig.DataSource.user"),
					SystemConfigUtil.getConfigValue("SystemConfig.DataSource.password"));
		} catch (Exception e) {
			LogUtil.log(e, "获取数据库连接失败", "err");
			release();
			return null;
		}
	}

	/**
	 * 归还连接: 未提交的事务回滚
	 */
	public static void closeConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			if (!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
			synchronized (DBConnection.class) {
				// A connection that is already idle is left as it is, and used is not decremented
				// for it again.
				if (idle.contains(conn)) {
					return;
				}
				idle.addLast(conn);
			}
		} catch (Exception e) {
			LogUtil.log(e, "归还数据库连接失败", "err");
		}
		release();
	}

	public static synchronized String getConnPoolInfo() {
		return "连接池: 使用中[" + used + "], 空闲[" + idle.size() + "], 最大["
				+ SystemConfigUtil.getConfigValue("SystemConfig.DataSource.poolSize") + "]";
	}

	private static synchronized void release() {
		used--;
		DBConnection.class.notifyAll();
	}
}
