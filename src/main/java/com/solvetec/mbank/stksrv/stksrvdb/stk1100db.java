/*
 * Wraps a JDBC connection in the shared database base class and adds no operations of its own.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;

public class stk1100db extends BaseDatabase
{	
	public stk1100db(Connection conn)
	{
		super(conn);
	}
	
}
