/*
 * Returns loan check records from floan_check, filtered by each non-blank user id, mobile number,
 * account and inquiry date plus the jgm clause from ywqtPubFunc, ordered by inq_date.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ywqt992900db extends BaseDatabase {
	
	HashMap hm = new HashMap();
	
	public ywqt992900db(Connection conn)
	{
		super(conn);
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public List getLoanCheckAllMsg(String userId,String mobileNum,String sAccount, String sTranDate,String jgm) throws SQLException,MBException {
		String sql = "Select * from floan_check Where 1=1";
		// Each argument is trimmed only for the blank test, and the untrimmed value goes into the
		// SQL. A null argument throws NullPointerException here.
		if(!"".equals(userId.trim()))
			sql += " and user_id='"+escapeSql(userId)+"' ";
		if(!"".equals(mobileNum.trim()))
			sql += " and mb_num='"+escapeSql(mobileNum)+"'";
		if(!"".equals(sAccount.trim()))
			sql += " and account='"+escapeSql(sAccount)+"'";
		if(!"".equals(sTranDate.trim()))
			sql += " and inq_date='"+escapeSql(sTranDate)+"'";
		ywqtPubFunc pubfunc = new ywqtPubFunc(getConnection());
		sql += pubfunc.getSqlWhereUserIdByJgm(jgm);
		sql += " order by inq_date";
		List list = executeQueryByList(sql,getConnection());
		// Returns null when no rows match.
		if(list.size()!=0&&list!=null)
			return list;
		else
			return null;
	}

}
