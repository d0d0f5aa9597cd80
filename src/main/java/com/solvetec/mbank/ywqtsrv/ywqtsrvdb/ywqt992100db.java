/*
 * Queries fuser_info for user records and fuser_info_bc for the discount and khjl columns, by user
 * id, mobile number or a user-id subquery. getUserAllInfo only builds a "select user_id" statement
 * with optional equality filters, and its text fits inside the "user_id in(...)" clause of
 * getUserInfoInUserId and getUserInfoBc. Rows come back as CustomRow objects, and the two
 * Object-taking methods copy fixed columns of one row into a new HashMap. The single-row lookups
 * and getUserInfoInUserId throw MBException with code 2086 when nothing matches, while
 * getUserInfoBc returns null instead.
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

public class ywqt992100db extends BaseDatabase{

	public ywqt992100db(Connection conn) {
		super(conn);
	}
	
	/**
	 * Returns SQL text without running it. Every argument must be non-null because trim is called
	 * on it, and a blank one adds no filter. For example, user_id "" and mb_num "555" give "select
	 * user_id from fuser_info where 1 = 1  AND mb_num = '555'". The "1 = 1" lets each optional
	 * clause start with AND.
	 */
	public String getUserAllInfo(String user_id,String mb_num,String idcard_num,String mbs_num,String reg_jgm)throws Exception {
		String sql = "select user_id from fuser_info where 1 = 1 ";
		if(!"".equals(user_id.trim())){
			sql +=" AND user_id = '"+escapeSql(user_id)+"'";
		}
		if(!"".equals(mb_num.trim())){
			sql +=" AND mb_num = '"+escapeSql(mb_num)+"'";
		}
		if(!"".equals(idcard_num.trim())){
			sql +=" AND idcard_num = '"+escapeSql(idcard_num)+"'";
		}
		if(!"".equals(mbs_num.trim())){
			sql +=" AND mbs_num = '"+escapeSql(mbs_num)+"'";
		}
		if(!"".equals(reg_jgm.trim())){
			sql +=" AND reg_jgm = '"+escapeSql(reg_jgm)+"'";
		}
		
		return sql;
	}
	/**
	 * The argument is placed into the IN list unchanged, so it must already be a valid subquery or
	 * value list, such as getUserAllInfo's output. A null or empty result throws code 2086 instead
	 * of returning an empty list.
	 */
	public List getUserInfoInUserId(String sql)throws SQLException,MBException {
		String strSql = "select * from fuser_info where  user_id in("+sql+")";
		List list = null;
		list = executeQueryByList(strSql,getConnection());
		if(list == null || list.size() == 0){
			throw new MBException(1,"2086","",getConnection());
		}
		return list;
	}
	
	/**
	 * executeQueryByPK yields one row or null, and null is turned into code 2086. No status
	 * condition is applied here, unlike the same-named lookups in the sibling classes.
	 */
	public CustomRow getUserInfo(String mobileNum)throws Exception {
		String strSql = "select * from fuser_info where  mb_num = '"+escapeSql(mobileNum)+"'";
		 CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2086","",getConnection());
		 }
		return cr;
	}
	/**
	 * Same not-found handling as the mobile-number lookup, keyed on user_id.
	 */
	public CustomRow getUserInfoById(String userId)throws Exception {
		String strSql = "select * from fuser_info where  user_id ='"+escapeSql(userId)+"'";
		CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2086","",getConnection());
		 }
		return cr;
	}
	
	/**
	 * The argument must be a CustomRow, such as an element of getUserInfoBc's list, or the cast
	 * throws ClassCastException.
	 */
	public HashMap getKhjlByUserIdForUserInfoBc(Object object) {
		CustomRow cr = (CustomRow)object;
		HashMap hm_user = new HashMap();		
		
			hm_user.put("discount", cr.getColValue("discount"));
			hm_user.put("khjl",  cr.getColValue("khjl"));
		return hm_user;
	}

	/**
	 * Overloads getUserInfo by parameter type: this version runs no query and copies fifteen
	 * columns under keys equal to their column names.
	 */
	public HashMap getUserInfo(Object object) {
		CustomRow cr = (CustomRow)object;
		HashMap hm_user = new HashMap();
		
			hm_user.put("user_id", cr.getColValue("user_id"));
			hm_user.put("user_name", cr.getColValue("user_name"));
			hm_user.put("jgm", cr.getColValue("jgm"));
			hm_user.put("idcard_type", cr.getColValue("idcard_type"));
			hm_user.put("idcard_num", cr.getColValue("idcard_num"));
			hm_user.put("mb_num", cr.getColValue("mb_num"));
			hm_user.put("mb_type", cr.getColValue("mb_type"));
			hm_user.put("mbs_num",cr.getColValue("mbs_num"));
			hm_user.put("address", cr.getColValue("address"));
			hm_user.put("zipcode", cr.getColValue("zipcode"));
			hm_user.put("status", cr.getColValue("status"));
			hm_user.put("reg_date", cr.getColValue("reg_date"));
			hm_user.put("valid_date", cr.getColValue("valid_date"));
			hm_user.put("close_date", cr.getColValue("close_date"));
			hm_user.put("reg_jgm", cr.getColValue("reg_jgm"));
		
		return hm_user;
	}
	/**
	 * An empty result returns null rather than throwing, so callers must check for null before
	 * iterating.
	 */
	public List getUserInfoBc(String sql)throws SQLException {
		String sqlStr = "select discount,khjl from fuser_info_bc where user_id in("+sql+")";
		List list = executeQueryByList(sqlStr,getConnection()); 
		if(list == null || list.size() == 0){
			return null;
		}else{
			return list;
		}		
	}
    
  
	
}
