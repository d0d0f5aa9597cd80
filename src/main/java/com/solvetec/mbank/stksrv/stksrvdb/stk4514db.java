/*
 * Loan-check counterpart of the balance inquiry, working on floan_check through bound ?
 * parameters. checkUserLoanCheck verifies that a matching record exists, and updateUserLoanInfo
 * writes a new status and record date for it.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;

public class stk4514db extends BaseDatabase {

	public stk4514db(Connection conn){
		super(conn);
	}
	
	public void updateUserLoanInfo(String user_id, String mb_num,String account, String inq_date,String status) throws Exception{
		String sql = "update floan_check set status = ?,rec_date = ? where user_id = ? and mb_num = ? and account = ?"+
					 " and inq_date = ?";
		
		// status is parsed with Integer.valueOf, so a non-numeric string throws
		// NumberFormatException before any write. The array follows the placeholder order: status,
		// rec_date as today's yyyy-MM-dd, user_id, mb_num, account, inq_date.
		Object[] params = {Integer.valueOf(status),CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd"),user_id,mb_num,account,inq_date};
		// A false result from executeSql is reported as 5000.
		if(!executeSql(sql, params, getConnection())){
			throw new MBException(5,"5000","",getConnection());
		}
	}
	
	public void checkUserLoanCheck(String user_id, String mb_num, String account, String inq_date) throws Exception{
        String sql = "select * from floan_check where user_id = ? and mb_num = ? and account = ?"+
					 " and inq_date = ? and status=1";
        CustomRow cr = executeQueryByPK(sql, new Object[]{user_id,mb_num,account,inq_date}, getConnection());
        // No row with status 1 for these four keys raises 1088.
        if(cr==null)throw new MBException(1,"1088","",getConnection());

        if("2".equals(cr.getColValue("status").toString())) throw new MBException(1,"1089","",getConnection());

        if("3".equals(cr.getColValue("status").toString())) throw new MBException(1,"1090","",getConnection());
	}
}
