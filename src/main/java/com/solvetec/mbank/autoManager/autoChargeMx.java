/*
 * Writes one detail row per qualifying user for the statistics month, covering users registered
 * before the cutoff month. execute derives the same month-start dates as the summary job and gets
 * a total count from getFygkwsf. It then fetches users in batches of 2000, passing the last
 * processed user_id to getUserInfo for each new batch. Each user row is parsed, copied into a map
 * and inserted in its own commit. On any exception the run logs the error, rolls back and returns
 * the connection.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoChargeMxDb;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 用于统计15个月以上客户服务费明细表
 * @ClassName: autoChargeMx
 */
public class autoChargeMx extends TaskAction {
	
	public void execute() throws Exception {
		autoChargeMxDb db = new autoChargeMxDb();
		LogUtil.log("现在开始更新15月以上客户服务费明细表....","auto");
		try {
			int count = 0;
			// 一次查询的条数
			int listnum = 2000;
			String currentTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			int year = Integer.parseInt(currentTime.substring(0,4));
			int month = Integer.parseInt(currentTime.substring(5,7));
			//注册时间开始时间
			String beginDate = db.getTime(year, month, 15) + "-01";
			//当前系统月份减3个月
			String comDate = db.getTime(year, month, 3) + "-01";
			//当前统计时间
			 String queryDate = db.getTime(year, month, 0) + "-01";
			// 查询开始时间
			String cBeginDate = db.getTime(year, month, 1) + "-01";
			count = db.getFygkwsf(queryDate, cBeginDate, beginDate);
			// 上一条处理的USER_ID
			String user_id = "";
			// 当前处理的用户记录
			CustomRow crUser = null;
			//客户号
			String  userId = "";
			//用户名
			String userName = "";
			//机构号
			String sJgm = "";
			//注册日期
			String reg_date = "";
			//注册机构
			String reg_jgm = "";
			//手机号
			String mbNum = "";
			//有效期
			String valid_date = "";
			HashMap hm_user = new HashMap();
			//充值金额
			double money = 0.0;
			//真付通服务费
			double fftmoney = 0.0;
			//银行服务费
			double bankmoney = 0.0;
			//缴款次数
			int countCharge = 0;
			// The loop runs count / listnum + 1 batches. For example, count 4500 gives 3 batches.
			// Count 4000 also gives 3 batches, and the last one may be empty, in which case the
			// inner loop does nothing. Count 0 still runs one batch.
			for (int k = 0; k < count / listnum + 1; k++)// 将用户信息分批查出
			{
				// 查出一批用户信息
				List userInfoList = db.getUserInfo(queryDate ,cBeginDate ,beginDate ,listnum ,user_id);
				for (int i = 0; i < userInfoList.size(); i++) {
					// Auto-commit is turned off before each user and commit follows the insert, so
					// every user is its own transaction and the rollback in the catch only affects
					// the row in progress.
					db.setAutoCommit(false);
					// The amount and count columns are parsed with Double.parseDouble and
					// Integer.parseInt. An empty or non-numeric value throws, which ends the whole
					// run through the catch, leaving earlier users committed.
					crUser = (CustomRow) userInfoList.get(i);
					//注册机构
					reg_jgm = crUser.getColValue("reg_jgm").toString();
					//机构号
					sJgm = crUser.getColValue("jgm").toString();
					//客户号
					userId = crUser.getColValue("user_id").toString();
					//用户名
					userName = crUser.getColValue("user_name").toString();
					//注册日期
					reg_date = crUser.getColValue("reg_date").toString();
					//手机号
					mbNum = crUser.getColValue("mb_num").toString();
					//支付金额
					money = Double.parseDouble(crUser.getColValue("paymoney").toString().trim());
					//真付通服务费
					fftmoney =  Double.parseDouble(crUser.getColValue("fftpay").toString().trim());
					//银行服务费
					bankmoney = Double.parseDouble(crUser.getColValue("bankpay").toString().trim());
					//缴款次数
					countCharge = Integer.parseInt(crUser.getColValue("c").toString().trim());
					//有效期
					valid_date = crUser.getColValue("valid_date").toString().trim();
					// The last processed user_id is passed to getUserInfo so that the next batch
					// continues from it; it starts as an empty string before the first batch.
					user_id = userId;
					    String pk1 = UuidGenerator.generate();
						 // A new map is created for each user, so no key from the previous user
						 // carries over into the insert.
						 hm_user = new HashMap();
						hm_user.put("pk1", pk1);
						hm_user.put("reg_jgm", reg_jgm);
						hm_user.put("jgm", sJgm);
						hm_user.put("user_id", userId);
						hm_user.put("user_name", userName);
						hm_user.put("reg_date", reg_date);
						hm_user.put("mb_num", mbNum);
						// mbs_num is read straight from the row rather than kept in a local
						// variable like the other columns.
						hm_user.put("mbs_num", crUser.getColValue("mbs_num").toString().trim());						
						hm_user.put("create_date", queryDate);					
						hm_user.put("paymoney", money+"");
						hm_user.put("fftmoney", fftmoney+"");
						hm_user.put("bankmoney", bankmoney+"");
						hm_user.put("countCharge", countCharge+"");
						hm_user.put("valid_date", valid_date);
						db.insertFcharge15mx(hm_user);
						db.commit();
					}
				}
		} catch (Exception ex) {
			LogUtil.log("更新15月以上客户服务费明细表失败,请查看详细错误信息[" + ex.getMessage() + "]","auto");
			// The rollback discards the uncommitted insert of the user that failed; rows committed
			// earlier stay in the table.
			db.rollback();
		} finally {
			db.returnConnection();
		}
		LogUtil.log("更新15月以上客户服务费明细表完成.....","auto");
	}
		
	public static void main(String[] args) {
		autoChargeMx au = new autoChargeMx();
		// Configuration is loaded before execute so the database layer has its settings when
		// running standalone.
		SystemConfigUtil.LoadSystemConfig();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
