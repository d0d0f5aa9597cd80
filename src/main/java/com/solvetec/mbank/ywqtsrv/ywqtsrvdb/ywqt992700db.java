/*
 * Reads charge records and active user rows over the given connection. getChargeRecAllMsg builds a
 * filtered query over fcharge_rec, and getChargeRecOneLineMsg turns each returned row into a map
 * keyed by camel-case names. User lookups by mobile number or by user id accept only rows whose
 * status starts with '0', and they throw MBException when no row matches.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ywqt992700db extends BaseDatabase {
	
	/**
	 * Shared result map that every getChargeRecOneLineMsg call clears and refills, so a map a
	 * caller got earlier is overwritten by the next call.
	 */
	HashMap hm = new HashMap();
	
	public ywqt992700db(Connection conn)
	{
		super(conn);
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
		
	public List getChargeRecAllMsg(String userId,String mobileNum,String operDate,String jgm) throws SQLException,MBException {
		// "Where 1=1" lets each optional filter be appended the same way with " and ...". An
		// argument that is blank after trimming adds no filter, and a null argument throws
		// NullPointerException at trim.
		String sql = "Select * from fcharge_rec Where 1=1";
		if(!"".equals(operDate.trim()))
			sql += " and oper_date = '"+escapeSql(operDate)+"' ";
		if(!"".equals(userId.trim()))
			sql += " and user_id = '"+escapeSql(userId)+"' ";
		if(!"".equals(mobileNum.trim()))
			sql += " and mb_number = '"+escapeSql(mobileNum)+"' ";
		ywqtPubFunc pubfunc = new ywqtPubFunc(getConnection());
		// Appends the clause that ywqtPubFunc returns for jgm, which has to come before the "
		// order by" suffix.
		sql += pubfunc.getSqlWhereUserIdByJgm(jgm);
		sql += " order by oper_date";
		List list = executeQueryByList(sql,getConnection());
		// An empty result is returned as null rather than as an empty list.
		if(list.size()!=0&&list!=null)
			return list;
		else
			return null;
	}	
	public HashMap getChargeRecOneLineMsg(Object object){
		// The object must be a CustomRow, such as an element of the list from getChargeRecAllMsg;
		// anything else makes the cast throw ClassCastException.
		hm.clear();
		CustomRow cr = (CustomRow)object;
		hm.put("operDate", cr.getColValue("oper_date"));
		hm.put("operTime", cr.getColValue("oper_time"));
		hm.put("userId", cr.getColValue("user_id"));	
		hm.put("mobileNum", cr.getColValue("mb_number"));
		hm.put("userStat", cr.getColValue("user_stat"));
		hm.put("userAcct", cr.getColValue("user_acct"));
		hm.put("paymoney", cr.getColValue("paymoney"));
		hm.put("validDate", cr.getColValue("valid_date"));
		hm.put("payResult", cr.getColValue("payresult"));		
		hm.put("payNote", cr.getColValue("paynote"));		
		
		return hm;
	}
	
	public CustomRow getUserInfo(String mobileNum) throws Exception {
		// substr(status,1,1) = '0' keeps only users whose status starts with 0, and a miss throws
		// MBException code "2086" instead of returning null.
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and mb_num = '"+escapeSql(mobileNum)+"'";
		CustomRow cr = executeQueryByPK(strSql);
		if(cr == null)
			throw new MBException(1,"2086","",getConnection());
		return cr;
	}	

	public CustomRow getUserInfoById(String userId) throws Exception {
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and user_id ='"+escapeSql(userId)+"'";
		CustomRow cr = executeQueryByPK(strSql);
		if(cr == null)
			throw new MBException(1,"2086","",getConnection());
		return cr;
	}	
}
