/*
 * Computes a periodic fee per user and extends the validity dates of the user's functions.
 * getUserInfo selects users whose valid_date has been reached. AllInOne adds up, for each
 * fcharge_set row, the full or the favoured amount of the user's expired functions, applies the
 * discount and a cap, and splits the result into fftmoney and yhmoney shares from FDivPercent.
 * UpdateUserVDate moves ffunc_ctl.valid_date forward for each configured item, and updateMinDate
 * copies the smallest active date back to fuser_info. The Global helper g, built on
 * getConnection(), supplies the fee caps and a follow-up user update.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class chargeGyDb extends BaseDatabase{
	
	/**
	 * Built by the field initializer, which runs after the BaseDatabase constructor, so
	 * getConnection() is already available. It is used for the MAX_FEE_M/MAX_FEE_Y parameters and
	 * for updateUserInfoDac.
	 */
	Global g = new Global(this.getConnection());
	/**
	 * 获取有效期不晚于today的用户
	 * @param today
	 * @return
	 * @throws Exception
	 */
	public List getUserInfo(String today) throws Exception{
		String strSql = "";
		// substr is 1-based, so positions 5 and 6 are status.charAt(4) and charAt(5), the target
		// and mode that getFuncList matches. Selected users therefore have target 1 and a mode
		// other than 3.
		strSql = "select * FROM fuser_info WHERE valid_date<='"+today+"' AND substr(status,1,1)='0' AND " +
				" substr(status,5,1) = '1' AND substr(status,6,1) != '3' order by REG_JGM";
		return executeQueryByList(strSql, this.getConnection());
	}
	
	/**
	 * 获取折扣期月数
	 * @param userId
	 * @return
	 */
	public String getDiscountMonth(String userId) throws Exception{
		String sql = "select * from fuser_info_bc where user_id = '" + userId + "'";
		Object value2 = executeQueryByPK(sql, this.getConnection()).getColValue("value2");
		// A null value2 becomes "", and AllInOne reads an empty DiscountMonth as applying the
		// discount with no time limit.
		return value2 == null ? "" : value2.toString();
	}	

	/**
	 * 通过计算注册时间得到收费金额
	 * @param status
	 * @param reg_date
	 * @param today
	 * @param jgm
	 * @return
	 * @throws Exception
	 */
	public HashMap AllInOne(String userId, String status,
			String reg_date, String today, String jgm,String DiscountMonth) throws Exception {

		String tran_code = ""; // 功能号组
		String effedate = ""; // 开始日期
		String item = ""; // 组
		String max_date = ""; // 最大有效期
		int mode = 0; // 包月或包年
		// The 1-based month period, counted from reg_date, that today falls in; getFFTMoney and
		// getYHMoney match it against the FDivPercent period bands.
		int month = getMonth(reg_date, today);
		int type = 0; // 类型
		int period = 0; // 时期
		double money = 0.0D; // 收费金额
		double fftmoney = 0.0D; // 返分行金额
		double yhmoney = 0.0D;
		double discount = 1.0; //折扣

		// With a DiscountMonth, the discount applies only while today is no later than reg_date
		// plus that many months; after that, discount stays 1.0. An empty discount string also
		// leaves 1.0.
		if(DiscountMonth != null && !"".equals(DiscountMonth)){
			String newDate = CalendarUtil.addMonth(reg_date, Integer.parseInt(DiscountMonth), "yyyy-MM-dd");
			if(CalendarUtil.compareDate(today, newDate, "yyyy-MM-dd") <= 0){
				String strDiscount = getDiscount(userId);
				if(!"".equals(strDiscount)){
					discount = Double.parseDouble(strDiscount);
				}
			}
		}else{
			String strDiscount = getDiscount(userId);
			if(!"".equals(strDiscount)){
				discount = Double.parseDouble(strDiscount);
			}
		}
		double max_fee = 0.0D; // 封顶金额
		double cmoney = 0.0D; // 收费项金额
		double pmoney = 0.0D; // 收费项优惠金额
		CustomRow crFunc = new CustomRow();
		CustomRow cr = new CustomRow();
		HashMap charge_set = new HashMap();

		// Every fcharge_set row for this target, mode and branch group that is in effect today is
		// priced separately; with no rows the user cannot be priced, and an exception is thrown.
		List l_charge = getFuncList(status, today, jgm);
		if (l_charge == null || l_charge.isEmpty()) {
			LogUtil.log("没有找到收费配置", "auto");
			throw new Exception("没有找到收费配置");
		}
		for (int i = 0; i < l_charge.size(); i++) {
			crFunc = (CustomRow) l_charge.get(i);
			cmoney = Double.parseDouble(crFunc.getColValue("money")
					.toString().trim());
			pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY")
					.toString().trim());
			item = crFunc.getColValue("item").toString().trim();
			type = Integer.parseInt(crFunc.getColValue("type").toString()
					.trim());
			period = Integer.parseInt(crFunc.getColValue("period").toString()
					.trim());
			effedate = crFunc.getColValue("effedate").toString().trim();
			// item is placed verbatim inside in(...), so the column must already hold a quoted,
			// comma-separated list of codes. Items the user has not opened return no rows and are
			// skipped.
			List l_list = getFuncCode(userId, item);
			if (l_list == null || l_list.size() <= 0) {
				continue;
			}
			// Reset for each item. getMaxDate treats "" as older than any date, so the first
			// valid_date becomes the running maximum.
			max_date = "";
			for (int j = 0; j < l_list.size(); j++) {
				cr = (CustomRow) l_list.get(j);

				if (cr == null) {
					LogUtil.log("没有找到功能号", "auto");
					throw new Exception("没有找到功能号");
				}
				// Builds 'A','B',... for a later SQL in list. Codes are added before the expiry
				// check below, so every matched item contributes its codes, whether or not it is
				// charged.
				if (tran_code.equals("")) {
					tran_code += "'"
							+ cr.getColValue("tran_code").toString().trim()
							+ "'";
				} else {
					tran_code += ",'"
							+ cr.getColValue("tran_code").toString().trim()
							+ "'";
				}
				max_date = getMaxDate(cr.getColValue("valid_date").toString().trim(), max_date);
			}

			// yyyy-MM-dd strings compare correctly as text. If the latest valid_date among the
			// item's active functions is after today, the item is still paid up and adds nothing.
			if (max_date.compareTo(today) > 0) {
				continue;
			}
			// True unless type is 1 or 2 with a positive period. Inside, any type other than 1 or
			// 2 adds FAV_MONEY (pmoney), and type 1 or 2 with period 0 or less adds the full money
			// (cmoney).
			if (((type != 1) || (period <= 0)) && ((type != 2) || (period <= 0))) {
				if (((type != 1) || (period > 0)) && ((type != 2) || (period > 0))) {
					money += pmoney;
				} else {
					money += cmoney;
				}
			} else {
				// For a timed item (type 1 months, type 2 years, period > 0): a registration
				// before the item's effedate pays in full. A registration whose period has not yet
				// run out by today pays the favoured amount. Anything else pays in full.
				if (reg_date.compareTo(effedate) < 0) {
					money += cmoney;
				} else if (compareDate(today, reg_date, type + "", period + "") < 0) {
					money += pmoney;
				} else {
					money += cmoney;
				}
			}

		}

		//折扣
		money = Arith.mul(money, discount, 2);
		
		// money was just multiplied by the discount and rounded to 2 places. status.charAt(5) '1'
		// picks the MAX_FEE_M cap and mode 1; any other value picks MAX_FEE_Y and mode 2. status
		// must therefore have at least 6 characters.
		if (status.charAt(5) == '1') {
			max_fee = Double.parseDouble(this.g.getSysParaByString(
					"MAX_FEE_M").trim());
			mode = 1;
		} else {
			max_fee = Double.parseDouble(this.g.getSysParaByString(
					"MAX_FEE_Y").trim());
			mode = 2;
		}

		LogUtil.log("money===>" + money);
		money = Math.min(money, max_fee);
		// When the capped money is 0.005 or less, both shares stay 0, so the min below sets money
		// to min(money, 0).
		if (money > 0.005D) {
			fftmoney = getFFTMoney(month, jgm, money, mode);
			yhmoney = getYHMoney(month, jgm, money, mode);
		}
		// money cannot exceed the sum of the two shares. Example: money 100, mode 2, ratios 0.3
		// and 0.7 for all twelve months. Each monthly slice is 8.33, giving 2.50 and 5.83 per
		// month and 30.00 and 69.96 in total, so money becomes 99.96.
		money = Math.min(money, Arith.add(fftmoney, yhmoney));

		charge_set.put("tran_code", tran_code);
		charge_set.put("money", String.valueOf(money));
		charge_set.put("fftmoney", String.valueOf(fftmoney));
		LogUtil.log("fftmoney====>" + fftmoney);
		return charge_set;
	}

	/**
	 * 获取相差月份的方法
	 * 
	 * @param begin_date
	 * @param end_date
	 * @return
	 * @throws Exception
	 */
	public int getMonth(String begin_date, String end_date) throws Exception {
		int yy = -1;
		int mm = -1;
		
		String date = begin_date;
		// A begin date on or after the end date counts as period 1; this also keeps the year loop
		// from ending with yy at -1.
		if (begin_date.compareTo(end_date) >= 0) {
			return 1;
		}
		// yy starts at -1 and rises once per whole-year step that has not passed end_date.
		// Example: begin on the 15th, end 2 years, 1 month and 25 days later. The checks at +0,
		// +12 and +24 months pass, so yy is 2.
		while (date.compareTo(end_date) <= 0) {
			date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(
					CalendarUtil.getDate(date, "yyyy-MM-dd"), "yyyy-MM-dd")),
					12, "yyyy-MM-dd");
			yy++;
		}
		// With less than one whole year, whole months are counted the same way. Example: end 1
		// month and 26 days after begin gives mm 1 and returns 2.
		if (yy <= 0) {
			date = begin_date;
			while (date.compareTo(end_date) <= 0) {
				date = CalendarUtil
						.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil
								.getDate(date, "yyyy-MM-dd"), "yyyy-MM-dd")), 1, "yyyy-MM-dd");
				mm++;
			}

			return mm + 1;
		}
		// From begin plus 12*yy months, the leftover months are counted with mm again starting at
		// -1. In the example above, +24 and +25 months pass, so mm is 1 and the result is 24+1+1 =
		// 26.
		date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(
				CalendarUtil.getDate(begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")),
				12 * yy, "yyyy-MM-dd");
		while (date.compareTo(end_date) <= 0) {
			date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(
					CalendarUtil.getDate(date, "yyyy-MM-dd"), "yyyy-MM-dd")), 1,
					"yyyy-MM-dd");
			mm++;
		}

		return 12 * yy + mm + 1;
	}
	
	/**
	 * 获得用户的折扣
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public String getDiscount(String user_id) throws Exception{
		String sql = "select discount from fuser_info_bc where user_id = '" + user_id + "'";
		String discount = "";
		// A null discount becomes "", which AllInOne treats as no discount (1.0).
		CustomRow cr = executeQueryByPK(sql, this.getConnection());
		if(cr.getColValue("discount") != null){
			discount = cr.getColValue("discount").toString().trim();
		}
		return discount;
	}
	
	/**
	 * 获取收费项配置
	 * 
	 * @param status
	 * @param today
	 * @param jgm
	 * @return
	 * @throws Exception
	 */
	public List getFuncList(String status, String today, String jgm) throws Exception {
		// The two status characters go in unquoted, so target and mode are compared as numbers.
		// The jgm = (subquery) form needs fm_jgm to return a single groupjgm for the branch.
		String sql = "select * from fcharge_set where target = "
				+ status.charAt(4) + " and mode = " + status.charAt(5)
				+ " and effedate <= '" + today + "' and expirydate >= '"
				+ today + "' and jgm = ( select groupjgm"
				+ " from fm_jgm where jgm= '" + jgm + "')";
		return executeQueryByList(sql, this.getConnection());
	}

	/**
	 * 根据功能号字符串查找开通的功能
	 * 
	 * @param user_id
	 * @param item
	 * @return
	 * @throws Exception
	 */
	public List getFuncCode(String user_id, String item) throws Exception {
		String sql = "select * from ffunc_ctl where user_id = '" + user_id
				+ "'" + " and tran_code in("
				+ item + ") and status = 1";
		List list = executeQueryByList(sql, this.getConnection());
		return list;
	}

	/**
	 * 获取两个日期之中时间大的
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 * @throws Exception
	 */
	public String getMaxDate(String date1, String date2) throws Exception {
		// Text comparison is valid for yyyy-MM-dd. A tie returns date1, and "" as date2 always
		// loses.
		int flag = date1.compareTo(date2);
		if (flag >= 0) {
			return date1;
		}
		return date2;
	}

	/**
	 * 比较时间
	 * 
	 * @param today
	 * @param begin_date
	 * @param type
	 * @param period
	 * @return
	 * @throws Exception
	 */
	public int compareDate(String today, String begin_date, String type,
			String period) throws Exception {
		// Shifts begin_date forward by period months (type "1") or 12*period months (type "2");
		// any other type leaves it as is. Callers read a negative result as today being before
		// that shifted date.
		if (type.equals("1"))
			begin_date = CalendarUtil.addMonth(new String(CalendarUtil
					.getDate_d(
							CalendarUtil.getDate(begin_date, "yyyy-MM-dd"),
							"yyyy-MM-dd")), Integer.parseInt(period),
					"yyyy-MM-dd");
		else if (type.equals("2")) {
			begin_date = CalendarUtil.addMonth(new String(CalendarUtil
					.getDate_d(
							CalendarUtil.getDate(begin_date, "yyyy-MM-dd"),
							"yyyy-MM-dd")), 12 * Integer.parseInt(period),
					"yyyy-MM-dd");
		}
		return CalendarUtil.compareDate(today, begin_date, "yyyy-MM-dd");
	}

	/**
	 * 获取银行总部的收费金额
	 * @param month
	 * @param jgm
	 * @param money
	 * @param mode
	 * @return
	 * @throws Exception
	 */
	public double getYHMoney(int month, String jgm, double money, int mode)
			throws Exception {
		String sql = "";

		double yhmoney = 0.0D; // 收费金额
		// For mode 2 (yearly), the fee is spread over twelve consecutive month periods starting at
		// month. Each slice is money/12 rounded to 2 places and multiplied by the bankration of
		// the band with period1 < m <= period2. Months with no band add nothing.
		if (mode != 1) {
			for (int i = 0; i < 12; i++) {
				sql = "select bankration from FDivPercent where jgm = ( select groupjgm"
						+ " from fm_jgm where jgm= '"
						+ jgm
						+ "') and period1 < "
						+ month + " and period2 >=" + month;
				CustomRow cr = executeQueryByPK(sql, this.getConnection());
				if (cr != null && cr.getColValue("bankration") != null) {
					yhmoney = Arith.add(yhmoney, Arith.mul(
							Arith.div(money, 12.0D, 2),
							Double.parseDouble(cr.getColValue("bankration")
									.toString().trim()), 2), 2);

				}

				// Advancing month lets each of the twelve slices fall into its own FDivPercent
				// band, so a year that crosses a band boundary mixes two ratios.
				month++;
			}

			return yhmoney;
		}
		// For mode 1 (monthly), the whole amount takes the single bankration of the current month
		// period.
		sql = "select bankration from FDivPercent where jgm = ( select groupjgm"
				+ " from fm_jgm where jgm= '"
				+ jgm
				+ "') and period1 < "
				+ month
				+ " and period2 >=" + month;
		CustomRow cr = executeQueryByPK(sql, this.getConnection());
		if (cr.getColValue("bankration") != null) {
			yhmoney = Arith.mul(money, Double.parseDouble(cr
				.getColValue("bankration").toString().trim()), 2);
		}
		return yhmoney;

	}

	/**
	 * 获取分行的收费金额
	 * @param month
	 * @param jgm
	 * @param money
	 * @param mode
	 * @return
	 * @throws Exception
	 */
	public double getFFTMoney(int month, String jgm, double money, int mode)
			throws Exception {
		String sql = "";

		double fftmoney = 0.0D; // 收费金额
		// Same split as getYHMoney, using fftration. The two ratios of a band together decide how
		// much of money AllInOne finally keeps.
		if (mode != 1) {
			for (int i = 0; i < 12; i++) {
				sql = "select fftration from FDivPercent where jgm = ( select groupjgm"
						+ " from fm_jgm where jgm= '"
						+ jgm
						+ "') and period1 < "
						+ month + " and period2 >=" + month;
				CustomRow cr = executeQueryByPK(sql, this.getConnection());
				if (cr != null && cr.getColValue("fftration") != null) {
					fftmoney = Arith.add(fftmoney, Arith.mul(
							Arith.div(money, 12.0D, 2),
							Double.parseDouble(cr.getColValue("fftration")
									.toString().trim()), 2), 2);

				}

				month++;
			}

			return fftmoney;
		}
		sql = "select fftration from FDivPercent where jgm = ( select groupjgm"
				+ " from fm_jgm where jgm= '"
				+ jgm
				+ "') and period1 < "
				+ month
				+ " and period2 >=" + month;
		CustomRow cr = executeQueryByPK(sql, this.getConnection());
		if (cr.getColValue("fftration") != null) {
			fftmoney = Arith.mul(money, Double.parseDouble(cr
					.getColValue("fftration").toString().trim()), 2);
		}
		return fftmoney;

	}
	
	/**
	 * 更新用户和功能的有效日期
	 * @param userId
	 * @param tran_code
	 * @param reg_date
	 * @param today
	 * @param status
	 * @param jgm
	 * @return boolean
	 * @throws Exception
	 */
	public boolean UpdateUserVDate(String userId ,String tran_code,
			String reg_date, String today, String status,
			String jgm) throws Exception {
		String pk1 = "";
		String item = "";
		String effedate = "";
		String expirydate = "";
		String valid_date = "";

		int mode = 0;
		int type = 0;
		int period = 0;
		CustomRow cr = null;

		// Uses the same fcharge_set selection as AllInOne, so the items extended here are the
		// items that were priced. Unlike AllInOne, a missing configuration returns false instead
		// of throwing.
		List l_charge = getFuncList(status, today, jgm);
		if (l_charge == null || l_charge.isEmpty()) {
			LogUtil.log("没有找到收费配置", "auto");
			return false;
		}

		for (int i = 0; i < l_charge.size(); i++) {

			cr = (CustomRow) l_charge.get(i);
			pk1 = cr.getColValue("pk1").toString().trim();
			item = cr.getColValue("item").toString().trim();
			mode = Integer.parseInt(cr.getColValue("mode").toString().trim());
			type = Integer.parseInt(cr.getColValue("type").toString().trim());
			period = Integer.parseInt(cr.getColValue("period").toString()
					.trim());
			effedate = cr.getColValue("effedate").toString().trim();
			expirydate = cr.getColValue("expirydate").toString().trim();

			if (CheckFunc(pk1, item)) {
				// "" means the user has no active function in this item, so nothing is extended.
				valid_date = getMinValidDate(userId, item);
				if (valid_date.equals("")) {
					continue;
				}

				if (type == 1 || type == 2) {
					// If even the earliest active date is already after today, that date is
					// written back; updateFunc_CtlVD only raises rows at or before it.
					if (valid_date.compareTo(today) > 0) {
						if (!updateFunc_CtlVD(userId, item,
								valid_date)) {
							LogUtil.log("更新有效期失败", "auto");
							return false;
						}
					} else if (period > 0) {
						// Inside a timed item's first period: a registration strictly between
						// effedate and expirydate whose period has not yet ended by today is
						// extended to reg_date plus the period. Other cases extend from today.
						if ((reg_date.compareTo(effedate) > 0)
								&& (reg_date.compareTo(expirydate) < 0)
								&& (compareDate(today, reg_date,
										type + "", period + "") < 0)) {
							valid_date = getDate(reg_date, type, period);
							if (!updateFunc_CtlVD(userId, item,
									valid_date)) {
								LogUtil.log("更新有效期失败", "auto");
								return false;
							}
						} else {
							// getDate with type = mode and period 1 gives today plus one month
							// (mode 1) or one year (mode 2). Any other mode returns today
							// unchanged.
							valid_date = getDate(today, mode, 1);
							if (!updateFunc_CtlVD(userId, item,
									valid_date)) {
								LogUtil.log("更新有效期失败", "auto");
								return false;
							}
						}
					} else {
						valid_date = getDate(today, mode, 1);
						if (!updateFunc_CtlVD(userId, item,
								valid_date)) {
							LogUtil.log("更新有效期失败", "auto");
							return false;
						}
					}
				} else {
					valid_date = getDate(today, mode, 1);
					if (!updateFunc_CtlVD(userId, item,
							valid_date)) {
						LogUtil.log("更新有效期失败", "auto");
						return false;
					}

				}
			} else {
				LogUtil.log("功能[" + item + "]不参与收费更新", "auto");
			}
			cr = null;
		}
		return true;
	}

	/**
	 * 查找定时收费pk1对item的情况
	 * @param pk1
	 * @param func_code
	 * @return true or false
	 * @throws Exception
	 */
	public boolean CheckFunc(String pk1, String func_code) throws Exception {
		String sql = "select item from fcharge_set where pk1 = '" + pk1 + "'";
		CustomRow cr = executeQueryByPK(sql, this.getConnection());

		if (cr == null) {
			LogUtil.log("没有找到收费配置", "auto");
			throw new Exception("没有找到收费配置");
		}
		String item = cr.getColValue("item").toString().trim();
		// The configured item string is split on commas, and each part is searched for in that
		// same string.
		String items[] = item.split(",");
		for (int i = 0; i < items.length; i++) {
			if (item.indexOf(items[i]) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 查找用户对应功能正常时最小的有效日期
	 * @param user_id
	 * @param item
	 * @return 时间(String)
	 * @throws Exception
	 */
	public String getMinValidDate(String user_id, String item) throws Exception {
		// The min is taken only over active (status 1) rows of the listed codes; with none, the
		// database returns null, which becomes "".
		String sql = "select min(valid_date) m from ffunc_ctl where user_id = '"
				+ user_id
				+ "'"
				+ " and tran_code in("
				+ item
				+ ") and status = 1";
		String valid_date = "";
		CustomRow cr = executeQueryByPK(sql, this.getConnection());
		if (cr.getColValue("m") != null) {
			valid_date = cr.getColValue("m").toString().trim();
		}
		return valid_date;
	}

	/**
	 * 更新有效日期
	 * @param userId
	 * @param item
	 * @param date
	 * @return true or false
	 * @throws Exception
	 */

	public boolean updateFunc_CtlVD(String userId, String item, String date)
			throws Exception {
		// The valid_date <= date condition means dates only move forward; rows already later than
		// date are left alone. No status filter is applied.
		String sql = "UPDATE ffunc_ctl SET valid_date='" + date
				+ "' WHERE user_id = '"
				+ userId + "'" + " and tran_code in(" + item + ") and valid_date <= '" + date+"'";
		return executeSql(sql, this.getConnection());
	}

	/**
	 * 获取包月/包年期满的时间
	 * @param begin_date
	 * @param type
	 * @param period
	 * @return
	 * @throws Exception
	 */
	public String getDate(String begin_date, int type, int period)
			throws Exception {
		// Month arithmetic goes through CalendarUtil.addMonth on yyyy-MM-dd text. Type 1 adds
		// period months, type 2 adds 12*period, and other types return begin_date unchanged.
		if (type == 1) {
			begin_date = CalendarUtil
					.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil
							.getDate(begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")),
							period, "yyyy-MM-dd");
		} else if (type == 2) {
			begin_date = CalendarUtil
					.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil
							.getDate(begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")),
							12 * period, "yyyy-MM-dd");
		}
		return begin_date;
	}

	/**
	 * 更新fuser_info表
	 * @param userId
	 * @param mbnum
	 * @return
	 * @throws Exception
	 */
	public boolean updateMinDate(String userId, String mbnum) throws Exception {
		String sql = "";
		//查询最小的有效期
		sql = "select min(valid_date) from ffunc_ctl where user_id = '"
				+ userId + "' and mb_num ='" + mbnum
				+ "' and status = 1 ";
		// The smallest valid_date among the user's active functions for this mb_num becomes the
		// user-level valid_date that getUserInfo filters on.
		CustomRow cr = executeQueryByPK(sql, this.getConnection());
		if (cr == null || cr.size() == 0) {
			return false;
		}
		//判断日期是否为空
		Object minDate = cr.getColValue(1);
		// The unaliased min column is read by position. A null or blank min means no active rows,
		// so fuser_info is left untouched and false is returned.
		String date = minDate == null ? null : minDate.toString();
		if (date == null || "".equals(date.trim())) {
			return false;
		}
		//更新fuser_info表
		sql = "update fuser_info set valid_date = '" + date
				+ "' where user_id = '" + userId + "'";
		// updateUserInfoDac runs only when the update reports success, but true is returned once a
		// date was found, whatever the update result.
		if (this.executeSql(sql, this.getConnection())) {
			g.updateUserInfoDac(userId);
		}
		return true;
	}

	/**
	 * 获取fuser_info有效期
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public String getValidDate(String user_id) throws Exception {
		String sql = "select valid_date from fuser_info where user_id = '" + user_id + "'";
		String valid_date = "";
		CustomRow cr = executeQueryByPK(sql, this.getConnection());
		// A null valid_date becomes "", so callers get an empty string, not null.
		if(cr.getColValue("valid_date") != null){
			valid_date = cr.getColValue("valid_date").toString().trim();
		}
		return valid_date;
	}
}
