/*
 * Checks and writes the rows behind user registration: duplicate checks count fuser_info rows
 * whose status starts with '0' by phone number, MBS number or ID card; limit and option checks
 * compare input with system parameters read through g; insert methods build literal SQL and throw
 * MBException code 5000 when executeSql returns false. g is built on the same connection the
 * constructor receives. The two change checks write a history row only when the current table has
 * no row matching every supplied field, so if they run after the matching row is stored they
 * record nothing.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.DateUtil;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class ywqt993100db extends BaseDatabase {

	public ywqt993100db(Connection conn) {
        super(conn);  
    }
	
	/**
	 * Instance initializers run after super(conn) returns, so getConnection() here sees whatever
	 * the base constructor set up.
	 */
	Global g = new Global(getConnection());       

	
	/**
	 * 判断手机号是否已注册
	 * @param MBNumber
	 * @return
	 * @throws Exception
	 */
	public boolean checkMBNumber(String MBNumber) throws Exception{
		String sql="";
		// Only rows whose status starts with '0' count; any count above zero returns false, so
		// true means the number is not yet registered.
		sql = "Select count(*) as c From fuser_info Where mb_num = '" + escapeSql(MBNumber) + "' and substr(status,1,1) = '0'";
		CustomRow cr = executeQueryByPK(sql,getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString())>0){
			return false;
		}						
		return true;
	}

	/**
	 * 判断签约MBS系统手机号是否已注册
	 * @param Mbs_number
	 * @return
	 * @throws Exception
	 */
	public boolean checkMbs_num(String Mbs_number) throws Exception{
		String sql;
		// Same rule as checkMBNumber, applied to the mbs_num column.
		sql = "Select count(*) as c From fuser_info Where mbs_num = '" + escapeSql(Mbs_number) + "' and substr(status,1,1) = '0'";
		CustomRow cr = executeQueryByPK(sql,getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString())>0){
			return false;
		}						
		return true;
	}
	
	/**
	 * MBS日终限额检查
	 * @param dayLimit
	 * @return
	 * @throws Exception
	 */
	public boolean checkLimit(String dayLimit) throws Exception{
		// A TranDayLimit value that is not numeric makes Double.parseDouble throw
		// NumberFormatException before any comparison.
		double bankLimt = Double.parseDouble(g.getSysParaByString("TranDayLimit"));
		// Everything from the first point onward is dropped, truncating rather than rounding:
		// "5000.99" becomes "5000". A value that starts with the point leaves an empty string,
		// which Double.parseDouble rejects.
		if(dayLimit.indexOf(".")!=-1){
			dayLimit = dayLimit.substring(0,dayLimit.indexOf("."));//去掉小数
		}
		//如果传过来的限额不大于银行正常的限额，则返回true，否则返回false
		return (Double.parseDouble(dayLimit)<=bankLimt);
	}

	/**
	 * 获取用户信息
	 * @param Mb_number
	 * @return
	 * @throws Exception
	 */
	public HashMap getUserInfo(String Mb_number) throws Exception{
		HashMap hmUser;
		String sql;
		// Looks up only rows whose status starts with '0'; a null row is turned into MBException
		// code 2060 carrying the number.
		sql = "Select status,user_id From fuser_info Where mb_num = '" + escapeSql(Mb_number) + "' and substr(status,1,1) = '0'";
		CustomRow cr = executeQueryByPK(sql,getConnection());
		if(cr==null){
			throw new MBException(1,"2060",Mb_number,getConnection());
		}
		hmUser = new HashMap();
		// The user_id column is returned under the key "userId", so callers must use that
		// spelling.
		hmUser.put("status",cr.getColValue("status").toString());
		hmUser.put("userId",cr.getColValue("user_id").toString());
		return hmUser;
	}


	public void insertUserInfo(HashMap hm) throws Exception{
		String sql="";
	  // Values are positional and must match the table's column order. Any absent key throws
	  // NullPointerException through toString(), except idcard_type and idcard_num, where
	  // String.valueOf stores the text "null". The last three values are fixed literals.
	  sql = "Insert Into fuser_info values ('" + escapeSql(hm.get("pk1").toString()) + "','" + escapeSql(hm.get("user_id").toString()) + "','" + 
	  escapeSql(hm.get("user_name").toString()) + "','" + escapeSql(hm.get("jgm").toString()) + "','" + escapeSql(String.valueOf(hm.get("idcard_type"))) + "','" + escapeSql(String.valueOf(hm.get("idcard_num"))) + "','" +
	  escapeSql(hm.get("mb_num").toString()) + "'," + Integer.parseInt(hm.get("mb_type").toString())  + ",'" + escapeSql(hm.get("mbs_num").toString()) + "','" + 
	  escapeSql(hm.get("address").toString()) + "','" + escapeSql(hm.get("reg_jgm").toString()) + "','" + escapeSql(hm.get("reg_date").toString()) + "','" + escapeSql(hm.get("valid_date").toString()) + "','" + 
	  escapeSql(hm.get("close_date").toString()) + "','" + escapeSql(hm.get("pay_pwd").toString()) + "','" + escapeSql(hm.get("zipcode").toString()) + "','" + escapeSql(hm.get("status").toString()) + "'," +
	  "0,1,'DAC')";

		Connection conn = this.getConnection();
		boolean result = executeSql(sql,conn);
		if(!result){
			throw new MBException(5,"5000","",this.getConnection());
		}
		if(result){
			// Runs only after a successful insert, keyed by the same user_id.
			g.updateUserInfoDac(hm.get("user_id").toString());//DAC更新
		}
	}

	
	public void insertUserInfoBC(HashMap hm) throws Exception{
		String sql;
		// discount, Deposit and Charge are parsed as doubles, so a non-numeric value throws before
		// the SQL runs; the trailing columns are filled with fixed empty and zero values.
		sql = "Insert Into fuser_info_bc values ('" + escapeSql(hm.get("pk1").toString()) + "','" + escapeSql(hm.get("user_id").toString()) + "','" + 
		  escapeSql(hm.get("user_name").toString()) + "','" + escapeSql(hm.get("mb_num").toString()) + "','" + escapeSql(hm.get("auth_code").toString()) + "'," + Double.parseDouble(hm.get("discount").toString())  + ",'" + 
		  escapeSql(hm.get("khjl").toString()) + "','" + escapeSql(hm.get("cor_userid").toString()) + "'," + Double.parseDouble(hm.get("Deposit").toString()) + "," + 
		  Double.parseDouble(hm.get("Charge").toString()) + ",'" + escapeSql(hm.get("oper_gy").toString()) + "','',0.00,0,'')";
		boolean result = executeSql(sql,getConnection());
		if(!result){
		    throw new MBException(5,"5000","",this.getConnection());
		}		
	}
	
	
	/**
	 * 增加用户功能权限
	 * @param hm
	 * @throws Exception
	 */
	public void insertFunc_ctl(HashMap hm) throws Exception{
		String sql="";
		// status is parsed as int and both limits as doubles, so a malformed number fails before
		// the insert; valid_date is quoted as text.
		sql = "Insert Into ffunc_ctl values('" + hm.get("pk1").toString() + "','" + hm.get("user_id").toString() + "','" + hm.get("mb_num").toString() + "','" +
		 hm.get("func_code").toString() + "'," + Integer.parseInt(hm.get("status").toString())  + "," + Double.parseDouble(hm.get("tran_limit").toString()) + "," +
		 Double.parseDouble(hm.get("day_limit").toString()) + ",'" + hm.get("valid_date").toString() + "')";
		boolean result = executeSql(sql,getConnection());
		if(!result){
			throw new MBException(5,"5000","",this.getConnection());
		}
	}	
	
	
	/**
	 * 增加帐户维护记录信息
	 * @param hm
	 * @throws Exception
	 */
	public void insertFAcct_Reg(HashMap hm) throws Exception{
		String sql="";
		// The column list is explicit, so column order does not matter here; note that reg_jgm is
		// filled from the oper_jgm key, not a reg_jgm key.
		sql = "Insert Into facct_reg(pk1,user_id,mb_num,acct_jgm,account,acct_name,alias,acct_type,acct_idx,status,reg_jgm,dac) values('" + 
		hm.get("pk1").toString() + "','" + hm.get("user_id").toString() + "','" + hm.get("mb_num").toString() + "','" + hm.get("acct_jgm").toString() + "','" +
		escapeSql(hm.get("account").toString()) + "','" + escapeSql(hm.get("acct_name").toString()) + "','" + escapeSql(hm.get("alias").toString()) + "'," + Integer.parseInt(hm.get("acct_type").toString())  + "," +  
		Integer.parseInt(hm.get("acct_idx").toString()) + "," + Integer.parseInt(hm.get("status").toString()) + ",'" + hm.get("oper_jgm").toString() + "','" + hm.get("dac").toString() + "')";
		boolean result = executeSql(sql,getConnection());
		if(!result){
			throw new MBException(5,"5000","",this.getConnection());
		}
		if(result){
			// Runs only once the insert has succeeded.
			result = g.updateDac(hm.get("user_id").toString());  //DAC更新	
		}
	}
	
	
	
	/**
	 * 最大人员数检查
	 * @return
	 * @throws Exception
	 */
	
	public boolean checkEmpCount() throws Exception{
		String empMax = g.getSysParaByString("MaxEmp");
		String sql;	
		// Counts rows whose first status character is '0' and fifth is '1'.
		sql ="select count(*) as c from fuser_info where substr(status,1,1) ='0' and substr(status,5,1) ='1'";
		CustomRow cr = executeQueryByPK(sql,getConnection());
		// Adds one for the user being added: with MaxEmp 50, a count of 49 gives 50, not above 50,
		// so true; a count of 50 gives 51 and returns false.
		return !(Integer.parseInt(cr.getColValue("c").toString())+1 > Integer.parseInt(empMax));	
	}	
		
	
	public boolean checkPayKind(String payKind) throws Exception{
		String payKindDb = g.getSysParaByString("PayKind");
		// Substring test, not an exact match: with PayKind "123", "2" and "23" both pass, and an
		// empty payKind always passes because indexOf("") is 0.
		if (payKindDb.indexOf(payKind) < 0){
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * 折扣不得低于系统参数FFTDiscount（允许0.005的误差）
	 */
	public boolean checkDiscount(double discount) throws Exception{
		String discountDb = g.getSysParaByString("FFTDiscount");
		// The 0.005 tolerance works like this: with FFTDiscount 0.8, 0.796 gives -0.004 and
		// passes, while 0.79 gives -0.01 and fails.
		if ((discount-Double.parseDouble(discountDb))<-0.005){
			return false;
		}
		return true;
	}
	
	
	
	
	/**
	 * 判断证件号码是否已注册
	 * @param IdType ， IdNumber
	 * @return
	 * @throws Exception
	 */
	public boolean checkIdcard(String IdType, String IdNumber) throws Exception{
		String sql;
		sql = "Select count(*) as c From fuser_info Where idcard_type = '" + escapeSql(IdType) + "'and idcard_num = '" + escapeSql(IdNumber) + "' and substr(status,1,1) = '0'";
		CustomRow cr = executeQueryByPK(sql,getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString())>0){
			return false;
		}
		return true;
	}
	
	
	/**
	 *是否支持按月缴费检查
	 * @param paykind
	 * @return
	 * @throws Exception
	 */
	public boolean checkSupportMonth(String paykind) throws Exception{
		String paykindDb = g.getSysParaByString("SupportMonth");
		// Only the pair SupportMonth "0" with paykind "1" is refused; every other combination
		// returns true.
		if (paykindDb.equals("0") && paykind.equals("1")){			
			return false;
		}
		return true;	
	}
	
	
	/**
	 *是否支持按年缴费检查
	 * @param paykind
	 * @return
	 * @throws Exception
	 */
	public boolean checkSupportYear(String paykind) throws Exception{
		String paykindDb = g.getSysParaByString("SupportYear");
		// Only the pair SupportYear "0" with paykind "2" is refused; every other combination
		// returns true.
		if (paykindDb.equals("0") && paykind.equals("2")){			
			return false;
		}
		return true;	
	}
	
	
	/**
	 * 维护功能控制明细：无记录时新增；状态为0时累计开通天数；状态为1时更新开通时间
	 */
	public boolean setFfuncCtlDeatail(HashMap hmCtl,String cur_Date) throws Exception
	{
		boolean result = false;
		String pk1 = "";
		String sql = "";
		CustomRow cr_user = null;
		CustomRow cr = null;
		long diffDays = 0;
		long openDays = 0;
		// The user row is read first because a new detail row copies its valid_date.
		sql = "SELECT * FROM fuser_info WHERE user_id = '" + escapeSql(String.valueOf(hmCtl.get("user_id"))) + "'";
		cr_user = executeQueryByPK(sql,getConnection());
		// tran_code is parsed as long, so a non-numeric code throws NumberFormatException before
		// the query runs.
		sql = "SELECT * FROM ffunc_control_detail WHERE user_id = '" + escapeSql(String.valueOf(hmCtl.get("user_id"))) + "' AND func_code = " + Long.parseLong(hmCtl.get("tran_code").toString());
		cr = executeQueryByPK(sql,getConnection());
		// A key is generated on every call but only used when a new row is inserted.
		pk1 = UuidGenerator.generate();
		if (cr == null)
		{
			sql = "INSERT INTO ffunc_control_detail VALUES('" + pk1 + "','" + escapeSql(String.valueOf(hmCtl.get("user_id"))) + "','" + escapeSql(String.valueOf(hmCtl.get("mb_num"))) + "'," +
				 Long.parseLong(hmCtl.get("tran_code").toString()) + "," + Integer.parseInt(hmCtl.get("status").toString()) + ",'" + cur_Date + "','" + cur_Date + "','" +
				 cur_Date + "','" + cr_user.getColValue("valid_date") + "',0,0,0)";
			result = executeSql(sql,getConnection());
			return result;
		}
		// Status 0 adds the days since opentime2 to the stored total instead of resetting it.
		if (Integer.parseInt(hmCtl.get("status").toString()) == 0)
		{
			diffDays = DateUtil.getDateDiff(cr.getColValue("opentime2").toString(),cur_Date);
			// A cur_Date earlier than opentime2 gives a negative difference; the method returns
			// false and leaves the row unchanged.
			if (diffDays < 0)
			{
				result = false;
				return result;
			}
			else
			{
				// For example, opentime2 ten days before cur_Date with days 5 stores 15.
				openDays = diffDays + Long.parseLong(cr.getColValue("days").toString());
				
				sql = "UPDATE ffunc_control_detail SET days = " + openDays + ",status = " + hmCtl.get("status") + " WHERE user_id = '" +
					 escapeSql(String.valueOf(hmCtl.get("user_id"))) + "' AND func_code = " + hmCtl.get("tran_code");
				result = executeSql(sql,getConnection());
				return result;
			}
		}
		else if (Integer.parseInt(hmCtl.get("status").toString()) == 1)
		{
			// Status 1 restarts the open period by moving opentime2 and nexttime to cur_Date; days
			// is kept, so the next status 0 call adds only the new period.
			sql = "UPDATE ffunc_control_detail SET opentime2 = '" + cur_Date + "',nexttime = '" + cur_Date +
				 "',status = " + hmCtl.get("status") + " WHERE user_id = '" + escapeSql(String.valueOf(hmCtl.get("user_id"))) + "' AND func_code = " +
				 hmCtl.get("tran_code");
			result = executeSql(sql,getConnection());
			return result;
		}
		else
		{
			// Any status other than 0 or 1 updates nothing when a row exists.
			return false;
		}
	}
	
	
	
	/**
	 * 变化帐户检查
	 * @param hm
	 * @throws Exception
	 */
	public void checkUserAcctChange(HashMap hm) throws Exception{
	
		String userId = escapeSql(hm.get("user_id").toString());
		String acctJgm = escapeSql(hm.get("acct_jgm").toString());
		String account = escapeSql(hm.get("account").toString());
		String acctName = escapeSql(hm.get("acct_name").toString());
		// The int round trip normalizes the numbers, so "07" becomes "7", and a non-numeric value
		// throws before any SQL runs.
		String status = String.valueOf(Integer.parseInt(hm.get("status").toString()));
		String acctType = String.valueOf(Integer.parseInt(hm.get("acct_type").toString()));
		String acctIdx = String.valueOf(Integer.parseInt(hm.get("acct_idx").toString()));
		String sOperJgm = escapeSql(hm.get("oper_jgm").toString());
		String alias = escapeSql(hm.get("alias").toString());
		String oper_gy1 = escapeSql(hm.get("oper_gy1").toString());
		String oper_gy2 = escapeSql(hm.get("oper_gy2").toString());
		String sql="";
		// Every stored field must match; a difference in any one, including alias or status,
		// counts as a change.
		sql = "select * from facct_reg where user_id = " + "'"+ userId + "'" +" and acct_jgm = " + "'" + acctJgm + "'" + " and account = " + "'" + account + "'" 
			+ " and acct_name = " + "'" + acctName + "'" +  " and alias = " + "'" + alias + "'" + "  and acct_type = " + acctType + " and acct_idx = " + acctIdx
			+ " and status = " + status;
		CustomRow crAcct = executeQueryByPK(sql,getConnection());
		String pk1 = "";
		pk1 = UuidGenerator.generate();
		// A history row is written only when no exact match exists; the date and time come from
		// two separate clock readings.
		if(crAcct==null){
			sql = "insert into facct_chg_rec values ('" + 
				pk1 + "','" + userId + "','" + CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd") + "','" + 
				CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss") + "','" + account + "','" + acctName + "','" + alias + "','" + 
				acctJgm + "'," + acctType + "," + acctIdx + "," + status + ",'" + sOperJgm + "','" + oper_gy1 + "','" + oper_gy2 + "')";
	    	if (!executeSql(sql,getConnection()))
	    	{
	    	    throw new MBException(5,"5000","",this.getConnection());
	    	}
		}//if
	}//checkUserAcctChange
	
	
	/**
	 * 变化功能检查
	 * @param hm
	 * @throws Exception
	 */

	public void checkUserFuncChange(HashMap hm) throws Exception{
	
		String pk1 = UuidGenerator.generate();
		String userId = escapeSql(hm.get("user_id").toString());
		String tranCode = escapeSql(hm.get("func_code").toString());
		double tranLimit = Double.parseDouble(hm.get("tran_limit").toString());
		double dayLimit =  Double.parseDouble(hm.get("day_limit").toString());
		String status = String.valueOf(Integer.parseInt(hm.get("status").toString()));
		String operJgm = escapeSql(hm.get("oper_jgm").toString());
		String oper_gy1 = escapeSql(hm.get("oper_gy1").toString());
		String oper_gy2 = escapeSql(hm.get("oper_gy2").toString());
		
		// The func_code value is compared with the tran_code column, and both limits are written
		// in Java double form, so 5000 appears as 5000.0.
		String sql = "select * from ffunc_ctl where user_id = " + "'"+ userId + "'" +" and tran_code = " + "'" + tranCode + "'" + " and status = " + status + " and tran_limit = " + tranLimit + " and day_limit = " + dayLimit + " ";
		
		CustomRow crUserFunc = executeQueryByPK(sql,getConnection());
		
		// The history row gets the current date and time plus the new values; when an identical
		// row exists, nothing is written and no exception is thrown.
		if(crUserFunc==null){  //功能权限表中没有相同的记录时，记录功能权限变化
			//插入ffunc_chg_rec表(功能权限变化表)
			sql = "insert into ffunc_chg_rec values ('" + 
				pk1 + "','" + userId + "','" + CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd") + "','" + 
				CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss") + "','" + tranCode + "'," + tranLimit + "," + dayLimit + "," + status + ",2,'" + operJgm + "','" + oper_gy1 + "','" + oper_gy2 + "')";
	    	if (!executeSql(sql,getConnection()))
	    	{
	    	    throw new MBException(5,"5000","",this.getConnection());
	    	}
		}//if
	}	
	
	/*
	*获取机构所属的分行号
	 */
	public String getGroupJgm(String _jgm) throws SQLException,MBException{
	    String sSql;
	    // Uses the one-argument executeQueryByPK, unlike the other methods, which pass
	    // getConnection().
	    sSql = "select groupjgm from fm_jgm where jgm='"+_jgm+"'";
	    CustomRow cr =  executeQueryByPK(sSql);
        // Returns groupjgm for the given jgm; a missing row throws MBException code 2077 instead
        // of returning null.
        if(cr!=null) return cr.getColValue("groupjgm").toString();
	    else throw new MBException(5,"2077","",this.getConnection());
	}
}
