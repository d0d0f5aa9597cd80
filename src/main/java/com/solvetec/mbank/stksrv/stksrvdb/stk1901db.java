/*
 * Looks up the auth_code stored in fuser_info_bc for a user and returns it as a string.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;

/**
 * 修改手机验证状态类数据库操作
 * 
 */
public class stk1901db extends BaseDatabase
{	
	
	public stk1901db(Connection conn)
	{
		super(conn);
	}

	/**
     * 获取机构验证通道
     * @param user_id
     * @return auth_code
     */
	public String getAuth_Code(String user_id)throws Exception, MBException{
		String sql = "select * from fuser_info_bc where user_id ='"+user_id+"'";
		// The row is fetched with select *, and only auth_code is read. A null auth_code would
		// make toString throw.
		CustomRow cr = this.executeQueryByPK(sql,getConnection());
		
		return cr.getColValue("auth_code").toString();
	}
	

}
