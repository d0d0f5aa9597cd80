/*
 * Reconciles loan balances from daily notice files. execute lists the notice-control rows for code
 * 994300 and reads each named file into records of id type, id number and balance. For each record
 * that maps to a user whose status starts with 001 and has no entry for that accounting date, it
 * inserts a loan-check row with a reminder text. Each insert is committed or rolled back on its
 * own, and after a file's records the file's control status is updated and committed separately.
 * An exception ends the whole run, and the connection is returned in every case.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoLoanCheckDb;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.FileUtil;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 
 *<店面>每天定期获取<一网钱通服务器>贷款信息
 */
public class autoLoanCheck  extends TaskAction {
	
	public void execute() throws Exception {
		autoLoanCheckDb db = new autoLoanCheckDb();
		try {
			LogUtil.log("现在开始获取贷款对账信息......", "auto");
			ywqtPubFunc pubfunc = new ywqtPubFunc(db.getConnection());
			HashMap hm_loan = new HashMap();
			boolean flag = false;
			String memo = "";
			// A null list ends the run at once; the finally block still returns the connection,
			// but the closing log line is not written.
			List listNotice = db.getNoticeCtl("994300");
			
			if (listNotice == null) {
				LogUtil.log("没有需要对账的信息", "auto");
				return;
			}
			String sFileName = "";
			String sAcctDate = "";
			String sJgm = "";
			String sIdType = "";
			String sIdNumber = "";
			String sBalance = "";
			
			for (int i = 0; i < listNotice.size(); i++) {
				// Auto-commit is turned off for each file, so each insert and the status update
				// below persist only through the explicit commit calls.
				db.setAutoCommit(false);
				CustomRow cr = (CustomRow) listNotice.get(i);
				sFileName = cr.getColValue("filename").toString();
				// The control row's date is the accounting date for the duplicate check, the memo,
				// and both inq_date and snd_date.
				sAcctDate = cr.getColValue("date").toString();
				Vector vNotice = FileUtil.readNoticeFile(sFileName);
				
				// An empty or missing file is skipped before the status update, so its control row
				// is not marked on this run.
				if (vNotice == null || vNotice.size() == 0) {
					LogUtil.log("文件：" + sFileName + "为空或不存在", "auto");
					continue;
				}
				for (int j = 0; j < vNotice.size(); j++) {
					String[] str = (String[])vNotice.get(j);
					sIdType = str[0];
					sIdNumber = str[1];
					sBalance = str[2];
					//查找用户信息
					CustomRow crUserInfo = db.getUserInfoByIdNum(sIdType,sIdNumber);
					if(crUserInfo == null){
						LogUtil.log("证件类型为:"+sIdType+"，证件号为："+sIdNumber+"的用户信息不存在");
						continue;
					}
					String sStatus = crUserInfo.getColValue("status").toString();
					String sUserId =  crUserInfo.getColValue("user_id").toString();
					String sMbType =  crUserInfo.getColValue("mb_type").toString();
					String sMobileNum = crUserInfo.getColValue("mb_num").toString();
					sJgm = crUserInfo.getColValue("reg_jgm").toString();
					// A status shorter than three characters throws here, and the catch below then
					// ends the whole run.
					if (!sStatus.substring(0, 3).equals("001")) {
						LogUtil.log("用户:" + sUserId + "状态不正常", "auto");
						continue;
					}
					// Prevents a second row for the same user and accounting date when a file is
					// read again.
					CustomRow crCheckIsRepeat = db.getLoanCheck(sUserId, sAcctDate);
					if (crCheckIsRepeat != null) {
						LogUtil.log("用户:" + sUserId + "当日已对账，不能重复对账", "auto");
						continue;
					}
					memo = Global.getBankName()+"提醒您:截至"+sAcctDate+"日,您在我行的贷款总额为【￥"+sBalance+"】请确认!";
					// The same map is reused for every record, and each key is overwritten before
					// the insert.
					hm_loan.put("user_id", sUserId);
					hm_loan.put("mb_num", sMobileNum);
					hm_loan.put("mb_type", sMbType);
					// account takes the user id, not a value from the file.
					hm_loan.put("account", sUserId);
					hm_loan.put("balance",""+sBalance);
					hm_loan.put("inq_date", sAcctDate);
					hm_loan.put("snd_date", sAcctDate);
					hm_loan.put("memo", SystemUtilEncoding.toISO(memo));
					hm_loan.put("jgm", sJgm);
					
					
					flag = db.insertLoanCheck(hm_loan);
					if (flag) {
						db.commit();
						LogUtil.log("客户[" + sUserId + "]贷款对账成功", "auto");
					} else {
						db.rollback();
						LogUtil.log("客户[" + sUserId + "]贷款对账失败", "auto");
					}
				}
				
				// This runs after every record in the file, whether its insert succeeded or not.
				boolean bFlag = pubfunc.updateNoticeCtlStatus(sFileName);
				if (bFlag) {
					db.commit();
					LogUtil.log("更新文件：" + sFileName + "状态为已处理成功", "auto");
				} else {
					db.rollback();
					LogUtil.log("更新文件：" + sFileName + "状态为已处理失败", "auto");
				}
			}

		} catch (Exception ex) {
			// Only the exception message is logged; rows committed before the failure stay
			// committed.
			LogUtil.log("本次获取贷款对账信息失败," + "详细错误请查看详情[" + ex.getMessage() + "]", "auto");
		} finally {
			db.returnConnection();
		}

		LogUtil.log("本次获取贷款对账信息完毕......", "auto");

	}
	
	public static void main(String[] args) {
		autoLoanCheck test = new autoLoanCheck();
		try {
			test.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
