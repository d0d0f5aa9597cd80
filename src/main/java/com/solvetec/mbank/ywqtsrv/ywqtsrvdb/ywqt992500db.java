/*
 * Reads bill types from fbill_type, checks ffunc_ctl for an active tran_code '2210' entry, and
 * reads active user rows. getFbillRec filters by user_code and mobile number plus the ywqtPubFunc
 * clause for jgm. getFbillInfo lists status-'1' bill types for one jgm. funcFeeStatus and
 * getFbillInfo signal absence with MBException code 1008. The user lookups here use code 2022, not
 * the 2086 used by sibling classes.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class ywqt992500db extends BaseDatabase{

	public ywqt992500db(Connection conn) {
		super(conn);
	}
	
	/**
	 * userId is compared against the user_code column, not user_id. Blank filters are skipped,
	 * arguments must be non-null, and the result is returned without a null or empty check.
	 */
	public List getFbillRec(String userId ,String mbNumber,String jgm)throws Exception {
		
		String strSql = "select * from fbill_type where 1=1 ";
		if(!"".equals(userId.trim()))
		{
			strSql +=" and user_code ='"+escapeSql(userId)+"' ";
		}
		if(!"".equals(mbNumber.trim()))
		{
			strSql +=" and mb_num='"+escapeSql(mbNumber)+"'";
		}
		ywqtPubFunc pubFunc = new ywqtPubFunc(getConnection());
		strSql +=pubFunc.getSqlWhereUserIdByJgm(jgm)+"  order by valid_date";
		List list = executeQueryByList(strSql,getConnection()); 
		return list;
	}
	
	
	/**
	 * Only rows whose status starts with '0' match. Not found throws code 2022.
	 */
	public CustomRow getUserInfo(String mobileNum)throws Exception {
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and mb_num = '"+escapeSql(mobileNum)+"'";
		 CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2022","",getConnection());
		 }
		return cr;
	}
	public CustomRow getUserInfoById(String userId)throws Exception {
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and user_id ='"+escapeSql(userId)+"'";
		CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2022","",getConnection());
		 }
		return cr;
	}

	/**
	 * Acts as a guard with no return value: it completes normally only when the user has a status
	 * '1' row with tran_code '2210', and otherwise throws code 1008.
	 */
	public void funcFeeStatus(String userId) throws Exception {
		String strSql = "select * from ffunc_ctl where user_id ='"+escapeSql(userId)+"' and status = '1' and tran_code = '2210'";
		CustomRow cr = executeQueryByPK(strSql);
		 if(cr == null){
			 throw new MBException(1, "1008","",getConnection());
		 }		
	}
	/**
	 * An empty list throws code 1008, so a returned list holds at least one row.
	 */
	public List getFbillInfo(String jgm)
			throws Exception {
		 List list = null;
		String strSql = "select * from fbill_type where jgm ='"+escapeSql(jgm)+"' and status = '1' ";
		list = executeQueryByList(strSql,getConnection());
		 if(list.size() == 0){
			 throw new MBException(1, "1008","",getConnection());
		 }		
		return list;
	}	
}
