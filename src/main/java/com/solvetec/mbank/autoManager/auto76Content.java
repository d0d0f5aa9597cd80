/*
 * Inserts one monthly statistics row per branch group for users whose mbs_num starts with "76".
 * Each row holds the count of qualifying registered users and the summed paymoney, fftpay and
 * bankpay of successful type-1 charges in the month range. It runs only when the organisation from
 * getLsJgm has LEVEL "0", taking that organisation's groups from getJgms and committing after each
 * group.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.auto76ContentDb;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class auto76Content extends TaskAction {
	/**
	 * 计算逻辑:
	 * 按月统计,查询cBeginDate到queryDate(均为月初1号)之间的数据
	 */
	public void execute() throws Exception {
		
	auto76ContentDb db = new auto76ContentDb();
	
	LogUtil.log("现在开始更新76新协议统计表....","auto");
	//获取当前日期
	try{
		String currentTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		//获取当前jgm
		CustomRow currentfmjgm = db.getLsJgm();
		String currentJgm = currentfmjgm.getColValue("jgm").toString();
		// currentTime is "yyyy-MM-dd", so characters 0-3 are the year and 5-6 the month; "07"
		// parses as 7.
		int year = Integer.parseInt(currentTime.substring(0,4));
		//结束月份
		int month = Integer.parseInt(currentTime.substring(5,7));
		// getTime is passed 0 for the end month and 1 for the start month, and appending "-01"
		// makes each a first-of-month date. queryDate is also stored as create_date.
		String queryDate = db.getTime(year,month,0)+"-01";
		String cBeginDate = db.getTime(year,month,1)+"-01";
		
		//判断级校验
		if("0".equals(currentfmjgm.getColValue("LEVEL").toString())){
			//总行
			List jgm_list = null;
			jgm_list = db.getJgms(currentJgm);	
			for(int i1=0;i1<jgm_list.size();i1++){
				String[] user = new String[12];
				CustomRow fj = (CustomRow) jgm_list.get(i1);
				//获取分机构jgm
				String groupJgm = fj.getColValue("groupJgm").toString();
				String jgmc = fj.getColValue("jgmc").toString();
				//用户数量
				int fkl =0;
				// SQL substr is 1-based. A counted user needs '0' at status positions 1 and 5, a
				// registration date before queryDate, and a registering organisation in this
				// group.
				String sql1 = "select count(*) as c from fuser_info where REG_DATE < '" + queryDate + "' and substr(status,5,1) = '0' and substr(status,1,1) = '0' and substr(mbs_num,1,2) = '76'  "
				+ "and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') ";
				
				LogUtil.log("sql1=="+sql1);
				
				//总收款金额、服务费、银行卡款(元)
				double FFTMoney = 0;
				double BankMoney = 0;
				double paymoney =0;
				// The current and history charge tables are merged with union all. coalesce turns
				// a null sum, which happens when no rows match, into an empty string that the
				// checks below leave at 0.
				String sql2 = "select  coalesce(sum(paymoney),'') as paymoney ,coalesce(sum(fftpay),'') as fftpay,coalesce(sum(bankpay),'') as bankpay from  (select * from fcharge_rec union all select * from fcharge_rec_hst)as fcharge_rec "
							+"where  oper_date >='"
							+cBeginDate
							+"' and oper_date <'"
							+queryDate
							+"'  and payresult =1 and type = '1' and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"')";

				CustomRow cr1 = db.getCustomRow(sql1);
				fkl = Integer.parseInt(cr1.getColValue("c").toString());
				
				CustomRow cr2 = db.getCustomRow(sql2);
				String FFTMoney1 = cr2.getColValue("fftpay").toString();
				String BankMoney1 = cr2.getColValue("bankpay").toString();	
				String paymoney1 = cr2.getColValue("paymoney").toString();	
				if(!FFTMoney1.equals(""))
					FFTMoney =Double.parseDouble(FFTMoney1);
				if(!BankMoney1.equals(""))
					BankMoney =Double.parseDouble(BankMoney1);
				if(!paymoney1.equals(""))
					paymoney =Double.parseDouble(paymoney1);
			
				// A fresh UUID gives every inserted row its own key value.
				String pk1 = UuidGenerator.generate();
				HashMap hm_user = new HashMap();
				hm_user.put("pk1", pk1);
				hm_user.put("jgm", groupJgm);
				hm_user.put("jgmc", jgmc);
				hm_user.put("create_date",queryDate);
				hm_user.put("fkl",  fkl+"");
				hm_user.put("paymoney", paymoney+"");
				hm_user.put("FFTMoney",FFTMoney+"");
				hm_user.put("BankMoney",BankMoney+"");
			
				// Committing per group keeps the groups already inserted if a later group fails;
				// the catch below ends the loop at the first failure.
				db.insertf76tj(hm_user);
				db.commit();
			}

		}
		
	}catch(Exception ex){
		LogUtil.log("更新76新协议统计表失败,请查看详细错误信息["+ex.getMessage()+"]","auto");
	}
	finally{
		// The connection is returned whether the statistics run succeeded or failed.
		db.returnConnection();
	}
	
	LogUtil.log("本次更新76新协议统计表完成.....","auto");
	
	}

	//测试
	public static void main(String [] args) {
		auto76Content au = new auto76Content();
		// Config must be loaded before execute opens its database connection.
		SystemConfigUtil.LoadSystemConfig();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
