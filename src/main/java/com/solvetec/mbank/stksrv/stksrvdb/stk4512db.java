/*
 * Two lookups of active (status 1) facct_reg rows: user and account index to account number, and
 * user and account number to account name. Both report a missing row as MBException 1079.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;

public class stk4512db extends BaseDatabase {
	int errNum =99;
	public stk4512db(Connection conn){
		super(conn);
	}
	public String getAccount(String acctIdx,String user_id)throws Exception,MBException{
		// acctIdx is trimmed and parsed as a long before the query, so a non-numeric value fails
		// with NumberFormatException instead of 1079.
		String sql = " SELECT account  FROM facct_reg WHERE  user_id='"+user_id+"' AND acct_idx="+Long.parseLong(acctIdx.trim())+" AND  status=1   ";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr==null){
			throw new MBException(1,"1079","",getConnection());
		}
		return cr.getColValue("account").toString();
	}
	public static void main(String[] args) {
	}
	public String getAcctName(String user_id,String account)throws SQLException,MBException {
		String sql = "select acct_name from FACCT_REG where user_Id= '"+user_id+"'  and account='"+account+"' and status=1";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr==null){
			throw new MBException(1,"1079","",getConnection());
		}
		// The stored name is passed through SystemUtilEncoding.getGBK before it is returned.
		return (SystemUtilEncoding.getGBK(cr.getColValue("acct_name").toString()));		
	}
	
}
