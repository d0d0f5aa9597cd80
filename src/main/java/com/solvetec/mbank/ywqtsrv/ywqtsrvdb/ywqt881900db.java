/*
 * Holds a connection through BaseDatabase and declares no queries of its own.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;

public class ywqt881900db extends BaseDatabase {
	public ywqt881900db(Connection conn) {
		super(conn);
	}
	
}
