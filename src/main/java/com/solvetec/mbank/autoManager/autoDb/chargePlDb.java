/*
 * Data access for a batch charging job: it picks chargeable users, prices each one from charge-set
 * rows and per-function validity dates, writes transaction and charge records, and moves validity
 * dates forward afterwards. Each method builds SQL text by concatenation and runs it through the
 * inherited BaseDatabase helpers on getConnection(). getNextJgm keeps a shared cursor of branch
 * codes in static fields of autoCharge. AllInOne returns a quoted, comma-separated tran_code list,
 * the same shape that the three-argument updateMinDate and updateFunc_CtlVD embed inside "in
 * (...)". insertToChargeBlack raises the OPER_TIME counter that getUserInfo and getUserInfoCT
 * compare with maxBlackCount to leave users out.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.autoManager.autoCharge;
import com.solvetec.mbank.autoManager.autoChargePl;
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

public class chargePlDb extends BaseDatabase {

	/**
	 * Built from getConnection() when the object is created. It reads system parameters
	 * (MAX_FEE_M, MAX_FEE_Y, FFTDiscount, FchargeLimitDays) and runs updateUserInfoDac after a
	 * validity date is written.
	 */
	Global g = new Global(getConnection());

	
	public chargePlDb() {

	}
	
//	获取可能收费用户列表
	public List getUserInfo(String today,int num, String user_id) throws Exception{
		// An empty user_id fetches the first page. Otherwise only users sorted after that id are
		// returned, so passing the last user_id of one page gives the next page. A null user_id
		// throws at the equals call.
		String strSql = "";
		if(user_id.equals("")){
			// substr is 1-based here, so the status flags tested are characters 1, 5 and 6. A user
			// whose FCHARGE_BLACK.OPER_TIME has reached autoChargePl.maxBlackCount is left out.
			// "order by user_id" is what keeps the keyset paging in the else branch consistent.
			strSql = "select * FROM fuser_info WHERE valid_date<='"+today+"'"  + " AND substr(status,1,1)='0'" +" AND "+" substr(status,5,1) = '0' AND substr(status,6,1) != '3'  "+"AND user_id not in (select user_id from FCHARGE_BLACK where OPER_TIME>="+autoChargePl.maxBlackCount+") " + " order by user_id";
		} else {
			strSql = "select * FROM fuser_info WHERE valid_date<='"+today+"'"  + " AND substr(status,1,1)='0'" +" AND "+" substr(status,5,1) = '0' AND substr(status,6,1) != '3'" + " AND user_id > '" + user_id +"' AND user_id not in (select user_id from FCHARGE_BLACK where OPER_TIME>="+autoChargePl.maxBlackCount+") order by user_id" ;
		}
		
		LogUtil.log("批量sql==>"+strSql,"auto");
		// num is passed straight to executeQueryByList together with the query.
		return executeQueryByList(strSql,num, getConnection());		
	}
	
	/**
	 * Joins the level-1 jgm codes in ascending order into one comma-separated string. For example,
	 * rows A01 and A02 give "A01,A02".
	 */
	public String getAllJgm() throws Exception {
		String strSql = "select jgm from FM_JGM where level='1' order by jgm";
		try {
			List jgmlst = executeQueryByList(strSql,getConnection());			
			// No rows gives "". Any failure is logged and also gives "", so callers cannot tell an
			// empty table from an error.
			if(jgmlst.size()<=0) return "";			
			CustomRow cr=null;
			String jgm="";
			for (int i=0;i<jgmlst.size();i++) {
				cr = (CustomRow)jgmlst.get(i);
				if (i==0) jgm=cr.getColValue("jgm").toString();
				else jgm=jgm+","+cr.getColValue("jgm").toString();
			}			
			return jgm;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(),"auto");
		    return "";
		}
	}
	
	/**
	 * Advances a shared window of active branch codes. It finds the largest code in
	 * autoCharge.Ujgm, picks the first code in autoCharge.alljgm that sorts after it, adds that
	 * code to the window and removes the finished jgm. Example: Ujgm "01,03", alljgm
	 * "01,02,03,04", jgm "01": max is "03", next is "04", the window becomes "01,03,04" and then
	 * "03,04", and "04" is returned. static synchronized locks on the class, so concurrent callers
	 * of this method cannot interleave the read-modify-write of Ujgm.
	 */
	public synchronized static String getNextJgm(String jgm)throws Exception{
		String alljgm=autoCharge.Ujgm;
		String[] jgms = autoCharge.alljgm.split(",");		
		String[] jgmm=autoCharge.Ujgm.split(",");
		// If Ujgm is empty, split gives one empty element. Every non-empty code compares greater
		// than "", so the first entry of alljgm becomes the next code.
		String maxjgm=jgmm[0];
		String nextjgm="";
		for (int i=1;i<jgmm.length;i++) {
			if (maxjgm.compareTo(jgmm[i])<0) maxjgm=jgmm[i];					
		}
		// Picks the first larger code in list order, which is the next code in sorted order only
		// when alljgm is ascending, as getAllJgm produces it. When no larger code exists, nextjgm
		// stays "" and nothing is appended.
		for (int i=0;i<jgms.length;i++) {
			if (maxjgm.compareTo(jgms[i])<0) {
				nextjgm=jgms[i];
				break;
			}
		}
		if (!alljgm.trim().equals("")) {
			if (!nextjgm.equals("")) alljgm=alljgm+","+nextjgm;
		} else {
			alljgm=nextjgm;
		}
		// The three replaceAll calls take out jgm whether it sits at the head, the tail or alone
		// in the list. replaceAll treats jgm as a regular expression and removes every match.
		if (!(jgm.trim().equals(""))&&(jgm.trim().length()!=0)) {
		    alljgm=alljgm.replaceAll(jgm+",", "");//用''代替
		    alljgm=alljgm.replaceAll(","+jgm, "");//用''代替
		    alljgm=alljgm.replaceAll(jgm, "");//用''代替		    
		}
		autoCharge.Ujgm=alljgm;
		return nextjgm;
	}
	
	/**
	 * Counts users with the same filter as getUserInfo, but the blacklist threshold here comes
	 * from autoCharge.maxBlackCount, not autoChargePl.maxBlackCount.
	 */
	public int getUserInfoCT(String today)throws Exception{
		String strSql = "select count(*) as c FROM fuser_info WHERE valid_date<='"+today+"'"  + " AND substr(status,1,1)='0'" +" AND "+" substr(status,5,1) = '0' AND substr(status,6,1) != '3'  "+"AND user_id not in (select user_id from FCHARGE_BLACK where OPER_TIME>= "+autoCharge.maxBlackCount+")";
		LogUtil.log("SQL===>"+strSql);
		try{
			CustomRow cr = (CustomRow)executeQueryByPK(strSql, getConnection());
			// Any failure, including a missing row or a non-numeric count, returns 0 instead of
			// throwing.
			return Integer.parseInt(cr.getColValue("c").toString().trim());
		}catch(Exception ex){
			return 0;
		}
		
	}
	
//	获取账户信息
	public List getUserAccountInfo(String user_id)throws Exception{
		// Takes only the account with acct_idx 1 and skips a placeholder account name. The literal
		// is converted with SystemUtilEncoding.toISO so it matches how names are stored. On any
		// query failure it returns null rather than an empty list.
		String strSql = "select * from facct_reg where user_id='"+user_id+"' and acct_name!='"+SystemUtilEncoding.toISO("未设置")+"' and acct_idx = 1";
		try{
			return executeQueryByList(strSql,getConnection());
		} catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Writes a ftrans_info row only for a real debit: a non-zero account index and more than
	 * 0.005, which keeps floating-point near-zero amounts out. It always writes a fcharge_rec row
	 * holding the total, the fftmoney share and the remainder. Both inserts give no column list,
	 * so the value order must match the table column order. Failures are rethrown as a plain
	 * Exception that keeps only the message.
	 */
	public void insertTransInfo(CustomRow userInfo, String userAcc, double userMoney, int accIdx, String bill_no, String ErrMsg, String valid_date, int status,String sJgm,double fftmoney) throws NumberFormatException, Exception{
		
		String sql = "";
	
		String tranDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		String tranTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
		
		if(accIdx != 0 && userMoney>0.005)
		{
			String pk1 = UuidGenerator.generate();
			// user_name is the only user value passed through escapeSql; "8888" is a fixed column
			// value.
			sql = "insert into ftrans_info values('"+pk1+"','"+bill_no+"','"+
				tranDate+"','"+tranTime+"','"+userInfo.getColValue("user_id").toString()+
				"','"+userInfo.getColValue("mb_num").toString()+"','"+
				"8888"+"',"+userMoney+","+accIdx+",'"+
				userAcc+"','"+escapeSql(userInfo.getColValue("user_name").toString())+
				"',"+status+","+"'','',"+"0,'','','','',0,'',0,0,0,0.00,'','','','"+sJgm+"','','','')";
			
			try
			{
				executeSql(sql, getConnection());
				
			}catch(Exception e){
				throw new Exception(e.getMessage());
			}
		}
		// The remainder of the total after the fftmoney share. For example, 30.00 charged with
		// 12.00 fftmoney leaves 18.00.
		double yhmoney = Arith.sub(userMoney, fftmoney);
		// The registration branch is taken from the user row's reg_jgm. The error text is
		// converted to the database encoding first, and the last column starts at 0.
		sql = "insert into fcharge_rec values('"+bill_no+"','"+tranDate+"','"+
			tranTime+"','"+userInfo.getColValue("user_id").toString()+"','"+
			userInfo.getColValue("mb_num").toString()+"','"+
			userInfo.getColValue("status").toString()+"','"+userAcc+"',"+userMoney+","+fftmoney+","+yhmoney+",'"+valid_date+"',"+status+",'"+
			SystemUtilEncoding.toISO(ErrMsg)+"','"+userInfo.getColValue("reg_jgm")+"',0"+")";
		try
		{
			executeSql(sql, getConnection());
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	//是否存在此功能组[true:是;false:否]
	public boolean CheckFunc(String pk1,String func_code)throws Exception {
		// Throws when pk1 matches no fcharge_set row.
		String sql	=	"select item from fcharge_set where pk1 = '" + pk1 + "'";
		CustomRow cr = (CustomRow)executeQueryByPK(sql, getConnection());
		if(cr == null)
		{
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}
			
		String item = cr.getColValue("item").toString().trim();
		// Every piece produced by the split is a substring of item, so the loop returns true on
		// the first piece. false is reached only when the split yields no pieces, as for an item
		// made only of commas. func_code does not take part in the result.
		String[] items = item.split(",");
		for (int i = 0; i < items.length; i++) {
			if(item.indexOf(items[i])>=0){
				return true;
			}
		}
		return false;
	}
	
	//获取收费表
	public List getChargeSet(int chargeSetType,String mode,String today)throws Exception {
		// mode is embedded without quotes, so it must be numeric text. The date window is
		// inclusive at both ends: effedate <= today <= expirydate.
		String sql = "select * from fcharge_set where std = " + chargeSetType +
			" and mode = " + mode+
			" and effedate <= '"+ today +"' and expirydate >= '"+ today +"'";
		return executeQueryByList(sql, getConnection());
	}
	
	/**
	 * 更新功能表的有效期
	 * @param userId
	 * @param tran_code
	 * @param reg_date
	 * @param today
	 * @param status
	 * @param jgm
	 * @return
	 * @throws Exception
	 */
	public boolean UpdateUserVDate(String userId, String tran_code, String reg_date, String today, String status,String jgm) throws Exception{

		String pk1 = "";
		String item = "";
		String effedate = "";
		String expirydate = "";
		String valid_date = "";
		int mode = 0;
		int type = 0;
		int period = 0;

		CustomRow cr = null;
		// The charge items come from the fifth and sixth status characters and the group of jgm
		// (see getFuncList). No matching configuration returns false before any update.
		List l_charge = this.getFuncList(status,today,jgm);
		
		
		if(l_charge == null || l_charge.isEmpty()){
			LogUtil.log("没有找到收费配置","auto");
			return false;
		}
		
		
		// Each charge-set row is one function group. Updates already run for earlier groups stay
		// in place if a later group fails and the method returns false.
		for (int i = 0; i < l_charge.size(); i++) {
			cr = (CustomRow) l_charge.get(i);
			pk1 = cr.getColValue("pk1").toString().trim();
			item = cr.getColValue("item").toString().trim();
			mode = Integer.parseInt(cr.getColValue("mode").toString().trim());
			type = Integer.parseInt(cr.getColValue("type").toString().trim());
			period = Integer.parseInt(cr.getColValue("period").toString().trim());
			effedate = cr.getColValue("effedate").toString().trim();
			expirydate = cr.getColValue("expirydate").toString().trim();
		
			if(this.CheckFunc(pk1,item))
			{
				// The earliest validity date among the user's active functions in the group. ""
				// means the user has none of them, so the group is skipped.
				valid_date = this.getMinValidDate(userId,item);
				
				if(valid_date.equals(""))
				{
					continue;
				}

				//类型1、2可延长，其余按固定周期处理
				if(type == 1 || type == 2)
				{
					// If the group is still valid beyond today, the same date is written back.
					// updateFunc_CtlVD only touches rows at or below that date, so later dates are
					// kept.
					if(valid_date.compareTo(today)>0)
					{
						if(!updateFunc_CtlVD(userId,item,valid_date)){
							LogUtil.log("更新有效期失败","auto");
							return false;			
						}
					}
					else
					{
						if(period > 0)
						{
							
							// The promotional period applies only if registration falls strictly
							// inside the charge set's effective window and today is still before
							// reg_date plus the period. Example: type 1 with period 3 sets the
							// date to reg_date plus 3 months.
							if(reg_date.compareTo(effedate)>0 && reg_date.compareTo(expirydate)<0 
									&& (this.compareDate(today, reg_date, type+"",period+"")<0))
							{
								valid_date = this.getDate(reg_date,type,period);
								if(!updateFunc_CtlVD(userId,item,valid_date)){
									LogUtil.log("更新有效期失败","auto");
									return false;			
								}	
							}
							else
							{
								// Otherwise the date is extended by one billing unit from today:
								// mode 1 adds one month, mode 2 adds twelve months, and any other
								// mode leaves today unchanged (see getDate).
								valid_date = this.getDate(today,mode,1);
								if(!updateFunc_CtlVD(userId,item,valid_date)){
									LogUtil.log("更新有效期失败","auto");
									return false;			
								}	
							}
						}
						else
						{
							valid_date = this.getDate(today,mode,1);
							if(!updateFunc_CtlVD(userId,item,valid_date)){
								LogUtil.log("更新有效期失败","auto");
								return false;			
							}	
						}
					}
				}
				//固定日期类型
				else
				{
					// Types other than 1 and 2 have no promotional period and always extend by one
					// unit of mode from today.
					valid_date = this.getDate(today,mode,1);
					if(!updateFunc_CtlVD(userId,item,valid_date)){
						LogUtil.log("更新有效期失败","auto");
						return false;			
					}	
				}
				
			}
			else{
				LogUtil.log("功能["+item+"]不参与收费更新","auto");
			}
			cr = null;
		}
		
		return true;
	}

	/**
	 * Moves begin_date to the end of a period and compares today with it. Type "1" adds period
	 * months, type "2" adds 12 × period months, and any other type compares with begin_date as
	 * given. The parse and format round trip normalises the date to yyyy-MM-dd.
	 */
	public int compareDate(String today,String begin_date, String type, String period)throws Exception
	{
		if (type.equals("1")) {
			begin_date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(
							begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")), Integer
							.parseInt(period), "yyyy-MM-dd");
		} else if (type.equals("2")) {
			begin_date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(
							begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")), (12*Integer
							.parseInt(period)), "yyyy-MM-dd");
		}
		
		
		// Callers read a negative result as today still falling before the period end.
		return CalendarUtil.compareDate(today,begin_date,"yyyy-MM-dd");
	}
	
	public String getFuncMinDate(String userId,String dbTranCode,String userTranCode)throws Exception
	{
		// dbTranCode must already be a comma-separated list of SQL literals and userTranCode a
		// single literal, because both are inserted unquoted.
		String sql = "select * from ffunc_ctl where user_id ='" + userId +
					"' and tran_code in (" + dbTranCode +
					") and tran_code != " + userTranCode + 
					"  and status = 1 order by valid_date";
		List list = executeQueryByList(sql, getConnection());
		// Rows are sorted by valid_date, so the first row holds the earliest date. With no rows,
		// today's date is returned.
		if(list != null && !list.isEmpty())
			return ((CustomRow)list.get(0)).getColValue("valid_date").toString();	
		else
			return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
	}
	
	public String getFuncValidDate(String userId,String tran_code)throws Exception
	{
		
		String sql = "select * from ffunc_ctl where user_id ='" + userId +
					"' and tran_code = " + tran_code + 
					" and status = 1";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// When no active row exists for that tran_code, today's date is returned instead.
		if(cr == null)
			return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		else
			return cr.getColValue("valid_date").toString();	
	}
	
	/**
	 * Only moves dates forward: rows whose valid_date is already after date are left as they are.
	 * item must be a comma-separated list of SQL literals. The return value is whatever executeSql
	 * reports.
	 */
	public boolean updateFunc_CtlVD(String userId,String item, String date) throws Exception{
		String sql = "UPDATE ffunc_ctl SET valid_date='"+date
					+"' WHERE user_id = '"+userId+"' and tran_code in("+item+") and valid_date <= '"+date+"'";
		return executeSql(sql, getConnection());
	}

	public boolean updateUserInfoBcFD(String userId, String date) throws Exception{
		String sql = "UPDATE fuser_info_bc SET fav_date='"+date
					+"' WHERE user_id = '"+userId+"'";
		return executeSql(sql, getConnection());
	}
	
	public boolean updateUserInfoVD(String userId, String date) throws Exception{	
			String sql = "update fuser_info set valid_date = '"+ date +"' where user_id = '"+ userId +"'";
		
			return executeSql(sql, getConnection());

	}
	
	public String getFSNum(String userId)throws Exception{
		// The lookup is by cor_userid, and the method returns the user_id of that linked row, not
		// the one passed in.
		String sql = "select * from fuser_info_bc where cor_userid = '" + userId +"'";
		return executeQueryByPK(sql, getConnection()).getColValue("user_id").toString();
	}

	/**
	 * 获取收费总额和功能号
	 * @param userId
	 * @param status
	 * @return
	 * @throws Exception
	 */
	public HashMap AllInOne(String userId,String status,String reg_date,String today,String jgm,String DiscountMonth)throws Exception{
		String tran_code = "";
		String effedate = "";
		String item = "";
		String max_date = "";
		int mode = 0;
		// The registration month counted from 1 (see getMonth). It selects the split ratios in
		// getFFTMoney and getYHMoney.
		int month = this.getMonth(reg_date, today);
		int type = 0;
		int period = 0;
		double money = 0.00;
		double fftmoney = 0.00;
		double yhmoney = 0.00;

		//判断月优惠是否有效
		double discount = 1.00;
		// When DiscountMonth is set, the user's discount applies only until reg_date plus that
		// many months, today included. When it is blank, the discount always applies. An empty
		// discount column keeps the factor at 1.00.
		if(null!=DiscountMonth&&(!"".equals(DiscountMonth))){
			String newDate = CalendarUtil.addMonth(reg_date,Integer.parseInt(DiscountMonth), "yyyy-MM-dd");
			if(CalendarUtil.compareDate(today,newDate,"yyyy-MM-dd")<=0){
				String sDiscount = getDiscount(userId);
				if(!"".equals(sDiscount)) discount = Double.parseDouble(sDiscount);
			}
		}else{
			String sDiscount = getDiscount(userId);
			if(!"".equals(sDiscount)) discount = Double.parseDouble(sDiscount);
		}
		
		double max_fee = 0;
		double cmoney = 0.00;
		double pmoney = 0.00;
		
		CustomRow crFunc = new CustomRow();
		CustomRow cr = new CustomRow();
		HashMap charge_set = new HashMap();
		
		// Unlike UpdateUserVDate, a missing configuration here is an error and not a false result.
		List l_charge = this.getFuncList(status,today,jgm);
		
		if(l_charge == null || l_charge.isEmpty()){
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}		

		for (int i = 0; i < l_charge.size(); i++) {
			crFunc = (CustomRow) l_charge.get(i);
			cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
			pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
			item = crFunc.getColValue("item").toString().trim();
			type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
			period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
			effedate = crFunc.getColValue("effedate").toString().trim();
			
			// The user's active functions in this charge item. Items the user does not hold add
			// nothing to the tran_code list or to the money.
			List l_list = this.getFuncCode(userId,item);
			
			if(l_list == null || l_list.size() <=0)
				continue;
			
			// Reset for each group. Every string compares at or above "", so the first function's
			// date becomes the starting maximum.
			max_date = "";//初始化上次有效期的最大值
			for (int j = 0; j <l_list.size(); j++) {
				cr = (CustomRow) l_list.get(j);
				if(cr == null)
				{
					
					LogUtil.log("没有找到功能号","auto");
					throw new Exception("没有找到功能号");
				}
				
				// tran_code collects across all groups, including groups not charged this time, as
				// quoted, comma-separated literals ready for an SQL "in (...)".
				if(tran_code.equals(""))
				{
					tran_code += "'" + cr.getColValue("tran_code").toString().trim() + "'";
				}
				else
				{
					tran_code += ",'" + cr.getColValue("tran_code").toString().trim() + "'";
				}
				
				max_date = this.getMaxDate(cr.getColValue("valid_date").toString().trim(),max_date);
			}
			
			//判断最大有效期是否小于等于今天
			if(max_date.compareTo(today)<=0)
			{
				// A group is charged only when even its latest validity date is today or earlier,
				// meaning every function in it has expired. Types 1 and 2 with a positive period
				// may use the promotional FAV_MONEY. Registration before effedate, or a period
				// that has already run out, pays the full money.
				if (type == 1 && period > 0 ||  type == 2 && period > 0)
				{
					if(reg_date.compareTo(effedate)<0)
					{
						money += cmoney;
					}
					else
					{
						if(this.compareDate(today,reg_date,type+"",period+"")<0)
						{
							money += pmoney;
						}
						else
						{
							money += cmoney;
						}
					}
				}
				else if (type == 1 && period <= 0 ||  type == 2 && period <= 0)
				{
					money += cmoney;
				}
				else
				{
					// Types other than 1 and 2 are always priced at FAV_MONEY.
					money += pmoney;
				}
			}
		}
		
		// The discount is applied once to the summed amount, with 2 passed as the scale.
		money = Arith.mul(money,discount,2);
		
		// The sixth status character, the same one getFuncList uses for mode, selects the monthly
		// cap ('1', mode 1) or the yearly cap (mode 2). The status must be at least six characters
		// long.
		if (status.charAt(5) == '1')//月
		{ 			
			max_fee = Double.parseDouble(g.getSysParaByString("MAX_FEE_M").trim());
			mode = 1;
		}
		else
		{
			max_fee = Double.parseDouble(g.getSysParaByString("MAX_FEE_Y").trim());
			mode = 2;
		}
		LogUtil.log("money===>"+money);
		money = Math.min(money,max_fee);//应缴费
		// The two share amounts are looked up only for a positive charge. Otherwise both stay 0,
		// and the next line sets money to 0.
		if(money>0.005){
			fftmoney = this.getFFTMoney(month, jgm, money, mode);
			yhmoney =this.getYHMoney(month, jgm, money, mode);
		}
		// The charge is limited to the sum of the two shares. Example: a 120 yearly fee where the
		// ratio rows cover only 6 of the 12 months gives shares summing to 60, so 60 is charged.
		money = Math.min(money,Arith.add(fftmoney,yhmoney));
		
		charge_set.put("tran_code", tran_code);		
		charge_set.put("money", String.valueOf(money));
		charge_set.put("fftmoney", String.valueOf(fftmoney));
		
		LogUtil.log("fftmoney====>"+fftmoney);
		return charge_set;
	}
	/**
	 * 获取财富通收费总额和功能号
	 * @param userId
	 * @param status
	 * @return
	 * @throws Exception
	 */	
	public HashMap AllInOne1(String userId,String status,String reg_date,String today,String jgm)throws Exception {
		HashMap charge_set = new HashMap();
		double money = 0;		
		double fftmoney = 0;
		String tran_code = "";
		// Unlike AllInOne, the discount is parsed directly, so an empty discount column makes
		// parseDouble throw.
		double discount = Double.parseDouble(getDiscount(userId));//计算折扣
		// The FFTDiscount parameter is read for the jgm given. fftmoney becomes this fraction of
		// the discounted total.
		double sFFTDiscount = Double.parseDouble(g.getSysParaDeptByString("FFTDiscount",jgm).trim());
		
		List l_charge = this.getFuncList(status,today,jgm);
		
		if(l_charge == null || l_charge.isEmpty()){
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}		
		double cmoney = 0.00;
		double pmoney = 0.00;
		for (int i = 0; i < l_charge.size(); i++) {
			CustomRow crFunc = (CustomRow) l_charge.get(i);
			 cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
			pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
			String item = crFunc.getColValue("item").toString().trim();
			int type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
			int period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
			String effedate = crFunc.getColValue("effedate").toString().trim();
			List l_list = this.getFuncCode(userId,item);
			
			if(l_list == null || l_list.size() <=0)
				continue;
			
			String max_date = "";//初始化上次有效期的最大值
			for (int j = 0; j <l_list.size(); j++) {
				CustomRow cr = (CustomRow) l_list.get(j);
				if(cr == null)
				{
					LogUtil.log("没有找到功能号","auto");
					throw new Exception("没有找到功能号");
				}
				
				if(tran_code.equals(""))
				{
					tran_code += "'" + cr.getColValue("tran_code").toString().trim() + "'";
				}
				else
				{
					tran_code += ",'" + cr.getColValue("tran_code").toString().trim() + "'";
				}
				
				max_date = this.getMaxDate(cr.getColValue("valid_date").toString().trim(),max_date);
			}
			
			//判断最大有效期是否小于等于今天
			if(max_date.compareTo(today)<=0)
			{
				if (type == 1 && period > 0 ||  type == 2 && period > 0)
				{
					if(reg_date.compareTo(effedate)<0)
					{
						String fav_date = this.getFavDate(userId);
						// For users registered before effedate, the promotion date fav_date from
						// fuser_info_bc replaces reg_date. A blank or earlier fav_date earns the
						// promotional rate outright.
						if(fav_date.equals("") || fav_date.compareTo(effedate)<0 || fav_date == null)
						{
							// The promotional amount is charged for every unit of the period at
							// once. Example: FAV_MONEY 5 with period 12 adds 60.
							money += pmoney * period;
						}
						else
						{
							if(this.compareDate(today,fav_date,type+"",period+"")<0)
							{
								money += pmoney * period;
							}
							else
							{
								money += cmoney;
							}
						}
					}
					else
					{
						// Registered on or after effedate: promotional pricing applies while today
						// is before reg_date plus the period, and the full money applies after it.
						if(this.compareDate(today,reg_date,type+"",period+"")<0)
						{
							money += pmoney * period;
						}
						else
						{
							money +=cmoney;
						}
					}
				}
				else if (type == 1 && period <= 0 ||  type == 2 && period <= 0)
				{

					money +=cmoney;
				}
				//免费
				else
				{

					// Types other than 1 and 2 add nothing here, unlike AllInOne, which charges
					// FAV_MONEY for them.
					money += 0.0;
				}
			}
		}
		
		// This variant has no MAX_FEE cap and no ratio split; fftmoney is simply money ×
		// FFTDiscount.
		money = Arith.mul(money,discount,2);
		fftmoney = Arith.mul(money,sFFTDiscount,2);
						
		charge_set.put("tran_code", tran_code);
		charge_set.put("money", String.valueOf(money));
		charge_set.put("fftmoney", String.valueOf(fftmoney));
		
		return charge_set;
	}

	
	/**
	 * 更新用户收费有效日期
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public boolean updateMinDate(String userId, String mbnum) throws Exception
	{
		// min() returns one row even when nothing matches, and its value is then null. Only active
		// functions on this mobile number are taken into account.
		String sql = "select min(valid_date) from ffunc_ctl where user_id = '" + userId +
						"' and mb_num ='"+mbnum+
						"' and status = 1 ";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr == null || cr.size() == 0)
			return false;
			
		// The aggregate column has no alias, so it is read by position.
		String date = cr.getColValue(1).toString();
		if(date == null  || "".equals(date.trim()))
			return false;
			
			sql = "update fuser_info set valid_date = '" + date + "' where user_id = '" + userId + "'";
			boolean flag = executeSql(sql, getConnection());
			// updateUserInfoDac runs only when executeSql reports success, but the method returns
			// true either way once it gets this far.
			if(flag)
				g.updateUserInfoDac(userId);
			return true;
	}
	
	public boolean updateMinDate(String userId, String mbnum,String tran_code) throws Exception{
		String sql = "select min(valid_date) from ffunc_ctl where user_id = '" + userId +
						"' and mb_num ='"+mbnum+
						"' and status = 1 and tran_code in ("+tran_code+")";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr == null || cr.size() == 0)
			return false;
			
		// Unlike the two-argument form, a null aggregate value is checked before toString.
		// tran_code must be a quoted list like the one AllInOne returns.
		String date = cr.getColValue(1) == null ? null : cr.getColValue(1).toString();
		if(date == null  || "".equals(date.trim()))
			return false;
			
			sql = "update fuser_info set valid_date = '" + date + "' where user_id = '" + userId + "'";
			boolean flag = executeSql(sql, getConnection());
			if(flag)
				g.updateUserInfoDac(userId);
			return true;
	}
	
	//获取收费项
	public List getFuncList(String status,String today,String jgm)throws Exception{
		// The fifth status character selects target and the sixth selects mode, both compared as
		// numbers. Charge sets are kept per group: jgm is mapped to its groupjgm through fm_jgm,
		// so a jgm missing from fm_jgm matches no charge set.
		String sql = "select * from fcharge_set where target = "+status.charAt(4)+
						" and mode = "+status.charAt(5)+
						" and effedate <= '" + today + "' and expirydate >= '" + today +"'"+
						" and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
		
		return executeQueryByList(sql, getConnection());	
	}

	//获取功能项
	public List getFuncCode(String user_id, String item)throws Exception{
		
		// item is inserted unquoted into the "in" list, so it must already hold SQL literals.
		// status = 1 limits the result to active functions.
		String sql = "select * from ffunc_ctl where user_id = '" + user_id + 
					"' and tran_code in(" + item +") and status = 1";
		List list	=	executeQueryByList(sql, getConnection());
		return list;
	}
	
	public String getFavDate(String user_id)throws Exception{
		String sql = "select fav_date from fuser_info_bc where user_id = '" + user_id + "'";
		String fav_date = "";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// A null column gives "". The lookup assumes a fuser_info_bc row exists for the user.
		if(cr.getColValue("fav_date") != null)
			fav_date = cr.getColValue("fav_date").toString().trim();
		return fav_date;
	}
	
	/**
	 * Returns the discount factor as text, and "" when the column is null. AllInOne treats "" as
	 * no discount, while AllInOne1 cannot parse it.
	 */
	public String getDiscount(String user_id)throws Exception{
		String sql = "select discount from fuser_info_bc where user_id = '" + user_id + "'";
		String discount = "";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr.getColValue("discount") != null)
			discount = cr.getColValue("discount").toString().trim();
		return discount;
	}

	public String getMinValidDate(String user_id, String item)throws Exception{
		// The alias m names the aggregate. With no active functions in the group the value is null
		// and "" is returned, which UpdateUserVDate reads as "skip this group".
		String sql = "select min(valid_date) m from ffunc_ctl where user_id = '" + user_id + 
						"' and tran_code in(" + item +") and status = 1";
		
			String valid_date = "";
			CustomRow cr = executeQueryByPK(sql, getConnection());
			if(cr.getColValue("m") != null)
				valid_date = cr.getColValue("m").toString().trim();
			return valid_date;
	}
	
	
	/**
	 * Adds period months for type 1 or 12 × period months for type 2. Example: type 2 with period
	 * 3 adds 36 months. Any other type returns begin_date unchanged, which the mode-based callers
	 * rely on only for modes 1 and 2.
	 */
	public String getDate(String begin_date,int type, int period)throws Exception
	{
		if (type == 1) {
			begin_date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(
							begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")), 
							period, "yyyy-MM-dd");
		} else if (type == 2) {
			begin_date = CalendarUtil.addMonth(
					new String(CalendarUtil.getDate_d(CalendarUtil.getDate(
							begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")), 
							12 * period, "yyyy-MM-dd");
		}
		return begin_date;	
	}
	
	/**
	 * 获取客户有效期
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public String getValidDate(String user_id)throws Exception{
		
		
		// Returns "" when the column is null.
		String sql = "select valid_date from fuser_info where user_id = '" + user_id + "'";
		
		String valid_date = "";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr.getColValue("valid_date") != null)
			valid_date = cr.getColValue("valid_date").toString().trim();
		return valid_date;
	}
	
	/**
	 * 获取客户上笔未完成交易的流水号
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public String getLastBillNo(String user_id)throws Exception{
		
		// Only unfinished charges with payresult 0 or 9 count. The query sorts newest first by
		// oper_date and then oper_time. No row gives "".
		String sql = "select pk1 from fcharge_rec where user_id = '" + user_id +  "' and payresult in (0,9) order by oper_date desc, oper_time desc";
		String billNo = "";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr != null && cr.getColValue("pk1") != null)
			billNo = cr.getColValue("pk1").toString().trim();
		
		return billNo;
	}
	
	/**
	 * Plain string comparison, which orders dates correctly only because both use the fixed-width
	 * yyyy-MM-dd form. Ties and an empty date2 return date1.
	 */
	public String getMaxDate(String date1, String date2)throws Exception
	{
		int flag = date1.compareTo(date2);
		
		if(flag>=0)
			return date1;
		else
			return date2;
	}
	
	/**
	 * 更新传输信息表表信息
	 * @param billNo
	 * @param Status
	 * @throws Exception
	 */
	
	public void updateTransInfo(String billNo, int Status)throws Exception{
		// Updates every ftrans_info row carrying this bill_no.
		String sql = "update ftrans_info set status = " + Status + " where bill_no = '" + billNo + "'";
		try
		{
		
			executeSql(sql, getConnection());
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 
	 * @param billNo
	 * @param Status
	 * @param chk_Status
	 * @throws Exception
	 */
	public void updateTransInfo(String billNo, int Status,int chk_Status)throws Exception{
		// Same as the two-argument form, and also sets chk_status.
		String sql = "update ftrans_info set status = " + Status + ",chk_status = " +chk_Status +" where bill_no = '" + billNo + "'";
		try{
		
			executeSql(sql, getConnection());
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	
	/**
	 * 删除传输信息表信息
	 * @param billNo
	 * @throws Exception
	 */
	public void deleteTransInfo(String billNo)throws Exception{
		// Deletes every ftrans_info row with this bill_no. fcharge_rec is keyed by pk1 and is
		// cleared separately by deleteChargeRec.
		String sql = "delete from ftrans_info where bill_no = '" + billNo + "'";
		try
		{
		
			executeSql(sql, getConnection());
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 更新收费表信息
	 * @param billNo
	 * @param Status
	 * @throws Exception
	 */	
	public void updateChargeRec(String billNo, String valid_date, int Status,String note)throws Exception{
		// The pay note is converted to the database encoding. The bill number is matched against
		// pk1, the same key insertTransInfo fills with bill_no.
		String sql = "update fcharge_rec set valid_date = '" + valid_date +"',payresult = "+Status +",paynote = '"+SystemUtilEncoding.toISO(note)+"' where pk1 = '"+billNo+"'";
		
		try
		{
		
			executeSql(sql, getConnection());
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	/**
	 * 删除收费表信息
	 * @param billNo
	 * @throws Exception
	 */
	public void deleteChargeRec(String billNo)throws Exception{
		String sql = "delete from fcharge_rec where pk1 = '" + billNo + "'";
		try
		{
		
			executeSql(sql, getConnection());
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Turns auto-commit off, inserts two rows into the test table and rolls them back, so nothing
	 * persists. Auto-commit stays off on this object afterwards.
	 */
	public boolean test()throws Exception{
		setAutoCommit(false);
		String sql = "insert into test values ('a','b','c')";
		executeSql(sql, this.getConnection());
		sql = "insert into test values ('a2','b2','c2')";
		executeSql(sql, this.getConnection());
		this.rollback();
		return true;
	}
	
	/**
	 * Returns the 1-based month number of end_date counted from begin_date, and 1 when end_date is
	 * not after begin_date. Example: end five months after begin gives yy 0, then the month loop
	 * runs six times, leaving mm 5, so 6 is returned. End one year and two months after begin
	 * gives yy 1, mm 2, so 12 + 2 + 1 = 15.
	 */
	public int getMonth(String begin_date,String end_date)throws Exception{
		int yy = -1;
		int mm = - 1;
		String date = begin_date;
		if(begin_date.compareTo(end_date)>=0)
		{
			return 1;
		}
		else
		{
			// yy starts at -1, so after the loop it holds the number of whole years elapsed.
			while(date.compareTo(end_date)<=0)
			{
				date = CalendarUtil.addMonth(
						new String(CalendarUtil.getDate_d(CalendarUtil.getDate(
								date, "yyyy-MM-dd"), "yyyy-MM-dd")), 
								12, "yyyy-MM-dd");
				 yy++;
			}
			
			if(yy <=0)
			{
				date = begin_date;
				while(date.compareTo(end_date)<=0)
				{
					date = CalendarUtil.addMonth(
							new String(CalendarUtil.getDate_d(CalendarUtil.getDate(
									date, "yyyy-MM-dd"), "yyyy-MM-dd")), 
									1, "yyyy-MM-dd");
					 mm++;
				}
				return mm+1;
			}
			else
			{
				// Counting restarts at the anniversary after yy whole years, and mm collects the
				// extra months.
				date = CalendarUtil.addMonth(
						new String(CalendarUtil.getDate_d(CalendarUtil.getDate(
								begin_date, "yyyy-MM-dd"), "yyyy-MM-dd")), 
								12*yy, "yyyy-MM-dd");
				
				while(date.compareTo(end_date)<=0)
				{
					date = CalendarUtil.addMonth(
							new String(CalendarUtil.getDate_d(CalendarUtil.getDate(
									date, "yyyy-MM-dd"), "yyyy-MM-dd")), 
									1, "yyyy-MM-dd");
					 mm++;
				}
				return 12*yy+mm+1;
				
			}
		}
	}
	
	/**
	 * Returns the branch-group share of money using the fftration column of FDivPercent, where a
	 * row covers months with period1 < month <= period2. Mode 1 (monthly) does a single lookup.
	 * Any other mode spreads a yearly fee over the twelve months starting at month. Example: 120
	 * yearly from month 1, with ratio 0.5 for months 1–6 and 0.3 for months 7–12, gives 6×10×0.5 +
	 * 6×10×0.3 = 48.
	 */
	public double getFFTMoney(int month,String jgm,double money,int mode)throws Exception
	{
		String sql = "";
		double fftmoney = 0;
		if(mode!=1)
		{
			for(int i=0;i<12;i++)
			{
			sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and period1 < "+month+" and period2 >="+month;
			CustomRow cr = this.executeQueryByPK(sql, getConnection());
			if(cr != null && cr.getColValue("fftration") != null)
			{
				// Months without a matching ratio row add nothing, so the shares can sum to less
				// than money.
				fftmoney = Arith.add(fftmoney, Arith.mul(Arith.div(money, 12.0, 2),Double.parseDouble(cr.getColValue("fftration").toString().trim()),2),2);
			}
			// month is a local copy, so incrementing it does not affect the caller.
			month = month + 1;
			}
			return fftmoney;
		}
		sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and period1 < "+month+" and period2 >="+month;
		LogUtil.log("sql==="+sql,"auto");
		CustomRow cr = this.executeQueryByPK(sql, getConnection());
		if(cr.getColValue("fftration") != null)
		{
			// Monthly mode charges the whole amount at the single ratio for this month.
			fftmoney = Arith.mul(money,Double.parseDouble(cr.getColValue("fftration").toString().trim()),2);
		}
		return fftmoney;
	}
	
	/**
	 * Same month-by-month lookup as getFFTMoney, reading the bankration column. AllInOne limits
	 * the charge to the sum of the two results.
	 */
	public double getYHMoney(int month,String jgm,double money,int mode)throws Exception
	{
		String sql = "";
		double yhmoney = 0;
		if(mode!=1)
		{
			for(int i=0;i<12;i++)
			{
			sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and period1 < "+month+" and period2 >="+month;
			CustomRow cr = this.executeQueryByPK(sql, getConnection());
			if(cr != null && cr.getColValue("bankration") != null)
			{
				yhmoney = Arith.add(yhmoney, Arith.mul(Arith.div(money, 12.0, 2),Double.parseDouble(cr.getColValue("bankration").toString().trim()),2),2);
			}
			month = month + 1;
			}
			return yhmoney;
		}
		sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and period1 < "+month+" and period2 >="+month;
		CustomRow cr = this.executeQueryByPK(sql, getConnection());
		if(cr.getColValue("bankration") != null)
		{
			yhmoney = Arith.mul(money,Double.parseDouble(cr.getColValue("bankration").toString().trim()),2);
		}
		return yhmoney;
	}
	
	/**
	 * 获取财富通优惠的月份参数
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public String getDiscountMonth(String userId) throws Exception
	{
		// Reads the value2 column of fuser_info_bc, which AllInOne receives as DiscountMonth. A
		// null column gives "".
		String sql = "select * from fuser_info_bc where user_id = '" + userId + "'";
		Object value2 = executeQueryByPK(sql, this.getConnection()).getColValue("value2");
		return value2 == null ? "" : value2.toString();
	}
	
	
	/**
	 * 新增插入黑名单表
	 * @param userId
	 * @param today
	 * @param mbNum
	 * @param money
	 * @param reg_jgm
	 * @param jgm
	 * @param msg
	 * @throws Exception
	 */
	public void insertToChargeBlack(String userId,String today,String mbNum,double money,String reg_jgm,String jgm,String msg)throws Exception
	{
		// At most one blacklist row per user is read and updated.
		String sql = "select * from FCHARGE_BLACK where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sql, getConnection());
		String sql1 = "";
		if(cr != null)
		{
			// A second failure on the same day only refreshes the note and the amount, so
			// OPER_TIME rises at most once per day. Example: with maxBlackCount 3, failures on
			// three different days exclude the user from getUserInfo.
			if(cr.getColValue("OPER_DATE").toString().equals(today))
			{
				sql1 = "update FCHARGE_BLACK set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = " +money+
						" where user_id ='"+userId+"'";
			}
			else
			{
				int operTime = Integer.parseInt(cr.getColValue("OPER_TIME").toString());
				operTime ++;
				sql1 = "update FCHARGE_BLACK set PAYNOTE = '"+SystemUtilEncoding.toISO(msg) +"',PAYMONEY = " +money+
						",OPER_TIME = "+operTime+
						",OPER_DATE = '"+ today + "' where user_id ='"+userId+"'";
			}
		}
		else
		{
			// A new entry starts with OPER_TIME 1 and the values in table column order.
			sql1 = "insert into FCHARGE_BLACK values('"+userId+"','"+today+
					"',"+ "1"+ ",'"+
					mbNum+ "',"+money+",'"+reg_jgm+
					"','"+jgm+"','"+SystemUtilEncoding.toISO(msg)+"'"+")";
		}
		try
		{
			executeSql(sql1, this.getConnection());
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	public void deleteChargeBlack(String userId)throws Exception
	{
		String sqls = "select * from FCHARGE_BLACK where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sqls, getConnection());
		
		// The delete runs only when a row exists, so a user who is not listed causes no write.
		if(cr != null)
		{
			String sql = "delete from FCHARGE_BLACK where user_id = '" + userId + "'";
			try
			{
				executeSql(sql, this.getConnection());
			}catch(Exception e){
				throw new Exception(e.getMessage());
			}
		}
	}
	
	/**
	 * Keeps a usage window per user that ends FchargeLimitDays after the day it was opened.
	 */
	public void insertToChargeUse(String userId,String today,String mbNum,double money,String reg_jgm,String jgm,String msg)throws Exception
	{
		String sql = "select * from FCHARGE_USE where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sql, getConnection());
		String sql1 = "";
		String endDate = CalendarUtil.addDate(today,"yyyy-MM-dd",g.getSysParaByint("FchargeLimitDays"));
		if(cr != null)
		{
			// While today is still on or before END_DATE, only the note, amount and date change
			// and the window end stays fixed. After it has passed, a new window is opened from
			// today.
			if(CalendarUtil.compareDate(today,cr.getColValue("END_DATE").toString(), "yyyy-MM-dd")<=0)
			{
				sql1 = "update FCHARGE_USE set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = " +money+
						",OPER_DATE = '"+ today + "' where user_id ='"+userId+"'";
			}
			else
			{

				sql1 = "update FCHARGE_USE set PAYNOTE = '"+SystemUtilEncoding.toISO(msg) +"',PAYMONEY = " +money+
						",OPER_DATE = '"+ today +
						"',END_DATE = '"+ endDate +"' where user_id ='"+userId+"'";
			}
		}
		else
		{
			// The insert is built in two parts, with END_DATE as the last column.
			sql1 = "insert into FCHARGE_USE values('"+userId+"','"+today+"','"+
					mbNum+"',"+money+",'"+reg_jgm+
					"','"+jgm+"','"+SystemUtilEncoding.toISO(msg)+"','";
			sql1 +=  endDate+"'"+")";
		}
		try
		{
			executeSql(sql1, this.getConnection());
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	public void deleteChargeUse(String userId)throws Exception
	{
		String sqls = "select * from FCHARGE_USE where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sqls, getConnection());
		
		// As in deleteChargeBlack, the delete runs only when a row exists.
		if(cr != null)
		{
			String sql = "delete from FCHARGE_USE where user_id = '" + userId + "'";
			try
			{
				executeSql(sql, this.getConnection());
			}catch(Exception e){
				throw new Exception(e.getMessage());
			}
		}
	}
	
}
