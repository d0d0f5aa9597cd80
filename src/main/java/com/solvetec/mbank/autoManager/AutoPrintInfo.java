/*
 * Logs a snapshot of runtime health to the "infos" log: the database connection pool report, heap
 * figures in megabytes, the operating system name and version, and the active thread count of the
 * root thread group.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.utils.LogUtil;

public class AutoPrintInfo extends TaskAction{

	public void execute() throws Exception {
		LogUtil.log("===================数据源连接池信息=========================","infos");
		LogUtil.log(DBConnection.getConnPoolInfo(),"infos");
		// Runtime returns bytes, and integer division by this truncates to whole megabytes; for
		// example, 1,572,864 bytes is logged as 1MB.
		int mb =1024*1024; 
		long totalMemory = Runtime.getRuntime().totalMemory() / mb; 
		long freeMemory = Runtime.getRuntime().freeMemory() / mb; 
		long maxMemory = Runtime.getRuntime().maxMemory() / mb; 
		String os = System.getProperty("os.name")+ " " +System.getProperty("os.version"); 
		ThreadGroup parentThread; 
		// This loop has an empty body and climbs getParent() until it reaches the group that has
		// no parent, so the next line counts threads across the whole JVM rather than only this
		// task's group.
		for (parentThread = Thread.currentThread().getThreadGroup(); parentThread 
		.getParent() != null; parentThread = parentThread.getParent()); 
		int totalThread = parentThread.activeCount(); 
		LogUtil.log("===================应用信息=========================","infos");
		LogUtil.log("应用初始内存："+totalMemory+"MB", "infos");
		LogUtil.log("应用可用内存："+freeMemory+"MB", "infos");
		LogUtil.log("应用最大内存："+maxMemory+"MB", "infos");
		LogUtil.log("操作系统="+os,"infos");
		LogUtil.log("线程总数="+totalThread+"个","infos");
	}
	/**
	 * Standalone run: it loads the system config, logs once, drops the instance and requests a GC,
	 * then after a ten-second pause prints the pool report to stderr again for comparison.
	 */
	public static void main(String args[]){
		SystemConfigUtil.LoadSystemConfig();
		AutoPrintInfo au = new AutoPrintInfo();
		try {
			au.execute();
			au = null;
			System.gc();
			Thread.sleep(10000);
			System.err.println(DBConnection.getConnPoolInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
