/*
 * Queries password change records from fpwd_chg_rec and active users from fuser_info.
 * getPwdChgRecAllMsg adds a filter for each non-null, non-blank argument: user id and mobile
 * number as quoted strings, password type and operation type as numeric literals, and the date
 * after ywqtPubFunc reformats it. It then appends the jgm clause and orders the rows by oper_date.
 * User lookups throw MBException when no active row matches.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ywqt993000db extends BaseDatabase {
	
	HashMap hm = new HashMap();
	
	public ywqt993000db(Connection conn)
	{
		super(conn);
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	// Renders the value as a numeric SQL literal
	private static String sqlNumber(String value) throws SQLException {
		if (value == null)
			return "null";
		try {
			return new java.math.BigDecimal(value.trim()).toPlainString();
		} catch (NumberFormatException e) {
			throw new SQLException("Invalid numeric value: " + value);
		}
	}
	
	public List getPwdChgRecAllMsg(String userId,String mobileNum,String sPWDType, String sOperType, String sTranDate,String jgm) throws SQLException,MBException {
		// Created first because both the date reformatting and the jgm clause depend on it.
		ywqtPubFunc pubfunc = new ywqtPubFunc(getConnection());
		String sql = "Select * from fpwd_chg_rec Where 1=1";
		//user_id 
		if(userId!=null&&!"".equals(userId.trim()))
			sql += " and user_id='"+escapeSql(userId)+"'";
		//mb_num 
		if(mobileNum!=null&&!"".equals(mobileNum.trim()))
			sql += " and mb_num='"+escapeSql(mobileNum)+"'";
		//pwd_type
		if(sPWDType!=null&&!"".equals(sPWDType.trim()))
			sql += " and pwd_type="+sqlNumber(sPWDType);
		//oper_type
		if(sOperType!=null&&!"".equals(sOperType.trim()))
			sql += " and oper_type="+sqlNumber(sOperType);
		//oper_date
		if(sTranDate!=null&&!"".equals(sTranDate.trim())){
			// oper_date is matched against the value returned by getDateFormat1, not against the
			// raw input.
			sTranDate = pubfunc.getDateFormat1(sTranDate);
			sql += " and oper_date='"+escapeSql(sTranDate)+"'";
		}
		sql += pubfunc.getSqlWhereUserIdByJgm(jgm);
		sql += " order by oper_date";
		List list = executeQueryByList(sql,getConnection());
		// An empty result is returned as null.
		if(list.size()!=0&&list!=null)
			return list;
		else
			return null;
	}	
	
	public CustomRow getUserInfo(String mobileNum) throws Exception {
		// Only users whose status starts with '0' qualify, and a miss throws MBException code
		// "2086".
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and mb_num = '"+escapeSql(mobileNum)+"'";
		CustomRow cr = executeQueryByPK(strSql);
		if(cr == null)
			throw new MBException(1,"2086","",getConnection());
		return cr;
	}	
	
	public CustomRow getUserInfoById(String userId) throws Exception {
		// The same active-status rule and "2086" error apply as in the lookup by mobile number.
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and user_id ='"+escapeSql(userId)+"'";
		CustomRow cr = executeQueryByPK(strSql);
		if(cr == null)
			throw new MBException(1,"2086","",getConnection());
		return cr;
	}	
}
