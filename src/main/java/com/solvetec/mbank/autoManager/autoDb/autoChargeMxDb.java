/*
 * Computes automatic service charges for users from their charge records, reading the live and
 * history charge tables together as one set. AllInOne is the core. It reads the user's discount
 * and loads the group's charge items that are active today. For each item whose enabled functions
 * for the user have all lapsed, it adds a new or renewal fee. It then applies the discount and a
 * monthly or yearly cap, and splits the fee into platform and bank shares through getFFTMoney and
 * getYHMoney, which use getMonth's month ordinal to pick a share tier. Query helpers select
 * eligible users in user_id order, and insertFcharge15mx stores one detail row.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class autoChargeMxDb extends BaseDatabase {
	/**
	 * Built from the connection when the object is created; AllInOne reads the MAX_FEE_M and
	 * MAX_FEE_Y caps through it.
	 */
	Global g = new Global(getConnection());
	
	/**
	 * Counts users, not records: the inner query groups paid records (payresult 1) dated in
	 * [shangyue, today) by user_id, and the outer query counts those groups. Only users registered
	 * before fifyue whose status has '0' in positions 1 and 5 are included.
	 */
	public int getFygkwsf(String today, String shangyue, String fifyue) {
		int c = 0;
		String strSql = "SELECT count(*) as c FROM (select user_id ,count(*) from (select * from fcharge_rec union all select * from fcharge_rec_hst)as fcharge_rec where oper_date >='"
				+ shangyue
				+ "' "
				+ " and oper_date <'"
				+ today
				+ "' "
				+ "  and payresult =1 and user_id in (select user_id from fuser_info where REG_DATE < '"+ fifyue+ "' and substr(status,5,1) = '0' "
				+ "and substr(status,1,1) = '0' ) GROUP BY user_id order by user_id" + ")"+ " AS aaa ";
		try{
			CustomRow cr = this.executeQueryByPK(strSql, getConnection());
			c = Integer.parseInt(cr.getColValue("c").toString().trim());
		}catch(Exception ex){
			c = 0;
		}
		return c;
	}

	/**
	 * 查询用户信息
	 * 
	 * @throws Exception
	 */
	public List getUserInfo(String queryDate, String cBeginDate,
			String beginDate, int listnum, String user_id) throws Exception {
		String strSql = "";

		// An empty user_id starts from the first user; otherwise only ids greater than it are
		// read. Because rows are ordered by user_id, passing the last id of one batch continues
		// with the next batch, and listnum goes to executeQueryByList.
		if (user_id.equals("")) {
			// Aggregates per user only paid records where fftpay equals bankpay, then left-joins
			// fuser_info for the user's details.
			strSql = "  select a2.jgm as jgm ,a2.reg_jgm as reg_jgm ,a1.user_id as user_id , a2.user_name as user_name,a2.reg_date as reg_date,a2.mb_num as mb_num,a1.paymoney as paymoney, a1.fftpay as fftpay ,a1.bankpay as bankpay  ,a1.c as c, a2.mbs_num as mbs_num, a2.valid_date as valid_date from (select user_id  ,count(*) as c, sum(paymoney) as paymoney ,sum(fftpay) as fftpay,sum(bankpay) as bankpay from (select * from fcharge_rec union all select * from fcharge_rec_hst)as fcharge_rec where oper_date >='"
					+ cBeginDate + "' "
					+ " and oper_date <'"
					+ queryDate
					+ "' "
					+ "  and fftpay = bankpay and payresult =1 and user_id in (select user_id from fuser_info where REG_DATE < '"
					+ beginDate
					+ "' and substr(status,5,1) = '0' "
					+ "and substr(status,1,1) = '0' ) GROUP BY user_id order by user_id ) as a1 left join fuser_info as a2 on a1.user_id = a2.user_id   ";
		} else {
			strSql = "   select a2.jgm as jgm ,a2.reg_jgm as reg_jgm ,a1.user_id as user_id , a2.user_name as user_name,a2.reg_date as reg_date,a2.mb_num as mb_num,a1.paymoney as paymoney, a1.fftpay as fftpay ,a1.bankpay as bankpay  ,a1.c as c, a2.mbs_num as mbs_num, a2.valid_date as valid_date from (select user_id  ,count(*) as c, sum(paymoney) as paymoney ,sum(fftpay) as fftpay,sum(bankpay) as bankpay from (select * from fcharge_rec union all select * from fcharge_rec_hst)as fcharge_rec where oper_date >='"
					+ cBeginDate
					+ "' "
					+ " and oper_date <'"
					+ queryDate
					+ "' "
					+ "  and fftpay = bankpay and payresult =1 and user_id in (select user_id from fuser_info where REG_DATE < '"
					+ beginDate
					+ "' and substr(status,5,1) = '0' "
					+ "and substr(status,1,1) = '0' ) AND user_id >'"
					+ user_id
					+ "' GROUP BY user_id order by user_id ) as a1 left join fuser_info as a2 on a1.user_id = a2.user_id   ";

		}

		return this.executeQueryByList(strSql, listnum, getConnection());

	}

	/**
	 * 获取折扣信息
	 * 
	 * @throws Exception
	 */
	public String getDiscountMonth(String userId) throws Exception {

		// toString is called directly on value2, so the user's fuser_info_bc row must hold a
		// non-null value there.
		String sql = "select * from fuser_info_bc where user_id = '" + userId
				+ "'";
		return this.executeQueryByPK(sql, getConnection()).getColValue(
				"value2").toString();
	}

	/**
	 * 计算收费信息
	 * 
	 * @throws Exception
	 */
	public HashMap AllInOne(String userId, String status, String reg_date,
			String today, String jgm, String DiscountMonth) throws Exception {
		String tran_code = ""; // 交易码集合
		String effedate = ""; // 新功能生效日期
		String item = ""; // 收费项目
		String max_date = ""; // 最大有效期的
		int mode = 0; // 收费期限（1：月；2：年）
		int month = getMonth(reg_date, today);
		int type = 0; // 有效期期限
		int period = 0; // 有效期期限
		double money = 0.00;
		double fftmoney = 0.00;
		double yhmoney = 0.00;
		double discount = 1.00;
		// With a DiscountMonth value, the discount applies only while today is on or before
		// reg_date plus that many months; with none, it always applies. An empty discount leaves
		// the factor at 1.00.
		if (DiscountMonth!=null && !"".equals(DiscountMonth)) {
			String newDate = CalendarUtil.addMonth(reg_date, Integer.parseInt(DiscountMonth), "yyyy-MM-dd");
			if (CalendarUtil.compareDate(today, newDate, "yyyy-MM-dd") <= 0) {
				 String d = getDiscount(userId);
				 if (!"".equals(d)) discount = Double.parseDouble(d);
			}
		}else{
			 String d = getDiscount(userId);
			 if (!"".equals(d)) discount = Double.parseDouble(d);
		}
		 
		double max_fee = 0.00;

		double cmoney = 0.00;
		double pmoney = 0.00;
		CustomRow crFunc = new CustomRow();
		CustomRow cr = new CustomRow();
		HashMap charge_set = new HashMap();
		// Items are chosen by status positions 4 and 5 and the group of jgm. An empty result stops
		// the whole calculation with an exception.
		List l_charge = getFuncList(status, today, jgm);
		if (l_charge == null || l_charge.isEmpty()) {
			LogUtil.log("没有找到收费配置", "auto");
			throw new Exception("没有找到收费配置");
		}
		for (int i = 0; i < l_charge.size(); i++) {
			crFunc = (CustomRow) l_charge.get(i);
			cmoney = Double.parseDouble(crFunc.getColValue("money")
					.toString().trim()); // 机构新功能收费金额
			pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY")
					.toString().trim()); // 机构老功能续费金额
			item = crFunc.getColValue("item").toString().trim(); // 收费项目
			type = Integer.parseInt(crFunc.getColValue("type").toString()
					.trim());
			period = Integer.parseInt(crFunc.getColValue("period")
					.toString().trim());
			effedate = crFunc.getColValue("effedate").toString().trim();
			List l_list = getFuncCode(userId, item);
			if (l_list != null && l_list.size() > 0) {
				// Reset for each item. An empty string sorts below any date, so the first
				// valid_date read becomes the starting maximum.
				max_date = "";
				for (int j = 0; j < l_list.size(); j++) {
					cr = (CustomRow) l_list.get(j);
					if (cr == null) {
						LogUtil.log("没有找到功能号", "auto");
						throw new Exception("没有找到功能号");
					}
					// Builds a quoted, comma-separated code list across every item's functions,
					// whether or not a fee is added for them.
					if (tran_code.equals("")) {
						tran_code = tran_code
								+ "'"
								+ cr.getColValue("tran_code").toString()
										.trim() + "'";
					} else {
						tran_code = tran_code
								+ ",'"
								+ cr.getColValue("tran_code").toString()
										.trim() + "'";
					}
					max_date = getMaxDate(cr.getColValue("valid_date")
							.toString().trim(), max_date);
				}
				// A fee is added only when the latest expiry among the item's functions is on or
				// before today.
				if (max_date.compareTo(today) <= 0) {
					if (type == 1 && period > 0 || type == 2 && period > 0) {
						// Users registered before the item's effedate pay the new fee. Later users
						// pay the renewal fee while today is still within period months (type 1)
						// or years (type 2) of reg_date, and the new fee after that.
						if (reg_date.compareTo(effedate) < 0) { // 从新业务收费
							money = money + cmoney;
						} else { // 从老业务收费
							if (compareDate(today, reg_date,
									type + "", period + "") < 0) {// 续费
								money = money + pmoney;
							} else { // 新办
								money = money + cmoney;
							}
						}
					} else if (type == 1 && period <= 0 || type == 2
							&& period <= 0) {
						money = money + cmoney; // 新加功能从不过期
					} else { // 正常收费
						money = money + pmoney;
					}
				}
			}
		}
		// For example, 100.00 at discount 0.8 becomes 80.00; with a cap of 60 the next step lowers
		// it to 60.00.
		money = Arith.mul(money, discount, 2); // 按机构折扣计算费用
		// Status position 5 selects the billing mode: '1' means monthly (mode 1); any other value
		// means yearly (mode 2).
		if (status.charAt(5) == '1') {
			max_fee = Double.parseDouble(g.getSysParaByString("MAX_FEE_M")
					.trim());
			mode = 1;
		} else {
			max_fee = Double.parseDouble(g.getSysParaByString("MAX_FEE_Y")
					.trim());
			mode = 2;
		}
		LogUtil.log("money===>" + money + "");
		money = Math.min(money, max_fee); // 在上下限范围内的费用，不按不同功能收取
		// Amounts at or below half a cent skip the share lookups. Both shares stay 0, so the next
		// step brings money down to 0.
		if (money > 0.005) {
			fftmoney = getFFTMoney(month, jgm, money, mode);
			yhmoney = getYHMoney(month, jgm, money, mode);
		}
		// Continuing the example, a platform share of 18.00 and a bank share of 36.00 lower 60.00
		// to 54.00. Only tran_code, money and fftmoney are returned.
		money = Math.min(money, Arith.add(fftmoney, yhmoney)); // 当机构收益大于应收收费总额时将额度降至应收总额
		charge_set.put("tran_code", tran_code);
		charge_set.put("money", String.valueOf(money));
		charge_set.put("fftmoney", String.valueOf(fftmoney));
		LogUtil.log("fftmoney====>" + fftmoney + "");
		return charge_set;
	}

	/**
	 * 计算月份
	 */
	public int getMonth(String begin_date, String end_date) throws Exception {
		int yy = -1;
		int mm = -1;
		String date = begin_date;

		// A begin date that is not before the end date counts as month 1.
		if (begin_date.compareTo(end_date) >= 0) {
			return 1;
		}

		// yy starts at -1 and ends as the number of whole years from begin_date that are still on
		// or before end_date.
		while (date.compareTo(end_date) <= 0) {
			date = CalendarUtil.getDate_d(
					CalendarUtil.getDate(date, "yyyy-MM-dd"), "yyyy-MM-dd");
			date = CalendarUtil.addMonth(new String(date), 12, "yyyy-MM-dd");
			++yy;
		}
		if (yy <= 0) {
			date = begin_date;
			while (date.compareTo(end_date) <= 0) {
				date = CalendarUtil.getDate_d(
						CalendarUtil.getDate(date, "yyyy-MM-dd"), "yyyy-MM-dd");
				date = CalendarUtil.addMonth(new String(date), 1,
						"yyyy-MM-dd");
				++mm;
			}
			return mm + 1;
		}

		date = CalendarUtil.getDate_d(
				CalendarUtil.getDate(begin_date, "yyyy-MM-dd"), "yyyy-MM-dd");
		date = CalendarUtil.addMonth(new String(date), 12 * yy, "yyyy-MM-dd");
		while (date.compareTo(end_date) <= 0) {
			date = CalendarUtil.getDate_d(
					CalendarUtil.getDate(date, "yyyy-MM-dd"), "yyyy-MM-dd");
			date = CalendarUtil.addMonth(new String(date), 1, "yyyy-MM-dd");
			++mm;
		}
		// Returns the 1-based month in which end_date falls. Begin on the 15th and end on the
		// 10th, fourteen months later: yy is 1, then the 14th of the following months passes the
		// end, so mm is 1 and the result is 12+1+1 = 14.
		return (12 * yy + mm + 1);
	}

	/**
	 * 获取折扣
	 */
	public String getDiscount(String user_id) throws Exception {
		String sql = "select discount from fuser_info_bc where user_id = '"
				+ user_id + "'";
		String discount = "";
		CustomRow cr = this.executeQueryByPK(sql, getConnection());
		if (cr.getColValue("discount") != null) {
			discount = cr.getColValue("discount").toString().trim();
		}
		return discount;
	}

	/**
	 * 获取费用项目
	 */
	public List getFuncList(String status, String today, String jgm)
			throws Exception {
		// status must have at least six characters. Positions 4 and 5 are inserted unquoted as
		// target and mode.
		String sql = "select * from fcharge_set where target = "
				+ status.charAt(4) + " and mode = " + status.charAt(5)
				+ " and effedate <= '" + today + "' and expirydate >= '"
				+ today + "' and jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm + "')";
		return this.executeQueryByList(sql, getConnection());
	}

	/**
	 * 获取功能号
	 */
	public List getFuncCode(String user_id, String item) throws Exception {
		// item is inserted as-is inside IN(...), so it must already be a list of SQL literals.
		// Only functions with status 1 are returned.
		String sql = "select * from ffunc_ctl where user_id = '" + user_id
				+ "' and tran_code in(" + item + ") and status = 1";
		List list = this.executeQueryByList(sql, getConnection());
		return list;
	}

	/**
	 * 有效期比较
	 */
	public String getMaxDate(String date1, String date2) throws Exception {
		// Plain string order, which matches date order only for same-format yyyy-MM-dd strings. On
		// a tie, date1 is returned.
		int flag = date1.compareTo(date2);
		if (flag >= 0)
			return date1;
		else
			return date2;
	}

	/**
	 * 功能到期日期比较
	 */
	public int compareDate(String today, String begin_date, String type,
			String period) throws Exception {
		// Type 1 adds period months to begin_date and type 2 adds 12 times period months. Any
		// other type compares today against begin_date unchanged.
		if (type.equals("1")) {
			// 月
			begin_date = CalendarUtil.getDate_d(
					CalendarUtil.getDate(begin_date, "yyyy-MM-dd"),
					"yyyy-MM-dd");
			begin_date = CalendarUtil.addMonth(new String(begin_date),
					Integer.parseInt(period), "yyyy-MM-dd");
		} else if (type.equals("2")) {
			// 年
			begin_date = CalendarUtil.getDate_d(
					CalendarUtil.getDate(begin_date, "yyyy-MM-dd"),
					"yyyy-MM-dd");
			begin_date = CalendarUtil.addMonth(new String(begin_date),
					12 * Integer.parseInt(period), "yyyy-MM-dd");
		}
		return CalendarUtil.compareDate(today, begin_date, "yyyy-MM-dd");
	}

	/**
	 * 计算行内分成比例
	 * 
	 */
	public double getYHMoney(int month, String jgm, double money, int mode)
			throws Exception {
		String sql = "";
		double yhmoney = 0.00;
		// Monthly mode looks up a single bankration for the tier where period1 < month <= period2.
		if (mode == 1) { // 按月收费
			sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"
					+ jgm + "') and period1 < " + month + " and period2 >="
					+ month;
			CustomRow cr = this.executeQueryByPK(sql, getConnection());
			if (cr.getColValue("bankration") != null) {
				// 收费金额
				yhmoney = Arith.mul(money, Double.parseDouble(cr.getColValue(
						"bankration").toString().trim()), 2);
			}
		} else { // 按年收费
			// Yearly mode spreads the fee over the twelve months from month onward. Each month
			// adds money/12 (rounded to 2 places) times that month's tier ratio. For example,
			// 120.00 starting at month 11, with ratio 0.5 up to month 12 and 0.4 after, gives
			// 2×10×0.5 + 10×10×0.4 = 50.00.
			for (int i = 0; i < 12; i++) {
				sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+ jgm + "')"+ " and period1 < " + month + " and period2 >="+ month;
				CustomRow cr = this.executeQueryByPK(sql, getConnection());
				// A month with no matching tier adds nothing.
				if (cr.getColValue("bankration") != null) {
					// 收费金额
					yhmoney 
					= Arith.add( yhmoney ,
					Arith.mul(Arith.div(money, 12.0, 2), Double.parseDouble(cr.getColValue("bankration").toString()
							.trim()), 2),2 );
						
				}
				month++; // 分十二次汇总
			}
		}
		return yhmoney;
	}

	/**
	 * 计算平台分成比例
	 * 
	 */
	public double getFFTMoney(int month, String jgm, double money, int mode)
			throws Exception {
		String sql = "";
		double fftmoney = 0.00;
		// Same tier lookup as getYHMoney but using fftration: one ratio in monthly mode, twelve
		// monthly slices in yearly mode.
		if (mode == 1) { // 按月收费
			sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"
					+ jgm + "') and period1 < " + month + " and period2 >="
					+ month;
			CustomRow cr = this.executeQueryByPK(sql, getConnection());
			if (cr.getColValue("fftration") != null) {
				// 收费金额
				fftmoney = Arith.mul(money, Double.parseDouble(cr.getColValue(
						"fftration").toString().trim()), 2);
			}
		} else { // 按年收费
			for (int i = 0; i < 12; i++) {
				sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"
						+ jgm + "')"
						+ " and period1 < "
						+ month + " and period2 >=" + month;
				CustomRow cr = this.executeQueryByPK(sql, getConnection());
				if (cr.getColValue("fftration") != null) {
					// 收费金额
					fftmoney 
					= Arith.add(fftmoney ,
					Arith.mul(Arith.div(money, 12.0, 2), Double.parseDouble(cr.getColValue("fftration").toString()
							.trim()), 2),2);
				}
				month++; // 分十二次汇总
			}
		}
		return fftmoney;
	}

	/**
	 * 记录15笔明细
	 */

	public void insertFcharge15mx(HashMap hm) throws Exception {
		// Fourteen positional values; their order must match the column order of fcharge_15mx.
		String sql = "Insert Into fcharge_15mx values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// Every key must be present in hm, since toString is called on each value. paymoney,
		// fftmoney and bankmoney must parse as numbers.
		Object[] params = new Object[] {
				hm.get("pk1").toString(),
				hm.get("reg_jgm").toString(),
				hm.get("jgm").toString(),
				hm.get("user_id").toString(),
				hm.get("user_name").toString(),
				hm.get("reg_date").toString(),
				hm.get("mb_num").toString(),
				hm.get("mbs_num").toString(),

				hm.get("create_date").toString(),
				Double.parseDouble(hm.get("paymoney").toString()),
				Double.parseDouble(hm.get("fftmoney").toString()),
				Double.parseDouble(hm.get("bankmoney").toString()),

				hm.get("countCharge").toString(),
				hm.get("valid_date").toString() };
		boolean result = executeSql(sql, params, getConnection());
		// A false result from executeSql is raised as an MBException with code 5000.
		if (!result) {
			throw new MBException(5, "5000", "", getConnection());
		}
	}

	/**
	 * Returns "yyyy-MM" for the month i months before the given year and month. For month 2 and i
	 * = 3, month -1 wraps to 11 and the year drops by one.
	 */
	public String getTime(int year, int month, int i) {
		String time = "";
		month = month - i;
		while (month <= 0) {
			month = month + 12;
			year = year - 1;
		}
		// Left-pads the year to four digits (999 becomes "0999") and the month to two digits.
		for (int j = 0; j < (4 - String.valueOf(year).length()); j++) {
			time = time + "0";
		}
		time = time + year;
		time = time + "-";
		for (int j = 0; j < (2 - String.valueOf(month).length()); j++) {
			time = time + "0";
		}
		time = time + month;
		return time;

	}

}
