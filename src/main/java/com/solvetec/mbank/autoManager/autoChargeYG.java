/*
 * Collects staff-card service charges for users due today, all read in one query. For each user it
 * gets tran_code from AllInOne, then uses status position 10 to decide whether to extend the
 * validity dates and reset the flag. Each user runs in its own transaction, so a failure rolls
 * back only that user, and the connection is returned in finally.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.chargeGyDb;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class autoChargeYG extends TaskAction {
	public void execute() throws Exception {
		LogUtil.log("现在开始收取员工卡服务费......", "auto");
		chargeGyDb db = new chargeGyDb();
		try {
			String today = CalendarUtil.getDate_d(
				new Long(System.currentTimeMillis()),
				"yyyy-MM-dd");
			List userInfoList = db.getUserInfo(today);
			Global g = new Global(db.getConnection());
			CustomRow crUser = null;
			String userId = "";
			String user_id = "";
			String status = "";
			String reg_date = "";
			String reg_jgm = "";
			String mbNum = "";
			String sJgm = "";
			String tran_code = "";
			HashMap hm_charge = new HashMap();
			String msg = "";
			boolean flag = false;
			String valid_date = "";
			int result = 0;
			for (int i = 0; i < userInfoList.size(); i++) {
				try {
					db.setAutoCommit(false);
					crUser = (CustomRow)userInfoList.get(i);
					userId = crUser.getColValue("user_id").toString();
					user_id = userId;
					g.CheckUserInfoDac(userId); //判断用户状态标志是否被锁定
					status = crUser.getColValue("status").toString(); //得到用户一些标志
					reg_date = crUser.getColValue("reg_date").toString(); //得到登录日期
					reg_jgm = crUser.getColValue("reg_jgm").toString(); // 登录机构号
					mbNum = crUser.getColValue("mb_num").toString(); //手机号码  
					sJgm = crUser.getColValue("jgm").toString(); //mb_jgm机构号
					String DiscountMonth = db.getDiscountMonth(userId);
					hm_charge=db.AllInOne(userId,status,reg_date,today,sJgm,DiscountMonth); 
					tran_code=hm_charge.get("tran_code").toString().trim();
					// Maps the flag to a case: '0' gives 0 (normal), '2' gives 1 (retry after a
					// failed update), and any other character, including '1', gives 2.
					if(status.charAt(10)=='0'){
						msg="交易成功";
						result=0;
					}else if(status.charAt(10)=='2'){
						result=1;
					}else {
						result=2;
					}
					if (result == 0) {
						// If the update fails, the rollback discards it and flag '2' is set, so
						// the next run takes the retry case.
						flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(), tran_code, reg_date, today, status,reg_jgm);
						if (flag == false) {
							db.rollback();
							g.updateUserStatus(10, "2", userId);
						}else{
							db.commit();
							msg = "银行业务系统扣费成功";
							db.updateMinDate(userId,mbNum);
							g.updateUserStatus(10, "0", userId);
						}
					}else if (result == 1) {
						// On a failed retry the rollback and continue leave the flag at '2', so
						// the next run tries again.
						flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(), tran_code, reg_date, today, status,reg_jgm);
						if (flag == false) {
							db.rollback();
							continue;
						}
						msg = "银行业务系统扣费成功";
						db.updateMinDate(userId,mbNum);
						g.updateUserStatus(10, "0", userId);
					}else if (result == 2) {
						// Flags other than '0' and '2' are reset to '0' without updating the
						// validity dates.
						g.updateUserStatus(10, "0", userId);
					}else {
						db.rollback();
						msg="扣款失败,用户["+crUser.getColValue("user_id").toString()+"],"+msg;
						g.updateUserStatus(10, "0", userId);
					}
					// Commits the flag change and the remaining updates for this user.
					db.commit(); //提交最终处理结果
				} catch (Exception ex) {
					LogUtil.log("处理失败[" + ex.getMessage() + "]userid["+userId+"]", "auto");
					// A missing column or a status shorter than 11 characters lands here; only
					// this user's uncommitted work is undone.
					db.rollback();
				}
			}
		} catch (Exception ex) {
			LogUtil.log("收取员工卡服务费处理失败", "auto");
		} finally {
			db.returnConnection();
		}
		LogUtil.log("本次收取员工卡服务费操作完成......", "auto");
	}
	public static void main(String[] args) {
		autoChargeYG au = new autoChargeYG();
		SystemConfigUtil.LoadSystemConfig();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
