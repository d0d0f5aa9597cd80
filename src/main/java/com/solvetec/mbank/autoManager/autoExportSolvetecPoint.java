/*
 * Exports point records to a pipe-delimited text file and then deletes the exported records from
 * the database. A cutoff date is today minus the number of days set in the
 * autoExportSolvetecPoint[days] config entry, computed through autoMoveData.subDateByDays. That
 * one cutoff both selects the rows and drives the deletion. Deletion only starts after the file
 * has been written without error, and it runs inside one transaction. Every exception is logged
 * rather than thrown, and the connection is returned in finally.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.SolvetecPointDB;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

public class autoExportSolvetecPoint extends TaskAction {

	public autoExportSolvetecPoint() {
		super();
	}

	public void execute() throws Exception {
		SolvetecPointDB db = new SolvetecPointDB();
		LogUtil.log("现在开始进行积分导出操作......", "auto");
		boolean flag = false;
		try {
			String todayStr = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "yyyyMMdd");
			// 取得过滤积分的时间
			String date1 = autoMoveData.subDateByDays(todayStr, Integer
					.parseInt(SystemConfigUtil
							.getConfigValue("SystemConfig.mBank.TimerTask.autoTask.autoExportSolvetecPoint[days]")),
							"yyyyMMdd");
			//取得要导出的积分信息
			List list = db.getUserPoint(date1);
			// With nothing to export, the method returns here. The finally block still returns the
			// connection, but the closing "complete" log line is not written.
			if (null == list || list.isEmpty()) {
				LogUtil.log("没有可以导出的积分数据", "auto");
				return;
			}

			// 创建文件
			File solvetecPointFile = new File(System.getProperty("WORKDIR")
					+ File.separator + "SolvetecPoint" + File.separator + CalendarUtil.getDate_d(new Long(
							System.currentTimeMillis()), "yyyyMMdd") + "[" + SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name").trim() + "]" + "Point.txt");
			
			// FileWriter is opened without append, so a second run on the same day overwrites that
			// day's file instead of adding to it.
			if(!solvetecPointFile.exists()){
				//如果积分文件不存在创建一个
				solvetecPointFile.createNewFile();
			}
			
			PrintWriter pw = new PrintWriter(new FileWriter(solvetecPointFile));
			String bankCode = SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.code").trim();
			for(int i = 0;i<list.size();i++){
				CustomRow cr = (CustomRow)list.get(i);
				// Each record becomes one "\n"-terminated line of eleven fields: the bank code
				// followed by ten columns in this fixed order. The amount goes through
				// Double.parseDouble, so "12.50" is written as "12.5".
				pw.write(bankCode + "|"
					     + cr.getColValue("bill_no").toString().trim() + "|"
					     + cr.getColValue("tran_date").toString().trim() + "|"
					     + cr.getColValue("tran_time").toString().trim() + "|"
					     + cr.getColValue("user_id").toString().trim() + "|"
					     + cr.getColValue("mb_num").toString().trim() + "|"
					     + cr.getColValue("tran_code").toString().trim() + "|"
					     + Double.parseDouble(cr.getColValue("tran_amt").toString().trim()) + "|"
					     + cr.getColValue("points").toString().trim() + "|"
				         + cr.getColValue("point_date").toString().trim() + "|"
				         + cr.getColValue("point_time").toString().trim() + "\n");
			}
			pw.close();
			// PrintWriter hides I/O exceptions, so checkError after close is the only sign of a
			// failed write. Throwing here skips the delete, and points are never removed unless
			// the file was written.
			if (pw.checkError()) {
				throw new Exception("写入积分文件失败");
			}
			//导出完成后删除积分
			try{
				db.setAutoCommit(false);
				
				// Deletion uses the same cutoff date1 as the export query. It commits only when
				// delExportPoint returns true and otherwise rolls back.
				flag = db.delExportPoint(date1);
				
				if(flag){
					db.commit();
				}else{
					db.rollback();
				}
				
				LogUtil.log("导出文件完毕", "auto");
			} catch (Exception ex) {
				// A failed delete is rolled back and logged to err. The "export finished" line
				// above is then skipped, but the outer flow continues normally.
				db.rollback();
				LogUtil.logError("删除积分信息失败", "err");
			}
		} catch (Exception ex) {
			LogUtil.log("本次积分导出操作失败,请查看详细错误信息[" + ex.getMessage() + "]", "auto");
		} finally {
			db.returnConnection();
		}
		LogUtil.log("本次积分导出操作完成......", "auto");
	}

	public static void main(String[] args) {
		autoExportSolvetecPoint au = new autoExportSolvetecPoint();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
