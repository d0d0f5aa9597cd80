/*
 * Reconciles bank transactions: it counts the pending records for a fixed set of transaction
 * codes, then pages through them in batches of the configured list size. Each record's bill
 * number, amount and branch code are sent to the bank. The bank's reply is turned into a result
 * code that accountDb.doAction applies inside a per-record transaction. A static flag keeps a
 * second call from starting while a run is in progress.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.accountDb;
import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.List;

/**
 * <p>
 * Title: 自动对账任务
 * </p>
 */
public class autoAccount extends TaskAction {

	/**
	 * Run guard shared by all instances: 1 while a reconciliation is running and 0 otherwise, so
	 * an overlapping execute call only logs and returns.
	 */
	private static int flag = 0;

	/**
	 * 构造函数
	 */
	public autoAccount() {

	}

	public void execute() throws Exception {

		accountDb db = new accountDb();
		LogUtil.log("现在开始对账......" + flag, "auto");
		try {
			if (flag == 0) {
				flag = 1;
				String msg = "";
				// The codes are passed as one SQL-style list, so each code keeps its single quotes
				// and the commas between them.
				String tranCode = "'2210','3320','3410','6120','6200','6300','5110','5210','9001','9002','9003','9004','6110','9101','8888'";
				int count = db.getTransInfoCT(tranCode);
				// Batch size. If it is 0, the division on the next line throws
				// ArithmeticException, which the outer catch logs, and it resets the flag.
				int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue(
						"SystemConfig.project.ListNumber").trim());
				LogUtil.log("count===[" + count + "]" + "count/listnum==="
						+ "[" + (count / listnum + 1) + "]");
				List TransInfo;
				String bill_no = "";
				String billNo = "";
				String TranAmt = "";
				String RegJgm = "";

				// Batch count is count / listnum + 1, so count 250 with listnum 100 gives 3
				// batches. An exact multiple such as 200 also gives 3, and the last of those finds
				// nothing.
				for (int k = 0; k < count / listnum + 1; k++) {
					TransInfo = db.getTransInfo(tranCode, listnum, bill_no);
					// An empty batch ends the whole run here, not just the batch, and the flag is
					// reset before returning.
					if (TransInfo == null || TransInfo.isEmpty()) {
						flag = 0;
						msg = new String("没有符合条件的账单信息!");
						LogUtil.log(msg, "auto");
						return;
					}
					for (int i = 0; i < TransInfo.size(); i++) {
						try {
							db.setAutoCommit(false);
							// 获得数据的交易流水号
							billNo = ((CustomRow) TransInfo.get(i)).getColValue(
									"bill_no").toString();
							TranAmt = ((CustomRow) TransInfo.get(i)).getColValue(
									"tran_amt").toString();
							RegJgm = ((CustomRow) TransInfo.get(i)).getColValue(
									"jgm").toString();
							// 记录本批最后一条流水号,作为下一批查询的起点
							bill_no = billNo;
							BankUpMsg bank_up = new BankUpMsg();
							BankDownMsg bank_down = new BankDownMsg();
							ConnectToBank connectBank = new ConnectToBank();
							bank_up.setString("_jym", "880700");
							bank_up.setString("BillNo", billNo);
							bank_up.setString("TranAmt", TranAmt);
							bank_up.setString("RegJgm", RegJgm);
							int iToBank = connectBank.SendToBank(bank_up, bank_down);
							// Communication failures are only logged; nothing is written or
							// committed, and since bill_no has already advanced, this record is
							// not retried in the current run.
							if (iToBank != 0) {
								/*------------网络异常处理----------------------*/

								if (iToBank == 1) {
									msg = new String("与银行通讯失败");
								} else if (iToBank == 2 || iToBank == 3){
									msg = new String("与银行通讯超时");
								} else {
									msg = new String("中心处理错误，请联系银行");
								}
								LogUtil.log(msg, "auto");

							} else {
								/*---------------返回正常处理---- -----------*/
								int result;

								// The bank answer becomes the result code: a RespCode other than
								// "0" gives -1; otherwise TranFlag "0", "1" or "2" maps to 0, 1 or
								// 2, and any other value to -1.
								if (!bank_down.getString("RespCode").equals("0")) {
									/*---------------RespCode != 0,肯定是失败了,打印错误信息------------------*/
									msg = bank_down.getString("RespMsg", "响应信息");
									result = -1;
								} else {
									String sTranFlag = bank_down
											.getString("TranFlag");
									if ("0".equals(sTranFlag)) {
										result = 0;
									} else if ("1".equals(sTranFlag)) {
										result = 1;
									} else if ("2".equals(sTranFlag)){
										result = 2;
									}else{
										result = -1;
									}
								}
								//根据接口返回结果处理
								List lMsg = db.doAction(result, (CustomRow) TransInfo.get(i));
								// doAction returns a list whose first element is the success flag
								// as text and whose second is the log message; on "false" the
								// record's changes are rolled back before the commit below.
								if (lMsg.get(0).toString().equals("false")) {
									// 操作失败
									db.rollback();
								}
								msg = lMsg.get(1).toString();
								LogUtil.log(msg, "auto");

								db.commit();
							}
						} catch (Exception ex) {
							// 数据库操作错误
							LogUtil.log("处理失败[" + ex.getMessage() + "]", "auto");
							// A failure on one record rolls back only that record, and the loop
							// continues with the next one.
							db.rollback();
						}
					}
				}
				flag = 0;
			}
		} catch (Exception ex) {
			flag = 0;
			LogUtil.log("对账处理失败[" + ex.getMessage() + "]", "auto");
		} finally {
			// Runs on every exit, including the early return for an empty batch, so the pooled
			// connection is always handed back.
			db.returnConnection();
		}
		LogUtil.log("本次对账操作完成......" + flag, "auto");
	}

	public static void main(String[] args) {
		SystemConfigUtil.LoadSystemConfig();
		autoAccount au = new autoAccount();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
