/*
 * Supports a daily automatic charging run against tables reached through BaseDatabase on
 * getConnection(). It selects the users whose valid_date is a given day and prices each one from
 * fcharge_set rows matched on characters of the user's status string and on the group of their jgm
 * code. It writes the charge to ftrans_info and fcharge_rec, then moves the validity dates in
 * ffunc_ctl and fuser_info. AllInOne, AllInOne1 and UpdateUserVDate each start from getFuncList
 * and walk its rows. getNextJgm is the only static member; it shares state with other runs through
 * the static fields autoCharge.alljgm and autoCharge.Ujgm.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.autoManager.autoCharge;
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

public class autoChargeTodayDb extends BaseDatabase {
	/**
	 * Built in the constructor on the same connection as the queries. AllInOne, AllInOne1 and
	 * updateMinDate use it to read system parameters and to refresh user data.
	 */
	Global global = null;
	
	public autoChargeTodayDb(){
		global = new Global(getConnection());
	}
	
	/*
	 * 根据条件获取当前基构码下的所有用户
	 * 获取前n个用户信息
	 */
	public List getUserInfo(String today, int num, String user_id, String jgm) throws Exception {
		String strSql = "";
		// Keyset paging. An empty user_id fetches the first page; otherwise the query returns rows
		// after the given user_id. Rows are ordered by user_id, so passing the last row's user_id
		// fetches the next page, and num caps the page size. The status filters use 1-based
		// substr: the 1st and 5th characters must be '0' and the 6th must not be '3'.
		if(user_id.equals("")){
			//第一次查询时使用
			strSql = "select * FROM fuser_info WHERE valid_date='"+today+"' AND jgm = '"+jgm+"' AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' "+
					"AND substr(status,6,1) != '3' order by user_id";
		}else{
			strSql = "select * FROM fuser_info WHERE valid_date='"+today+"' AND jgm = '"+jgm+"' AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' "+
					"AND substr(status,6,1) != '3' AND user_id > '"+user_id+"' order by user_id";
		}
		return super.executeQueryByList(strSql,num, getConnection());
	}

	/*
	 * 获取全部“基构码”
	 */
	public String getAllJgm() throws Exception {
		// Joins the level-1 codes in ascending order with commas; for example, rows A and B give
		// "A,B". An empty result set, or any exception (which is logged), yields "".
		String strSql = "select jgm from FM_JGM where level='1' order by jgm";
		try{
			List jgmlst = super.executeQueryByList(strSql,getConnection());
			if(jgmlst.size()<=0){
				return "";
			}
			CustomRow cr = null;
			String jgm = "";
			for(int i=0;i<jgmlst.size();i++){
				cr = (CustomRow)jgmlst.get(i);
				// The first code is written without a leading comma, so the joined string has no
				// empty element.
				if (i==0){
					jgm = cr.getColValue("jgm").toString();
				}else{
					jgm = jgm + "," + cr.getColValue("jgm").toString();
				}
			}
			return jgm;
		}catch(Exception e){
			LogUtil.log(e,e.getMessage(),"auto");
		}
		return "";
	}
	
	/*
	 * 获取下一个“基构码”
	 */
	public synchronized  static String getNextJgm(String jgm) throws Exception {
		// Synchronized on the class because it reads autoCharge.Ujgm, modifies it and writes it
		// back; concurrent callers would otherwise interleave. It finds the largest in-progress
		// code by string order, then takes the first code in autoCharge.alljgm that is greater, so
		// that list must be ascending, as getAllJgm builds it. For example, with alljgm "A,B,C",
		// Ujgm "A,B" and jgm "A": max is B and next is C. Ujgm becomes "A,B,C", then "B,C" after
		// "A" is removed, and "C" is returned.
		String alljgm = autoCharge.Ujgm;
		// 获取系统全部基构码
		String[] jgms = autoCharge.alljgm.split(",");
		// 获取正在执行的基构码
		String[] jgmm = autoCharge.Ujgm.split(",");
		// When Ujgm is empty, the split gives one empty element, so maxjgm is "" and the first
		// code of the full list is chosen.
		String maxjgm = jgmm[0];
		String nextjgm = "";
		// 比较出正在执行的最大基构码
		for(int i=1;i<jgmm.length;i++){
			if(maxjgm.compareTo(jgmm[i])<0){
				maxjgm = jgmm[i];
			}
		}
		for(int i=0;i<jgms.length;i++){
			// 获取下一个基构码
			if(maxjgm.compareTo(jgms[i])<0){
				nextjgm = jgms[i];
				break;
			}
		}
		// nextjgm stays "" when no code is greater; in that case nothing is appended and the
		// caller receives "".
		if(!alljgm.trim().equals("")){
			// 存下次要执行的基构码
			if(!nextjgm.equals("")){
				alljgm += ","+nextjgm;
			}
		}else{
			// 存下次要执行的基构码
			alljgm = nextjgm;
		}
		// The finished code jgm is removed from the in-progress list in every position: middle or
		// first, last, or as the only entry.
		if(!jgm.trim().equals("")){
			if(jgm.trim().length()!=0){
				alljgm = alljgm.replaceAll(jgm+",","");
				alljgm = alljgm.replaceAll(","+jgm,"");
				alljgm = alljgm.replaceAll(jgm,"");
			}
		}
		autoCharge.Ujgm = alljgm;
		return nextjgm;
	}
	
	/*
	 * 获取今天用户的个数
	 * resultset:【用户个数】
	 */
	public int getUserInfoCT(String today) throws Exception {
		// Counts across all jgm codes and, unlike getUserInfo, does not test the 5th status
		// character. Any failure, including a missing or non-numeric count, yields 0.
		String strSql = "select count(*) as c FROM fuser_info WHERE valid_date='"+today+"' AND substr(status,1,1)='0' AND substr(status,6,1) != '3'";
		try{
			CustomRow cr = executeQueryByPK(strSql, getConnection());
			return Integer.parseInt(cr.getColValue("c").toString().trim());
		}catch(Exception e){
			return 0;
		}
	}

	/*
	 * 获取用户账户的信息
	 */
	public List getUserAccountInfo(String user_id) throws Exception {
		// Accounts come back ordered by acct_idx, skipping any whose name equals the ISO-encoded
		// placeholder text. Failures return null instead of throwing, so callers must check for
		// null.
		String strSql = "select * from facct_reg where user_id='" + user_id + "' and acct_name!='"+SystemUtilEncoding.toISO("未设置")+"'  order by acct_idx";
		try{
			return executeQueryByList(strSql,getConnection());
		} catch (Exception e){
			return null;
		}
	}
	
	/*
	 * 插入一条交易流水和一条充值记录
	 */
	public void insertTransInfo(CustomRow userInfo,String userAcc, double userMoney, int accIdx, String bill_no, String ErrMsg, String valid_date, int status, String sJgm, double fftmoney) throws NumberFormatException, Exception {
		String sql = "";
		String tranDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		String tranTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
		// The transaction row is written only when an account index is given and the amount
		// exceeds half a cent. The fcharge_rec row below is written in every case, so a zero or
		// failed charge still leaves a charge record. Both inserts are positional, so the value
		// order must follow the table column order.
		if(accIdx!=0&&userMoney>0.005d){
			String pk1 = UuidGenerator.generate();
			sql =  "insert into ftrans_info values('" + pk1 + "','" + bill_no + "','" + tranDate + "','" + tranTime + "','" + userInfo.getColValue("user_id").toString() + "','" + userInfo.getColValue("mb_num").toString() + "','" +
			"8888" + "'," + userMoney + "," + accIdx + ",'" + userAcc + "'," +
			"'" + userInfo.getColValue("user_name").toString() + "', " + status + ", '', '', 0, '', '', '', '', 0,'',0,0,0,0.00,'','','','"+sJgm+"','','','')";
			// Failures are rethrown as a plain Exception that carries only the original message.
			try {
				super.executeSql(sql,getConnection());
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		}
		// The remainder after the fftmoney share is stored beside both amounts; for example,
		// 120.00 and 30.00 give 90.00.
		double yhmoney = Arith.sub(userMoney, fftmoney);
		sql = "insert into fcharge_rec values('" + bill_no + "','" + tranDate + "', '" + tranTime + "', '" + userInfo.getColValue("user_id").toString() + "','" + userInfo.getColValue("mb_num").toString() + "','" +
		userInfo.getColValue("status").toString() + "','" + userAcc + "'," + userMoney + ","+ fftmoney +","+ yhmoney +",'" + valid_date + "'," + status + ",'" + SystemUtilEncoding.toISO(ErrMsg) + "','"+userInfo.getColValue("reg_jgm")+"')";
		try {
			super.executeSql(sql,getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * The pk1 lookup throws when no row exists.
	 */
	public boolean CheckFunc(String pk1, String func_code) throws Exception {
		// 根据pk1获取收费配置的item
		String sql = "select item from fcharge_set where pk1 = '" + pk1 + "'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if (cr == null) {
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}
		String item = cr.getColValue("item").toString().trim();
		String[] items = item.split(",");
		// Each piece of split is a substring of item, so the first pass already returns true; the
		// result is true whenever the row exists.
		for(int i=0;i<items.length;i++){
			if(item.indexOf(items[i])>=0){
				return true;
			}
		}
		return false;
	}
	/*
	 * 根据std,mode,valid_date查询收费设置
	 */
	public List getChargeSet(int chargeSetType, String mode, String today) throws Exception {
		// mode is concatenated without quotes, so it must be a numeric literal.
		String sql = "select * from fcharge_set where std = " + chargeSetType + " and mode = " + mode + " and effedate <= '" + today + "' and expirydate >= '" + today + "'";
		return executeQueryByList(sql, getConnection());
	}
	/*
	 * 修改用户功能有效期
	 */
	public boolean UpdateUserVDate(String userId, String tran_code, String reg_date, String today, String status, String jgm) throws Exception {
		// For each charge setting, the method finds the earliest active date among the user's
		// functions listed in item and rewrites their dates. It returns false at the first failed
		// update; rows already updated stay changed because no transaction is used here. An empty
		// setting list also returns false.
		String pk1 = "";
		String item = "";
		String effedate = "";
		String expirydate = "";
		String valid_date = "";
		int mode = 0;
		int type = 0;
		int period = 0;
		CustomRow cr = null;
		// 按用户状态获取收费配置
		List l_charge = getFuncList(status, today, jgm);
		if (l_charge == null || l_charge.isEmpty()) {
			LogUtil.log("没有找到收费配置","auto");
			return false;
		}
		for (int i=0;i<l_charge.size();i++) {
			cr = (CustomRow)l_charge.get(i);
			pk1 = cr.getColValue("pk1").toString().trim();
			item = cr.getColValue("item").toString().trim();
			// A non-numeric mode, type or period makes Integer.parseInt throw, and that exception
			// leaves the method.
			mode = Integer.parseInt(cr.getColValue("mode").toString().trim());
			type = Integer.parseInt(cr.getColValue("type").toString().trim());
			period = Integer.parseInt(cr.getColValue("period").toString().trim());
			effedate = cr.getColValue("effedate").toString().trim();
			expirydate = cr.getColValue("expirydate").toString().trim();
			
			// 检查功能是否需要收费 收费：取有效期最小的那天
			if (CheckFunc(pk1, item)) {
				// 收费
				valid_date = getMinValidDate(userId, item);
				// An empty string means no active function matched item, so this setting is
				// skipped.
				if (valid_date.equals("")) {
					continue;
				}
				// Types 1 and 2 are period-based, counted in months and years as in compareDate
				// and getDate.
				if (type == 1 || type == 2) {
					// 开通期限
					if (valid_date.compareTo(today)>0) {
						// 更新有效期
						if (updateFunc_CtlVD(userId, item, valid_date) == false) {
							LogUtil.log("更新有效期失败","auto");
							return false;
						}
					} else {
						if (period > 0) {
							// The comparisons are strict: a reg_date equal to effedate or
							// expirydate falls through to the one-period extension.
							if (reg_date.compareTo(effedate) > 0 && reg_date.compareTo(expirydate) <0) {
								// While today is still before reg_date plus period periods, the
								// date becomes the end of that window. For example, a registration
								// two months ago with type 1 and period 3 gets reg_date plus three
								// months.
								if (compareDate(today, reg_date, type+"", period+"") < 0) {
									// 判断开通功能后在今天之前可使用的期数
									valid_date = getDate(reg_date, type, period);
									if (updateFunc_CtlVD(userId, item, valid_date) == false) {
										LogUtil.log("更新有效期失败","auto");
										return false;
									}
								} else {
									// Here mode is passed as getDate's type: 1 adds a month, 2
									// adds a year, and any other value leaves today unchanged.
									valid_date = getDate(today, mode, 1);
									if (updateFunc_CtlVD(userId, item, valid_date) == false) {
										LogUtil.log("更新有效期失败","auto");
										return false;
									}
								}
							} else {
								valid_date = getDate(today, mode, 1);
								if (updateFunc_CtlVD(userId, item, valid_date) == false) {
									LogUtil.log("更新有效期失败","auto");
									return false;
								}
							}
						} else {
							valid_date = getDate(today, mode, 1);
							if (updateFunc_CtlVD(userId, item, valid_date) == false) {
								LogUtil.log("更新有效期失败","auto");
								return false;
							}
						}
					}
				} else {
					valid_date = getDate(today, mode, 1);
					if (updateFunc_CtlVD(userId, item, valid_date) == false) {
						LogUtil.log("更新有效期失败","auto");
						return false;
					}
				}
			} else {
				// 不收费
				LogUtil.log("功能["+item+"]不参与收费更新","auto");
			}
			cr = null;
		}
		return true;
	}

	/*
	 * 比较今天与开始日期 begin_date 后 period 期（type：1按月，2按年）的日期
	 */
	public int compareDate(String today, String begin_date, String type, String period) throws Exception {
		// "1" adds period months and "2" adds period times 12 months. Any other type compares
		// against begin_date unchanged. The parse-and-format round trip normalizes begin_date to
		// yyyy-MM-dd before the addition. Callers treat a negative result as today still being
		// inside the window.
		if (type.equals("1")) {
			begin_date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")), Integer.parseInt(period), "yyyy-MM-dd");
		} else if (type.equals("2")) {
			begin_date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")), Integer.parseInt(period)*12, "yyyy-MM-dd");
		}
		return CalendarUtil.compareDate(today, begin_date, "yyyy-MM-dd");
	}
	
	public String getFuncMinDate(String userId, String dbTranCode, String userTranCode) throws Exception {
		// dbTranCode must be a ready SQL list such as "'a','b'"; userTranCode is excluded. The
		// rows are ordered by valid_date, so the first is the earliest. When no active row exists,
		// today is returned.
		String sql = "select * from ffunc_ctl where user_id ='" + userId + "' and tran_code in (" + dbTranCode + ") and tran_code != " + userTranCode + "  and status = 1 order by valid_date";
		List list = executeQueryByList(sql, getConnection());
		if (list == null || list.isEmpty()) {
			// 没有有效记录
			return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		}
		return ((CustomRow)list.get(0)).getColValue("valid_date").toString();
	}
	
	/*
	 * 查询单一功能有效期 获取
	 */
	public String getFuncValidDate(String userId, String tran_code) throws Exception {
		// When no active row matches, the result falls back to today's date and not to an empty
		// string.
		String sql = "select * from ffunc_ctl where user_id ='"+userId+"' and tran_code = " + tran_code + " and status = 1";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if (cr == null) {
			// 没有有效记录
			return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		}
		return cr.getColValue("valid_date").toString();
	}
	
	/*
	 * 更新功能有禁用有效期
	 */
	public boolean updateFunc_CtlVD(String userId, String item, String date) throws Exception {
		// Only rows dated on or before date are changed, so this can extend a function's date but
		// never shorten it. item must be an SQL IN list.
		String sql = "UPDATE ffunc_ctl SET valid_date='" + date + "' WHERE user_id = '" + userId + "' and tran_code in(" + item + ") and valid_date <= '" + date + "'";
		return super.executeSql(sql, getConnection());
	}
	
	/*
	 * 更新副用户正式用户加入时间
	 */
	public boolean updateUserInfoBcFD(String userId, String date) throws Exception {
		String sql = "UPDATE fuser_info_bc SET fav_date='"+ date +"' WHERE user_id = '"+ userId +"'";
		return super.executeSql(sql, getConnection());
	}
	/*
	 * 更新副用户的有效期
	 */
	public boolean updateUserInfoVD(String userId,String date) throws Exception {
		// Overwrites unconditionally, unlike updateFunc_CtlVD, which only moves dates forward.
		String sql = "update fuser_info set valid_date = '" + date + "' where user_id = '" + userId + "'";
		return super.executeSql(sql, getConnection());
	}
	/*
	 * 根据主用户ID查副用户ID
	 */
	public String getFSNum(String userId) throws Exception {
		String sql = "select * from fuser_info_bc where cor_userid = '" + userId + "'";
		// Reads user_id from the single row returned for cor_userid.
		return ((CustomRow)executeQueryByPK(sql, getConnection())).getColValue("user_id").toString();
	}
	
	/*
	 * 计算用户应缴费用，返回HASHMAP<tran_code, money, fftmoney>
	 */
	public HashMap AllInOne(String userId, String status, String reg_date, String today, String jgm, String DiscountMonth) throws Exception {
		String tran_code = "";
		String effedate = "";
		String item = "";
		String max_date = "";
		int mode = 0;
		// This is the 1-based period number since registration; it selects the FDivPercent
		// brackets used for the two shares.
		int month = getMonth(reg_date, today);
		int type = 0;
		int period = 0;
		double money = 0.0;
		double fftmoney  = 0.0;
		double yhmoney  = 0.0;
		double discount = 1;
		// With a DiscountMonth, the user's discount applies only until reg_date plus that many
		// months. Without one, it always applies. A blank stored discount leaves the factor at 1.
		if((DiscountMonth != null) && !("".equals(DiscountMonth))){
			String newDate = CalendarUtil.addMonth(reg_date, Integer.parseInt(DiscountMonth), "yyyy-MM-dd");
			if(CalendarUtil.compareDate(today, newDate, "yyyy-MM-dd") <= 0){
				discount = parseDiscount(getDiscount(userId), discount);
			}
		}else
			discount = parseDiscount(getDiscount(userId), discount);
		double max_fee = 0.0;
		double cmoney = 0.0;
		double pmoney = 0.0;
		CustomRow crFunc = new CustomRow();
		CustomRow cr = new CustomRow();
		HashMap charge_set = new HashMap();
		// 按用户状态获取收费配置
		List l_charge = getFuncList(status, today, jgm);
		if (l_charge == null || l_charge.isEmpty()) {
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}
		
		// tran_code keeps growing across all settings and is never reset, including for settings
		// that are skipped.
		for (int i=0;i<l_charge.size();i++) {
			crFunc = (CustomRow)l_charge.get(i);
			cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
			pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
			item = crFunc.getColValue("item").toString().trim();
			type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
			period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
			effedate = crFunc.getColValue("effedate").toString().trim();
				// 收费
			List l_list =getFuncCode(userId, item);
			if(l_list!=null&&l_list.size()>0){
				max_date = "";
				for(int j = 0;j<l_list.size();j++){
					cr = (CustomRow)l_list.get(j);
					if (cr == null) {
						LogUtil.log("没有找到功能号","auto");
						throw new Exception("没有找到功能号");
					}
					// Builds a quoted SQL IN list; for example, codes a and b give "'a','b'".
					if (tran_code.equals("")) {
						tran_code = tran_code + "'" + cr.getColValue("tran_code").toString().trim()+"'";
					} else {
						tran_code = tran_code + ",'" + cr.getColValue("tran_code").toString().trim()+"'";
					}
					// Starting from "", the first row's date always wins, because any string
					// compares greater than or equal to "".
					max_date = getMaxDate(cr.getColValue("valid_date").toString().trim(), max_date);
				}
				// If the latest function date is already after today, this setting adds nothing.
				if(max_date.compareTo(today)>0){
					// 有效期在充值日期之后
					continue;
				} else {
					// 总收费
					if ((type == 1 && period > 0) || (type == 2 && period > 0)) {
						if (reg_date.compareTo(effedate) < 0) {
							money += cmoney;
							continue;
						}
						if (compareDate(today, reg_date, type+"", period+"") < 0) {
							money += pmoney;
							continue;
						}
						money += cmoney;
						continue;
					} else if ((type == 1 && period <= 0) || (type == 2 && period <= 0)){
						money += cmoney;
						continue;
					}
					money += pmoney;
				}
			}
		}
		// 混合发行 增加 打折
		money = Arith.mul(money, discount,2);
		// The 6th status character selects the cap and the split mode: '1' uses MAX_FEE_M and mode
		// 1, anything else uses MAX_FEE_Y and mode 2.
		if(status.charAt(5)=='1' ){
			max_fee = Double.parseDouble(global.getSysParaByString("MAX_FEE_M").trim());
			mode=1;
		}else{
			max_fee = Double.parseDouble(global.getSysParaByString("MAX_FEE_Y").trim());
			mode=2;
		}
		LogUtil.log("money===>"+money);
		money = Math.min(money, max_fee);
		if(money>0.005d){
			fftmoney = getFFTMoney(month,jgm,money,mode);
			yhmoney = getYHMoney(month,jgm, money, mode);
		}
		// The charge never exceeds the sum of the two shares. For example, 100 discounted at 0.8
		// and capped at 60, with shares 15 and 45, stays 60. If the ratios sum to less than 1, the
		// charge shrinks to match. If money is half a cent or less, both shares stay 0 and money
		// becomes 0.
		money=Math.min(money, Arith.add(fftmoney, yhmoney));
		// Values are stored as Strings in an untyped map; callers must parse money and fftmoney
		// back to numbers.
		charge_set.put("tran_code", tran_code);
		charge_set.put("money", String.valueOf(money));
		charge_set.put("fftmoney", String.valueOf(fftmoney));
		LogUtil.log("fftmoney====>"+fftmoney);
		return charge_set;
	}
	
	public HashMap AllInOne1(String userId, String status, String reg_date, String today, String jgm) throws Exception {
		String tran_code = "";
		String effedate = "";
		String item = "";
		String max_date = "";
		int type = 0;
		int period = 0;
		double money = 0.0d;
		double cmoney=0.0d;
		double pmoney = 0.0d;
		double fftmoney = 0.0d;
		double discount=1.00;
		double sFFTDiscount = 0.00;
		HashMap charge_set = new HashMap();
		// The discount is parsed directly, so a blank value makes Double.parseDouble throw.
		discount = Double.parseDouble(getDiscount(userId));
		// The fftmoney share is a flat ratio of the discounted total and is not taken from
		// FDivPercent.
		sFFTDiscount = Double.parseDouble(global.getSysParaDeptByString("FFTDiscount",jgm).trim());
		// 按用户状态获取收费配置
		List l_charge = getFuncList(status, today, jgm);
		if (l_charge == null || l_charge.isEmpty()) {
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}
		for (int i=0;i<l_charge.size();i++) {
			CustomRow crFunc = (CustomRow)l_charge.get(i);
			cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
			pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
			item = crFunc.getColValue("item").toString().trim();
			type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
			period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
			effedate = crFunc.getColValue("effedate").toString().trim();
 			// 收费
			List l_list =getFuncCode(userId, item);
			if(l_list!=null&&l_list.size()>0){
				max_date = "";
				for(int j = 0;j<l_list.size();j++){
					CustomRow cr = (CustomRow)l_list.get(j);
					if (cr == null) {
						LogUtil.log("没有找到功能号","auto");
						throw new Exception("没有找到功能号");
					}
					if (tran_code.equals("")) {
						tran_code = tran_code + "'" + cr.getColValue("tran_code").toString().trim()+"'";
					} else {
						tran_code = tran_code + ",'" + cr.getColValue("tran_code").toString().trim()+"'";
					}
					max_date = getMaxDate(cr.getColValue("valid_date").toString().trim(), max_date);
				}
				if(max_date.compareTo(today)>0){
					// 有效期在充值日期之后
					continue;
				} else {
					// 总收费
					if ((type == 1 && period > 0) || (type == 2 && period > 0)) {
						// For a registration before effedate, fav_date decides the price: an empty
						// date or one before effedate pays FAV_MONEY times period; otherwise the
						// window is counted from fav_date. For example, FAV_MONEY 10 and period 3
						// add 30.
						if (reg_date.compareTo(effedate) < 0) {
							String fav_date = getFavDate(userId);
							if (fav_date.equals("") || fav_date.compareTo(effedate) < 0 || fav_date == null) {
								money += pmoney * period;
							}else{
								if (compareDate(today, fav_date, type+"", period+"") < 0) {
									money += pmoney * period;
								}else{				
									money += cmoney;
								}
							}
						}else{
							if (compareDate(today, reg_date, type+"", period+"") < 0) {
								money += pmoney * period;
							}else{
						// 则收取正常费用money
								money += cmoney;
							}
						}

					} else if ((type == 1 && period <= 0) || (type == 2 && period <= 0)){
						money += cmoney;
					}else{
						// Non-periodic types add nothing here, unlike AllInOne; no fee cap is
						// applied either.
						money += 0.0d;
					}
				}
			}
		}
		// 混合发行 增加 打折
		money = Arith.mul(money, discount,2);
		fftmoney=Arith.mul(money, sFFTDiscount,2);
		charge_set.put("tran_code", tran_code);
		charge_set.put("money", String.valueOf(money));
		charge_set.put("fftmoney", String.valueOf(fftmoney));
		return charge_set;
	}
	/*
	 * 获取用户功能的最小有效期，并更新为用户有效期
	 */
	public boolean updateMinDate(String userId, String mbnum) throws Exception {
		// Takes the earliest active date for this user and mb_num.
		String sql = "select min(valid_date) from ffunc_ctl where user_id = '" + userId + "' and mb_num ='"+mbnum+"' and status = 1 ";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if (cr == null || cr.size() == 0) {
			// 没有有效记录
			return false;
		} else {
			// MIN returns one row even when nothing matches, so a null or blank value is the
			// no-record case.
			String date = cr.getColValue(1) == null ? null : cr.getColValue(1).toString();
			if (date == null || "".equals(date.trim())) {
				return false;
			}
			// 更新用户有效期
			sql = "update fuser_info set valid_date = '" + date + "' where user_id = '" + userId + "'";
			// updateUserInfoDac runs only when the update reports success, yet true is returned
			// either way once a date is found.
			if (super.executeSql(sql, getConnection())){
				global.updateUserInfoDac(userId);
			}
			return true;
		}
	}
	
	/*
	 * 根据实际status机型查询收费设置
	 * parameter String status
	 */
	public List getFuncList(String status, String today, String jgm) throws Exception {
		// The 5th and 6th status characters (indexes 4 and 5) are inserted unquoted as target and
		// mode, so both must be digits. Only settings that cover today, inclusive at both ends,
		// for the group of jgm are returned.
		String sql = "select * from fcharge_set where target = " + status.charAt(4) + " and mode = " + status.charAt(5) + " and effedate <= '" + today + "' and expirydate >= '" + today + "' and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
		return executeQueryByList(sql, getConnection());
	}

	/*
	 * 根据UserID获取“功能号”(执行更新一系列信息时使用，跟单个功能)
	 */
	public List getFuncCode(String user_id, String item) throws Exception {
		// item must be an SQL IN list; only active rows are returned.
		String sql = "select * from ffunc_ctl where user_id = '" + user_id + "' and tran_code in(" + item + ") and status = 1";
		List list = executeQueryByList(sql, getConnection());
		return list;
	}

	/*
	 * 获取副用户的副用户加入时间
	 */
	public String getFavDate(String user_id) throws Exception {
		String sql = "select fav_date from fuser_info_bc where user_id = '" + user_id + "'";
		String fav_date = "";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// A null column gives "", so callers test for an empty string, not for null.
		if(cr.getColValue("fav_date") != null)
			fav_date = cr.getColValue("fav_date").toString().trim();
		return fav_date;
	}
	
	/*
	 * 获取用户的折扣
	 */
	public String getDiscount(String user_id) throws Exception {
		String sql = "select discount from fuser_info_bc where user_id = '" + user_id + "'";
		
		String discount = "";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// Yields "" when there is no row or the column is null; parseDiscount maps that to its
		// default.
		if(cr != null && cr.getColValue("discount") != null)
			discount = cr.getColValue("discount").toString().trim();
		return discount;
	}

	/*
	 * 将折扣字符串转为数值，为空时使用默认值
	 */
	private double parseDiscount(String value, double defaultValue) {
		// Non-numeric text makes Double.parseDouble throw.
		if (value == null || "".equals(value.trim())) {
			return defaultValue;
		}
		return Double.parseDouble(value.trim());
	}

	/*
	 * 获取更新功能有禁用当前有效期
	 */
	public String getMinValidDate(String user_id, String item) throws Exception {
		String sql = "select min(valid_date) m from ffunc_ctl where user_id = '" + user_id + "' and tran_code in(" + item + ") and status = 1";
		String valid_date = "";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// MIN yields a row even with no match; its null value maps to "", which UpdateUserVDate
		// treats as skip.
		if(cr.getColValue("m") != null)
			valid_date = cr.getColValue("m").toString().trim();
		return valid_date;
	}
	
	/*
	 * 计算开始日期后n期的一天
	 */
	public String getDate(String begin_date, int type, int period) throws Exception {
		// Type 1 adds period months and type 2 adds period times 12 months; for example, type 2
		// with period 2 adds 24 months. Any other type returns begin_date unchanged.
		if (type == 1) {
			begin_date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")), period, "yyyy-MM-dd");
		} else if (type == 2) {
			begin_date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")), period*12, "yyyy-MM-dd");
		}
		return begin_date;
	}
	
	/*
	 * 获取用户的有效期
	 */
	public String getValidDate(String user_id) throws Exception {
		String sql = "select valid_date from fuser_info where user_id = '" + user_id + "'";
		String valid_date = "";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// A null column gives "", so callers test for an empty string, not for null.
		if(cr.getColValue("valid_date") != null)
			valid_date = cr.getColValue("valid_date").toString().trim();
		return valid_date;
	}
	
	/*
	 * 获取用户已缴费成功的最后一条记录的流水号
	 */
	public String getLastBillNo(String user_id) throws Exception {
		// Only payresult 0 or 9 counts. Rows are ordered newest first by oper_date, then
		// oper_time.
		String sql = "select pk1 from fcharge_rec where user_id = '" + user_id + "' and payresult in (0,9) order by oper_date desc, oper_time desc";
		String billNo = "";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr.getColValue("pk1") != null)
			billNo = cr.getColValue("pk1").toString().trim();
		return billNo;
	}
	
	/*
	 * 返回两个日期中较大的一个
	 */
	public String getMaxDate(String date1, String date2) throws Exception {
		// Plain string comparison orders yyyy-MM-dd dates correctly; on a tie, date1 is returned.
		int flag  = date1.compareTo(date2);
		if (flag >= 0) {
			return date1;
		} else {
			return date2;
		}
	}
	
	/*
	 * 更新一条交易流水的状态
	 * parameter billNo status
	 */
	public void updateTransInfo(String billNo, int Status) throws Exception {
		// Every row with this bill number is updated.
		String sql = "update ftrans_info set status = " + Status + " where bill_no = '" + billNo + "'";
		try {
			super.executeSql(sql,getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/*
	 * 更新一条交易流水的状态
	 * parameter billNo status chk_status
	 */
	public void updateTransInfo(String billNo, int Status, int chk_Status) throws Exception {
		String sql = "update ftrans_info set status = " + Status + ",chk_status = " + chk_Status + " where bill_no = '" + billNo + "'";
		try {
			super.executeSql(sql,getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/*
	 * 删除一条交易流水
	 * parameter billNo
	 */
	public void deleteTransInfo(String billNo) throws Exception {
		// Every row with this bill number is deleted.
		String sql = "delete from ftrans_info where bill_no = '" + billNo + "'";
		try {
			super.executeSql(sql,getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/*
	 * 更新充值流水记录
	 * parameter billNo valid_date status note
	 */
	public void updateChargeRec(String billNo, String valid_date, int Status, String note) throws Exception {
		// The note is converted with toISO, as ErrMsg is in insertTransInfo. The row is found by
		// pk1, which receives the bill number as the first value of insertTransInfo's insert.
		String sql =  "update fcharge_rec set valid_date = '" + valid_date + "',payresult = "+Status+",paynote = '" + SystemUtilEncoding.toISO(note) + "' where pk1 = '" + billNo + "'";
		try {
			super.executeSql(sql,getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/*
	 * 删除充值流水记录
	 * parameter billNo 
	 */
	public void deleteChargeRec(String billNo) throws Exception {
		// Deletes by pk1, the column holding the bill number.
		String sql =  "delete from fcharge_rec where pk1 = '" + billNo + "'";
		try {
			super.executeSql(sql,getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/*
	 * 测试事务回滚
	 */
	public boolean test() throws Exception {
		// Both inserts are rolled back. Autocommit is not switched back on here.
		super.setAutoCommit(false);
		String sql =  "insert into test values ('a','b','c')";
		super.executeSql(sql,getConnection());
		sql =  "insert into test values ('a2','b2','c2')";
		super.executeSql(sql,getConnection());
		super.rollback();
		return true;
	}
	/*
	 * 计算从开始日期到结束日期所处的期数（月数），最小为1
	 */
	public int getMonth(String begin_date, String end_date) throws Exception{
		int yy = -1;
		int mm = -1;
		String date = begin_date;
		// A begin date on or after the end date counts as period 1.
		if(begin_date.compareTo(end_date)>=0){
			return 1;
		}else{
			// yy starts at -1, so after the loop it holds the number of whole years that fit
			// before or on end_date.
			while((date).compareTo(end_date)<=0){
				date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd")), 12, "yyyy-MM-dd");
				yy++;
			}
			// With no whole year, whole months are counted from begin_date. An end 10 days after
			// begin gives mm 0, so the result is 1.
			if(yy<=0){
				date = begin_date;
				while((date).compareTo(end_date)<=0){
					date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd")), 1, "yyyy-MM-dd");
					mm++;
				}
				return mm+1;
			}else{
				// Continues counting months from the last whole anniversary. For example, an end 1
				// year, 2 months and 5 days after begin gives yy 1 and mm 2, so the result is
				// 12+2+1 = 15.
				date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")), 12*yy, "yyyy-MM-dd");
				while(date.compareTo(end_date)<=0){
					date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd")), 1, "yyyy-MM-dd");
					mm++;
				}
				return 12*yy+mm+1;
			}
		}
	}
	
	/*
	 * 获取防伪通的比例的金额
	 */
	public double getFFTMoney(int month, String jgm,double money,int mode) throws Exception{
		String sql = "";
		double fftmoney=0;
		// Mode 1 makes one lookup for the bracket where period1 < month <= period2 and applies
		// that ratio to the whole money. Other modes split money into twelve parts, each rounded
		// to 2 places, and sum each part times the ratio for twelve consecutive months from month.
		// For example, 120 from month 11, with ratio 0.3 up to month 12 and 0.2 after, gives
		// 2×10×0.3 + 10×10×0.2 = 26.
		if(mode!=1){
			for(int i=0;i<12;i++){
				sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and period1 < "+ month +" and period2 >="+ month;
				CustomRow cr = executeQueryByPK(sql, getConnection());
				if(cr.getColValue("fftration") != null)
					fftmoney = Arith.add(fftmoney,Arith.mul(Arith.div(money, 12.00,2), Double.parseDouble(cr.getColValue("fftration").toString().trim()),2),2);
				month = month+1;
			}
		}else{
			sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and period1 < "+ month +" and period2 >="+ month;
			CustomRow cr = executeQueryByPK(sql, getConnection());
			if(cr.getColValue("fftration") != null)
				fftmoney = Arith.mul(money, Double.parseDouble(cr.getColValue("fftration").toString().trim()),2);
		}
		return fftmoney;
	}
	
	/*
	 * 获取银行的比例的金额
	 */
	public double getYHMoney(int month, String jgm,double money,int mode) throws Exception{
		String sql = "";
		double yhmoney=0;
		// Same bracket walk as getFFTMoney, but it reads bankration. Per-month rounding can make
		// the yearly total differ from money times the ratio by a few cents.
		if(mode!=1){
			for(int i=0;i<12;i++){
				sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and period1 < "+ month +" and period2 >="+ month;
				CustomRow cr = executeQueryByPK(sql, getConnection());
				if(cr.getColValue("bankration") != null)
					yhmoney = Arith.add(yhmoney,Arith.mul(Arith.div(money, 12.00,2), Double.parseDouble(cr.getColValue("bankration").toString().trim()),2),2);
				month = month+1;
			}
		}else{
			sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and period1 < "+ month +" and period2 >="+ month;
			CustomRow cr = executeQueryByPK(sql, getConnection());
			if(cr.getColValue("bankration") != null)
				yhmoney = Arith.mul(money, Double.parseDouble(cr.getColValue("bankration").toString().trim()),2);
		}
		return yhmoney;
	}
	
	/*
	 * 获取折扣期限
	 */
	public String getDiscountMonth(String userId) throws Exception{
		String sql = "select * from fuser_info_bc where user_id = '" + userId + "'";
		// Returns value2 as text; AllInOne treats it as the number of discount months.
		return ((CustomRow)executeQueryByPK(sql, getConnection())).getColValue("value2").toString();
	}
}
