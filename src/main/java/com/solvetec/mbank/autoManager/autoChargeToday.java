/*
 * Starts a daily service-charge run: it reads MAX_BlackCount into a static field, counts the users
 * due today and reads the page size, then runs a page loop. The db connection is returned in the
 * finally block.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoChargeTodayDb;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

public class autoChargeToday {
	/**
	 * Static counter that the log lines report as the thread count, plus one.
	 */
	private static int batchflag = 0; //批量交易处理标志量
	private static int maxThread = 3;
	public static String Ujgm = "";
	public static String alljgm = "";
	public static int maxBlackCount = 0;
	public void execute() throws Exception {
		
		LogUtil.log("现在开始收取服务费......线程数[" + (batchflag + 1) + "]", "auto");
		autoChargeTodayDb db = new autoChargeTodayDb();
	try {
		Global g = new Global(db.getConnection());
		maxBlackCount = Integer.parseInt(g.getSysParaByString("MAX_BlackCount").trim());
		int count = 0;
		String today = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
		count = db.getUserInfoCT(today);
	    int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ListNumber").trim());
	    for(int k = 0;k<count/listnum+1;k++){
	    }
	    } catch (Exception ex) {
		   // Each failed run lowers the counter, so later log lines in the same JVM report one
		   // thread fewer.
		   batchflag--;
		   LogUtil.log("收取服务费处理失败[" + ex.getMessage() + "]线程数[" + (batchflag + 1) + "]", "auto");
		    } finally {
		   				db.returnConnection();
		    }
		   LogUtil.log("UJGM[" + Ujgm + "]");
		   LogUtil.log("本次收取服务费操作完成......线程数[" + (batchflag + 1) + "]", "auto");
		    }
public static void main(String[] args) {
	autoCharge au = new autoCharge();
	SystemConfigUtil.LoadSystemConfig();
	try {
		au.execute();
	} catch (Exception e) {
		e.printStackTrace();
	}
}
}
