/*
 * Reads function-control rows from ffunc_ctl and active user rows from fuser_info. getFuncCtls
 * returns rows with status '1', filtered by optional user, mobile and tran_code values and by the
 * ywqtPubFunc clause for jgm, ordered by valid_date. getFuncTypeCnt counts a user's status-1 rows
 * whose tran_code is not '9999'. The user lookups require a status starting with '0' and throw
 * code 2086.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class ywqt992300db extends BaseDatabase{
	public ywqt992300db(Connection conn) {
		super(conn);
	}
	/**
	 * FuncCode is compared against tran_code. The list from executeQueryByList is returned as-is,
	 * with no null or empty check, unlike getAcctRegAllMsg. Every argument must be non-null for
	 * trim.
	 */
	public List getFuncCtls(String userId,String mbNumber,String FuncCode ,String jgm)throws Exception {
		String strSql = "select * from ffunc_ctl where 1=1 and status = '1' ";
		if(!"".equals(userId.trim()))
		{
			strSql +=" and user_id='"+escapeSql(userId)+"' ";
		}
		if(!"".equals(mbNumber.trim()))
		{
			strSql +=" and mb_num='"+escapeSql(mbNumber)+"'";
		}
		if(!"".equals(FuncCode.trim()))
		{
			strSql +=" and tran_code='"+escapeSql(FuncCode)+"'";
		}
		ywqtPubFunc pubFunc = new ywqtPubFunc(getConnection());
		strSql +=pubFunc.getSqlWhereUserIdByJgm(jgm)+"  order by valid_date";
		List list = executeQueryByList(strSql,getConnection()); 
		return list;
	}
	
	public CustomRow getUserInfo(String mobileNum)throws Exception {
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and mb_num = '"+escapeSql(mobileNum)+"'";
		 CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2086","",getConnection());
		 }
		return cr;
	}
	public CustomRow getUserInfoById(String userId)throws Exception {
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and user_id ='"+escapeSql(userId)+"'";
		CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2086","",getConnection());
		 }
		return cr;
	}
	
	/**
	 * Only userId appears in the query. The count is read from the alias c and parsed as an int.
	 * For example, three matching rows give 3, and a null row gives 0.
	 */
	public int getFuncTypeCnt(String jgm,int iType,String userId)throws Exception {
		String sqlUser = "select count(*) as c from ffunc_ctl where user_id='"+escapeSql(userId)+"' and status=1 and tran_code not in ('"+"9999"+"')";
			
			CustomRow cr = executeQueryByPK(sqlUser, getConnection());
			int count = 0;
			if(cr != null){
				count = Integer.parseInt(cr.getColValue("c").toString());
			}
			return count;   
	}
}
