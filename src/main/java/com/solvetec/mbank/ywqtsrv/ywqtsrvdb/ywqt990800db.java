/*
 * Writes one row to fpwd_chg_rec for a terminal request, using the same positional ten-value
 * insert as the unbinding class, and raises MBException 5000 when executeSql reports false.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Function 异常解锁(终端)
 */
public class ywqt990800db  extends BaseDatabase
{
	/**
	 * 构造函数
	 * @param conn
	 */
	public ywqt990800db(Connection conn)
	{
		super(conn);
	}
	int errNum= Integer.parseInt(ywqtCommand.RespCode_fail);
	
	private static String sqlText(String value)
	{
		// Doubles single quotes for SQL literals; a null argument becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}
	

	
	/**
	 * 插入修改支付密码记录表
	 * @param hm
	 * 参数:pk1,user_id,mb_num,pwd_type,oper_type,oper_date,oper_time,oper_jgm,oper_gy1,oper_gy2
	 * @throws Exception
	 */
	public void insertFpwdChgRec(HashMap hm)  throws Exception{
		// Values must follow the column order of fpwd_chg_rec; a non-numeric pwd_type or oper_type
		// throws NumberFormatException before any SQL runs.
		String sql = "insert into fpwd_chg_rec values("+
						"'"+sqlText(hm.get("pk1").toString())+"','"+sqlText(hm.get("user_id").toString())+"','"+sqlText(hm.get("mb_num").toString())+"',"+Integer.parseInt(hm.get("pwd_type").toString())+","+Integer.parseInt(hm.get("oper_type").toString())+","+
			       		"'"+sqlText(hm.get("oper_date").toString())+"','"+sqlText(hm.get("oper_time").toString())+"','"+sqlText(hm.get("oper_jgm").toString())+"','"+sqlText(hm.get("oper_gy1").toString())+"','"+sqlText(hm.get("oper_gy2").toString())+"')"; 
		boolean result = executeSql(sql,getConnection());	
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}
	}
	

	
}
