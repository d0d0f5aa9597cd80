/*
 * Reads active account registrations from facct_reg and user rows from fuser_info.
 * getAcctRegAllMsg builds a filtered query, appends the restriction that ywqtPubFunc derives from
 * jgm, and returns the rows or null. getAcctRegOneLineMsg turns one of those rows into a map with
 * camelCase keys. The user lookups match only rows whose status begins with '0' and throw
 * MBException code 2086 otherwise.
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

public class ywqt992200db extends BaseDatabase{

	public ywqt992200db(Connection conn) {
		super(conn);
	}
	/**
	 * getAcctRegOneLineMsg clears and refills this same instance on every call. A caller that
	 * keeps an earlier result will see it overwritten by the next call on this object.
	 */
	HashMap hm = new HashMap();
	
    /**
     * The rows are always limited to status=1 and acct_idx=1. Each argument except jgm must be
     * non-null for trim, and blank ones are skipped. jgm is not compared directly. Its clause,
     * from getSqlWhereUserIdByJgm, goes between the filters and "order by user_id", so that clause
     * must be empty or begin with its own connector.
     */
    public List getAcctRegAllMsg(String userId,String acctType,String account,String accountName,String mbNumber,String jgm)throws SQLException,MBException {
		String strSql = "select * from facct_reg where status=1 and acct_idx = 1 ";
		if(!"".equals(userId.trim()))
		{
			strSql +=" and user_id='"+escapeSql(userId)+"'";
		}
		if(!"".equals(mbNumber.trim()))
		{
			strSql +=" and mb_num='"+escapeSql(mbNumber)+"'";
		}
		if(!"".equals(account.trim()))
		{
			strSql +=" and account='"+escapeSql(account)+"'";
		}
		if(!"".equals(accountName.trim()))
		{
			strSql +=" and acct_name='"+escapeSql(accountName)+"'";
		}
		if(!"".equals(acctType.trim()))
		{
			strSql +=" and acct_type='"+escapeSql(acctType)+"'";
		}
		ywqtPubFunc pubFunc = new ywqtPubFunc(getConnection());
		
		strSql +=pubFunc.getSqlWhereUserIdByJgm(jgm)+"  order by user_id";	
		List list = null;
		list = executeQueryByList(strSql,getConnection()); 
		// No rows gives null, not an empty list.
		if(list == null || list.size() == 0){
			return null;
		}else{
			return list;
		}		 	 
	}
     
    /**
     * Column names are renamed, for example acct_name becomes accountName and mb_num becomes
     * mobileNum.
     */
    public HashMap getAcctRegOneLineMsg(Object object)
    {
    	hm.clear();
    	CustomRow cr = (CustomRow)object;
    	hm.put("userId", cr.getColValue("user_id"));
    	hm.put("mobileNum", cr.getColValue("mb_num"));
    	hm.put("account", cr.getColValue("account"));
    	hm.put("accountName", cr.getColValue("acct_name"));
    	hm.put("accountType", cr.getColValue("acct_type"));
    	hm.put("accountIdx", cr.getColValue("acct_idx"));
    	hm.put("status", cr.getColValue("status"));	
    	return hm;
    }
    
    /**
     * substr(status,1,1) = '0' compares the first character only, so a status of "01" matches and
     * "10" does not.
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
	 * Same status rule and not-found code as the mobile lookup, keyed on user_id.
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
