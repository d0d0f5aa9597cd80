/*
 * Database side of an automatic charging job for one institution (jgm) at a time. It selects users
 * whose valid_date has passed, prices each user from the fcharge_set rows that match the user's
 * status digits and the institution's group, records the charge in ftrans_info and fcharge_rec,
 * and pushes function validity dates forward in ffunc_ctl and fuser_info. Users whose
 * FCHARGE_BLACK failure count reached autoCharge.maxBlackCount are left out of every user query.
 * The static getNextJgm hands out institutions one by one by reading and rewriting the shared
 * strings autoCharge.alljgm and autoCharge.Ujgm.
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
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**按规则更新用户有效期实现db部分*/
public class chargeDb extends BaseDatabase
{
	/**
	 * Built from this object's connection when the instance is created; it supplies system
	 * parameters (MAX_FEE_M, MAX_FEE_Y, FFTDiscount, FchargeLimitDays) and the updateUserInfoDac
	 * call.
	 */
	Global global=new Global(this.getConnection());
	
	/**
	 * Reads one batch of chargeable users ordered by user_id. An empty user_id starts from the
	 * first user, and any other value continues after that id, so the caller passes the last id of
	 * the previous batch. autoLevel is handed to executeQueryByList unchanged.
	 */
	public List getUserInfo(String today,int autoLevel,String user_id,String jgm)throws Exception
	{

		String strSql="";
		// A null user_id throws here. The two branches differ only in the extra user_id >
		// condition.
		if(user_id.equals("")){

			
			// The filter keeps users whose valid_date is today or earlier, whose status characters
			// 1 and 5 are '0' and character 6 is not '3', and whose mbs_num starts with "16".
			// Users in FCHARGE_BLACK for this jgm with OPER_TIME at or above maxBlackCount are
			// excluded.
			strSql = "select * FROM fuser_info " +
				"WHERE valid_date<='"+today+"' AND jgm = '"+jgm+"' AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' " +
				"AND substr(status,6,1) != '3' AND substr(mbs_num,1,2) = '16'  "+
				"AND user_id not in (select user_id from FCHARGE_BLACK where JGM = '"+jgm+"' and OPER_TIME>="+autoCharge.maxBlackCount+")" +
				"  order by user_id";	
		
		}
		else{

			strSql = "select * FROM fuser_info " +
			"WHERE valid_date<='"+today+"' AND jgm = '"+jgm+"' AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' " +
			"AND substr(status,6,1) != '3' AND substr(mbs_num,1,2) = '16' AND user_id > '"+user_id+"'" +
			" AND user_id not in (select user_id from FCHARGE_BLACK where JGM = '"+jgm+"' and OPER_TIME>="+autoCharge.maxBlackCount+")" +
			" order by user_id";
		
		}
		
		
		return this.executeQueryByList(strSql,autoLevel,this.getConnection());
	}
	
	//获取所有一级机构号，以逗号分隔
	public String getAllJgm() throws Exception
	{
		String strSql="select jgm from FM_JGM where level='1' order by jgm";
		try
		{
			List jgmlst=this.executeQueryByList(strSql,this.getConnection());
			// No level-1 institution gives "", the same value the catch block returns after a
			// failure.
			if(jgmlst.size()<=0)
			{
				return "";
			}
			CustomRow cr=null;
			String jgm="";
			for(int i=0;i<jgmlst.size();i++)
			{
				cr=(CustomRow)jgmlst.get(i);
				// Only the first code has no leading comma. Rows 01 and 02 give "01,02".
				if(i==0)
				{
					jgm=cr.getColValue("jgm").toString();
				}else
				{
					jgm=jgm+","+cr.getColValue("jgm").toString();
				}
			}
			return jgm;
		}catch (Exception e)
		{
			// Any failure is logged under "auto" and swallowed, so the caller cannot tell an error
			// from an empty table.
			LogUtil.log(e,e.getMessage(),"auto");
		}

		return "";
		
	}
	
	//得到下一次轮循机构，同时记录本次次轮循机构
	public static synchronized String getNextJgm(String jgm) throws Exception
	{
		

		String alljgm=autoCharge.Ujgm;
		String[] jgms=autoCharge.alljgm.split(",");
		// When Ujgm is empty, split yields one empty string, so maxjgm is "" and the first
		// non-empty entry of alljgm is picked.
		String[] jgmm=autoCharge.Ujgm.split(",");
		String maxjgm=jgmm[0];
		String nextjgm="";
		
		for(int i=1;i<jgmm.length;i++)
		{
			// Codes are compared as strings, so the round-robin order is lexical.
			if(maxjgm.compareTo(jgmm[i])<0)
			{
				maxjgm=jgmm[i];
			}
		}
		
		// If no code in alljgm sorts after maxjgm, nextjgm stays "" and nothing is appended.
		for(int i=0;i<jgms.length;i++)
		{
			if(maxjgm.compareTo(jgms[i])<0)
			{
				nextjgm=jgms[i];
				break;
			}
		}
		
		if(!(alljgm.trim().equals("")))
		{
			if(!nextjgm.equals(""))
				alljgm+=","+nextjgm;
		}else
		{
			alljgm=nextjgm;
		}
		// The three replaceAll calls cover jgm at the head or middle of the list, at the tail, and
		// on its own. replaceAll reads jgm as a regular expression and matches it anywhere as a
		// substring.
		if(!(jgm.trim().equals("")||jgm.trim().length()==0))
		{
			alljgm=alljgm.replaceAll(jgm+",","");
			alljgm=alljgm.replaceAll(","+jgm,"");
			alljgm=alljgm.replaceAll(jgm,"");
		}
		
		autoCharge.Ujgm=alljgm;
		
		return nextjgm;
	}
	
	/**
	 * Counts the same users getUserInfo selects, without paging. Any failure, including a missing
	 * result row, returns 0.
	 */
	public int getUserInfoCT(String today,String jgm)throws Exception
	{
		String strSql = "select count(*) as c FROM fuser_info " +
		"WHERE valid_date<='"+today+"' AND jgm = '"+jgm+"' AND substr(status,1,1)='0' AND  substr(status,5,1) = '0' " +
		"AND substr(status,6,1) != '3' AND substr(mbs_num,1,2) = '16' "+
		"AND user_id not in (select user_id from FCHARGE_BLACK where JGM = '"+jgm+"' and OPER_TIME>="+autoCharge.maxBlackCount+")";
		
		try
		{
			CustomRow cr = this.executeQueryByPK(strSql,this.getConnection());
			return Integer.parseInt(cr.getColValue("c").toString().trim());		
			
		}catch(Exception e)
		{
			 return 0;
		}
		
	};
	
	public List getUserAccountInfo(String user_id)throws Exception
	{
		
		// Excludes accounts whose name equals the ISO-encoded placeholder "未设置" (not set), and
		// keeps the account order of acct_idx.
		String strSql = "select * from facct_reg where user_id='" 
				+ user_id+"' and acct_name!='"+SystemUtilEncoding.toISO("未设置")+"' " 
				+" order by acct_idx";
		try
		{	
			return this.executeQueryByList(strSql,this.getConnection());

		}catch(Exception e)
		{
			// Null is returned on any query failure, so callers must check for null as well as for
			// an empty list.
			return null;
		}	

	}
	
	/**
	 * Records one charge attempt. The ftrans_info transaction row is written only when an account
	 * index is given and the amount exceeds 0.005, which is at least one cent after rounding. The
	 * fcharge_rec record is always written afterwards. If the first insert fails, the exception
	 * stops the method before fcharge_rec is written.
	 */
	public void insertTransInfo(CustomRow userInfo,String userAcc,double userMoney,int accIdx,String bill_no,String ErrMsg,String valid_date,int status,String sJgm,double fftmoney)throws NumberFormatException,Exception
	{
		String sql = "";
		// Date and time are read from two separate clock calls.
		String tranDate=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		String tranTime=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");

		if(accIdx!=0&&userMoney>0.005)
		{
		 	String pk1 = UuidGenerator.generate();
			// The insert has no column list, so the value order must match the ftrans_info column
			// order exactly. "8888" is written as a fixed value in the seventh column.
			sql = "insert into ftrans_info values('"
				  +pk1+"','"
				  +bill_no+"','"
				  +tranDate+"','"
				  +tranTime+"','"
				  +userInfo.getColValue("user_id").toString()+"','"
				  +userInfo.getColValue("mb_num").toString()+"','"
				  +"8888"+"',"
				  +userMoney+","
				  +accIdx+",'"
				  +userAcc+"','"
				  +escapeSql(userInfo.getColValue("user_name").toString())+"',"
				  +status+",'','',0,'','','','',0,'',0,0,0,0.00,'','','','"+sJgm+"','','','')";
			try 
			{
				this.executeSql(sql,this.getConnection());
			} catch (Exception e)
			{
				// Only the message of the database exception is kept; its type and stack trace are
				// lost.
				throw new Exception(e.getMessage());
			}
			
		}
		// The remaining share after the fftmoney share is taken out. userMoney 120 and fftmoney 30
		// give yhmoney 90.
		double yhmoney = Arith.sub(userMoney,fftmoney);
		sql = "insert into fcharge_rec values('"
			  +bill_no+"','"
			  +tranDate+"','"
			  +tranTime+"','"
			  +userInfo.getColValue("user_id").toString()+"','"
			  +userInfo.getColValue("mb_num").toString()+"','"
			  +userInfo.getColValue("status").toString()+"','"
			  +userAcc+"',"
			  +userMoney+","
			  +fftmoney+","
			  +yhmoney+",'"
			  +valid_date+"',"
			  +status+",'"
			  +SystemUtilEncoding.toISO(ErrMsg)+"','"
			  +userInfo.getColValue("reg_jgm")+"',0)";
		try
		{			
			this.executeSql(sql,this.getConnection());
		} catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Throws when no fcharge_set row has this pk1. Otherwise it splits the row's item column on
	 * commas and returns true at the first piece found inside that same item string.
	 */
	public boolean CheckFunc(String pk1,String func_code)throws Exception
	{
		String sql = "select item from fcharge_set where pk1 = '"+pk1+"'";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr == null)
		{
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}
		String item = cr.getColValue("item").toString().trim();
		String[] items = item.split(",");
		for(int i=0;i<items.length;i++)
		{
			if(item.indexOf(items[i])>=0)
			{
				return true;
			}
		}
		return false;
	}
	
	public List getChargeSet(int chargeSetType,String mode,String today)throws Exception
	{
		// mode is inserted without quotes, so it must be numeric text. Both date bounds are
		// inclusive.
		String sql = "select * from fcharge_set where std = "+chargeSetType
					+" and mode = "+mode+" and effedate <= '"+today+"' "
					+"and expirydate >= '"+today+"'";
		
		return this.executeQueryByList(sql,this.getConnection());

		
	}

	/**
	 * For each fcharge_set row matching the user's status and institution, it moves the validity
	 * dates of that row's functions forward. The first failed update returns false, and rows
	 * already updated stay updated. A false return at the start means no configuration was found.
	 */
	public boolean UpdateUserVDate(String userId,String tran_code,String reg_date,String today,String status,String jgm)throws Exception
	{
		String pk1 = "",item = "",effedate = "",expirydate="",valid_date="";
		int mode=0,type=0,period=0;
		CustomRow cr = null;
		
		List l_charge = getFuncList(status,today,jgm);
		if(l_charge == null||l_charge.isEmpty())
		{
			LogUtil.log("没有找到收费配置","auto");
			return false;
		}
		
		for(int i=0;i<l_charge.size();i++)
		{
			cr = (CustomRow)l_charge.get(i);
			pk1 = cr.getColValue("pk1").toString().trim();
			item = cr.getColValue("item").toString().trim();
			mode = Integer.parseInt(cr.getColValue("mode").toString().trim());
			type = Integer.parseInt(cr.getColValue("type").toString().trim());
			period = Integer.parseInt(cr.getColValue("period").toString().trim());
			effedate = cr.getColValue("effedate").toString().trim();
			expirydate = cr.getColValue("expirydate").toString().trim();
			if(CheckFunc(pk1,item))
			{	
				valid_date = getMinValidDate(userId,item);
				// An empty minimum means the user has no active function in this item, so the row
				// is skipped.
				if(valid_date.equals(""))
				{
					continue;
				}
				// For types 1 and 2, period counts months or years. Other types always extend by
				// one unit of the row's mode.
				if(type == 1||type == 2)
				{
					// A minimum date still in the future is copied to the functions whose dates
					// are at or before it, which brings them level with it.
					if(valid_date.compareTo(today)>0)
					{
						if(!updateFunc_CtlVD(userId,item,valid_date))
						{
							LogUtil.log("更新有效期失败","auto");
							return false;
						}
					}else if(period>0)
					{
						// Both comparisons are strict, so a registration falling exactly on
						// effedate or expirydate takes the one-unit extension below.
						if(reg_date.compareTo(effedate)>0&&reg_date.compareTo(expirydate)<0)
						{
							// Still inside the introductory period: the dates run to its end,
							// reg_date plus period months (type 1) or years (type 2).
							if(compareDate(today,reg_date,type+"",period+"")<0)
							{
								valid_date = getDate(reg_date,type,period);
								if(!updateFunc_CtlVD(userId,item,valid_date))
								{
									LogUtil.log("更新有效期失败","auto");
									return false;
								}
							}else
							{
								// getDate with mode 1 adds one month and with mode 2 adds twelve
								// months. Any other mode leaves today unchanged.
								valid_date = getDate(today,mode,1);
								if(!updateFunc_CtlVD(userId,item,valid_date))
								{
									LogUtil.log("更新有效期失败","auto");
									return false;
								}
							}	
						}else
						{
							valid_date = getDate(today,mode,1);
							if(!updateFunc_CtlVD(userId,item,valid_date))
							{
								LogUtil.log("更新有效期失败","auto");
								return false;
							}
						}

					}else
					{
						valid_date = getDate(today,mode,1);
						if(!updateFunc_CtlVD(userId,item,valid_date))
						{
							LogUtil.log("更新有效期失败","auto");
							return false;
						}
					}
					
				}else
				{
					valid_date = getDate(today,mode,1);
					if(!updateFunc_CtlVD(userId,item,valid_date))
					{
						LogUtil.log("更新有效期失败","auto");
						return false;
					}
				}
			}else
			{
				// Reached only when CheckFunc returns false.
				LogUtil.log("功能["+item+"]不参与收费更新","auto");
				continue;
			}
			cr = null;
		}
		return true;
	}
	
	/**
	 * Adds period months (type "1") or 12×period months (type "2") to begin_date and compares
	 * today with the result. Callers read a negative value as today being before the period ends.
	 * Any other type compares against begin_date unchanged.
	 */
	public int compareDate(String today,String begin_date,String type,String period) throws Exception
	{
		if(type.equals("1"))
		{
			// The parse and format round trip puts the date in yyyy-MM-dd form before addMonth
			// receives it.
			begin_date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd"));
			begin_date = CalendarUtil.addMonth(begin_date,Integer.parseInt(period),"yyyy-MM-dd");
		}else if(type.equals("2"))
		{
			begin_date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd"));
			begin_date = CalendarUtil.addMonth(begin_date,12*Integer.parseInt(period),"yyyy-MM-dd");
		}
		return CalendarUtil.compareDate(today,begin_date,"yyyy-MM-dd");
	}
	
	/**
	 * Returns the earliest valid_date among the user's active functions in the ready-made SQL list
	 * dbTranCode, excluding userTranCode. With no such function, it returns today in yyyy-MM-dd
	 * form.
	 */
	public String getFuncMinDate(String userId,String dbTranCode,String userTranCode) throws Exception
	{
		String sql = "select * from ffunc_ctl where user_id = '"+userId+"' and tran_code in ("
					+dbTranCode+") and tran_code != "+userTranCode
					+"  and status = 1 order by valid_date";
		List list = this.executeQueryByList(sql,this.getConnection());
		if(list == null||list.isEmpty())
		{
			return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		}
		return ((CustomRow)list.get(0)).getColValue("valid_date").toString();
		
	}
	
	/**
	 * Returns today's date when the user has no active row for tran_code.
	 */
	public String getFuncValidDate(String userId,String tran_code) throws Exception
	{
		String sql = "select * from ffunc_ctl where user_id ='"
					 +userId+"' and tran_code = "+tran_code
					 +" and status = 1";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		
		if(cr == null)
		{
			return CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		}
		return cr.getColValue("valid_date").toString();
	}

	
	/**
	 * The valid_date <= condition means a date is only ever raised. Functions already valid beyond
	 * the new date are left alone. item must be a SQL list fragment.
	 */
	public boolean updateFunc_CtlVD(String userId,String item,String date) throws Exception
	{
		String sql = "UPDATE ffunc_ctl SET valid_date='"+date
					+"' WHERE user_id = '"+userId
					+"' and tran_code in("+item+") and valid_date <= '"+date+"'";
		return this.executeSql(sql,this.getConnection());
	}
	
	public boolean updateUserInfoBcFD(String userId,String date) throws Exception
	{
		String sql = "UPDATE fuser_info_bc SET fav_date='"+date
				    +"' WHERE user_id = '"+ userId +"'";
		return this.executeSql(sql, this.getConnection());
	}

	public boolean updateUserInfoVD(String userId,String date)throws Exception
	{
		String sql = "update fuser_info set valid_date = '"+date+"' where user_id = '"+userId+"'";
		return this.executeSql(sql,this.getConnection());
	}
	
	/**
	 * Reverse lookup: it returns the user_id of the fuser_info_bc row whose cor_userid is the
	 * given id.
	 */
	public String getFSNum(String userId)throws Exception
	{
		String sql = "select * from fuser_info_bc where cor_userid = '"+userId+"'";
		
		return this.executeQueryByPK(sql,this.getConnection()).getColValue("user_id").toString();
	}
	
	/**
	 * Prices one user. Each fcharge_set row whose functions have all expired adds its fee. The sum
	 * is then discounted, capped by the monthly or yearly maximum, and limited to the sum of the
	 * two shares from FDivPercent. The map holds tran_code, money and fftmoney as strings.
	 */
	public HashMap AllInOne(String userId,String status,String reg_date,String today,String jgm,String DiscountMonth)throws Exception
	{
		String tran_code = "",effedate = "",item = "";
		String max_date = "";
		int mode = 0;
		int month = getMonth(reg_date,today);
		int type = 0,period = 0;
		double money = 0,fftmoney=0,yhmoney=0;
		double discount=1.0;
		// With DiscountMonth set, the discount applies only while today is no later than reg_date
		// plus that many months. Without it, the discount always applies. An empty discount leaves
		// the factor at 1.0.
		if(DiscountMonth!=null&&!"".equals(DiscountMonth))
		{
			String newDate=CalendarUtil.addMonth(reg_date,Integer.parseInt(DiscountMonth),"yyyy-MM-dd");
			if(CalendarUtil.compareDate(today, newDate, "yyyy-MM-dd")<=0)
			{
				String sDiscount=getDiscount(userId);
				if(!"".equals(sDiscount)) discount=Double.parseDouble(sDiscount);
			}
		}
		else
		{
			String sDiscount=getDiscount(userId);
			if(!"".equals(sDiscount)) discount=Double.parseDouble(sDiscount);
		}
		
		double max_fee = 0;
		double cmoney = 0;
		double pmoney = 0;
		CustomRow crFunc = new CustomRow();
		CustomRow cr = new CustomRow();
		HashMap charge_set = new HashMap();
		
		List l_charge = getFuncList(status,today,jgm);
		
		if(l_charge == null||l_charge.isEmpty())
		{
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}
		for(int i=0;i<l_charge.size();i++)
		{
			crFunc = (CustomRow)l_charge.get(i);
			cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
			pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
			item = crFunc.getColValue("item").toString().trim();
			type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
			period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
			effedate = crFunc.getColValue("effedate").toString().trim();
			//取得功能及相应的功能号
			
			List l_list = getFuncCode(userId,item);
			// A row whose function list is empty adds no fee and no code.
			if(l_list == null)
			{
				continue;
			}
			if(l_list.size()>0)
			{
				max_date = "";
				for(int j=0;j<l_list.size();j++)
				{
					cr = (CustomRow)l_list.get(j);
					if(cr == null)
					{
						LogUtil.log("没有找到功能号","auto");
						throw new Exception("没有找到功能号");
					}
					// Codes from every row are collected into one quoted list, e.g. "'101','102'".
					// This happens before the expiry check, so a row skipped below still
					// contributes its codes.
					if(tran_code.equals(""))
					{
						tran_code += "'"+cr.getColValue("tran_code").toString().trim()+"'";
					}else
					{
						tran_code += ",'"+cr.getColValue("tran_code").toString().trim()+"'";
					}
					
					// getMaxDate with "" as the start value yields the latest valid_date of the
					// row's functions.
					max_date = getMaxDate(cr.getColValue("valid_date").toString().trim(),max_date);
				}

				// The row is charged only when even its latest function date is today or earlier.
				if(max_date.compareTo(today) <= 0)
				{
					if((type==1&&period>0)||(type==2&&period>0))
				    {	
						 // A user registered before the row took effect pays the full money.
						 // Otherwise FAV_MONEY applies while today is inside reg_date plus the
						 // period.
						 if(reg_date.compareTo(effedate) < 0)
						{
							money += cmoney;

						}
						else
					 	{
					 	if(compareDate(today,reg_date,type+"",period+"")<0)
					 		{
					 			money += pmoney;
					 		}
					 		else
					 		{
					 			money += cmoney;
					 		}
					 	}
				 	}
					else if((type==1&&period<=0)||(type==2&&period<=0))
					{
						money += cmoney;
					}
					else
					{
						
						// Rows whose type is neither 1 nor 2 always charge FAV_MONEY.
						money += pmoney;
					}
				}else
				{
					continue;
				}
				
			}	
		}
		
		// The discount is applied once to the sum and rounded to two decimals. A sum of 150 with
		// discount 0.8 gives 120.
		money=Arith.mul(money, discount, 2);
		
		// Status character index 5 equal to '1' selects the monthly cap and mode 1; anything else
		// selects the yearly cap and mode 2. A status shorter than six characters throws.
		if(status.charAt(5)=='1')
		{
			max_fee = Double.parseDouble(global.getSysParaByString("MAX_FEE_M").trim());	
			mode = 1;
		}else
		{
			max_fee = Double.parseDouble(global.getSysParaByString("MAX_FEE_Y").trim());	
			mode = 2;
		}
		
		LogUtil.log("money===>"+money);
		
		money = Math.min(money,max_fee);
		
		// At 0.005 or less both shares stay 0, so the next line sets money to 0.
		if(money > 0.005)
		{
			fftmoney = getFFTMoney(month,jgm,money,mode);
			yhmoney = getYHMoney(month,jgm,money,mode);
		}
		
		// money 100 with shares 30 and 60 gives 90.
		money=Math.min(money,Arith.add(fftmoney,yhmoney));
		charge_set.put("tran_code",tran_code);
		LogUtil.log("tran_code====>"+tran_code);
		charge_set.put("money",String.valueOf(money));
		charge_set.put("fftmoney",String.valueOf(fftmoney));
		LogUtil.log("fftmoney====>"+fftmoney);
		
		return charge_set;
		
	}
	
	/**
	 * A variant of AllInOne. Promotional rows charge FAV_MONEY times period, rows of other types
	 * add nothing, and there is no fee cap. fftmoney is the discounted money times the
	 * institution's FFTDiscount parameter. An empty discount makes parseDouble throw here, while
	 * AllInOne keeps 1.0.
	 */
	public HashMap AllInOne1(String userId,String status,String reg_date,String today,String jgm)throws Exception
	{
		double discount=1.0;
		HashMap charge_set = new HashMap();
		double money = 0,fftmoney=0;
		discount=Double.parseDouble(getDiscount(userId));
		double sFFTDiscount=Double.parseDouble(global.getSysParaDeptByString("FFTDiscount",jgm).trim());
		String tran_code = "";
		List l_charge = getFuncList(status,today,jgm);
		if(l_charge == null||l_charge.isEmpty())
		{
			LogUtil.log("没有找到收费配置","auto");
			throw new Exception("没有找到收费配置");
		}
		for(int i=0;i<l_charge.size();i++)
		{
			CustomRow crFunc = (CustomRow)l_charge.get(i);
			double cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
			double pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
			String item = crFunc.getColValue("item").toString().trim();
			int type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
			int period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
			String effedate = crFunc.getColValue("effedate").toString().trim();
			//取得功能及相应的功能号
			List l_list = getFuncCode(userId,item);
			if(l_list == null)
			{
				continue;
			}
			if(l_list.size()>0)
			{
				String max_date = "";
				for(int j=0;j<l_list.size();j++)
				{
					CustomRow cr = (CustomRow)l_list.get(j);
					if(cr == null)
					{
						LogUtil.log("没有找到功能号","auto");
						throw new Exception("没有找到功能号");
					}
					if(tran_code.equals(""))
					{
						tran_code += "'"+cr.getColValue("tran_code").toString().trim()+"'";
					}else
					{
						tran_code += ",'"+cr.getColValue("tran_code").toString().trim()+"'";
					}
					
					max_date = getMaxDate(cr.getColValue("valid_date").toString().trim(),max_date);
				}

				if(max_date.compareTo(today) <= 0)
				{
					if((type==1&&period>0)||(type==2&&period>0))
				    {
						if(reg_date.compareTo(effedate) < 0)
						{
							//注册日期早于配置生效日期时，参照用户优惠生效期
							String fav_date = getFavDate(userId);
							// The promotional period is counted from fav_date when it is set and
							// not earlier than effedate. Otherwise the promotional price applies
							// without a date check.
							if(!fav_date.equals("")
									&&fav_date.compareTo(effedate)>=0
									&&fav_date!=null)
							{
								if(compareDate(today,fav_date,type+"",period+"")<0)
								{
									money += pmoney*period;
								}
								else
								{
									money +=cmoney;
								}
							}
							else
							{
								money += pmoney*period;
							}
						}else
						{

						 	if(compareDate(today,reg_date,type+"",period+"")<0)
						 	{
						 		money += pmoney*period;
						 	}
						 	else
						 	{
						 		money += cmoney;
						 	}
						}
				 	}
					else if((type==1&&period<=0)||(type==2&&period<=0))
					{
						money += cmoney;
					}
					else
					{
						money += 0;
					}
				}else
				{
					continue;
				}
				
			}	
		}
		
		money=Arith.mul(money, discount, 2);
		
		// money 120 with FFTDiscount 0.25 gives fftmoney 30.
		fftmoney=Arith.mul(money, sFFTDiscount, 2);

		
		charge_set.put("tran_code",tran_code);
		charge_set.put("money",String.valueOf(money));
		charge_set.put("fftmoney",String.valueOf(fftmoney));
		
		return charge_set;
		
	}
	
	/**
	 * Copies the earliest active function date for the user and mb_num into fuser_info.valid_date,
	 * then calls updateUserInfoDac if the update reports success. It returns true whenever a date
	 * was found, even if the update returns false.
	 */
	public boolean updateMinDate(String userId,String mbnum) throws Exception
	{
		String sql  = "select min(valid_date) from ffunc_ctl where user_id = '"+userId
					+"' and mb_num ='"+mbnum
					+"' and status = 1 ";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr == null||cr.size() == 0)
		{
			return false;
		}else
		{
			String date = cr.getColValue(1) == null ? null : cr.getColValue(1).toString();
			if(date == null ||"".equals(date.trim()))
			{
				return false;
			}
			sql = "update fuser_info set valid_date = '"+date
			+"' where user_id = '"+userId+"'";
			if(this.executeSql(sql,this.getConnection()))
			{
				global.updateUserInfoDac(userId);
			}
			return true;			
		}
	}
	/**
	 * Same as the overload above, limited to the functions in the SQL list tran_code.
	 */
	public boolean updateMinDate(String userId,String mbnum,String tran_code) throws Exception
	{
		String sql  = "select min(valid_date) from ffunc_ctl where user_id = '"+userId
					+"' and mb_num ='"+mbnum
					+"' and status = 1 and tran_code in ("+tran_code+")";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr == null||cr.size() == 0)
		{
			return false;
		}else
		{
			String date = cr.getColValue(1) == null ? null : cr.getColValue(1).toString();
			if(date == null ||"".equals(date.trim()))
			{
				return false;
			}
			sql = "update fuser_info set valid_date = '"+date
			+"' where user_id = '"+userId+"'";
			if(this.executeSql(sql,this.getConnection()))
			{
				global.updateUserInfoDac(userId);
			}
			return true;			
		}
	}
	
	/**
	 * Status character index 4 selects target and index 5 selects mode, both inserted unquoted.
	 * Rows come from the institution's group (fm_jgm.groupjgm) and must be in effect today.
	 * AllInOne, AllInOne1 and UpdateUserVDate all read their configuration here, so they see the
	 * same rows.
	 */
	public List getFuncList(String status,String today,String jgm) throws Exception
	{
		String sql = "select * from fcharge_set where target = "+status.charAt(4)
					 +" and mode = "+status.charAt(5)
					 +" and effedate <= '"+today
					 +"' and expirydate >= '"+today
					 +"' and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
		return this.executeQueryByList(sql,this.getConnection());
	}
	
	/**
	 * item is pasted into the in(...) clause, so it must already be a valid SQL list.
	 */
	public List getFuncCode(String user_id,String item) throws Exception
	{
		String sql = "select * from ffunc_ctl where user_id = '"
					+user_id+"' and tran_code in("+item
					+") and status = 1";

		List list = this.executeQueryByList(sql,this.getConnection());
		return list;
	}
	
	/**
	 * Returns "" when fav_date is null. The result row itself is not checked for null.
	 */
	public String getFavDate(String user_id) throws Exception
	{
		String sql = "select fav_date from fuser_info_bc where user_id = '"+user_id+"'";
		String fav_date = "";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr.getColValue("fav_date")!=null)
		{
			fav_date = cr.getColValue("fav_date").toString().trim();
		}
		return fav_date;
	}
	
	public String getDiscount(String user_id) throws Exception
	{
		String sql = "select discount from fuser_info_bc where user_id = '"+user_id+"'";
		String discount = "";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr.getColValue("discount")!=null)
		{
			discount = cr.getColValue("discount").toString().trim();
		}
		return discount;
	}
	
	/**
	 * An aggregate min yields one row even with no matches, with m null. That case returns "".
	 */
	public String getMinValidDate(String user_id,String item) throws Exception
	{
		String sql = "select min(valid_date) m from ffunc_ctl where user_id = '"+user_id
					+"' and tran_code in("+item+") and status = 1";
		String valid_date = "";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr.getColValue("m")!=null)
		{
			valid_date = cr.getColValue("m").toString().trim();
		}
		return valid_date;
	}
	
	/**
	 * Same date arithmetic as compareDate: type 1 adds period months and type 2 adds 12×period
	 * months. Other types return begin_date unchanged and unnormalized.
	 */
	public String getDate(String begin_date,int type,int period) throws Exception
	{
		if(type==1)
		{
			begin_date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd"));
			begin_date = CalendarUtil.addMonth(begin_date,period,"yyyy-MM-dd");
		}else if(type==2)
		{
			begin_date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd"));
			begin_date = CalendarUtil.addMonth(begin_date,12*period,"yyyy-MM-dd");
		}
		return begin_date;
	}
	
	public String getValidDate(String user_id) throws Exception
	{
		String sql = "select valid_date from fuser_info where user_id = '"+user_id+"'";
		String valid_date = "";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr.getColValue("valid_date")!=null)
		{
			valid_date = cr.getColValue("valid_date").toString().trim();
		}
		return valid_date;
	}

	/**
	 * Reads the first row of the newest records with payresult 0 or 9, ordered by oper_date then
	 * oper_time descending. It returns "" when there is none.
	 */
	public String getLastBillNo(String user_id) throws Exception
	{
		String sql = "select pk1 from fcharge_rec where user_id = '"
				     +user_id+"' and payresult in (0,9) order by oper_date desc, oper_time desc";
		String billNo = "";
		CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr != null && cr.getColValue("pk1") != null)
		{
			billNo = cr.getColValue("pk1").toString().trim();
		}
		return billNo;
	}

	/**
	 * Lexical comparison, which matches chronological order for yyyy-MM-dd strings. On a tie date1
	 * is returned, and "" loses to any non-empty date.
	 */
	public String getMaxDate(String date1,String date2)throws Exception
	{
		int flag = date1.compareTo(date2);
		if(flag>=0)
		{
			return date1;
		}else
		{
			return date2;
		}
	}
	
	public void updateTransInfo(String billNo,int Status) throws Exception
	{
		// Updates every ftrans_info row carrying this bill_no.
		String sql = "update ftrans_info set status = "+Status+" where bill_no = '"+billNo+"'";
		try 
		{
			this.executeSql(sql,this.getConnection());
		} catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}		
	}
	public void updateTransInfo(String billNo,int Status,int chk_Status) throws Exception
	{
		String sql = "update ftrans_info set status = "+Status+",chk_status = "
					 +chk_Status+" where bill_no = '"+billNo+"'";
		try 
		{
			this.executeSql(sql,this.getConnection());
		} catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}		
	}
	
	public void deleteTransInfo(String billNo) throws Exception
	{
		String sql = "delete from ftrans_info where bill_no = '"+billNo+"'";
		try 
		{
			this.executeSql(sql,this.getConnection());
		} catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}		
	}
	
	public void updateChargeRec(String billNo,String valid_date,int Status,String note) throws Exception
	{
		// The note is ISO-encoded before storage, as in the other paynote and message columns.
		String sql = "update fcharge_rec set valid_date = '"+valid_date+"',"
					 +"payresult = "+Status+",paynote = '"
					 +SystemUtilEncoding.toISO(note)+"' where pk1 = '"
					 +billNo+"'";
		try 
		{
			this.executeSql(sql,this.getConnection());
		} catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}		
	}
	
	public void deleteChargeRec(String billNo) throws Exception
	{
		String sql = "delete from fcharge_rec where pk1 = '"+billNo+"'";
		try 
		{
			this.executeSql(sql,this.getConnection());
		} catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}	
	}
	
	/**
	 * Turns autocommit off on this connection, inserts two rows into test and rolls them back.
	 * Autocommit stays off afterwards.
	 */
	public boolean test() throws Exception
	{
		this.setAutoCommit(false);
		String sql = "insert into test values ('a','b','c')";
		this.executeSql(sql,this.getConnection());
		sql = "insert into test values ('a2','b2','c2')";
		this.executeSql(sql,this.getConnection());
		this.rollback();
		return true;
	}
	
	/**
	 * Returns the month number of end_date counted from begin_date, with begin_date's month as
	 * month 1. A begin_date on or after end_date gives 1. The first loop counts whole years, and
	 * the later loops count months on top of them. Example: from the 15th of January to the 20th
	 * of March one year later gives yy 1 and mm 2, so 12+2+1 = 15.
	 */
	public int getMonth(String begin_date,String end_date) throws Exception
	{
		int yy = -1,mm = -1;
		String date = begin_date;
		if(begin_date.compareTo(end_date)>=0)
		{
			return 1;
		}
		
		// The loop always runs at least once, so yy starting at -1 ends as the number of complete
		// years.
		while(date.compareTo(end_date)<=0)
		{
			date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd"));
			date = CalendarUtil.addMonth(date,12,"yyyy-MM-dd");
			yy++;
		}
		
		if(yy <=0)
		{
			date = begin_date;
			while(date.compareTo(end_date)<=0)
			{
				date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd"));
				date = CalendarUtil.addMonth(date,1,"yyyy-MM-dd");
				mm++;
			}
			return mm+1;
		}else
		{
			date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd"));
			date = CalendarUtil.addMonth(date,12*yy,"yyyy-MM-dd");
			while(date.compareTo(end_date)<=0)
			{
				date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd"));
				date = CalendarUtil.addMonth(date,1,"yyyy-MM-dd");
				mm++;
			}
			return 12*yy+mm+1;
		}
	}
	/**
	 * In yearly mode (mode other than 1), money is cut into twelve slices of money/12, rounded.
	 * Each slice is multiplied by the fftration of the FDivPercent band holding that month, for
	 * months month to month+11. Months without a band add 0. Example: money 120 with ratio 0.3 for
	 * all twelve months gives 12×3 = 36. In monthly mode, one lookup gives money×ratio.
	 */
	public double getFFTMoney(int month,String jgm,double money,int mode) throws Exception
	{
		String sql = "";
		double fftmoney = 0;
		if(mode!=1)
		{
			for(int i=0;i<12;i++)
			{
				sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm
						    +"') and period1 < "+month+" and period2 >="+month;
				CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
				if(cr != null && cr.getColValue("fftration")!=null)
				{
					fftmoney = Arith.add(fftmoney,Arith.mul(Arith.div(money,12,2),Double.parseDouble(cr.getColValue("fftration").toString().trim()),2),2);
				}
				month++;
			}
			return fftmoney;
		}else
		{
			sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm
			    +"') and period1 < "+month+" and period2 >="+month;
			CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
			if(cr.getColValue("fftration")!=null)
			{
				fftmoney = Arith.mul(money,Double.parseDouble(cr.getColValue("fftration").toString().trim()),2);
			}
			return fftmoney;
		}

	}
	/**
	 * Same as getFFTMoney but with the bankration column. AllInOne adds the two shares to cap the
	 * charge.
	 */
	public double getYHMoney(int month,String jgm,double money,int mode) throws Exception
	{
		String sql = "";
		double yhmoney = 0;
		if(mode!=1)
		{
			for(int i=0;i<12;i++)
			{
				sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm
						+"') and period1 < "+month+" and period2 >="+month;
				CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
				if(cr != null && cr.getColValue("bankration")!=null)
				{
					yhmoney = Arith.add(yhmoney,Arith.mul(Arith.div(money,12,2),Double.parseDouble(cr.getColValue("bankration").toString().trim()),2),2);
				}
				month++;
			}
		}else
		{
			sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm
					    +"') and period1 < "+month+" and period2 >="+month;
			CustomRow cr = this.executeQueryByPK(sql,this.getConnection());
			if(cr.getColValue("bankration")!=null)
			{
				yhmoney = Arith.mul(money,Double.parseDouble(cr.getColValue("bankration").toString().trim()),2);
			}
			
		}
		return yhmoney;
	}
	/**
	 * Returns the value2 column of fuser_info_bc, or "" when it is null.
	 */
	public String getDiscountMonth(String userId) throws Exception
	{
		String sql="select * from fuser_info_bc where user_id = '"+userId+"'";
		Object value2 = this.executeQueryByPK(sql, this.getConnection()).getColValue("value2");
		return value2 == null ? "" : value2.toString();
	}
	
	
	/**
	  * 插入到扣费黑名单表
	  * @throws Exception
	  */
	public void insertToChargeBlack(String userId,String today,String mbNum,double money,String reg_jgm,String jgm,String msg)throws Exception
	{
		String sql="select * from FCHARGE_BLACK where user_id ='"+userId+"'";
		CustomRow cr=this.executeQueryByPK(sql,this.getConnection());
		String sql1="";
		if(cr != null)
		{
			if(cr.getColValue("OPER_DATE").toString().equals(today))
			{
				sql1="update FCHARGE_BLACK set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = "+money
				+" where user_id ='"+userId+"'";
		
			}else
			{
				int operTime = Integer.parseInt(cr.getColValue("OPER_TIME").toString());
				operTime++;
				sql1="update FCHARGE_BLACK set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = "+money
				+",OPER_TIME = "+operTime+",OPER_DATE = '"+today
				+"' where user_id ='"+userId+"'";
			}
		}else
		{
			sql1="insert into FCHARGE_BLACK values"+
			"('"+userId+"','"+today+"',"+
			1+",'"+mbNum+"',"+money+",'"+reg_jgm+"','"+jgm+"','"+SystemUtilEncoding.toISO(msg)+"'"+
			")";
		}
		    try
		    {
		        this.executeSql(sql1,this.getConnection());
		    }
		    catch(Exception e)
		    {
		      throw new Exception(e.getMessage());
		    }	
	}
	
	/**
	  * 从扣费黑名单表删除记录
	  * @param userId
	  * @throws Exception
	  */
	public void deleteChargeBlack(String userId)throws Exception
	{
		// The delete runs only when a row exists, so a missing user is not an error.
		String sqls = "select * from FCHARGE_BLACK where user_id ='"
					 +userId+"'";
		CustomRow cr = this.executeQueryByPK(sqls,this.getConnection());
		if(cr != null)
		{
			String sql = "delete from FCHARGE_BLACK where user_id = '"+userId+"'";
			try 
			{
				this.executeSql(sql,this.getConnection());
			} catch (Exception e)
			{
				throw new Exception(e.getMessage());
			}	
		}
	}	
	
	/**
	  * 插入或更新FCHARGE_USE表记录
	  * @throws Exception
	  */
	public void insertToChargeUse(String userId,String today,String mbNum,double money,String reg_jgm,String jgm,String msg)throws Exception
	{
		String sql="select * from FCHARGE_USE where user_id ='"+userId+"'";
		CustomRow cr=this.executeQueryByPK(sql,this.getConnection());
		String sql1="";
		String endDate = CalendarUtil.addDate(today, "yyyy-MM-dd", global.getSysParaByint("FchargeLimitDays"));
		if(cr != null)
		{	
			if(CalendarUtil.compareDate(today, cr.getColValue("END_DATE").toString(), "yyyy-MM-dd")<=0)
			{
				sql1="update FCHARGE_USE set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = "+money
				+",OPER_DATE = '"+today+"' where user_id ='"+userId+"'";
			}else
			{
				sql1="update FCHARGE_USE set PAYNOTE = '"+SystemUtilEncoding.toISO(msg)+"',PAYMONEY = "+money
				+",OPER_DATE = '"+today+"',END_DATE = '"+endDate+"' where user_id ='"+userId+"'";
			}
			
		}else
		{
			sql1="insert into FCHARGE_USE values"+
			"('"+userId+"','"+today+"','"+mbNum+"',"+money+",'"+reg_jgm+"','"+jgm
			+"','"+SystemUtilEncoding.toISO(msg)+"','"+endDate+"'"+
			")";
		}
		    try
		    {
		        this.executeSql(sql1,this.getConnection());
		    }
		    catch(Exception e)
		    {
		      throw new Exception(e.getMessage());
		    }	
	}
	
	/**
	  * 从FCHARGE_USE表删除记录
	  * @param userId
	  * @throws Exception
	  */
	public void deleteChargeUse(String userId)throws Exception
	{
		// As in deleteChargeBlack, the row is looked up first and deleted only when present.
		String sqls = "select * from FCHARGE_USE where user_id ='"
					 +userId+"'";
		CustomRow cr = this.executeQueryByPK(sqls,this.getConnection());
		if(cr != null)
		{
			String sql = "delete from FCHARGE_USE where user_id = '"+userId+"'";
			try 
			{
				this.executeSql(sql,this.getConnection());
			} catch (Exception e)
			{
				throw new Exception(e.getMessage());
			}	
		}
	}	
}
