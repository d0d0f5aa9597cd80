/*
 * Supports a balance-inquiry batch. It selects users by status prefix and their active accounts
 * from facct_reg, reads balances from FHDSHQFHZ, and writes results into finq_balance. It also
 * reads pending fnotice_ctl tasks, maps an account or mobile number back to a user, and marks
 * every unsent finq_balance row with status 9. Each method builds its SQL as a string and runs it
 * on the inherited connection.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * 自动任务:余额查询
 * 
 */
public class autoInqBalanceDb extends BaseDatabase {

	/**
	 * 根据状态查询用户信息
	 * 
	 * @return List
	 */
	public List getUserInfoBytStatus(String Status)
			throws Exception {

		
		// 生成SQL语句
			StringBuilder sb = new StringBuilder();
			sb.append("select * ");
			// Status is matched against the first three status characters, so only a
			// three-character value can match.
			sb.append("from fuser_info where substr(status,1,3) = '");
			sb.append(Status);
			sb.append("'");
			
		
		String strSql = sb.toString();
		// 执行查询
		try {
			// Query errors return null rather than throwing, so callers must tell null apart from
			// an empty list.
			return executeQueryByList(strSql, getConnection());
		} catch (Exception e) {
			// 查询数据库异常
			return null;
		}

	}
	
	/**
	 * 获取用户账户信息
	 * 
	 */ 
	public List getUserAccountInfo(String user_id) throws Exception {
		String strSql = "";
		// 生成SQL语句
			StringBuilder sb = new StringBuilder();
			sb.append("select * ");
			sb.append("from facct_reg where user_id='");
			sb.append(user_id);
			sb.append("' and acct_name !='");
			// Accounts still named with the unset placeholder are skipped; the literal is passed
			// through SystemUtilEncoding.toISO before it is embedded.
			sb.append(SystemUtilEncoding.toISO("未设置"));
			sb.append("' and  status = 1 order by acct_idx");
			strSql = sb.toString();
		// 执行查询	
		try {
			return executeQueryByList(strSql, getConnection());
		} catch (Exception e) {
			// 查询数据库异常
			return null;
		}

	}

	/**
	 * 插入信息
	 * 
	 */
	public boolean insertInqBal(HashMap hm) throws Exception{
		
		String pk1 = UuidGenerator.generate();
		// Each row gets a fresh UUID key. Values go in by column position, and balance is inserted
		// without quotes, so it must be numeric text. The integer fields throw
		// NumberFormatException on non-numeric input.
		String sql = "insert into finq_balance values('"+pk1
		+"','"+hm.get("user_id").toString()+
		"','"+hm.get("mb_num").toString()+
		"',"+Integer.parseInt(hm.get("mb_type").toString())+
		","+Integer.parseInt(hm.get("acct_idx").toString())+
		",'"+hm.get("account").toString()+
		"',"+hm.get("balance").toString()+
		",'"+hm.get("inq_date").toString()+
		"',"+Integer.parseInt(hm.get("inq_status").toString())+
		",'"+escapeSql(hm.get("inq_msg").toString())+
		"','"+hm.get("snd_date").toString()+
		"','"+hm.get("rec_date").toString()+
		"',"+Integer.parseInt(hm.get("status").toString())+
		","+Integer.parseInt(hm.get("result").toString())+
		",'"+escapeSql(hm.get("memo").toString())+
		"','"+hm.get("jgm").toString()+
		"')";
		return executeSql(sql,getConnection());
	}
	
	/**
	 * 查询余额
	 * zh 帐号
	 */
	public String getBalanceByAccount(String account) throws SQLException{
		
		String sql = "select ye from FHDSHQFHZ where zh='"+escapeSql(account)+"'";
		
		CustomRow cr = executeQueryByPK(sql,getConnection()); 
		// No matching row gives "" instead of a balance.
		if (cr == null){
			return "";
		} else {
			return cr.getColValue("ye").toString();
		}
	}
	/**
	 * 获取任务
	 */
	public List getNoticeCtl(String jym) throws SQLException, MBException {
		String sql = "select * from fnotice_ctl where jym='" + jym + "' and status = 0";
		List list = executeQueryByList(sql, getConnection());
		// An empty result is only logged; the list, possibly null, is returned unchanged.
		if (list == null || list.size() == 0) {
			LogUtil.log("没有需要对账的信息.........","auto");
			
		}
		return list;
	}
	
	/**
	 * 查询inq_date = acctDate的记录
	 * account 帐号
	 * acctDate 对账时间
	 */
	public CustomRow  getInqBalanceByAccount(String account,String acctDate) throws SQLException, NumberFormatException, MBException{
		String sql = "select * from finq_balance where account = '"+escapeSql(account)+"' and inq_date = '"+acctDate+"'";
	
		CustomRow cr = executeQueryByPK(sql,getConnection());
	
		if (cr!=null){
			return cr;
		} else {
			return null;
		}
	}
	
	/**
	 * 根据帐号获取帐号索引
	 * userId user_id
	 * account 帐号

	 */
	public String getAcctIdxByAccount(String account,String userId) throws SQLException, NumberFormatException, MBException{
		String sql = "select * from facct_reg where user_id = '"+userId+"' and account = '"+escapeSql(account)+"' and status = 1";
		CustomRow cr = executeQueryByPK(sql,getConnection());
		if (cr==null){
			return null;
		} else {
			// Concatenating with "" turns a null acct_idx into the text "null".
			return cr.getColValue("acct_idx")+"";
		}
	}
	
	public CustomRow getUserInfoByMobileNum(String mobileNum) throws SQLException, MBException{
		
		
		String sql = "Select * from fuser_info where mb_num='"+escapeSql(mobileNum)+"'";
		
		return executeQueryByPK(sql,getConnection());	
	}
	
	public void  updateInqBalanceStatus()throws Exception
	{
		// Every row still at status 0 becomes 9, regardless of user or date, and the update result
		// is not checked.
		String sql="update FINQ_BALANCE set status=9 where status=0";
		executeSql(sql,getConnection());
	}
}
