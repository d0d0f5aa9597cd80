/*
 * Looks up active users in fuser_info and lists rows of frpt_lost_rec. getUserInfoByUserId returns
 * a small map with renamed keys, or an empty map when no user matches. getRptLostRec applies
 * optional user, mobile, oper_type and oper_date filters plus the ywqtPubFunc clause for jgm,
 * ordered by oper_date. The two CustomRow lookups throw MBException code 2086 when nothing
 * matches.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class ywqt992600db  extends BaseDatabase {

	public ywqt992600db(Connection conn) {
		super(conn);	
	}
	
	/**
	 * Both arguments must be non-null, and blank ones add no filter. With both blank, only the
	 * status condition remains. The method never returns null. Column names are renamed in the
	 * result: idcard_type becomes id_type and idcard_num becomes id_number.
	 */
	public HashMap getUserInfoByUserId(String userId,String mbNumber)throws SQLException {
		HashMap userHm = new HashMap();		
		String sql = "select * from fuser_info where 1=1 ";
		if(!"".equals(userId.trim())){
			sql += " and user_id='"+escapeSql(userId)+"'";
		}
		if(!"".equals(mbNumber.trim())){
			sql += " and mb_num='"+escapeSql(mbNumber)+"'";
		}
		sql += " and substr(status,1,1) = '0'";
		CustomRow cr = executeQueryByPK(sql,getConnection());
		if(cr == null){
			return userHm;
		}
			userHm.put("user_id", cr.getColValue("user_id"));
			userHm.put("user_name", cr.getColValue("user_name"));
			userHm.put("id_type", cr.getColValue("idcard_type"));
			userHm.put("id_number",cr.getColValue("idcard_num"));
		
		return userHm;
	}
	/**
	 * type maps to oper_type and tranDate to oper_date. Every argument must be non-null for trim.
	 * The list is returned without a null or empty check.
	 */
	public List getRptLostRec(String userId,String mbNumber,String type,String tranDate,String jgm)
		throws Exception {
		String strSql = "select * from frpt_lost_rec where (1=1) ";
		if(!"".equals(userId.trim())){
			strSql +=" and user_id='"+escapeSql(userId)+"'";
		}
		if(!"".equals(mbNumber.trim())){
			strSql +=" and mb_num='"+escapeSql(mbNumber)+"'";
		}
		if(!"".equals(type.trim())){
			strSql +=" and oper_type='"+escapeSql(type)+"'";
		}
		if(!"".equals(tranDate.trim())){
			strSql +=" and oper_date='"+escapeSql(tranDate)+"'";
		}
		ywqtPubFunc pubfunc = new ywqtPubFunc(getConnection());
		strSql += pubfunc.getSqlWhereUserIdByJgm(jgm)+(!"".equals(mbNumber.trim()) ? " and mb_num = '"+escapeSql(mbNumber)+"' " : "") +
				" order by oper_date";
		List list = executeQueryByList(strSql,getConnection());
		 
		return list;
	}
	
	/**
	 * Only rows whose status starts with '0' match. Not found throws code 2086.
	 */
	public CustomRow getUserInfo(String mobileNum)throws Exception {
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and mb_num = '"+escapeSql(mobileNum)+"'";
		 CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2086","",getConnection());
		 }
		return cr;
	}
	/**
	 * Same rule and code, keyed on user_id.
	 */
	public CustomRow getUserInfoById(String userId)throws Exception {
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and user_id ='"+escapeSql(userId)+"'";
		CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2086","",getConnection());
		 }
		return cr;
	}
	
}
