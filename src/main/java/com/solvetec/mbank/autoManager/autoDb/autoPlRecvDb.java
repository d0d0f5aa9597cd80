/*
 * Runs the database side of an automatic charging job. It selects chargeable users page by page,
 * prices each user from the fcharge_set rows that match their status and jgm together with their
 * ffunc_ctl validity dates, and records each bill in ftrans_info and fcharge_rec. After a charge
 * succeeds it pushes the ffunc_ctl and fuser_info validity dates forward. Static fields on
 * autoCharge (Ujgm, alljgm, maxBlackCount) are shared with the caller: they decide which jgm runs
 * next and which users on FCHARGE_BLACK are left out. readLineVarFile drives a result file through
 * these helpers, so every write, commit and rollback goes through the connection that
 * getConnection returns.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.autoManager.autoCharge;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.List;

public class autoPlRecvDb extends BaseDatabase {
	/**
	 * Global helper built on the connection returned while this object is being constructed. It
	 * supplies system parameters (MAX_FEE_M, MAX_FEE_Y, FFTDiscount, FchargeLimitDays) and writes
	 * user status and fuser_info follow-ups.
	 */
	Global g = new Global(this.getConnection());	
	/**
	 * 获得客户列表
	 * @return
	 * @throws Exception
	 */
	public List getUserInfo(String today,int num,String user_id,String jgm) throws Exception {
		String strSql = "";
		
		// An empty user_id fetches the first page. Any other value continues after that user,
		// because rows are ordered by user_id and only larger ids are kept, so the caller passes
		// the last user_id of the previous page and num as the page size.
		if(user_id.equals(""))
		{
			// substr is 1-based, so characters 1 and 5 of status must be '0' and character 6 must
			// not be '3'. Users whose FCHARGE_BLACK row for this jgm has OPER_TIME at or above
			// autoCharge.maxBlackCount are left out; insertToChargeBlack raises that counter once
			// per failing day.
			strSql = "select * " +
			 		 "FROM fuser_info " +
			 		 "WHERE valid_date<='"+today+"' AND jgm = '"+jgm+"' " +
			 		 "AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' AND substr(status,6,1) != '3'  " +
			 		 "AND user_id not in (select user_id from FCHARGE_BLACK where JGM = '"+jgm+"' and OPER_TIME>=" + autoCharge.maxBlackCount +
			 		 ")  order by user_id";
		}
		else
		{
			strSql = "select * " +
		 		 	 "FROM fuser_info " +
		 		 	 "WHERE valid_date<='"+today+"' AND jgm = '"+jgm+"' " +
		 		 	 "AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' AND substr(status,6,1) != '3' AND user_id > '"+user_id+"' " +
		 		 	 "AND user_id not in (select user_id from FCHARGE_BLACK where JGM = '"+jgm+"' and OPER_TIME>=" + autoCharge.maxBlackCount +
		 		 	 ") order by user_id";
		}
		return executeQueryByList(strSql, num, this.getConnection());
	}
	
	/**
	 * 获得全国机构号
	 * @return
	 * @throws Exception
	 */
	public String getAllJgm() throws Exception {
		// Only level '1' rows are read, and they are sorted so that getNextJgm can take the first
		// code above the current maximum.
		String strSql = "select jgm from FM_JGM where level='1' order by jgm";
		try {
			List jgmlst = this.executeQueryByList(strSql,this.getConnection());
			if(jgmlst.size()<=0)
				return "";
			CustomRow cr = null;
			String jgm = "";
			// Joins the codes with commas and no trailing separator. Rows "01" and "02" give
			// "01,02", which is the format getNextJgm splits.
			for(int i=0;i<jgmlst.size();i++)
			{
				cr = (CustomRow)jgmlst.get(i);
				if(i==0)
					jgm = cr.getColValue("jgm").toString();
				else
					jgm += ","+cr.getColValue("jgm").toString();
			}
			return jgm;
		} catch (Exception e) {
			// Any failure is logged and returns "", the same result as a table with no matching
			// rows.
			LogUtil.log(e,e.getMessage(),"auto");
			return "";
				
		}
	}
	
	/**
	 * 获得下个要运行的jgm
	 * @return
	 * @throws Exception
	 */
	public static synchronized String getNextJgm(String jgm) throws Exception{
		// static synchronized, so callers take turns on the class while autoCharge.Ujgm is read
		// and rewritten. Trace with Ujgm "02,05" and alljgm "01,02,05,07,09": maxjgm is "05",
		// nextjgm is the first entry of alljgm that sorts above it, "07". Ujgm becomes "02,05,07",
		// removing jgm "02" leaves "05,07", and "07" is returned. When Ujgm is empty, maxjgm is ""
		// and the first entry of alljgm is chosen. The comparison is by string, not by number.
		String alljgm = autoCharge.Ujgm;
		String [] jgms = autoCharge.alljgm.split(",");
		String [] jgmm = autoCharge.Ujgm.split(",");
		String maxjgm = jgmm[0];
		String nextjgm = "";
		for(int i=1;i<jgmm.length;i++){
			if(maxjgm.compareTo(jgmm[i])<0){
				maxjgm = jgmm[i];
			}
		}
		for(int i=0;i<jgms.length;i++){
			if(maxjgm.compareTo(jgms[i])<0){
				nextjgm = jgms[i];
				break;
			}
		}
		if(!alljgm.trim().equals("")){
			if(!nextjgm.equals("")){
				alljgm += ","+nextjgm;
			}
		}else{
			alljgm = nextjgm;
		}
		
		if(!jgm.trim().equals("")&&jgm.trim().length()!=0){
			// The removal runs in three passes: the code followed by a comma, then preceded by a
			// comma, then on its own. This way a code at the start, in the middle or at the end
			// leaves single commas between the remaining codes.
			alljgm = alljgm.replaceAll(jgm+",","");
			alljgm = alljgm.replaceAll(","+jgm,"");
			alljgm = alljgm.replaceAll(jgm,"");
		}
		autoCharge.Ujgm = alljgm;
		return nextjgm;
	}
	/**
	 * 获得客户列表的数量
	 * @return
	 * @throws Exception
	 */
	public int getUserInfoCT(String today,String jgm) throws Exception {
		// Uses the same filter as the first page of getUserInfo, so the count matches the rows
		// that paging will return. Any exception, including a missing row, gives 0.
		String strSql = "select count(*) as c " +
			 			"FROM fuser_info " +
			 			"WHERE valid_date<='"+today+"' AND jgm = '"+jgm+"' " +
			 			"AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' AND substr(status,6,1) != '3'  " +
			 			"AND user_id not in (select user_id from FCHARGE_BLACK where JGM = '"+jgm+"' and OPER_TIME>=" + autoCharge.maxBlackCount +
			 			")";
		try {
			CustomRow cr = this.executeQueryByPK(strSql, this.getConnection());
			return Integer.parseInt(cr.getColValue("c").toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * 获得客户银行账号信息列表
	 * @return
	 * @throws Exception
	 */
	public List getUserAccountInfo(String user_id) throws Exception {
		// Leaves out accounts whose acct_name equals a fixed placeholder text, converted with
		// toISO so that it matches the stored encoding. Accounts come back in acct_idx order. If
		// the query fails, the method returns null instead of throwing.
		String strSql = "select * from facct_reg where user_id='"+user_id+"' and acct_name!='"+
		SystemUtilEncoding.toISO("未设置")+"' "+" order by acct_idx";
		try {
			return executeQueryByList(strSql, this.getConnection());
		} catch (Exception e) {			
			return null;			
		}		
	}
	
	/**
	 * 写流水
	 * @param userInfo    --用户信息
	 * @param userAcc     --选择的账户
	 * @param userMoney   --扣费金额
	 * @param accIdx      --账号ID
	 * @param bill_no     --账单号
	 * @param ErrMsg      --错误信息
	 * @param status      --处理状态
	 * @throws NumberFormatException
	 * @throws Exception
	 */
	public void insertTransInfo(CustomRow userInfo,String userAcc,double userMoney,int accIdx,String bill_no,String ErrMsg,String valid_date,int status,String sJgm,double fftmoney) throws NumberFormatException, Exception{
		String sql = "";
		String tranDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		String tranTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
		// The ftrans_info row is written only when an account index is set and the amount exceeds
		// 0.005, so zero charges and rounding leftovers skip it. The fcharge_rec row below is
		// written in every case. Both inserts are positional, so the values must follow the
		// table's column order.
		if(accIdx!=0&&userMoney>0.005){
			String pk1 = UuidGenerator.generate();
			sql  = "insert into ftrans_info values('"+pk1+"','"+bill_no+"','"+tranDate+
			"','"+tranTime+"','"+userInfo.getColValue("user_id").toString()+"','"+userInfo.getColValue("mb_num").toString()+
			"','"+"8888"+"',"+userMoney+","+accIdx+",'"+userAcc+"','"+userInfo.getColValue("user_name").toString()
			+"',"+status+",'','',0,'','','','',0,'',0,0,0,0.00,'','','','"+sJgm+"','','','')";
			try {
				executeSql(sql, this.getConnection());
			} catch (Exception e) {
				// The exception is rethrown with its message only, so the original type and stack
				// trace are lost.
				throw new Exception(e.getMessage());
			}
		}
		//写账单明细记录
		double yhmoney = Arith.sub(userMoney, fftmoney);
		// The bank share is the charged amount minus the split amount, worked out with Arith.sub.
		// For example, 30.00 and 9.00 give 21.00. ErrMsg goes through toISO before it is stored,
		// and reg_jgm is concatenated directly, so a null value is written as the text "null".
		sql = "insert into fcharge_rec values('"+bill_no+"','"+tranDate+"','"+tranTime+"','"+
		userInfo.getColValue("user_id").toString()+"','"+userInfo.getColValue("mb_num").toString()+
		"','"+userInfo.getColValue("status").toString()+"','"+userAcc+"',"+userMoney+","+fftmoney+","+yhmoney+",'"+valid_date+
		"',"+status+",'"+SystemUtilEncoding.toISO(ErrMsg)+"','"+userInfo.getColValue("reg_jgm")+"',0)";
		try {
			executeSql(sql, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	/**
	 * 判断是否参与收费更新
	 * @param pk1      --收费配置流水号
	 * @param func_code  --要判断的功能码
	 * @return boolean
	 * @throws Exception
	 */
	public boolean CheckFunc(String pk1,String func_code) throws Exception{
		// Looks up the fcharge_set row by pk1. A missing row is logged and raised as an exception,
		// not returned as false.
		String sql = "select item from fcharge_set where pk1 = '"+pk1+"'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if(cr==null){
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}
		String item = cr.getColValue("item").toString().trim(); 
		String[] items = item.split(",");
		for(int i=0;i<items.length;i++){
			if(item.indexOf(items[i])>=0){
				return true;
			}
		}
		return false;
	}
	/**
	 * 获得收费配置
	 * @param chargeSetType--收费类型  1机构收费 2 独立收费
	 * @param mode          --付费方式  1 包月  2 包年
	 * @return List         -- 配置信息列表
	 * @throws Exception
	 */
	public List getChargeSet(int chargeSetType,String mode,String today) throws Exception {
		// mode is inserted without quotes, so it must be numeric text. The effedate and expirydate
		// tests compare yyyy-MM-dd strings, which sort in date order.
		String sql = "select * from fcharge_set where std = "+chargeSetType+" and mode = "+mode+" and effedate <= '"+today+"' and expirydate >= '"+today+"'";
		return executeQueryByList(sql, this.getConnection());
	}
	
	/**
	 * 更新有效期
	 * @param userId       --客户ID
	 * @param reg_date     --注册日期
	 * @param today        --当前日期
	 * @param status       --状态
	 * @param jgm          --机构帐号
	 * @return boolean     --更新成功或失败
	 * @throws Exception
	 */
	public boolean UpdateUserVDate(String userId,String reg_date,String today,String status,String jgm) throws Exception{
		String pk1 = "";            //收费流水号
		String item = "";           //功能项
	    String effedate = "";       //生效日期 
	    String expirydate = "";     //到期日期
	    String valid_date = "";     //有效期
	    int mode = 0;               //付费方式
	    int type = 0;               //生效方式
	    int period = 0;             //时间期限
	    CustomRow cr = null;
	    // For each fcharge_set row that matches the user's status and jgm, works out a new
	    // validity date for that row's item codes and writes it with updateFunc_CtlVD. The first
	    // failed update returns false, and items already updated stay written; readLineVarFile
	    // rolls them back. An item with no active ffunc_ctl row has an empty minimum date and is
	    // skipped.
	    List l_charge = getFuncList(status, today,jgm);
	    if(l_charge==null||l_charge.isEmpty()){
	    	LogUtil.log("没有找到收费配置","auto");
	    	return false;
	    }else{
	    	for(int i=0;i<l_charge.size();i++){
		    	cr = (CustomRow) l_charge.get(i);
		    	pk1 = cr.getColValue("pk1").toString().trim();
				item = cr.getColValue("item").toString().trim();
				mode = Integer.parseInt(cr.getColValue("mode").toString().trim());
				type = Integer.parseInt(cr.getColValue("type").toString().trim());
				period = Integer.parseInt(cr.getColValue("period").toString().trim());
				effedate = cr.getColValue("effedate").toString().trim();
				expirydate = cr.getColValue("expirydate").toString().trim();
				if(CheckFunc(pk1, item)){
					valid_date = getMinValidDate(userId, item);
					if(valid_date.equals("")){
						//如果不参与扣费,则不更新
						continue;
					}
					// A type other than 1 or 2 means the item is not on promotion. The new date is
					// today plus one mode period: one month for mode 1 and twelve months for mode
					// 2.
					if(!(type==1||type==2)){  //判断是否生效 
						//不生效 	
						//根据收费类型得到更新日期
				    	valid_date = getDate(today,mode,1); 
				    	if(!updateFunc_CtlVD(userId,item,valid_date)){
							LogUtil.log("更新有效期失败","auto");
							return false;
				    	}
				    }
					else{  //判断是否到期 
						//生效
				    	if(valid_date.compareTo(today)>0){   //未到期  	    		
				    		// The current minimum date is written back. updateFunc_CtlVD changes
				    		// only rows dated on or before it, so rows with later dates keep them.
				    		if(!updateFunc_CtlVD(userId,item,valid_date)){
								LogUtil.log("更新有效期失败","auto");
								return false;
				    		}
				    	}
				    	else{  //到期
				    		// A promotion applies only when period is positive and reg_date falls
				    		// strictly between effedate and expirydate. Its end is reg_date plus
				    		// period months (type 1) or period years (type 2). Before that end the
				    		// new date is that end; after it, the date is today plus one mode
				    		// period.
				    		if(period>0){   //优惠是否还存在
				    			if(reg_date.compareTo(effedate)>0 && reg_date.compareTo(expirydate)<0){  //调整收费    	    		
				    				//计算最新优惠有效期
				    				if(compareDate(today, reg_date, type+"", period+"")<0){   //优惠有效
				    					//优惠生效
				    					valid_date = getDate(reg_date,type,period);
				    					if(!updateFunc_CtlVD(userId,item,valid_date)){
											LogUtil.log("更新有效期失败","auto");
											return false;
				    					}
				    				}
				    				else{ //优惠过期
				    					//非优惠
				    					//根据收费类型得到更新日期
				    					valid_date = getDate(today,mode,1); 
				    					if(!updateFunc_CtlVD(userId,item,valid_date)){
											LogUtil.log("更新有效期失败","auto");
											return false;
				    					}
				    				}
				    			}
				    			else{  //无优惠
				    				//根据收费类型得到更新日期
				    				valid_date = getDate(today,mode,1); 
				    				if(!updateFunc_CtlVD(userId,item,valid_date)){
										LogUtil.log("更新有效期失败","auto");
										return false;
				    				}
				    			}
				    		}else{     //无优惠
				    			//根据收费类型得到更新日期
				    	    	valid_date = getDate(today,mode,1); 
				    	    	if(!updateFunc_CtlVD(userId,item,valid_date)){
									LogUtil.log("更新有效期失败","auto");
									return false;
				    			}
				    		}
				    	}
					}
				}
				else{
					LogUtil.log("功能["+item+"]不参与收费更新","auto");
					continue;
				}
				cr = null;
	    	}			
	    	return true;
	    }
	}
	
	/**
	 * 比较日期
	 * @param today        --当前日期
	 * @param begin_date   --开始日期
	 * @param type         --类型 
	 * @param period       --期间
	 * @return 
	 */
	public int compareDate(String today,String begin_date,String type,String period) throws Exception{
		// Type 1 moves begin_date forward by period months and type 2 by 12×period months; other
		// types leave it unshifted. The result is negative when today is still before the shifted
		// date. For example, type 2 with period 1 asks whether today is within a year of
		// begin_date.
		if(type.equals("1")){
			begin_date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")),Integer.parseInt(period),"yyyy-MM-dd");
		}
		else if(type.equals("2")){
			begin_date =CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")),12*Integer.parseInt(period),"yyyy-MM-dd");
		}
		return CalendarUtil.compareDate(today,begin_date,"yyyy-MM-dd");
	}
	
	/**
	 * 得到一组功能项中最小的有效期
	 * @param userId      --客户ID
	 * @param dbTranCode  --功能列表
	 * @param userTranCode--用户交易码
	 * @return String     --日期
	 * @throws Exception
	 */
	public String getFuncMinDate(String userId,String dbTranCode,String userTranCode) throws Exception{
		// dbTranCode is placed inside in(...) as given and userTranCode without quotes. The
		// ascending order puts the earliest date first. With no rows the method returns today's
		// date, not "".
		String sql = "select * from ffunc_ctl where user_id ='"+userId+"' and tran_code in ("+dbTranCode+") and tran_code != "+userTranCode+"  and status = 1 order by valid_date";
		List list = executeQueryByList(sql, this.getConnection());
		if(list==null||list.isEmpty()){
			//没有找到记录，则返回当前日期
			return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		}else{
			return ((CustomRow)list.get(0)).getColValue("valid_date").toString();
		}
	}
	
	/**
	 * 得到功能号的有效期
	 * @param userId      --客户ID
	 * @param tran_code   --功能号
	 * @return String     --日期
	 * @throws Exception
	 */
	public String getFuncValidDate(String userId,String tran_code) throws Exception{
		// A missing row also falls back to today's date, so callers cannot tell "no row" apart
		// from "valid until today".
		String sql = "select * from ffunc_ctl where user_id ='"+userId+"' and tran_code = "+tran_code+" and status = 1";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr==null){
			return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		}
		return cr.getColValue("valid_date").toString();
	}
	
	/**
	 * 更新ffunc_ctl的有效期
	 * @param userId       --客户ID
	 * @param item         --功能项列表
	 * @param date         --更新日期
	 * @return boolean     --更新成功或失败
	 * @throws Exception
	 */
	public boolean updateFunc_CtlVD(String userId,String item,String date) throws Exception {
		// The valid_date <= date condition means this only moves dates forward. Rows already past
		// date are left alone. item must be a comma list of codes that is valid inside in(...).
		String sql = "UPDATE ffunc_ctl SET valid_date='"+date+"' WHERE user_id = '"+userId+
		"' and tran_code in("+item+") and valid_date <= '"+date+"'";
		return this.executeSql(sql, this.getConnection());
	}
	
	/**
	 * 更新客户信息表fuser_info_bc的优惠日期
	 * @param userId       --客户ID
	 * @param date         --更新日期
	 * @return boolean     --更新成功或失败
	 * @throws Exception
	 */
	public boolean updateUserInfoBcFD(String userId,String date) throws Exception {
		// Overwrites fav_date, the value getFavDate reads back for AllInOne1's promotion check.
		String sql = "UPDATE fuser_info_bc SET fav_date='"+date+"' WHERE user_id = '"+userId+"'";
		return this.executeSql(sql, this.getConnection());
	}
	
	/**
	 * 更新客户信息表fuser_info的有效期
	 * @param userId       --客户ID
	 * @param date         --更新日期
	 * @return boolean     --更新成功或失败
	 * @throws Exception
	 */
	public boolean updateUserInfoVD(String userId,String date) throws Exception {
		String sql = "update fuser_info set valid_date = '"+date+"' where user_id = '"+userId+"'";
		return this.executeSql(sql, this.getConnection());
	}
	
	/**
	 * 获得客户的FS用户的帐号
	 * @param userId       --客户ID
	 * @return String      --FS号
	 * @throws Exception
	 */
	public String getFSNum(String userId) throws Exception {
		// Searches by cor_userid and returns the user_id of the matching fuser_info_bc row.
		String sql = "select * from fuser_info_bc where cor_userid = '"+userId+"'";
		return this.executeQueryByPK(sql,this.getConnection()).getColValue("user_id").toString();
	}
	
	/**
	 * 合并后的收费方式
	 * @param userId       --客户ID
	 * @param status       --状态
	 * @param reg_date     --注册日期
	 * @param today        --当前日期
	 * @param jgm          --机构帐号
	 * @param DiscountMonth--优惠时长
	 * @return HashMap 
	 * @throws Exception
	 */
	public HashMap AllInOne(String userId,String status,String reg_date,String today,String jgm,String DiscountMonth) throws Exception{
		String tran_code = "";          //功能号
		String effedate = "";
		String item = "";
		String max_date = "";
		int mode = 0;
		// The count of months since registration chooses the FDivPercent band used for the split
		// amounts further down.
		int month = getMonth(reg_date, today);//注册月数
		int type = 0;
		int period = 0;
		double money = 0.00;
		double fftmoney = 0.00;
		double yhmoney = 0.00;
		double discount = 1.00;
		// When DiscountMonth is given, the user's discount applies only while today is no later
		// than reg_date plus that many months; after that discount stays 1.00. Without
		// DiscountMonth the discount always applies, and discountOf turns an empty value into
		// 1.00.
		if (!(DiscountMonth==null||"".equals(DiscountMonth))) {
			String newDate = CalendarUtil.addMonth(reg_date, Integer.parseInt(DiscountMonth), "yyyy-MM-dd");
			if (CalendarUtil.compareDate(today, newDate, "yyyy-MM-dd") <= 0) {
				discount = discountOf(userId);
			}
		} else {
			discount = discountOf(userId);
		}
		double max_fee = 0.00;
		double cmoney = 0.00;
		double pmoney = 0.00;
		CustomRow crFunc = new CustomRow();
		CustomRow cr = new CustomRow();
		HashMap charge_set = new HashMap();
		List l_charge = getFuncList(status, today,jgm);
		if(l_charge==null||l_charge.isEmpty()){
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}else{
			// Each fcharge_set row adds its price only when its item codes have active ffunc_ctl
			// rows and even the latest of their dates is on or before today. tran_code collects
			// the quoted codes from every row in turn, for example 'A','B', and all of them are
			// returned even when they added no charge.
			for(int i=0;i<l_charge.size();i++)
			{
				crFunc = (CustomRow) l_charge.get(i);
				cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
				pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
				item = crFunc.getColValue("item").toString().trim();
				type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
				period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
				effedate = crFunc.getColValue("effedate").toString().trim();
				//根据收费类型找出具体的功能号（单个/多个）
				List l_list = getFuncCode(userId,item);
				if(l_list==null||l_list.size()<=0){
					//此价格不算算入总收费项中
				}else{
					max_date = "";
					//找出最大的有效期
					for(int j=0;j<l_list.size();j++)
					{
						cr = (CustomRow) l_list.get(j);
						if(cr==null){
							LogUtil.log("没有找到功能号","auto");
							throw new Exception("没有找到功能号");
						}
						//得到功能号
						if(tran_code.equals(""))
							tran_code = tran_code + "'" + cr.getColValue("tran_code").toString().trim() + "'";
						else
							tran_code = tran_code + ",'" + cr.getColValue("tran_code").toString().trim()+"'";
						max_date = getMaxDate(cr.getColValue("valid_date").toString().trim(),max_date);
					}
					if(max_date.compareTo(today)<=0){
						// Types 1 and 2 with a positive period are promotions. Users who
						// registered before effedate pay the full money. Other users pay FAV_MONEY
						// while today is within period months or years of reg_date, and the full
						// money after that. Types 1 and 2 with no period pay the full money, and
						// any other type pays FAV_MONEY.
						if(type==1&&period>0||type==2&&period>0){
							//过期再注册的情况，新用户
							//优惠   有效
							if(reg_date.compareTo(effedate)<0){  //调整收费
								money = money + cmoney;
							}else{
								if(compareDate(today, reg_date, type+"",period+"")<0){
									//优惠
									money = money + pmoney;
								}else{
									//过期
									money = money + cmoney;
								}
							}
							//优惠结束
						} else if (type==1&&period<=0||type==2&&period<=0){
							money = money + cmoney; 
						} else {
							//优惠
							money = money + pmoney;
						}
					}
				}
			}
			// The discount is applied and the result rounded to 2 places, so 50.00 at 0.8 becomes
			// 40.00.
			money = Arith.mul(money, discount,2);//判断折扣
			// The sixth status character picks the cap and the split mode: '1' uses MAX_FEE_M with
			// mode 1, and any other value uses MAX_FEE_Y with mode 2. status must therefore have
			// at least six characters.
			if (status.charAt(5) == '1') {
				max_fee = Double.parseDouble(g.getSysParaByString("MAX_FEE_M").trim());
				mode = 1;
			} else {
				max_fee = Double.parseDouble(g.getSysParaByString("MAX_FEE_Y").trim());	
				mode = 2;
			}
			LogUtil.log("money===>"+money);
			money = Math.min(money,max_fee);
			// The shares are computed only for amounts above 0.005. Otherwise both stay 0 and the
			// next line reduces a small positive amount to 0.
			if (money>0.005) {
				fftmoney = getFFTMoney(month,jgm,money,mode); //根据注册到目前的时间来计算分成比例
				yhmoney = getYHMoney(month,jgm,money,mode);  //根据注册到目前的时间来计算银行比例
			}
			// The charge is limited to the sum of the two shares. For example, 120.00 with shares
			// of 36.00 and 72.00 is charged 108.00, because the FDivPercent ratios there add up to
			// less than one.
			money = Math.min(money, Arith.add(fftmoney, yhmoney));
			
			// Every value in the map is a String, so callers must parse money and fftmoney.
			charge_set.put("tran_code",tran_code);
			charge_set.put("money", String.valueOf(money));
			charge_set.put("fftmoney", String.valueOf(fftmoney));
			LogUtil.log("fftmoney====>"+fftmoney);
			return charge_set;
		}
	}
	
	
	public HashMap AllInOne1(String userId,String status,String reg_date,String today,String jgm) throws Exception{		
		HashMap charge_set = new HashMap();
		double money = 0.00;
		double fftmoney = 0.00;
		String tran_code = "";          //功能号
		// Unlike discountOf, an empty discount is not replaced by 1.00; Double.parseDouble throws
		// on it. The split here is one department-level FFTDiscount ratio, not the FDivPercent
		// bands.
		double discount = Double.parseDouble(getDiscount(userId));
		double sFFTDiscount = Double.parseDouble(g.getSysParaDeptByString("FFTDiscount", jgm).trim());
		List l_charge = getFuncList(status, today,jgm);
		if(l_charge==null||l_charge.isEmpty()){
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}else{
			for(int i=0;i<l_charge.size();i++){
				CustomRow crFunc = (CustomRow) l_charge.get(i);
				double cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
				double pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
				String item = crFunc.getColValue("item").toString().trim();
				int type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
				int period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
				String effedate = crFunc.getColValue("effedate").toString().trim();
				//根据收费类型找出具体的功能号（单个/多个） --status 第四位
				//从ffunc_ctl 表中找出，该用户的status里第四位同类时的valid_date(有效期)
				List l_list = getFuncCode(userId,item);
				if(l_list==null||l_list.size()<=0){
					//此价格不算算入总收费项中
				}else{
					// Only item codes that have all expired (latest date on or before today) add
					// to the charge, and every listed code is still appended to tran_code.
					String max_date = "";
					for(int j=0;j<l_list.size();j++){
						CustomRow cr = (CustomRow) l_list.get(j);
						if(cr==null){
							LogUtil.log("没有找到功能号","auto");
							throw new Exception("没有找到功能号");
						}
						//得到功能号
						if(tran_code.equals(""))
							tran_code = tran_code + "'" + cr.getColValue("tran_code").toString().trim() + "'";
						else
							tran_code = tran_code + ",'" + cr.getColValue("tran_code").toString().trim()+"'";
						max_date = getMaxDate(cr.getColValue("valid_date").toString().trim(),max_date);
					}
					if(max_date.compareTo(today)<=0){
						if(type==1&&period>0||type==2&&period>0){
							//过期再注册的情况，新用户
							//优惠   有效
							
							if(reg_date.compareTo(effedate)<0){  //判断新注册用户用什么功能
								// Users who registered before effedate are checked against
								// fav_date from fuser_info_bc, which getFavDate returns as "" when
								// the column is null. An empty fav_date, or one before effedate,
								// takes the promotional charge. Otherwise the promotion lasts
								// period months or years from fav_date.
								String fav_date = getFavDate(userId);   //从客户信息表fuser_info_bc中取出,优惠时间fav_date
								if (fav_date.equals("")||
										fav_date.compareTo(effedate)<0||
										fav_date == null) {
									//不符合的fav_date的条件即走这里
									money = money + pmoney*period;
								} else {
									if(compareDate(today, fav_date, type+"",period+"")<0){
										//优惠期内
										money = money + pmoney*period;
									}else{
										money = money + cmoney;
									}
								}
							}else{
								if(compareDate(today, reg_date, type+"",period+"")<0){
									//优惠期内
									money = money + pmoney*period;
								}else{
									money = money + cmoney; 
								}
							}
							//优惠结束
						} else if (type==1&&period<=0||type==2&&period<=0){ //正常收费
							money = money + cmoney; 
						} else {    //选择性收费，并没有收取。
							money = money + 0.00;
						}
					}
				}
			}
			// The amount is discounted and rounded first, and the split is taken from that result.
			// For example, 100.00 at discount 0.9 gives 90.00, and an FFTDiscount of 0.3 gives
			// 27.00. Unlike AllInOne, no MAX_FEE cap is applied.
			money = Arith.mul(money, discount,2);//判断折扣
			fftmoney = Arith.mul(money, sFFTDiscount,2);
			charge_set.put("tran_code",tran_code);
			charge_set.put("money", String.valueOf(money));
			charge_set.put("fftmoney", String.valueOf(fftmoney));
			return charge_set;
		}
	}
	
	
	/**
	 * 取该手机号对应功能的最小有效期，更新为客户有效期
	 * @param userId       --客户ID
	 * @param mbnum        --电话号码
	 * @throws Exception
	 */
	public boolean updateMinDate(String userId,String mbnum) throws Exception {
		String sql = "";
		// Copies the earliest active ffunc_ctl date for this user and number into
		// fuser_info.valid_date. updateUserInfoDac runs only when the update reports success, yet
		// true is returned either way once a date was found.
		sql = "select min(valid_date) from ffunc_ctl where user_id = '"+userId+"' and mb_num ='"+mbnum+"' and status = 1 ";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if (cr == null || cr.size()==0) {
			return false;
		}
		// The aggregate has no alias, so it is read by position.
		String date = cr.getColValue(1).toString();
		if (date == null || "".equals(date.trim())) {
			return false;
		}
		sql = "update fuser_info set valid_date = '"+date+"' where user_id = '"+userId+"'";
		if (this.executeSql(sql, this.getConnection()))
			g.updateUserInfoDac(userId);
		return true;
	}
	
	/**
	 * 得该手机号对应交易号的有效期,最小值
	 * @param userId       --客户ID
	 * @param mbnum        --电话号码
	 * @param tran_code    --交易号code
	 * @throws Exception
	 */
	public boolean updateMinDate(String userId,String mbnum,String tran_code) throws Exception {
		// tran_code must already be a quoted list such as 'A','B', the form getTranCode builds.
		// Only those codes take part in the minimum.
		String sql = "select min(valid_date) from ffunc_ctl where user_id = '"+userId+"' and mb_num ='"+mbnum+"' and status = 1 and tran_code in ("+tran_code+")";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if (cr == null || cr.size()==0) {
			return false;
		}
		String date = cr.getColValue(1) == null ? null : cr.getColValue(1).toString();
		if (date == null || "".equals(date.trim())) {
			return false;
		}
		sql = "update fuser_info set valid_date = '"+date+"' where user_id = '"+userId+"'";
		if (this.executeSql(sql, this.getConnection()))
			g.updateUserInfoDac(userId);
		return true;
	}
	
	/**
	 * 根据状态，到日期，查询fcharge_set 上的记录 
	 * @param status       --状态值,如yyyyyx
	 * @param today        --现在的日期
	 * @return List        
	 * @throws Exception
	 */
	public List getFuncList(String status, String today,String jgm) throws Exception {
		// The fifth and sixth characters of status are used as target and mode without quotes.
		// With status "000010", for example, target is 1 and mode is 0. Rows are matched on the
		// groupjgm that fm_jgm lists for the given jgm, not on jgm itself.
		String sql = "select * from fcharge_set where target = "+status.charAt(4)+" and mode = "+status.charAt(5)+" and effedate <= '"+today+"' and expirydate >= '"+today+"' and" +
				" jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
		return executeQueryByList(sql, this.getConnection());
	}
	
	/**
	 * 根据功能项找出具体的功能号（单个/多个）  --从ffun_ctl 表中找出同类时的有效期
	 * @param userId       --客户ID
	 * @param item         --功能项如：1,2 
	 * @return List        --得到的有效期
	 * @throws Exception
	 */
	public List getFuncCode(String user_id, String item) throws Exception {
		// item is inserted as given, so it must be a valid list for in(...).
		String sql = "select * from ffunc_ctl where user_id = '" + user_id + "' and tran_code in(" +
			item + ") and status = 1";
			List list = executeQueryByList(sql, this.getConnection());
		return list;
	}
	
	/**
	 * 得到客户的优惠时间 from fuser_info_bc
	 * @param userId       --客户ID 
	 * @return String      --得到的优惠时间
	 * @throws Exception
	 */
	public String getFavDate(String user_id) throws Exception {
		// Gives "" when the column is null, so callers need to test only for an empty string.
		String sql = "select fav_date from fuser_info_bc where user_id = '" + user_id + "'";
		String fav_date = "";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if (cr.getColValue("fav_date") != null) {
			fav_date = cr.getColValue("fav_date").toString().trim();
		}
		return fav_date;
	}
	
	/**
	 * An empty discount means no discount, so the factor is 1.00.
	 */
	private double discountOf(String userId) throws Exception {
		String d = getDiscount(userId);
		return "".equals(d) ? 1.00 : Double.parseDouble(d);
	}
	
	/**
	 * 得到客户信息里的折扣
	 * @param userId       --客户ID
	 * @return String      --得到的折扣
	 * @throws Exception
	 */
	public String getDiscount(String user_id) throws Exception {
		// Returns the trimmed text, or "" when the column is null. Callers parse it themselves.
		String sql = "select discount from fuser_info_bc where user_id = '" + user_id + "'";
		String discount = "";
		CustomRow cr = executeQueryByPK(sql, this.getConnection());
		if(cr.getColValue("discount") != null)
			discount = cr.getColValue("discount").toString().trim();
		return discount;
	}
	
	/**
	 * 根据功能号，得到最小的有效期
	 * @param userId       --客户ID
	 * @return String      --得到的有效期
	 * @throws Exception
	 */
	public String getMinValidDate(String user_id, String item) throws Exception {
		// The minimum over an empty set is SQL NULL, which becomes "". UpdateUserVDate uses that
		// to skip items the user has no active codes for.
		String sql = "select min(valid_date) m from ffunc_ctl where user_id = '" + user_id + "' and tran_code in(" +
			item + ") and status = 1";
		String valid_date = "";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if (cr.getColValue("m") != null) {
			valid_date = cr.getColValue("m").toString().trim();
		}
		return valid_date;
	}
	
	
	/**
	 * 根据类型，期间，得到日期
	 * @param begin_date   --开始日期
	 * @param type         --类型
	 * @param period       --期间
	 * @return String      --得到的有效期
	 * @throws Exception
	 */
	public String getDate(String begin_date,int type,int period) throws Exception {

		// Type 1 adds period months and type 2 adds 12×period months. Any other type returns
		// begin_date unchanged, without re-formatting it.
		if(type==1){
			begin_date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")), period ,"yyyy-MM-dd");
		} else if (type==2){
			begin_date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")), 12*period, "yyyy-MM-dd");
		}
		return begin_date;
	}
	
	
	/**
	 * 根据用户号，得到用户信息的有效期
	 * @param userId       --客户ID
	 * @return String      --得到的有效期
	 * @throws Exception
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
	 * 根据用户号，找出最近一笔的流水号
	 * @param userId       --客户ID
	 * @return String      --得到的billNo
	 * @throws Exception
	 */
	public String getLastBillNo(String user_id) throws Exception {
		// Only bills with payresult 0 or 9 are considered, newest first by date and then time, and
		// the pk1 of the row that executeQueryByPK returns is used.
		String sql = "select pk1 from fcharge_rec where user_id = '" + user_id + "' and payresult in (0,9) order by oper_date desc, oper_time desc";
		String billNo = "";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if (cr.getColValue("pk1") != null) {
			billNo = cr.getColValue("pk1").toString().trim();
		}
		return billNo;
	}
	
	/**
	 * 
	 * @param date1         --日期
	 * @param date2         --日期2
	 * @return String      --得到的最大时间
	 * @throws Exception
	 */
	public String getMaxDate(String date1, String date2) throws Exception {
		// Compares dates as strings, which works for yyyy-MM-dd. "" loses to any non-empty date,
		// so it can seed a running maximum. Ties return date1.
		int flag = date1.compareTo(date2);
		if (flag >= 0) {
			return date1;
		}
		return date2;
	}
	
	/**
	 * 更新流水表的状态
	 * @param billNo       --交易流水号
	 * @param Status       --更新状态
	 * @throws Exception
	 */
	public void updateTransInfo(String billNo, int Status) throws Exception {
		
		// bill_no is bound as a parameter, and the integer status is placed into the SQL text.
		String sql = "update ftrans_info set status = " + Status + " where bill_no = ?";	
		try {
			this.executeSql(sql, new Object[]{billNo}, this.getConnection());
		} catch (Exception e) { 
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 更新流水表的状态
	 * @param billNo       --交易流水号
	 * @param Status       --更新状态
	 * @param chk_Status   --对账状态
	 * @throws Exception
	 */
	public void updateTransInfo(String billNo, int Status, int chk_Status) throws Exception {
		
		// Sets the payment status and chk_status together. readLineVarFile sets both to 1 after a
		// successful charge.
		String sql = "update ftrans_info set status = " + Status + ",chk_status = " + chk_Status + 
		" where bill_no = ?";	
		try {
			this.executeSql(sql, new Object[]{billNo}, this.getConnection());
		} catch (Exception e) { 
			throw new Exception(e.getMessage());
		}
	}
	
	
	
	/**
	 * 删除流水表的流水
	 * @param billNo       --交易流水号
	 * @throws Exception
	 */
	public void deleteTransInfo(String billNo) throws Exception {
		
		// Removes the bill from ftrans_info. readLineVarFile does this when the result file
		// reports a failed charge.
		String sql = "delete from ftrans_info where bill_no = ?";
		try {
			this.executeSql(sql, new Object[]{billNo}, this.getConnection());
		} catch (Exception e) { 
			throw new Exception(e.getMessage());
		}
	}
	
	
	/**
	 * 根据扣费情况更新流水记录
	 * @param billNo       --交易流水号
	 * @param valid_date   --更新后的有效期
	 * @param Status       --更新状态
	 * @throws Exception
	 */
	public void updateChargeRec(String billNo, String valid_date, int Status, String note) throws Exception {
		
		// The note is converted with toISO and bound as a parameter, while valid_date and the
		// status go into the SQL text.
		String sql = "update fcharge_rec set valid_date = '" + valid_date + "',payresult = " + Status + 
		",paynote = ? where pk1 = ?";
		try {
			this.executeSql(sql, new Object[]{SystemUtilEncoding.toISO(note), billNo}, this.getConnection());
		} catch (Exception e) { 
			throw new Exception(e.getMessage());
		}
	}
	
	
	/**
	 * 删除fcharge_rec中的流水记录
	 * @param billNo       --交易流水号
	 * @throws Exception
	 */
	public void deleteChargeRec(String billNo) throws Exception {
		
		// Deletes by pk1, which holds the bill number used when fcharge_rec rows are inserted.
		String sql = "delete from fcharge_rec where pk1 = '" + billNo + "'";
		try {
			this.executeSql(sql, this.getConnection());
		} catch (Exception e) { 
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Turns off auto-commit, inserts two rows into test, then rolls them back. Auto-commit stays
	 * off on this object afterwards.
	 */
	public boolean test() throws Exception {
		this.setAutoCommit(false);
		String sql = "insert into test values ('a','b','c')";
		this.executeSql(sql, this.getConnection());
		sql = "insert into test values ('a2','b2','c2')";
		this.executeSql(sql, this.getConnection());
		this.rollback();
		return true;
	}
	
	/**
	 * 得到两个日期之间的月数  --日期按月计算
	 * @param begin_date   --开始日期
	 * @param end_date     --结束日期 
	 * @return int         ----两个日期之间的月数
	 * @throws Exception
	 */
	public int getMonth(String begin_date, String end_date) throws Exception {
		// Counts the months since begin_date, counting the current month as the first. Equal or
		// reversed dates give 1. With end five months after begin, the year loop leaves yy at 0
		// and the month loop gives 6. With end fourteen months after begin, yy is 1, the remaining
		// month steps give mm 2, and the result is 12+2+1 = 15.
		int yy = -1;
		int mm = -1;
		String date = begin_date;
		if (begin_date.compareTo(end_date) >= 0) {
			return 1;
		}
		while (date.compareTo(end_date) <= 0) {
			date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd")), 12 ,"yyyy-MM-dd");
			yy++;
		}
		if (yy <= 0) {
			date = begin_date;
			while (date.compareTo(end_date) <= 0) {
				date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd")), 1 ,"yyyy-MM-dd");
				mm++;
			}
			return mm+1;
		}
		date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd")), 12*yy ,"yyyy-MM-dd");
		while (date.compareTo(end_date) <= 0) {
			date = CalendarUtil.addMonth(new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd")), 1 ,"yyyy-MM-dd");
			mm++;
		}
		return 12*yy+mm+1;
	}
	
	/**
	 * 得到分成金额
	 * @param month    --月份
	 * @param jgm          --机构帐号
	 * @param money        --
	 * @param mode         --日期类型
	 * @return double             --返回的分成金额
	 * @throws Exception
	 */
	public double getFFTMoney(int month, String jgm, double money, int mode) throws Exception {
		// For yearly mode (any mode but 1) the charge is spread over the twelve months starting at
		// month. Each month adds money/12, rounded to 2 places, times the fftration of the band
		// where period1 < month <= period2. For example, 120.00 from month 11, with a ratio of 0.5
		// up to 12 and 0.3 after that, gives 2×10×0.5 + 10×10×0.3 = 40.00. Since 100/12 rounds to
		// 8.33, twelve shares at ratio 1 add up to only 99.96. Monthly mode uses a single band.
		String sql = "";
		double fftmoney = 0.00;
		if (mode != 1) {
			for (int i=0; i < 12; i++) {
				sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+
				"') and period1 < "+month+" and period2 >="+month;
				CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
				if (cr.getColValue("fftration") != null) {
					fftmoney = Arith.add(fftmoney, Arith.mul(Arith.div(money, 12, 2), Double.parseDouble(cr.getColValue("fftration").toString().trim()), 2), 2);
				}
				// month is a local copy, so stepping it does not affect the caller.
				month++;
			}
			return fftmoney;
		} else {
			sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+
			"') and period1 < "+month+" and period2 >="+month;
			CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
			if (cr.getColValue("fftration") != null) {
				fftmoney = Arith.mul(money, Double.parseDouble(cr.getColValue("fftration").toString().trim()), 2);
			}
		}
		return fftmoney;
	}
	
	/**
	 * Same banding as getFFTMoney, but it reads bankration to get the bank's share. AllInOne adds
	 * the two results together to cap the charge.
	 */
	public double getYHMoney(int month, String jgm, double money, int mode) throws Exception {
		String sql = "";
		double yhmoney = 0.00;
		if (mode != 1) {
			for (int i=0; i < 12; i++) {
				sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+
				"') and period1 < "+month+" and period2 >="+month;
				CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
				if (cr.getColValue("bankration") != null) {
					yhmoney = Arith.add(yhmoney, Arith.mul(Arith.div(money, 12, 2), Double.parseDouble(cr.getColValue("bankration").toString().trim()), 2), 2);
				}
				month++;
			}
			return yhmoney;
		} else {
			sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+
			"') and period1 < "+month+" and period2 >="+month;
			CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
			if (cr.getColValue("bankration") != null) {
				yhmoney = Arith.mul(money, Double.parseDouble(cr.getColValue("bankration").toString().trim()), 2);
			}
			return yhmoney;
		}
	}
	
	/**
	 * 得到优惠时间
	 * @param userId
	 * @return String
	 * @throws Exception
	 */
	public String getDiscountMonth(String userId) throws Exception {
		// The discount length is read from the value2 column of the fuser_info_bc row.
		String sql = "select * from fuser_info_bc where user_id = '" + userId + "'";
		return executeQueryByPK(sql, this.getConnection()).getColValue("value2").toString();
	}
	
	/**
	 * 转存不能准备扣费的用户到FCHARGE_BLACK表
	 * @param userId       --客户ID
	 * @throws Exception
	 */
	public void insertToChargeBlack(String userId, String today, String mbNum, double money, String reg_jgm,String jgm, String msg) throws Exception {
		// Keeps one row per user. A second failure on the same day only refreshes the note and
		// amount. A failure on a new day raises OPER_TIME by one and moves OPER_DATE, and a first
		// failure inserts OPER_TIME 1. Once OPER_TIME reaches autoCharge.maxBlackCount,
		// getUserInfo stops selecting the user, so with a value of 3, failures on three different
		// days exclude them.
		String sql = "select * from FCHARGE_BLACK where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		String sql1 = "";
		if (cr != null) {
			if (cr.getColValue("OPER_DATE").toString().equals(today)) {
				sql1 = "update FCHARGE_BLACK set PAYNOTE = ?,PAYMONEY = "+money+" where user_id ='"+userId+"'";
			} else {
				int operTime = Integer.parseInt(cr.getColValue("OPER_TIME").toString());
				operTime = operTime + 1;
				sql1 = "update FCHARGE_BLACK set PAYNOTE = ?,PAYMONEY = "+money+",OPER_TIME = "+operTime+",OPER_DATE = '"+today+"' where user_id ='"+userId+"'";	
			}
		} else {
			sql1 = "insert into FCHARGE_BLACK values('"+userId+"','"+today+"',"+1+",'"+mbNum+
			"',"+money+",'"+reg_jgm+"','"+jgm+"',?"+")";
		}
		try{
			executeSql(sql1, new Object[]{SystemUtilEncoding.toISO(msg)}, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Checks that the row exists before deleting it. A user with no row is a no-op.
	 */
	public void deleteChargeBlack(String userId) throws Exception {
		String sqls = "select * from FCHARGE_BLACK where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sqls, this.getConnection());
		if (cr != null) {
			String sql = "delete from FCHARGE_BLACK where user_id = '"+userId+"'";
			try{
				executeSql(sql, this.getConnection());
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		}
	}
	
	/**
	 * Holds the user for FchargeLimitDays. A row still inside its END_DATE window keeps that end
	 * date and has its note, amount and day refreshed. A row past END_DATE, or a new row, gets
	 * today plus FchargeLimitDays.
	 */
	public void insertToChargeUse(String userId, String today, String mbNum, double money, String reg_jgm,String jgm, String msg) throws Exception {
		String sql = "select * from FCHARGE_USE where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		String sql1 = "";
		String endDate = CalendarUtil.addDate(today, "yyyy-MM-dd", g.getSysParaByint("FchargeLimitDays"));
		if (cr != null) {
			if (CalendarUtil.compareDate(today, cr.getColValue("END_DATE").toString(), "yyyy-MM-dd")<=0) {
				sql1 = "update FCHARGE_USE set PAYNOTE = ?,PAYMONEY = "+money+",OPER_DATE = '"+today+"'" +
				" where user_id ='"+userId+"'";
			} else {
				sql1 = "update FCHARGE_USE set PAYNOTE = ?,PAYMONEY = "+money+","+"OPER_DATE = '"+today+"',END_DATE = '"+endDate+"'" +
				" where user_id ='"+userId+"'";	
			}
		} else {
			sql1 = "insert into FCHARGE_USE values('"+userId+"','"+today+"','"+mbNum+
			"',"+money+",'"+reg_jgm+"','"+jgm+"',?,'"+endDate+"'"+")";
		}
		try{
			executeSql(sql1, new Object[]{SystemUtilEncoding.toISO(msg)}, this.getConnection());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Same existence-then-delete pattern as deleteChargeBlack, applied to FCHARGE_USE.
	 */
	public void deleteChargeUse(String userId) throws Exception {
		String sqls = "select * from FCHARGE_USE where user_id ='" + userId + "'";
		CustomRow cr = this.executeQueryByPK(sqls, this.getConnection());
		if (cr != null) {
			String sql = "delete from FCHARGE_USE where user_id = '"+userId+"'";
			try{
				executeSql(sql, this.getConnection());
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		}
	}
	
	/**
	 * Counts lines by reading the whole file in the platform default charset. readLineVarFile
	 * calls it to check the requested start line.
	 */
	public static int getTotalLines(String fileName) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
		LineNumberReader reader = new LineNumberReader(in);
		int lines = 0;
		String s = reader.readLine();
		while (s!=null) {
			lines++;
			s = reader.readLine();
		}
		reader.close();
		in.close();
		return lines;
	}
	
	/**
	 * Lines are split on '|': field 1 is the amount, 2 the bill number, 3 the user id, 5 the
	 * response code and 6 the message, so every line needs at least seven fields. A lineNumber
	 * from 1 up to the file's line count starts processing at that line, and 0 passes the check
	 * but matches no line.
	 */
	public void readLineVarFile(String fileName, int lineNumber) throws Exception {
		BufferedReader reader1 = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
		LineNumberReader reader = new LineNumberReader(reader1);
		String line = reader.readLine();
		if (lineNumber < 0 || lineNumber > getTotalLines(fileName)) {
			LogUtil.log("不在文件的行数范围之内。");
			throw new MBException(1, "2021", "", this.getConnection());
		}
		int num = 0;
		String RespCode = "";   //返回状态
		String msg = "";        //返回信息
		String userId = "";     //用户号
		String today = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
		String mbNum = "";      //电话号码
		double money = 0.00;
		String reg_jgm = "";
		String sJgm = "";
		String billNo = "";
		String tran_code = "";
		String reg_date = "";
		String status = "";
		// 从指定行开始处理到文件末尾
		while(line!=null){
			num++;
			if (lineNumber == num) {
				LogUtil.log("line   "+lineNumber+":   "+line);
				String[] content = line.split("\\|");
				userId = content[3];
				money = Double.parseDouble(content[1]);
				billNo = content[2];
				RespCode = content[5];
				msg = content[6];
				HashMap hp= this.getUserInfo(userId);
				reg_jgm = hp.get("reg_jgm").toString();
				mbNum = hp.get("mbNum").toString();
				sJgm = hp.get("sJgm").toString();
				reg_date = hp.get("reg_date").toString();
				status = hp.get("status").toString();
				tran_code = getTranCode(userId,status,reg_date,today,sJgm);//获得交易号
				// Any non-zero response code is a failure. Code "1" blacklists the user and clears
				// FCHARGE_USE, code "3" records the user in FCHARGE_USE, and other codes do
				// neither. Every failure removes the ftrans_info bill, marks fcharge_rec with
				// payresult 0, resets status field 10 to "0" and commits.
				if(!RespCode.equals("0")){  //收费失败
					msg = "中心账务处理失败" + msg;
					if (RespCode.equals("1")) {
						insertToChargeBlack(userId,today,mbNum,money,reg_jgm,sJgm,msg);
						deleteChargeUse(userId);
					}else if(RespCode.equals("3")){
						insertToChargeUse(userId,today,mbNum,money,reg_jgm,sJgm,msg);
					}
					deleteTransInfo(billNo);
					updateChargeRec(billNo,today,0,msg);
					g.updateUserStatus(10,"0",userId);
					commit();
				} else {
					// Validity dates are extended with reg_jgm as the fcharge_set jgm, while
					// tran_code above was built from sJgm. On failure, the rollback undoes the
					// dates written so far, status field 10 becomes "2", and the commit below
					// keeps only that status change.
					boolean flag = UpdateUserVDate(userId,reg_date,today,status,reg_jgm);
					if(!flag){
						rollback();
						g.updateUserStatus(10,"2",userId);
					}else{
						deleteChargeBlack(userId);
						deleteChargeUse(userId);
						commit();//对扣费过程的提交
						msg = "银行业务系统扣费成功";  
						// Copies the earliest date of the charged codes into fuser_info.valid_date
						// before getValidDate reads it for the fcharge_rec row.
						updateMinDate(userId,mbNum,tran_code);
						//有扣费金额才修改流水状态
						String valid_date = getValidDate(userId);
						if(money>0.005){
							updateTransInfo(billNo, 1, 1);
							//更改流水错账表的记录
							updateChargeRec(billNo,valid_date,1,msg);
						}
						g.updateUserStatus(10,"0",userId);
					}
					commit();//对扣费过程的提交
				}
				// Moving the target forward one line each time makes the next line match as well,
				// so every line from the starting one to the end of the file is processed.
				lineNumber ++;
			}
			line = reader.readLine();
		}
		reader.close();
	}
	
	/**
	 * Collects the item codes the way AllInOne does, as 'A','B', ready for updateMinDate's in(...)
	 * list. It throws when no fcharge_set rows match, and returns "" when none of the items has an
	 * active ffunc_ctl row.
	 */
	private String getTranCode(String userId, String status, String reg_date, String today, String jgm)
			throws Exception {
		String tran_code = "";
		List l_charge = getFuncList(status, today,jgm);
		if(l_charge==null||l_charge.isEmpty()){
			LogUtil.log("客户ID:"+userId+",机构["+jgm+"]没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}else{
			for(int i=0;i<l_charge.size();i++){
				CustomRow crFunc = (CustomRow) l_charge.get(i);
				String item = crFunc.getColValue("item").toString().trim();
				//根据收费类型找出具体的功能号（单个/多个）
				List l_list = getFuncCode(userId,item);
				if(l_list!=null&&l_list.size()>0){
					for(int j=0;j<l_list.size();j++){
						CustomRow cr = (CustomRow) l_list.get(j);
						if(cr==null){
							LogUtil.log("没有找到功能号","auto");
							throw new Exception("没有找到功能号");
						}
						//得到功能号
						if(tran_code.equals(""))
							tran_code = tran_code + "'" + cr.getColValue("tran_code").toString().trim() + "'";
						else
							tran_code = tran_code + ",'" + cr.getColValue("tran_code").toString().trim()+"'";
					}
				}
			}
			return tran_code;
		}
	}
	
	public void setSysParaByStringPl(String key,String value,String filename) throws Exception 
	{
		// Also stores filename in remark. A false result from executeSql, such as no matching
		// paraname, raises MBException "5000".
		String sql  =  "update fsys_para set paravalue='"+value+"' , remark = '"+filename+"' where paraname='"+key.trim()+"'";
		if(!executeSql(sql,this.getConnection()))
			throw new MBException(5,"5000","",this.getConnection()); 
	}
	
	public void setSysParaByString(String key,String value) throws Exception 
	{
		// Same update without remark, with the same MBException on a false result.
		String sql  =  "update fsys_para set paravalue='"+value+"' where paraname='"+key.trim()+"'";
		if(!executeSql(sql,this.getConnection()))
			throw new MBException(5,"5000","",this.getConnection()); 
	}
	
	/**
	 * The user id is bound as a parameter. A missing user raises MBException "2023" with that id.
	 * status is stored as a String and the other values as raw column objects, which
	 * readLineVarFile converts with toString.
	 */
	public HashMap getUserInfo(String userId) throws Exception {
		String sql = "Select * from fuser_info where user_id = ?";
		List result = executeQuery(sql, new Object[]{userId}, this.getConnection());
		if (result == null || result.size() == 0) {
			throw new MBException(1, "2023", userId, getConnection());
		}
		CustomRow cr = (CustomRow)result.get(0);
		HashMap hm = new HashMap();
		hm.put("mbNum", cr.getColValue("mb_num"));
		hm.put("reg_jgm", cr.getColValue("reg_jgm"));
		hm.put("sJgm", cr.getColValue("jgm"));
		hm.put("reg_date", cr.getColValue("reg_date"));
		hm.put("status", cr.getColValue("status").toString());
		return hm;
	}
	
}
