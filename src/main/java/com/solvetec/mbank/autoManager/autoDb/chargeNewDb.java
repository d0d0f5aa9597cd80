/*
 * Database access for an automatic charging run. It selects users who are due for a charge, one
 * page at a time. For each user it works out the amount owed from the charge configuration rows
 * that match the user's status flags. It then writes bank transaction and charge ledger rows and
 * moves function and user validity dates forward. Every statement is built by string concatenation
 * and run through the BaseDatabase helpers on this object's connection. getFuncList supplies the
 * configuration rows that UpdateUserVDate, AllInOne and AllInOne1 loop over. getNextJgm and the
 * user queries read or write static fields of autoChargenNew, so that state is shared by every
 * instance and thread.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.autoManager.autoChargenNew;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class chargeNewDb extends BaseDatabase {

	Global g = new Global(this.getConnection());

	/**
	 * 得到要收费用户信息
	 * 
	 * @param user_id
	 *            用户编号
	 * @param num
	 *            每次取的行数
	 * @param today
	 *            当前日期
	 * @param jgm
	 *            机构代码
	 * 
	 * @return List
	 */
	public List getUserInfo(String today, int num, String user_id, String jgm) throws Exception {
		// Both branches share one filter: the user's valid_date is not after today, the status
		// characters at positions 1 and 5 are '0', position 6 is not '3', and mbs_num starts with
		// the fixed prefix. Users whose blacklist OPER_TIME has reached
		// autoChargenNew.maxBlackCount are dropped.
		String strSql = "";
		// An empty user_id fetches the first page. A null user_id throws here, so the first call
		// must pass "".
		if (user_id.equals("")) {
			strSql = "select * FROM fuser_info WHERE valid_date<='" + today + "' AND jgm = '" + jgm
					+ "' AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' AND substr(status,6,1) != '3' AND substr(mbs_num,1,2) = '76'  "
					+ "AND user_id not in (select user_id from FCHARGE_BLACK where JGM = '" + jgm + "' and OPER_TIME>=" + autoChargenNew.maxBlackCount + ") "
					+ " order by user_id";
		} else {
			// Keyset paging: only users sorting after the given user_id are returned, in user_id
			// order. Passing the last user_id of one page to the next call walks the whole set
			// without offsets.
			strSql = "select * FROM fuser_info WHERE valid_date<='" + today
						+ "' AND jgm = '" + jgm + "' AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' AND substr(status,6,1) != '3' AND substr(mbs_num,1,2) = '76'  "
					+ "AND user_id > '"+ user_id +"' AND user_id not in (select user_id from FCHARGE_BLACK where JGM = '" + jgm + "' and OPER_TIME>=" + autoChargenNew.maxBlackCount + ")" + " order by user_id";
		}
		// num is handed to executeQueryByList as the number of rows to fetch per call.
		return executeQueryByList(strSql, num, this.getConnection());
	}
	
	
	@SuppressWarnings("unchecked")
	public String getAllJgm()
	throws Exception
	{
		// Only level '1' codes are read, sorted, so getNextJgm can treat the joined result as an
		// ascending list.
		String strSql = "select jgm from FM_JGM where level='1' order by jgm";
		try
		{
			List jgmlst = executeQueryByList(strSql,this.getConnection());
			// No rows and any failure (logged in the catch below) both yield "", so callers cannot
			// tell them apart.
			if(jgmlst.size()<=0){
				return "";
			}
			CustomRow cr = null;
			String jgm="";
			for(int i=0;i<jgmlst.size();i++){
				cr = (CustomRow)jgmlst.get(i);
				// The comma goes before every element except the first, so codes A, B and C join
				// to "A,B,C" with no leading or trailing comma.
				if(i==0){
					jgm+=cr.getColValue("jgm").toString();
				}else{
					jgm+=","+cr.getColValue("jgm").toString();
				}
			}
			return jgm;
		}catch(Exception e){
			LogUtil.log(e,e.getMessage(),"auto");
			return "";
		}
	}
	
	/**
	 * Static and synchronized, so concurrent workers take turns advancing the shared
	 * autoChargenNew.Ujgm list. It finds the greatest code in Ujgm by string order, picks the
	 * first code in autoChargenNew.alljgm greater than it, appends that code to Ujgm, and removes
	 * the finished jgm. Example: alljgm "01,02,03,04", Ujgm "01,02" and jgm "01" give next "03",
	 * and Ujgm becomes "02,03".
	 */
	public static synchronized String getNextJgm(String jgm) throws Exception{
		// The local named alljgm starts as a copy of Ujgm (the in-progress list), not the full
		// list. The full list is jgms on the next line.
		String alljgm=autoChargenNew.Ujgm;
		String[] jgms = autoChargenNew.alljgm.split(",");
		String[] jgmm = autoChargenNew.Ujgm.split(",");
		String maxjgm;
		// When Ujgm is empty, splitting gives [""], so maxjgm is "". Every non-empty code then
		// compares greater, and the first code of the full list is chosen.
		maxjgm=jgmm[0];
		String nextjgm="";
		for(int i=1;i<jgmm.length;i++){
			if(maxjgm.compareTo(jgmm[i])<0){
				maxjgm = jgmm[i];
			}
		}
		for(int i=0;i<jgms.length;i++){
			// Taking the first greater code yields the next one only because the full list is in
			// ascending order, as getAllJgm builds it.
			if(maxjgm.compareTo(jgms[i])<0){
				nextjgm=jgms[i];
				break;
			}
		}
		// If no greater code exists, nextjgm stays "", nothing is appended, and "" is returned to
		// signal that the list is exhausted.
		if (!alljgm.trim().equals("")) {
			if(!nextjgm.equals("")){
				alljgm += "," + nextjgm;
			}
		} else {
			alljgm = nextjgm;
		}
		if (!jgm.trim().equals("") && jgm.trim().length() != 0) {
			// The three replacements cover the code being first or in the middle ("jgm,"), being
			// last (",jgm"), and being the only element. replaceAll treats jgm as a regular
			// expression.
			alljgm = alljgm.replaceAll(jgm + ",", "");
			alljgm = alljgm.replaceAll("," + jgm, "");
			alljgm = alljgm.replaceAll(jgm, "");
		}
		autoChargenNew.Ujgm = alljgm;
		return nextjgm;
	}

	public int getUserInfoCT(String today, String jgm) throws Exception {
		// Counts the same rows that getUserInfo pages through, using the identical filter without
		// the user_id bound.
		String strSql = "select count(*) as c FROM fuser_info WHERE valid_date<='" + today + "' AND jgm = '" + jgm
				+ "' AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' AND substr(status,6,1) != '3' AND substr(mbs_num,1,2) = '76'  "
				+ "AND user_id not in (select user_id from FCHARGE_BLACK where JGM = '" + jgm + "' and OPER_TIME>=" + autoChargenNew.maxBlackCount + ")";
		LogUtil.log("SQL===>" + strSql);
		try {
			CustomRow cr = this.executeQueryByPK(strSql, this.getConnection());
			return Integer.parseInt(cr.getColValue("c").toString().trim());
		} catch (Exception e) {
			// Any failure, including an unreadable count, is reported as 0 users rather than
			// thrown.
			return 0;
		}
	}

	/**
	 * 根据用户编号查用户账户信息
	 * 
	 * @param user_id
	 *            用户id
	 * 
	 * @return List
	 */
	public List getUserAccountInfo(String user_id) throws Exception {
		// Accounts whose name equals the ISO-converted placeholder text are skipped, and the rest
		// are returned in acct_idx order.
		String strSql = "select * from facct_reg where user_id='" + user_id + "' and acct_name!='"
				+ SystemUtilEncoding.toISO("未设置") + "'  order by acct_idx";
		try {
			return executeQueryByList(strSql, this.getConnection());
		} catch (Exception e) {
			// Returns null on failure, which is distinct from an empty list when no accounts
			// match.
			return null;
		}
	}

	/**
	 * 插入银行台帐信息
	 */
	public void insertTransInfo(CustomRow userInfo, String userAcc, double userMoney, int accIdx, String bill_no, 
					String ErrMsg, String valid_date, int status, String sJgm, double fftmoney) 
					throws NumberFormatException, Exception {
		String sql = "";
		String tranDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
		String tranTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
		// 应收金额大于0插入台帐
		if (accIdx != 0 && userMoney > 0.005) {
			String pk1 = UuidGenerator.generate();
			// The insert is positional, so the value order must match the ftrans_info column
			// order. Only user_name is escaped.
			sql = "insert into ftrans_info values('" + pk1 + "','" + bill_no + "','" + tranDate + "','" + tranTime
					+ "','" + userInfo.getColValue("user_id").toString() + "','" + userInfo.getColValue("mb_num").toString() + "','" + "8888"
					+ "'," + userMoney + "," + accIdx + ",'" + userAcc + "','" + escapeSql(userInfo.getColValue("user_name").toString()) + "',"
					+ status + ",'','',0,'','','','',0,'',0,0,0,0.00,'','','','" + sJgm + "','','','')";
			try {
				this.executeSql(sql, this.getConnection());
			} catch (Exception e) {
				// Rethrowing with only the message drops the original exception type and stack
				// trace. The same pattern repeats in the update and delete methods below.
				throw new Exception(e.getMessage());
			}
		}

		// The user-account share is what remains after the fftmoney share. For example, 10.00 owed
		// with fftmoney 5.00 leaves 5.00.
		double yhmoney = Arith.sub(userMoney, fftmoney);

		// The record type written to fcharge_rec is always "1" here. ErrMsg is converted with
		// toISO before it goes into the note column.
		String sBcType = "1";

		// 插入收费台帐信息
		sql = "insert into fcharge_rec values('" + bill_no + "','" + tranDate + "','" + tranTime + "','"
				+ userInfo.getColValue("user_id").toString() + "','" + userInfo.getColValue("mb_num").toString() + "','"
				+ userInfo.getColValue("status").toString() + "','" + userAcc + "'," + userMoney + "," + fftmoney + "," + yhmoney +",'"
				+ valid_date + "'," + status
				+ ",'" + SystemUtilEncoding.toISO(ErrMsg) + "','" + userInfo.getColValue("reg_jgm") + "','" + sBcType + "')";
		try {
			this.executeSql(sql, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 检查是否属于收费操作
	 * 
	 * @return true 是收费操作 false 不是收费操作
	 */
	public boolean CheckFunc(String pk1, String func_code) throws Exception {
		String sql = "select item from fcharge_set where pk1 = '" + pk1 + "'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		// A missing configuration row is treated as an error and aborts the caller, rather than
		// returning false.
		if (cr == null) {
			LogUtil.log("没有找到收费配置", "auto");
			throw new Exception("没有找到收费配置");
		}
		String item = cr.getColValue("item").toString().trim();
		String[] items = item.split(",");
		for (int i = 0; i < items.length; i++) {
			if (item.indexOf(items[i]) >= 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 根据收费类型和模式得到当日有效的收费配置
	 * 
	 * @param chargeSetType
	 *            收费类型
	 * @param mode
	 *            模式
	 * @param today
	 *            当前日期
	 */
	public List getChargeSet(int chargeSetType, String mode, String today) throws Exception {
		// mode is concatenated without quotes, so it must be numeric text. The date bounds are
		// inclusive and compared as yyyy-MM-dd strings.
		String sql = "select * from fcharge_set where std = " + chargeSetType + " and mode = " + mode
				+ " and effedate <= '" + today + "' and expirydate >= '" + today + "'";
		return executeQueryByList(sql, this.getConnection());
	}

	/**
	 * 自动生效注册时更新用户信息里有效期和收费操作功能有效期
	 * 
	 * @param userId
	 *            用户编号
	 * @param tran_code
	 *            功能码列表
	 * @param reg_date
	 *            注册时间
	 * @param today
	 *            当前时间
	 * 
	 * @return 成功 失败
	 */
	public boolean UpdateUserVDate(String userId, String tran_code, String reg_date, String today, String status,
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

		// Configuration rows are chosen from status characters 5 and 6 (see getFuncList). When
		// there are none, the method logs and returns false.
		List l_charge = getFuncList(status, today, jgm);
		if (l_charge != null && !l_charge.isEmpty()) {
			// 循环更新
			for (int i = 0; i < l_charge.size(); i++) {
				cr = (CustomRow) l_charge.get(i);
				pk1 = cr.getColValue("pk1").toString().trim();
				item = cr.getColValue("item").toString().trim();
				mode = Integer.parseInt(cr.getColValue("mode").toString().trim());
				type = Integer.parseInt(cr.getColValue("type").toString().trim());
				period = Integer.parseInt(cr.getColValue("period").toString().trim());
				effedate = cr.getColValue("effedate").toString().trim();
				expirydate = cr.getColValue("expirydate").toString().trim();

				// CheckFunc throws when the configuration row has vanished, which ends the whole
				// update with an exception.
				if (!this.CheckFunc(pk1, item)) {
					LogUtil.log("功能[" + item + "]不参与收费更新", "auto");
				} else {
					// This is the earliest date among the user's active functions in this item. An
					// empty result means the user has none of them, so the item is skipped.
					valid_date = this.getMinValidDate(userId, item);
					if (valid_date.equals("")) {
						continue;
					}
					// Types 1 and 2 are the month and year units of getDate. Any other type simply
					// extends the date by one mode unit from today.
					if (type == 1 || type == 2) {
						if (valid_date.compareTo(today) > 0) {
							// updateFunc_CtlVD only changes rows whose date is at or before the
							// given date, so later dates are never pulled back.
							if (!this.updateFunc_CtlVD(userId, item, valid_date)) {
								LogUtil.log("更新有效期失败", "auto");
								// Returning false stops at the first failed update. Items already
								// updated earlier in this loop are not reverted here.
								return false;
							}
						} /** 功能间的有效期大于当前日期 */
						else {
							if (period > 0) {
								// The promotional term applies only when registration falls
								// strictly between the configuration's effective and expiry dates.
								if (reg_date.compareTo(effedate) > 0 && reg_date.compareTo(expirydate) < 0) {
									// 当前注册时间大于收费配置有效期 并且注册时间小于收费配置失效日期
									if (this.compareDate(today, reg_date, type + "", period + "") < 0) {
										valid_date = this.getDate(reg_date, type, period);
										if (!this.updateFunc_CtlVD(userId, item, valid_date)) {
											LogUtil.log("更新有效期失败", "auto");
											return false;
										}
									} else {
										// mode is reused as the unit here: 1 adds one month and 2
										// adds one year to today.
										valid_date = this.getDate(today, mode, 1);
										if (!this.updateFunc_CtlVD(userId, item, valid_date)) {
											LogUtil.log("更新有效期失败", "auto");
											return false;
										}
									}

								} else {
									valid_date = this.getDate(today, mode, 1);
									if (!this.updateFunc_CtlVD(userId, item, valid_date)) {
										LogUtil.log("更新有效期失败", "auto");
										return false;
									}
								}
							} else {
								valid_date = this.getDate(today, mode, 1);
								if (!this.updateFunc_CtlVD(userId, item, valid_date)) {
									LogUtil.log("更新有效期失败", "auto");
									return false;
								}
							}
						}
					} else {
						// 功能有效期
						valid_date = this.getDate(today, mode, 1);
						if (!this.updateFunc_CtlVD(userId, item, valid_date)) {
							LogUtil.log("更新有效期失败", "auto");
							return false;
						}
					}
				}
				cr = null;
			}

		} else {
			LogUtil.log("没有找到收费配置", "auto");
			return false;
		}
		return true;
	}

	/**
	 * 比较优惠后的日期和当前日期的大小
	 */
	public int compareDate(String today, String begin_date, String type, String period) throws Exception {
		// Type "1" moves begin_date forward by period months and type "2" by period×12 months. Any
		// other type compares against begin_date unchanged. The parse/format round trip normalises
		// the date to yyyy-MM-dd first.
		if (type.equals("1")) {
			begin_date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")),
					Integer.parseInt(period), "yyyy-MM-dd");
		} else if (type.equals("2")) {
			begin_date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")),
					Integer.parseInt(period) * 12, "yyyy-MM-dd");
		}

		// A negative result means today is before the shifted date, which callers read as still
		// inside the promotional term.
		return CalendarUtil.compareDate(today, begin_date, "yyyy-MM-dd");
	}

	/**
	 * 得到指定功能码的最小的有效日期
	 * 
	 * @param userId
	 *            用户编号
	 * @param dbTranCode
	 *            没有参与收费功能列表
	 * @param userTranCode
	 *            用户选择的功能码（不取这个日期）
	 */
	public String getFuncMinDate(String userId, String dbTranCode, String userTranCode) throws Exception {
		// dbTranCode and userTranCode are inserted unquoted, so they must already be SQL literal
		// text, such as a quoted comma list. Ordering by valid_date makes the first row the
		// earliest date.
		String sql = "select * from ffunc_ctl where user_id = '" + userId + "' and tran_code in (" + dbTranCode + ") and tran_code != " + userTranCode
				+ "  and status = 1 order by valid_date";
		List list = this.executeQueryByList(sql, this.getConnection());
		if (list != null && !list.isEmpty()) {
			return ((CustomRow) list.get(0)).getColValue("valid_date").toString();
		}
		// With no matching active function, today's date is returned instead of "".
		return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
	}

	/**
	 * 得到指定功能的有效日期
	 * 
	 * @param userId
	 *            用户编号
	 * @param tran_code
	 *            功能码
	 * 
	 * @return 有效日期
	 */
	public String getFuncValidDate(String userId, String tran_code) throws Exception {
		// tran_code is inserted unquoted. With no active row, today's date is returned.
		String sql = "select * from ffunc_ctl where user_id ='" + userId + "' and tran_code = " + tran_code
				+ " and status = 1";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if (cr == null) {
			return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
		}

		return cr.getColValue("valid_date").toString();
	}

	/**
	 * 根据用户编号和功能码更新有效期(收费)
	 * 
	 * @param userId
	 *            用户编号
	 * @param item
	 *            功能码列表
	 * @param date
	 *            要更新的有效日期
	 * 
	 * @return
	 */
	public boolean updateFunc_CtlVD(String userId, String item, String date) throws Exception {
		// item must be a comma list of SQL literals such as 'A','B', as AllInOne builds for
		// tran_code. The valid_date condition means dates only ever move forward.
		String sql = "UPDATE ffunc_ctl SET valid_date='" + date + "' WHERE user_id = '" + userId + "' and tran_code in("
				+ item + ") and valid_date <= '" + date + "'";
		return executeSql(sql, this.getConnection());
	}

	public boolean updateUserInfoBcFD(String userId, String date) throws Exception {
		// Sets the fav_date that getFavDate reads and AllInOne1 uses as the start of a promotional
		// term.
		String sql = "UPDATE fuser_info_bc SET fav_date='" + date + "' WHERE user_id = '" + userId + "'";
		return executeSql(sql, this.getConnection());
	}

	/**
	 * 根据用户编号和功能码更新用户有效期(收费)
	 * 
	 * @param userId
	 *            用户编号
	 * @param date
	 *            要更新的有效日期
	 * 
	 * @return
	 */
	public boolean updateUserInfoVD(String userId, String date) throws Exception {
		// Unlike updateFunc_CtlVD, this overwrites the user's date without comparing it to the
		// current value.
		String sql = "update fuser_info set valid_date = '" + date + "' where user_id = '" + userId + "'";
		return executeSql(sql, this.getConnection());
	}

	/**
	 * 根据关联用户编号得到用户编号
	 * 
	 * @param userId
	 *            关联用户编号
	 * 
	 * @return 用户编号
	 */
	public String getFSNum(String userId) throws Exception {
		String sql = "select * from fuser_info_bc where cor_userid = '" + userId + "'";
		return this.executeQueryByPK(sql, this.getConnection()).getColValue("user_id").toString();
	}

	/**
	 * 1.签约多少个功能就按多少个功能来计算,
	 * 2.每个功能总是从有效期开始计算(除第一次开通服务),
	 * 3.注册月份前有效期的往后加收单价,注册月以及以后月份按优惠价格算
	 * 
	 * @return HashMap
	 */
	public HashMap AllInOne(String userId, String status, String reg_date, String today, String jgm,
			String DiscountMonth) throws Exception {
		String tran_code = "";
		String effedate = "";
		String item = "";
		String max_date = "";
		int mode = 0;
		this.getMonth(reg_date, today);
		int type = 0;
		int period = 0;
		double money = 0;
		double fftmoney = 0;
		double yhmoney = 0;
		
		// The default factor of 1.0 leaves the amount unchanged when no discount applies or the
		// stored discount is blank.
		double discount = 1.0;
		// With a DiscountMonth, the discount applies only while today is no later than reg_date
		// plus that many months. For example, with "6" and discount 0.8, a 100 charge within six
		// months becomes 80. Without one, the discount always applies.
		if (DiscountMonth != null && !"".equals(DiscountMonth)) {
			String newDate = CalendarUtil.addMonth(reg_date, Integer.parseInt(DiscountMonth), "yyyy-MM-dd");
			if (CalendarUtil.compareDate(today, newDate, "yyyy-MM-dd") <= 0) {
				String sDiscount = this.getDiscount(userId);
				if (!"".equals(sDiscount)) discount = Double.parseDouble(sDiscount);
			}
		} else {
			String sDiscount = this.getDiscount(userId);
			if (!"".equals(sDiscount)) discount = Double.parseDouble(sDiscount);
		}

		double max_fee = 0;
		double cmoney = 0, pmoney = 0;
		CustomRow crFunc = new CustomRow();
		CustomRow cr = new CustomRow();
		HashMap charge_set = new HashMap();

		List l_charge = getFuncList(status, today, jgm);
		if (l_charge != null && !l_charge.isEmpty()) {
			// 循环更新
			for (int i = 0; i < l_charge.size(); i++) {
				crFunc = (CustomRow) l_charge.get(i);
				cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
				pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
				item = crFunc.getColValue("item").toString().trim();
				type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
				period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
				effedate = crFunc.getColValue("effedate").toString().trim();

				// These are the user's active functions for this configuration item. An item the
				// user has not signed up for adds nothing.
				List l_list = getFuncCode(userId, item);
				if (l_list != null && l_list.size() > 0) {
					// 判断功能有效期是否小于
					max_date = "";
					for (int j = 0; j < l_list.size(); j++) {
						cr = (CustomRow) l_list.get(j);

						if (cr == null) {
							LogUtil.log("没有找到功能号", "auto");
							throw new Exception("没有找到功能号");
						}
						// tran_code is not reset per configuration row. It collects every matched
						// code across all items, as quoted comma-separated literals, even for
						// items that end up not charged.
						if (tran_code.equals("")) {
							tran_code += "'" + cr.getColValue("tran_code").toString().trim() + "'";
						} else {
							tran_code += ",'" + cr.getColValue("tran_code").toString().trim() + "'";
						}
						// Starting from "" lets the first date win. After the loop, max_date holds
						// the latest expiry among the item's functions.
						max_date = this.getMaxDate(cr.getColValue("valid_date").toString().trim(), max_date);
					}

					// An item is charged only when all of its functions have expired by today,
					// that is, when the latest date is not after today.
					if (max_date.compareTo(today) <= 0) {
						/** 判断在设置的添加单价期间 */
						if ((type == 1 && period > 0) || (type == 2 && period > 0)) { // 收费
							/** 判断注册时间是否在配置表提供的优惠日期范围中 */
							if (reg_date.compareTo(effedate) < 0) {// 注册时间在配置表失效日期小(在有效期间)
								money += cmoney;
							}
							/** 判断优惠后的日期是否在当前日期的有效期间内 */
							else if (this.compareDate(today, reg_date, type + "", period + "") < 0) {
								money += pmoney;
							} else {
								money += cmoney;
							}
						} else if ((type == 1 && period <= 0) || (type == 2 && period <= 0)) {
							money += cmoney;
						} else {
							// Configuration types other than 1 and 2 always pay the FAV_MONEY
							// price.
							money += pmoney;
						}
					}
				}
			}
			// The discount is applied once to the summed total, not per item, with 2 passed as
			// Arith's scale.
			money = Arith.mul(money, discount, 2);
	
			// 最高收费金额
			if (status.charAt(5) == '1') {
				max_fee = Double.parseDouble(g.getSysParaByString("MAX_FEE_M").trim());
				mode = 1;
			} else {
				max_fee = Double.parseDouble(g.getSysParaByString("MAX_FEE_Y").trim());
				mode = 2;
			}

			LogUtil.log("money===>" + money);
			money = Math.min(money, max_fee);
			
			// 计算收费金额中比例用户账户的金额和飞飞通的金额
			if (money > 0.005) {
				// The capped amount is split in half, with fftmoney taking the remainder, so the
				// two parts add back to money. For example, 30.00 splits into 15.00 and 15.00.
				yhmoney = Arith.mul(money, 0.5, 2);
				fftmoney = Arith.sub(money, yhmoney);
			}
			// When money is at most 0.005, both shares stay 0 and this min turns an amount like
			// 0.004 into 0. Otherwise money is unchanged.
			money = Math.min(money, Arith.add(fftmoney, yhmoney));
			
			// All values are stored as strings, and tran_code is in the quoted-list form expected
			// by updateFunc_CtlVD and updateMinDate.
			charge_set.put("tran_code", tran_code);
			LogUtil.log("tran_code====>" + tran_code);
			charge_set.put("money", String.valueOf(money));
			
			charge_set.put("fftmoney", String.valueOf(fftmoney));
			LogUtil.log("fftmoney====>" + fftmoney);
		} else {
			LogUtil.log("没有找到收费配置", "auto");
			// Unlike UpdateUserVDate, an empty configuration is an exception here, not a false
			// return.
			throw new Exception("没有找到收费配置");
		}
		return charge_set;
	}
	

	/**
	 * 1.签约多少个功能就按多少个功能来计算,
	 * 2.每个功能总是从有效期开始计算(除第一次开通服务),
	 * 3.注册月份前有效期的往后加收单价,注册月以及以后月份按优惠价格算
	 * 
	 * @return HashMap
	 */
	public HashMap AllInOne1(String userId, String status, String reg_date, String today, String jgm)
			throws Exception {
		HashMap charge_set = new HashMap();
		double money = 0;
		double fftmoney = 0;
		String tran_code = "";
		// Unlike AllInOne, a blank discount is not defaulted. An empty string makes parseDouble
		// throw NumberFormatException.
		double discount = Double.parseDouble(this.getDiscount(userId));
		// The fftmoney ratio is read per jgm as a department parameter and multiplies the final
		// amount below.
		double sFFTDiscount = Double.parseDouble(g.getSysParaDeptByString("FFTDiscount", jgm).trim());

		List l_charge = getFuncList(status, today, jgm);
		if (l_charge != null && !l_charge.isEmpty()) {
			// 循环更新
			for (int i = 0; i < l_charge.size(); i++) {
				CustomRow crFunc = (CustomRow) l_charge.get(i);
				double cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
				double pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
				String item = crFunc.getColValue("item").toString().trim();
				int type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
				int period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
				String effedate = crFunc.getColValue("effedate").toString().trim();

				List l_list = getFuncCode(userId, item);
				if (l_list != null && l_list.size() > 0) {
					// 判断功能有效期是否小于
					String max_date = "";
					for (int j = 0; j < l_list.size(); j++) {
						CustomRow cr = (CustomRow) l_list.get(j);

						if (cr == null) {
							LogUtil.log("没有找到功能号", "auto");
							throw new Exception("没有找到功能号");
						}
						if (tran_code.equals("")) {
							tran_code += "'" + cr.getColValue("tran_code").toString().trim() + "'";
						} else {
							tran_code += ",'" + cr.getColValue("tran_code").toString().trim() + "'";
						}
						max_date = this.getMaxDate(cr.getColValue("valid_date").toString().trim(), max_date);
					}

					// The same rule as AllInOne: charge only items whose functions have all
					// expired by today.
					if (max_date.compareTo(today) <= 0) {
						/** 判断在设置的添加单价期间 */
						if ((type == 1 && period > 0) || (type == 2 && period > 0)) { // 将期限(月)乘以每期费用
							/** 判断注册时间是否在配置表提供的优惠日期范围中 */
							if (reg_date.compareTo(effedate) < 0) {// 注册时间在配置表失效日期小(在有效期间)
								// When fav_date is set and not before the configuration's
								// effective date, the promotional term is measured from fav_date
								// instead of registration.
								String fav_date = this.getFavDate(userId);
								if (!fav_date.equals("") && fav_date.compareTo(effedate) >= 0 && fav_date != null) {
									// 以优惠起定日期判断是否仍在优惠期内
									if (this.compareDate(today, fav_date, type + "", period + "") < 0) {
										// Inside the term, the promotional price is charged for
										// the whole period at once. For example, FAV_MONEY 5 with
										// period 3 adds 15.
										money += pmoney * period;
									} else {
										money += cmoney;
									}
								} else {
									money += pmoney * period;
								}
							}
							/** 判断优惠后的日期是否在当前日期的有效期间内 */
							else if (this.compareDate(today, reg_date, type + "", period + "") < 0) {

								money += pmoney * period;
							} else {
								money += cmoney;
							}
						} else if ((type == 1 && period <= 0) || (type == 2 && period <= 0)) {
							money += cmoney;
						} else {
							// Unlike AllInOne, configuration types other than 1 and 2 add nothing.
							money += 0;
						}
					}
				}
			}
			// 计算应收金额
			money = Arith.mul(money, discount, 2);
			// There is no cap and no half split here. fftmoney is simply a share of the total, so
			// 30.00 with a ratio of 0.4 gives 12.00.
			fftmoney = Arith.mul(money, sFFTDiscount, 2);
			
			charge_set.put("tran_code", tran_code);
			charge_set.put("money", String.valueOf(money));
			charge_set.put("fftmoney", String.valueOf(fftmoney));
		} else {
			LogUtil.log("没有找到收费配置", "auto");
			throw new Exception("没有找到收费配置");
		}
		return charge_set;
	}

	/**
	 * 根据用户编号和mbnum更新最小有效期到用户计算表
	 * 
	 * @param userId
	 *            用户编号
	 * @param mbnum
	 *            移动手机号码
	 * 
	 */
	public boolean updateMinDate(String userId, String mbnum) throws Exception {
		// The aggregate column is unaliased, so it is read by index 1 below. With no active
		// functions, MIN yields NULL and the method returns false.
		String sql = "select min(valid_date) from ffunc_ctl where user_id = '" + userId + "' and mb_num ='" + mbnum
				+ "' and status = 1 ";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if (cr == null || cr.size() == 0) {
			return false;
		}
		String date = cr.getColValue(1) == null ? null : cr.getColValue(1).toString();
		if (date == null || "".equals(date.trim())) {
			return false;
		}
		sql = "update fuser_info set valid_date = '" + date + "' where user_id = '" + userId + "'";
		if (this.executeSql(sql, this.getConnection())) {
			// The follow-up call on g runs only when executeSql reports success. The method still
			// returns true when the update does not.
			g.updateUserInfoDac(userId);
		}
		return true;
	}

	/**
	 * 根据用户编号、功能码和mbnum更新最小有效期到用户计算表
	 * 
	 * @param userId
	 *            用户编号
	 * @param mbnum
	 *            移动手机号码
	 * 
	 */
	public boolean updateMinDate(String userId, String mbnum, String tran_code) throws Exception {
		// The same as the two-argument version, but the minimum is taken only over the given
		// quoted tran_code list.
		String sql = "select min(valid_date) from ffunc_ctl where user_id = '" + userId + "' and mb_num ='" + mbnum
				+ "' and status = 1 and tran_code in (" + tran_code + ")";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if (cr == null || cr.size() == 0) {
			return false;
		}
		String date = cr.getColValue(1) == null ? null : cr.getColValue(1).toString();
		if (date == null || "".equals(date.trim())) {
			return false;
		}
		sql = "update fuser_info set valid_date = '" + date + "' where user_id = '" + userId + "'";
		if (this.executeSql(sql, this.getConnection())) {
			g.updateUserInfoDac(userId);
		}
		return true;
	}

	/**
	 * 功能码列表
	 * 
	 * @param
	 * @return
	 */
	public List getFuncList(String status, String today, String jgm) throws Exception {
		// Status character 5 is matched against target and character 6 against mode, both
		// unquoted. status shorter than six characters throws StringIndexOutOfBoundsException. jgm
		// is mapped to its groupjgm, so configuration is shared across a group.
		String sql = "select * from fcharge_set where target = " + status.charAt(4) + " and mode = "
				+ status.charAt(5) + " and effedate <= '" + today + "' and expirydate >= '" + today
				+ "' and jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm + "')";
		List list = executeQueryByList(sql, this.getConnection());
		return list;
	}

	/**
	 * 功能码有效期信息
	 */
	public List getFuncCode(String user_id, String item) throws Exception {
		// item goes straight into the IN list and must be a comma list of SQL literals. Only
		// active rows (status 1) are returned.
		String sql = "select * from ffunc_ctl where user_id = '" + user_id + "' and tran_code in(" + item
				+ ") and status = 1";
		List list = executeQueryByList(sql, this.getConnection());
		return list;
	}

	/**
	 * 根据用户编号得到优惠起定日期
	 */
	public String getFavDate(String user_id) throws Exception {
		String sql = "select fav_date from fuser_info_bc where user_id = '" + user_id + "'";
		String fav_date = "";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());

		// A NULL column yields "", which AllInOne1 treats as having no fav_date.
		if (cr.getColValue("fav_date") != null) {
			fav_date = cr.getColValue("fav_date").toString().trim();
		}
		return fav_date;
	}

	/**
	 * 根据用户编号得到折扣
	 */
	public String getDiscount(String user_id) throws Exception {
		String sql = "select discount from fuser_info_bc where user_id = '" + user_id + "'";
		String discount = "";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());

		// A NULL discount yields "". AllInOne then keeps a factor of 1.0, while AllInOne1 fails to
		// parse it.
		if (cr.getColValue("discount") != null) {
			discount = cr.getColValue("discount").toString().trim();
		}
		return discount;
	}

	/**
	 * 统计用户和功能码的最小有效日期
	 * 
	 * @param user_id
	 *            用户编号
	 * @param item
	 *            功能码列表
	 * @return 最小有效日期
	 * 
	 * */
	public String getMinValidDate(String user_id, String item) throws Exception {
		String sql = "select min(valid_date) m from ffunc_ctl where user_id = '" + user_id + "' and tran_code in("
				+ item + ") and status = 1";
		String valid_date = "";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		// MIN over no matching rows gives NULL, so "" is returned. UpdateUserVDate relies on this
		// to skip items the user lacks.
		if (cr.getColValue("m") != null) {
			valid_date = cr.getColValue("m").toString().trim();
		}

		return valid_date;
	}

	/**
	 * 根据 日期和类型、期限得到到期日
	 * 
	 * @param begin_date
	 *            开始日期
	 * @param type
	 *            计费单位
	 * @param period
	 *            期限
	 * @return
	 */
	public String getDate(String begin_date, int type, int period) throws Exception {
		// Type 1 adds period months and type 2 adds 12×period months. For example, type 2 with
		// period 2 adds 24 months. Other types return the date unchanged.
		if (type == 1) {
			begin_date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")),
					period, "yyyy-MM-dd");
		} else if (type == 2) {
			begin_date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")),
					12 * period, "yyyy-MM-dd");
		}

		return begin_date;
	}

	/**
	 * 得到用户有效期
	 */
	public String getValidDate(String user_id) throws Exception {
		String sql = "select valid_date from fuser_info where user_id = '" + user_id + "'";
		String valid_date = "";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if (cr.getColValue("valid_date") != null) {
			valid_date = cr.getColValue("valid_date").toString().trim();
		}

		return valid_date;
	}

	/**
	 * 得到用户最后的成功流水的流水号
	 */
	public String getLastBillNo(String user_id) throws Exception {
		// Only results 0 and 9 count as successful, and ordering by date then time puts the newest
		// record first.
		String sql = "select pk1 from fcharge_rec where user_id = '" + user_id
				+ "' and payresult in (0,9) order by oper_date desc, oper_time desc";
		String billNo = "";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());

		if (cr != null && cr.getColValue("pk1") != null) {
			billNo = cr.getColValue("pk1").toString().trim();
		}

		return billNo;
	}

	public String getMaxDate(String date1, String date2) throws Exception {
		// Plain string comparison, which orders correctly only for dates in the same yyyy-MM-dd
		// form. Ties return date1, and any non-empty date beats "".
		int flag = date1.compareTo(date2);

		if (flag >= 0) {
			return date1;
		} else {
			return date2;
		}
	}

	/**
	 * 更新流水账状态
	 * 
	 * @param billNo
	 *            账单流水号
	 * @param Status
	 *            更新的值
	 * @throws Exception
	 */
	public void updateTransInfo(String billNo, int Status) throws Exception {
		// Updates every ftrans_info row with this bill_no.
		String sql = "update ftrans_info set status = " + Status + " where bill_no = '" + billNo + "'";
		try {
			this.executeSql(sql, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 更新流水账状态
	 * 
	 * @param billNo
	 *            订单号
	 * @param Status
	 *            处理标示
	 * @param chk_Status
	 *            对帐标示
	 * @throws Exception
	 */
	public void updateTransInfo(String billNo, int Status, int chk_Status) throws Exception {
		String sql = "update ftrans_info set status = " + Status + ",chk_status = " + chk_Status + " where bill_no = '"
				+ billNo + "'";
		try {
			this.executeSql(sql, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 删除流水账
	 * 
	 * @param billNo
	 *            订单号
	 * @throws Exception
	 */
	public void deleteTransInfo(String billNo) throws Exception {
		String sql = "delete from ftrans_info where bill_no = '" + billNo + "'";
		try {
			this.executeSql(sql, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 更新收费台帐
	 */
	public void updateChargeRec(String billNo, String valid_date, int Status, String note) throws Exception {
		// fcharge_rec is keyed by pk1, which insertTransInfo fills with bill_no. The note is
		// converted with toISO like the ErrMsg written at insert time.
		String sql = "update fcharge_rec set valid_date = '" + valid_date + "',payresult = " + Status + ",paynote = '"
				+ SystemUtilEncoding.toISO(note) + "' where pk1 = '" + billNo + "'";
		try {
			this.executeSql(sql, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 删除收费台帐
	 */
	public void deleteChargeRec(String billNo) throws Exception {
		String sql = "delete from fcharge_rec where pk1 = '" + billNo + "'";
		try {
			this.executeSql(sql, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 测试事务回滚
	 */
	public boolean test() throws Exception {
		// Both inserts run on this object's connection with auto-commit off, so the rollback
		// discards both of them.
		this.setAutoCommit(false);

		String sql = "insert into test values ('a','b','c')";
		this.executeSql(sql, this.getConnection());

		sql = "insert into test values ('a2','b2','c2')";
		this.executeSql(sql, this.getConnection());

		this.rollback();

		return true;
	}

	/**
	 * 计算两个日期相差的月份
	 */
	public int getMonth(String begin_date, String end_date) throws Exception {
		int yy = -1;
		int mm = -1;

		String date = begin_date;
		// A begin date equal to or after the end date counts as one month.
		if (begin_date.compareTo(end_date) >= 0) {
			return 1;
		}
		// This loop counts whole years: it stops once begin plus 12×(yy+1) months passes the end,
		// leaving yy as the number of complete years.
		while (date.compareTo(end_date) <= 0) {
			date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date, "yyyy-MM-dd"), "yyyy-MM-dd")), 12,
					"yyyy-MM-dd");
			yy++;
		}
		if (yy <= 0) { // 没有跨多年
			date = begin_date;
			while (date.compareTo(end_date) <= 0) {
				date = CalendarUtil.addMonth(new String(
						CalendarUtil.getDate_d(CalendarUtil.getDate(date, "yyyy-MM-dd"), "yyyy-MM-dd")), 1,
						"yyyy-MM-dd");
				mm++;
			}

			// Partial months count as whole. Starting on the 10th and ending on the 5th two months
			// later gives 2.
			return mm + 1;
		} else {
			// Counting resumes from begin plus the whole years. A span of 14 months minus five
			// days gives yy=1 and mm=1, so 12+1+1=14.
			date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")),
					12 * yy, "yyyy-MM-dd");
			while (date.compareTo(end_date) <= 0) {
				date = CalendarUtil.addMonth(new String(
						CalendarUtil.getDate_d(CalendarUtil.getDate(date, "yyyy-MM-dd"), "yyyy-MM-dd")), 1,
						"yyyy-MM-dd");
				mm++;
			}
		}

		return 12 * yy + mm + 1;
	}

	/**
	 * 计算飞飞通金额
	 */
	public double getFFTMoney(int month, String jgm, double money, int mode) throws Exception {
		String sql = "";
		double fftmoney = 0;
		// Monthly mode takes a single ratio from the tier where period1 < month ≤ period2 and
		// applies it to the whole amount.
		if (mode == 1) { // 包月
			sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm
					+ "') and period1 < " + month + " and period2 >=" + month;
			CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
			if (cr.getColValue("fftration") != null) {
				fftmoney = Arith
						.mul(money, Double.parseDouble(cr.getColValue("fftration").toString().trim()), 2);
			}
		} else { // 包年
			// Yearly mode splits the amount into twelfths and prices each month at its own tier,
			// advancing month each pass. For example, 120 with ratio 0.5 for months 1–6 and 0.4
			// for months 7–12, starting at month 1, gives 30+24=54.
			for (int i = 0; i < 12; i++) {
				sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm
						+ "') and period1 < " + month + " and period2 >=" + month;
				CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
				if (cr != null && cr.getColValue("fftration") != null) {
					fftmoney = Arith.add(fftmoney,
							Arith.mul(Arith.div(money, 12, 2), Double.parseDouble(cr.getColValue("fftration")
									.toString().trim()), 2), 2);
				}
				month++;
			}
		}

		return fftmoney;
	}

	/**
	 * 计算用户账户金额
	 */
	public double getYHMoney(int month, String jgm, double money, int mode) throws Exception {
		String sql = "";
		double yhmoney = 0;
		// The same tier lookup as getFFTMoney, using the bankration column instead of fftration.
		if (mode == 1) { // 包月
			sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm
					+ "') and period1 < " + month + " and period2 >=" + month;
			CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
			if (cr.getColValue("bankration") != null) {
				yhmoney = Arith.mul(money,
						Double.parseDouble(cr.getColValue("bankration").toString().trim()), 2);
			}
		} else { // 包年
			for (int i = 0; i < 12; i++) {
				sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm
						+ "') and period1 < " + month + " and period2 >=" + month;
				CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
				if (cr != null && cr.getColValue("bankration") != null) {
					yhmoney = Arith.add(yhmoney,
							Arith.mul(Arith.div(money, 12, 2), Double.parseDouble(cr.getColValue("bankration")
									.toString().trim()), 2), 2);
				}
				month++;
			}
		}

		return yhmoney;
	}

	/**
	 * 获取优惠期限的到期月份
	 */
	public String getDiscountMonth(String userId) throws Exception {
		String sql = "select * from fuser_info_bc where user_id = '" + userId + "'";

		// Reads value2, whose text must parse as an integer when passed as AllInOne's
		// DiscountMonth. NULL becomes "".
		Object value2 = this.executeQueryByPK(sql, this.getConnection()).getColValue("value2");
		return value2 == null ? "" : value2.toString();
	}

	/**
	 * 插入到黑名单表
	 * @throws Exception 
	 */
	public void insertToChargeBlack(String userId, String today, String mbNum, double money, String reg_jgm,
			String jgm, String msg) throws Exception {
		String sql1 = "";
		String sql = "select * from FCHARGE_BLACK where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());

		if(cr!=null){
			// A repeat failure on the same day only refreshes the note and amount, so OPER_TIME
			// counts days with failures, not attempts.
			if(cr.getColValue("OPER_DATE").toString().equals(today)){
				sql1 = "update FCHARGE_BLACK set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = " + money + " where user_id ='" + userId + "'";
			}else{
				// On a new day the counter is incremented. getUserInfo excludes the user once
				// OPER_TIME reaches autoChargenNew.maxBlackCount; with a limit of 3, the third
				// failing day excludes them.
				int operTime = Integer.parseInt(cr.getColValue("OPER_TIME").toString());
				operTime += 1;
				sql1 = "update FCHARGE_BLACK set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = " + money + ",OPER_TIME = "+operTime+",OPER_DATE = '"+today+"' where user_id ='" + userId + "'";
			}
		}else{
			// A new row starts with OPER_TIME 1. The insert is positional and must match the
			// FCHARGE_BLACK column order.
			sql1 = "insert into FCHARGE_BLACK values('" + userId + "','" + today + "'," + "1" + ",'" + mbNum + "'," 
					+ money + ",'" + reg_jgm + "','" + jgm + "','" + SystemUtilEncoding.toISO(msg) + "'"
					+")";
		}
		
		try {
			this.executeSql(sql1, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 在黑名单表中删除一条记录
	 */
	public void deleteChargeBlack(String userId) throws Exception {
		String sqls = "select * from FCHARGE_BLACK where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sqls, this.getConnection());
		// The row is deleted only if it exists, which resets the failure-day count for that user.
		if(cr!=null){
			String sql = "delete from FCHARGE_BLACK where user_id = '" + userId + "'";
			try {
				this.executeSql(sql, this.getConnection());
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		}
	}
	
	/**
	 * 插入到暂停收费表
	 * @throws Exception 
	 */
	public void insertToChargeUse(String userId, String today, String mbNum, double money, String reg_jgm,
			String jgm, String msg) throws Exception {
		String sql1 = "";
		String sql = "select * from FCHARGE_USE where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		// The end date is today plus the FchargeLimitDays parameter in days. For example, with 30
		// it is thirty days after today.
		String endDate = CalendarUtil.addDate(today, "yyyy-MM-dd", g.getSysParaByint("FchargeLimitDays"));//到期日为当前日期+定值天数
		if(cr!=null){
			// While the existing END_DATE has not passed, only the note, amount and date are
			// refreshed. Once it has passed, a new period starts from today.
			if(CalendarUtil.compareDate(today, cr.getColValue("END_DATE").toString(), "yyyy-MM-dd") <= 0 ){//当前日期<=到期日则不更新到期日
				sql1 = "update FCHARGE_USE set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = " + money + ",OPER_DATE = '"+today+"' where user_id ='" + userId + "'";
			}else{
				sql1 = "update FCHARGE_USE set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = " + money + ",OPER_DATE = '"+today+"',END_DATE = '"+endDate+"' where user_id ='" + userId + "'";
			}
		}else{
			// A new row is inserted positionally with the computed end date as its last value.
			sql1 = "insert into FCHARGE_USE values('" + userId + "','" + today + "'," + "'" + mbNum + "'," 
					+ money + ",'" + reg_jgm + "','" + jgm + "','" + SystemUtilEncoding.toISO(msg) + "','"+endDate+"'"
					+")";
		}
		try {
			this.executeSql(sql1, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 在暂停收费表中删除一条记录
	 */
	public void deleteChargeUse(String userId) throws Exception {
		String sqls = "select * from FCHARGE_USE where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sqls, this.getConnection());
		// The row is deleted only when the lookup finds one for this user.
		if(cr!=null){
			String sql = "delete from FCHARGE_USE where user_id = '" + userId + "'";
			try {
				this.executeSql(sql, this.getConnection());
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		}
	}
}
