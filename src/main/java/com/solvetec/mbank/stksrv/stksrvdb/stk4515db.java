/*
 * Database helper bound to a connection through BaseDatabase, with no queries of its own.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;

public class stk4515db extends BaseDatabase {
	int errNum =99;

	public stk4515db(Connection conn){
		super(conn);
	}
}
