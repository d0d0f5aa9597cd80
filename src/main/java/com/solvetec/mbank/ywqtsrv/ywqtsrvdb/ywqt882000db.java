/*
 * Updates and inserts user authorization rows in fuser_auth from HashMap values. Database failures
 * are rethrown as MBException code "5000".
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;
import java.util.HashMap;

public class ywqt882000db extends BaseDatabase {

	public ywqt882000db(Connection conn) {
		
	}
	
	public void updateUserAuth(HashMap hm) throws Exception{
		String sql = "update fuser_auth set status=?,channelflag=? where user_id = ?";
		// status and channelflag are bound as raw map objects and may be null. user_id is
		// dereferenced, so it must be present.
		Object[] params = new Object[]{hm.get("status"),hm.get("channelflag"),hm.get("user_id").toString()};
		try{
			executeSql(sql, params, getConnection());
		}catch(Exception e){
			throw new MBException(5,"5000","",getConnection());
		}
	}

	public void insertUserAuth(HashMap hm) throws Exception{
		String sql = "Insert Into fuser_auth values (?,?,?,?,?,?,?,'','','')";
		// Seven bound values plus three literal empty strings fill ten columns. The channel flag
		// is read here under "CHANNELFLAG", uppercase, while updateUserAuth reads "channelflag".
		Object[] params = new Object[]{hm.get("pk1").toString(),hm.get("user_id").toString(),
				hm.get("open_date").toString(),hm.get("close_date").toString(),hm.get("user_type"),
				hm.get("status"),hm.get("CHANNELFLAG")};
		Connection conn = getConnection();
		try{
			executeSql(sql, params, conn);
		}catch(Exception e){
			throw new MBException(5,"5000","",getConnection());
		}
	}
}
