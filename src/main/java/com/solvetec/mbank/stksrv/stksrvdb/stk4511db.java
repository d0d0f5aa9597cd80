/*
 * Supports a balance inquiry kept in finq_balance. It resolves an account number from a user and
 * account index, checks that a matching inquiry exists and is in an allowed status, and records
 * its outcome. checkUserInq only reads and updateUserInqInfo only writes. Both pick the inquiry by
 * the same five columns: user_id, mb_num, acct_idx, account and inq_date.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk4511db extends BaseDatabase{

	public stk4511db(Connection conn){
		super(conn);
	}
	/**
	 * Unlike the other lookups here, a missing active account returns null rather than throwing,
	 * so callers must check for null. acct_idx is placed in the SQL unquoted.
	 */
	public String getUserAccount(String user_id,String acct_idx) throws Exception{
		String sql = "select * from facct_reg where user_id = '"+user_id+"' and acct_idx = "+acct_idx+" and status= 1 ";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr ==null) return null;
		return cr.getColValue("account").toString();
	}
	public void updateUserInqInfo(String user_id, String mb_num, String account,String acct_idx, String inq_date,String status) throws Exception{
		// Sets the given status, result 1 and rec_date on every row matching the five key columns.
		// rec_date is today's date as yyyy-MM-dd from the system clock, and acct_idx is compared
		// as a quoted string. A failed write raises 5000.
		String sql = "update finq_balance set status ='"+escapeSql(status)+"', result = 1, rec_date = '"+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd")+"' where user_id = '" + escapeSql(user_id) + "' and mb_num = '" + escapeSql(mb_num) + "'"+
						"and acct_idx = '"+escapeSql(acct_idx)+"'  and account = '" + escapeSql(account) + "' and inq_date = '"+escapeSql(inq_date)+"'";
		if(!executeSql(sql, getConnection())){
			throw new MBException(5,"5000","",getConnection());
		}
	}
	public void checkUserInq(String user_id, String mb_num, String account,String acct_idx, String inq_date) throws Exception{
        // Only rows with inq_status 0 are considered.
        String sql = "select * from finq_balance where user_id = '" + escapeSql(user_id) + "' and mb_num = '" + escapeSql(mb_num) + "' and acct_idx = '"+escapeSql(acct_idx)+"' and account = '" + escapeSql(account) + "' and inq_date = '"+escapeSql(inq_date)+"'  and inq_status=0 ";
        CustomRow cr = executeQueryByPK(sql, getConnection());
        // No such row raises 1084, status 2 raises 1085 and status 3 raises 1086. Any other status
        // returns normally.
        if(cr==null)throw new MBException(1,"1084","",getConnection());
        if("2".equals(cr.getColValue("status").toString())) throw new MBException(1,"1085","",getConnection());
        if("3".equals(cr.getColValue("status").toString())) throw new MBException(1,"1086","",getConnection());
	}
}
