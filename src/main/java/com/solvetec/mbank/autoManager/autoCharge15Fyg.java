/*
 * Builds a monthly fee-sharing summary for non-employee cards registered before a cutoff month,
 * with one row per institution group under the top-level institution. execute reads the current
 * institution and derives month-start dates from the system date. It produces rows only when that
 * institution's LEVEL is "0". For each group it runs three aggregate queries (charges paid in the
 * statistics month, uncollected fee records and registered user count), combines them, inserts one
 * row and commits. main loads system configuration and then runs execute.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoCharge15FygDb;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用于统计15个月小支付非员工卡月服务费分成统计报表信息
 * @ClassName: autoCharge15Fyg
 */
public class autoCharge15Fyg extends TaskAction {

	public void execute() throws Exception {
		autoCharge15FygDb db = new autoCharge15FygDb();
		LogUtil.log("现在开始更新满十五个月非员工卡服务费分成统计报表....","auto");
		try {
			String currentTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			CustomRow currentfmjgm = db.getLsJgm();
			String currentJgm = currentfmjgm.getColValue("jgm").toString();
			// With a date formatted as yyyy-MM-dd, characters 0–3 give the year and characters 5–6
			// give the month, which are passed to db.getTime with month offsets 15, 3, 0 and 1.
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
			// For any other LEVEL the loop is skipped, so the run only logs its start and
			// completion messages.
			if("0".equals(currentfmjgm.getColValue("LEVEL").toString())){//说明当前机构为最高机构;
				List jgm_list = null;
				//查询下级机构信息
				jgm_list = db.getJgms(currentJgm);
				for (int i = 0; i < jgm_list.size(); i++) {
					String[] user = new String[12];
					CustomRow fj = (CustomRow) jgm_list.get(i);
					String groupJgm = fj.getColValue("groupJgm").toString();
					String jgmc = fj.getColValue("jgmc").toString();
					// Sums the three amounts over both the current and history charge tables. Only
					// rows where fftpay equals bankpay and payresult is 1 count, with oper_date
					// from cBeginDate up to but excluding queryDate. The users must be registered
					// before beginDate, have '0' at status positions 1 and 5, and be registered in
					// an institution of this group.
					String shql = "select  coalesce(sum(paymoney),'') as paymoney ,coalesce(sum(fftpay),'') as fftpay,coalesce(sum(bankpay),'') as bankpay from  " +
							"(select * from fcharge_rec union all select * from fcharge_rec_hst)as fcharge_rec " +
							"where fftpay = bankpay and oper_date >='"
							+ cBeginDate + "' and oper_date <'" + queryDate
							+ "'  and payresult =1 and user_id in (select user_id from fuser_info where REG_DATE < '"
							+ beginDate + "' and substr(status,5,1) = '0' and substr(status,1,1) = '0' and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"
							+ groupJgm + "'))";
					// Reads the uncollected-fee records created for queryDate whose users were
					// registered before beginDate; count is the number of such records for the
					// group.
					String shql1 = "select coalesce(sum(paymoney),'') as paymoney,count(*)  as count from fcharge_fygkwsf where create_date = '" + queryDate + "' and reg_date < '" +beginDate+ "' and REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '" + groupJgm + "')";
					String shql2 = "select count(*) as count from fuser_info where REG_DATE < '"+beginDate+"' and substr(status,5,1) = '0' and substr(status,1,1) = '0' and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '" + groupJgm + "')";
					LogUtil.log(shql);
					LogUtil.log(shql1);
					LogUtil.log(shql2);
					List listthree = new ArrayList();
					//查询本级机构截止到15个月的生成的支付款项
					CustomRow ssje = db.getCustomRow(shql);
					// These zero defaults remain whenever a sum comes back as the empty string,
					// which coalesce produces when SQL sum finds no matching rows.
					double paymoney = 0;
					double bankpay = 0;
					double fftpay = 0;
					double yswspay = 0;
					int yscount = 0;
					String spaymoney = ssje.getColValue("paymoney").toString();
					String sbankpay = ssje.getColValue("bankpay").toString();
					String sfftpay = ssje.getColValue("fftpay").toString();
					if (!spaymoney.equals("")) {
						paymoney = Double.parseDouble(spaymoney);
					}
					if(!sbankpay.equals("")){
						bankpay = Double.parseDouble(sbankpay);
					}
					if(!sfftpay.equals("")){
						fftpay = Double.parseDouble(sfftpay);
					}
					//查询已上月份15个月之前的应收缴款项
					CustomRow ysje = db.getCustomRow(shql1);
					String yspay = ysje.getColValue("paymoney").toString();
					String syscount = ysje.getColValue("count").toString();
					if(!yspay.equals("")){
						yswspay = Double.parseDouble(yspay);
					}
					if(!syscount.equals("")){
						yscount = Integer.parseInt(syscount);
	        		}
					//累计缴款金额
					double ljksje = yswspay + paymoney;
					//查询本级及所有下级机构累计用户数量
					CustomRow ljfkl = db.getCustomRow(shql2);
					String ljfks = ljfkl.getColValue("count").toString();
					String pk1 = UuidGenerator.generate();
					HashMap hm_user = new HashMap();
					hm_user.put("pk1", pk1);
					hm_user.put("jgm", groupJgm);
					hm_user.put("jgmc",jgmc);
					hm_user.put("create_date", queryDate);
					// The user count is stored as returned by the query, without being parsed.
					hm_user.put("ljfkl", ljfks);
					// Numbers become strings through concatenation, so a double is written as, for
					// example, "150.5" or "0.0".
					hm_user.put("wsffkl",yscount + "");
					hm_user.put("liksje", ljksje + "");
					hm_user.put("paymoney", paymoney + "");
					hm_user.put("bankpay",bankpay + "");
					hm_user.put("fftpay",fftpay + "");
					db.insertfcharge15fyg(hm_user);
					// Committing after each group keeps the rows of earlier groups if a later
					// group fails; the exception then ends the loop, so no further groups are
					// processed.
					db.commit();
				}
			}
		} catch (Exception ex) {
			// The exception is only logged here, so execute returns normally and the completion
			// message is still written.
			LogUtil.log("更新满十五个月非员工卡服务费分成统计报表失败,请查看详细错误信息[" + ex.getMessage() + "]","auto");
		} finally {
			db.returnConnection();
		}
		LogUtil.log("本次更新满十五个月非员工卡服务费分成统计报表完成.....","auto");
	}

	public static void main(String[] args) {
		autoCharge15Fyg au = new autoCharge15Fyg();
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
