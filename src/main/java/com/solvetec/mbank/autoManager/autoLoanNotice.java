/*
 * Loads loan collection notices. execute lists the notice-control rows for code 994100, reads each
 * file into seven-field records and resolves each record's id type and number to a user. It
 * inserts a notice row unless one already exists for that loan account and today's date. Inserts
 * are committed or rolled back one by one, then the file's control status is updated and
 * committed. No user status is checked; the mobile number comes from the file while the mobile
 * type comes from the user record.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoLoanNoticeDb;
import com.solvetec.mbank.util.FileUtil;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 
 *<店面>每天定期获取<一网钱通服务器>贷款催缴信息
 */
public class autoLoanNotice extends TaskAction {
	
	@Override
	public void execute() throws Exception {
		autoLoanNoticeDb db = new autoLoanNoticeDb();
		LogUtil.log("现在开始获取贷款催缴信息......", "auto");
		try {
			ywqtPubFunc pubfunc = new ywqtPubFunc(db.getConnection());
			HashMap hmLoanNotice = new HashMap();
			boolean flag = false;
			List listNotice = db.getNoticeCtl("994100");
			
			if (listNotice == null) {
				LogUtil.log("没有需要对账的信息", "auto");
				return;
			}
			String sFileName = "";
			String sJgm = "";
			String sMobileNum="";
			String sAccount="";
			String sDueDate="";
			String dAmount="";
			String dInterest="";
			String sIdType = "";
			String sIdNumber = "";
			//当天日期
			String sNoticeDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			
			for (int i = 0; i < listNotice.size(); i++) {
				// With auto-commit off for each file, each insert and the status update stay
				// pending until the explicit commit or rollback.
				db.setAutoCommit(false);
				CustomRow cr = (CustomRow) listNotice.get(i);
				sFileName = cr.getColValue("filename").toString();
				Vector vNotice = FileUtil.readNoticeFile(sFileName);
				if (vNotice == null || vNotice.size() == 0) {
					LogUtil.log("文件：" + sFileName + "为空或不存在", "auto");
					continue;
				}
				for (int j = 0; j < vNotice.size(); j++) {
					// Field order in each record is mobile number, loan account, due date,
					// principal, interest, id type, id number; a record with fewer than seven
					// fields throws, and the catch below ends the run.
					String[] str = (String[])vNotice.get(j);
					sMobileNum = str[0];
					sAccount = str[1];
					sDueDate = str[2];
					dAmount = str[3];
					dInterest = str[4];
					sIdType = str[5];
					sIdNumber = str[6];
					//查找用户信息
					CustomRow crUserInfo = db.getUserInfoByIdNum(sIdType,sIdNumber);
					if(crUserInfo == null){
						LogUtil.log("证件类型为:"+sIdType+"，证件号为："+sIdNumber+"的用户信息不存在");
						continue;
					}
					String sUserId =  crUserInfo.getColValue("user_id").toString();
					String sMbType =  crUserInfo.getColValue("mb_type").toString();
					sJgm = crUserInfo.getColValue("reg_jgm").toString();
					
					//检验同一个用户如果当天已发送贷款催缴通知则不能重复发送
					CustomRow crCheckIsRepeat = db.getLoanNotice(sAccount, sNoticeDate);
					if(crCheckIsRepeat != null){
						LogUtil.log("用户:" + sUserId + "当日已发送贷款催缴通知，不能重复发送","auto");
						continue;
					}
					
					// The map is shared by all records and every key is rewritten before each
					// insert; jkrq and bz are left empty and zt is set to 0.
					hmLoanNotice.put("zjlx", sIdType);
					hmLoanNotice.put("zjhm", sIdNumber);
					hmLoanNotice.put("dkzh", sAccount);
					hmLoanNotice.put("jkrq","");
					hmLoanNotice.put("dqrq", sDueDate);
					hmLoanNotice.put("bj", ""+dAmount);
					hmLoanNotice.put("lx", ""+dInterest);
					hmLoanNotice.put("zt", "0");
					hmLoanNotice.put("khh", sUserId);
					hmLoanNotice.put("sjh", sMobileNum);
					hmLoanNotice.put("sjlx", sMbType);
					hmLoanNotice.put("tz_date", sNoticeDate);
					hmLoanNotice.put("bz", "");
					hmLoanNotice.put("jgm", sJgm);

					flag = db.insertLoanNotice(hmLoanNotice);
					if (flag) {
						db.commit();
						
						LogUtil.log("客户[" + sUserId + "]贷款催缴成功", "auto");
					} else {
						db.rollback();
						
						LogUtil.log("客户[" + sUserId + "]贷款催缴失败", "auto");
					}
				}
				// Reached even when some inserts failed, so the file is marked whatever the
				// per-record results.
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
			// Rows committed before the exception stay committed, and the remaining files are not
			// processed on this run.
			LogUtil.log("本次获取贷款催缴信息失败," + "详细错误请查看详情[" + ex.getMessage() + "]", "auto");
		} finally {
			db.returnConnection();
		}

		LogUtil.log("本次获取贷款催缴信息完毕......", "auto");

	}

	public static void main(String[] args) {
		autoLoanNotice test = new autoLoanNotice();
		try {
			test.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
