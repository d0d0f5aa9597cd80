/*
 * Reads an active user's fuser_info row by mobile number and lists every bank account bound to
 * that user in facct_reg, in acct_idx order. getUserInfo matches only rows whose status starts
 * with 0 and raises MBException 2050 when none is found. Its map can supply the user_id that
 * getUserAllAcct takes.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

/**
 * Function 用户现有账户表
 */
public class ywqt990601db  extends BaseDatabase
{
	/**
	 * 构造函数
	 * @param conn
	 */
	public ywqt990601db(Connection conn)
	{
		super(conn);
	}
	int errNum= Integer.parseInt(ywqtCommand.RespCode_fail);
	
	private static String sqlText(String value)
	{
		// Doubles single quotes for use inside SQL literals; a null argument becomes the text
		// null.
		return String.valueOf(value).replace("'", "''");
	}
	

	/**
	 * 取出该用户信息
	 * @param mb_num 手机号/用户名
	 */
	public HashMap getUserInfo(String mb_num) throws Exception
	{
		String sql = "select * from fuser_info where mb_num = '"+sqlText(mb_num)+"' and substr(status,1,1) = '0'";
		CustomRow cr = (CustomRow) executeQueryByPK(sql,getConnection());
		if(cr== null)
		{
			throw new MBException(1,"2050",mb_num,getConnection());
		}
		 HashMap hm = new HashMap();
		 hm.put("user_id",cr.getColValue("user_id"));
		 hm.put("user_name",cr.getColValue("user_name"));
		 hm.put("id_type",cr.getColValue("idcard_type"));
		 hm.put("id_number",cr.getColValue("idcard_num"));
		 hm.put("status",cr.getColValue("status"));
		 hm.put("reg_jgm",cr.getColValue("reg_jgm"));
		 return hm;
	}
	
	
	/**
	 * 获取账号所有信息列表，并返回list
	 * @return
	 * @throws Exception
	 */
	public List getUserAllAcct(String user_id) throws Exception{
		 String sql = "select * from facct_reg where user_id = '"+sqlText(user_id)+"' order by acct_idx";
		 List result = executeQueryByList(sql,getConnection());
		 // Both a null and an empty list raise MBException 2051, so a returned list always holds
		 // at least one row.
		 if(result == null || result.size() == 0)
		 {
			 throw new MBException(1, "2051", "", getConnection());
		 }
		
		return result;
			
	}
}
