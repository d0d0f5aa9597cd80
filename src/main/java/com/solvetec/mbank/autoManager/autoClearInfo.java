/*
 * Deletes customer function records for customers who have ended their contract, and failed fee
 * transaction records, passing today's date as a yyyy-MM-dd string to autoClearInfoDb. Start,
 * failure and finish are written to the auto log.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoClearInfoDb;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;

public class autoClearInfo extends TaskAction {

	public autoClearInfo() {
		super();
	}

	public void execute() throws SQLException {

		autoClearInfoDb clearDb = new autoClearInfoDb();

		String str_Date = CalendarUtil.getDate_d(new Long(System
				.currentTimeMillis()), "yyyy-MM-dd");

		LogUtil.log("现在进行删除已解约客户功能表信息和删除失败收费交易流水信息......"
				+ str_Date, "auto");

		// 删除已解约客户功能表信息和删除失败收费交易流水信息
		try {
			// Both deletes get the same date. If the first throws, the second is skipped. The
			// error is only logged, so execute still reaches the closing log line.
			clearDb.clearFuncCtl(str_Date);
			clearDb.clearTransInfo(str_Date);
		} catch (Exception ex) {
			LogUtil.log("本次进行删除已解约客户功能表信息和删除失败收费交易流水信息处理失败,请查看详细错误日志["
					+ ex.getMessage() + "]", "auto");
		} finally {
			// Runs on success and on failure, so the database connection is always handed back.
			clearDb.returnConnection();
		}

		LogUtil.log("本次进行删除已解约客户功能表信息和删除失败收费交易流水信息结束......" + str_Date,
				"auto");

	}

	public static void main(String[] args) throws SQLException {
		autoClearInfo d = new autoClearInfo();
		d.execute();
		System.out.println("=======");
	}

}
