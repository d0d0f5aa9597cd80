/*
 * Looks up an active user's status fields by mobile number, reads a transaction's mobile number,
 * code and status by bill number, and rewrites that transaction's status. String values are quoted
 * through escapeSql and the status through sqlNumber, so a non-numeric status fails before any SQL
 * runs.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class ywqt992800db extends BaseDatabase {
	
	public ywqt992800db(Connection conn)
	{
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	// Renders the value as a numeric SQL literal
	private static String sqlNumber(String value) throws SQLException {
		// A null value becomes the SQL null literal.
		if (value == null)
			return "null";
		try {
			// Trims and parses as BigDecimal, so " 01 " renders as 1 and "1e2" as 100; anything
			// unparseable becomes an SQLException.
			return new java.math.BigDecimal(value.trim()).toPlainString();
		} catch (NumberFormatException e) {
			throw new SQLException("Invalid numeric value: " + value);
		}
	}
	
	public HashMap getUserInfo(String moblileNo) throws Exception{
		HashMap hs = new HashMap();
		String sql = "Select * from fuser_info where mb_num='"+escapeSql(moblileNo)+"' and substr(status,1,1) =  '0'";
		CustomRow cr = executeQueryByPK(sql,getConnection());
		// Unlike getAllTransInfoByBillNo, a missing user throws MBException code "2050" with the
		// mobile number as its detail.
		if(cr==null)
			throw new MBException(1,"2050",moblileNo,getConnection());	
		hs.put("userStatus", cr.getColValue("status"));
		hs.put("user_id", cr.getColValue("user_id"));
		hs.put("mb_type", cr.getColValue("mb_type"));
		hs.put("reg_jgm", cr.getColValue("reg_jgm"));		
		
		return hs;
	}
		
	public HashMap getAllTransInfoByBillNo(String billNo) throws SQLException{
		String sql = "Select * from ftrans_info where bill_no='"+escapeSql(billNo)+"'";
		CustomRow cr = executeQueryByPK(sql,getConnection());
		if(cr==null)
			return null;
		HashMap hm = new HashMap();
		hm.put("MobileNo", cr.getColValue("mb_num"));		
		hm.put("tranCode", cr.getColValue("tran_code"));
		hm.put("status", cr.getColValue("status"));
		
		return hm;	
	}	
	
	public void updateTransInfoStatus(String billNo, String status) throws Exception{
		String sql = "update ftrans_info set status = " + sqlNumber(status) + "  where bill_no = '" + escapeSql(billNo) + "' ";
		boolean result = executeSql(sql,getConnection());
		// A false result from executeSql is reported as MBException code "5000".
		if (!result)
			throw new MBException(5,"5000", "", getConnection());
	}
	
}
