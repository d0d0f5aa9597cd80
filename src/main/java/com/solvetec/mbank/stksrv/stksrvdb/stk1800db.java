/*
 * Clears the session and counter markers in fuser_info when a user logs out, and throws code 5000
 * if the update fails.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;

/**
 * 退出系统类数据库操作
 * 功能：更新用户的连接数
 *
 */
public class stk1800db extends BaseDatabase
{	
	int errNum = 99;
	public stk1800db(Connection conn)
	{
		super(conn);
	}
	
	public void updateUserCnt(String user_id) throws Exception
    {
		// Both sessionid and counterid are set to 0 for the one user.
		String sql = "update fuser_info set sessionid=0,counterid=0 where user_id='"+user_id+"'";
		boolean result = executeSql(sql,getConnection());
		if (!result){
			throw  new MBException(5, "5000","",getConnection());			
		}
    }

	
}
