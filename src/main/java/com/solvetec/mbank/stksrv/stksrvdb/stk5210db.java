package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;

public class stk5210db extends BaseDatabase {
	public stk5210db(Connection conn) {
		super(conn);
	}
	
	public Object getLoanInfo(String loanId)throws Exception{
		String sql = "select * from floan_rec where bill_no = '"+(loanId == null ? null : loanId.replace("'", "''"))+"'";
		return executeQueryByPK(sql, getConnection());
	}

}
