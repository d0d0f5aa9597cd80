/*
 * Fetches the floan_rec row for a bill number and returns whatever executeQueryByPK gives, typed
 * as Object, so a missing loan is not turned into an error here.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk5210db extends BaseDatabase {
	public stk5210db(Connection conn) {
		super(conn);
	}
	
	public Object getLoanInfo(String loanId)throws Exception{
		String sql = "select * from floan_rec where bill_no = '"+escapeSql(loanId)+"'";
		return executeQueryByPK(sql, getConnection());
	}

}
