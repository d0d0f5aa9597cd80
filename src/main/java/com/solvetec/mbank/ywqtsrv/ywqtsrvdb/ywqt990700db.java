/*
 * Resets a user's pay password and status in fuser_info, writes a row to fpwd_chg_rec, and removes
 * the user's rows from fpwd_wrg_rec. A shared Global instance supplies the BankName system
 * parameter and refreshes the user's dac value after fuser_info changes. Every write method except
 * delPayPwdWT turns a false from executeSql into MBException code 5000.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Function 异常解绑(终端)
 */
public class ywqt990700db  extends BaseDatabase
{
	/**
	 * 构造函数
	 * @param conn
	 */
	public ywqt990700db(Connection conn)
	{
		super(conn);
	}
	int errNum= Integer.parseInt(ywqtCommand.RespCode_fail);
	/**
	 * Initialised after super(conn), so it sees the connection already given to the base class.
	 */
	Global g = new Global(getConnection());
	
	private static String sqlText(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	/**
	 * 获取银行名称
	 */
	public String getBankName() throws Exception{
		return g.getSysParaByString("BankName");
	}
	
	/**
	 * 删除该用户的支付密码错误记录
	 * @param userId
	 * @param mbNum
	 * @return
	 * @throws Exception
	 */
	public boolean delPayPwdWT(String userId,String mbNum) throws Exception{
		//删除支付密码错误纪录表中该用户的纪录
		 String sql = "delete from fpwd_wrg_rec where user_id = '"+sqlText(userId)+"'";
	     // Rows are chosen by userId alone. The result is returned rather than raised, unlike
	     // clearPwdWT, which runs the same delete but throws on false.
	     boolean  result = executeSql(sql,getConnection());
	     return  result;
	}
	
	/**
	 * 修改用户表信息
	 * @param pwd
	 * @param status
	 * @param user_id
	 * @throws Exception
	 */
	public void updateUserInfo(String pwd,String status,String user_id) throws Exception{
		//修改用户的支付密码
		String sql = "update fuser_info set pay_pwd = '"+sqlText(pwd)+"',status = '"+sqlText(status)+"' "+
				     "where user_id = '"+sqlText(user_id)+"'";
		Connection conn = getConnection();
		// updateUserInfoDac is called only after the update succeeds.
		boolean result = executeSql(sql,conn);
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}else{
			g.updateUserInfoDac(user_id);
		}
			
	}
	
	/**
	 * 插入修改支付密码记录表
	 * @param hm
	 * 参数:pk1,user_id,mb_num,pwd_type,oper_type,oper_date,oper_time,oper_jgm,oper_gy1,oper_gy2
	 * @throws Exception
	 */
	public void insertFpwdChgRec(HashMap hm)  throws Exception{
		// Positional insert of ten values in the key order listed above; pwd_type and oper_type
		// are parsed as integers, and a missing key throws NullPointerException.
		String sql = "insert into fpwd_chg_rec values("+
						"'"+sqlText(hm.get("pk1").toString())+"','"+sqlText(hm.get("user_id").toString())+"','"+sqlText(hm.get("mb_num").toString())+"',"+Integer.parseInt(hm.get("pwd_type").toString())+","+Integer.parseInt(hm.get("oper_type").toString())+","+
			       		"'"+sqlText(hm.get("oper_date").toString())+"','"+sqlText(hm.get("oper_time").toString())+"','"+sqlText(hm.get("oper_jgm").toString())+"','"+sqlText(hm.get("oper_gy1").toString())+"','"+sqlText(hm.get("oper_gy2").toString())+"')"; 
		boolean result = executeSql(sql,getConnection());	
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}
	}
	
	/**
	 * 清除支付密码错误表中的密码错误信息
	 * @param user_id
	 * @throws Exception
	 */
	public void clearPwdWT(String user_id) throws Exception{
		String sql = "delete from fpwd_wrg_rec WHERE user_id = '"+sqlText(user_id)+"'";
		boolean result = executeSql(sql,getConnection());	
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}
	}
	
	
}
