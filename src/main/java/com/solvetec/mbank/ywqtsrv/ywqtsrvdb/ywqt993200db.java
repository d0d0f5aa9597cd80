/*
 * Reads and writes user records across fuser_info, fuser_info_bc, ffunc_ctl, facct_reg, fuser_cnt,
 * ffunc_control_detail and the change-record tables. Each method builds one SQL string by
 * concatenation and runs it on the connection passed to the constructor. Quoted caller values go
 * through esc, and numeric text goes through num or Integer.parseInt before being spliced in.
 * Lookups turn a missing row into an MBException or a boolean. Every write throws MBException when
 * executeSql reports false, except updateFFUNC_CONTROL_DETAIL, which returns the flag. The MaxEmp
 * and PayKind parameters come from the shared Global helper.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

/*
 * 	用户信息操作数据库类
 *
 	提供给	ｙｗ模块的其它子模块使用
 *
 */
public class ywqt993200db extends BaseDatabase{
	
	/**
	 * Hands the connection to BaseDatabase; the field initializers below run only after this super
	 * call returns, so getConnection() is called once the base constructor is done.
	 */
	public ywqt993200db(Connection conn) {
		super(conn);
	}
	
	/**
	 * Parsed each time an instance is created, so a non-numeric RespCode_fail makes construction
	 * throw NumberFormatException.
	 */
	int errNum = Integer.parseInt(ywqtCommand.RespCode_fail);
	/**
	 * One Global per instance, built on the same connection the queries use. It supplies the
	 * MaxEmp and PayKind parameters and the follow-up call after updateUserInfo succeeds.
	 */
	Global g = new Global(getConnection());
	
	/**
	 * 单引号加倍，使值可安全放入 SQL 字符串字面量
	 * @param value
	 * @return
	 */
	private static String esc(String value)
	{
		// Doubles each single quote, so O'Neil becomes O''Neil. A null is returned as null, which
		// the surrounding concatenation then writes as the text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 将数值字符串规范为 SQL 数值字面量
	 * @param value
	 * @return
	 */
	private static String num(String value)
	{
		// Trims and reparses the text so only a number reaches the SQL: " 12.50 " gives 12.50 and
		// 1E+3 gives 1000. Non-numeric text throws NumberFormatException and null throws
		// NullPointerException before any SQL is built.
		return new BigDecimal(value.trim()).toPlainString();
	}
	
	/**
	 * 用户信息（用户进行操作之前的检查）
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public HashMap getUserInfo(String user_id)throws Exception
	{
		String sql = "SELECT * FROM fuser_info WHERE user_id = '" +esc(user_id)+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// No row means the user is unknown, reported as MBException with code 2036 rather than as
		// an empty map.
		if(cr == null)
			throw new MBException(5, "2036", "", getConnection());
		// The id-card columns come back under the keys idCardType and idCardNum, while the other
		// columns keep their names, so callers must use these exact keys.
		HashMap hm = new HashMap();
		hm.put("status", cr.getColValue("status"));
		hm.put("mb_num", cr.getColValue("mb_num"));
		hm.put("idCardType", cr.getColValue("idcard_type"));
		hm.put("idCardNum", cr.getColValue("idcard_num"));
		hm.put("reg_jgm", cr.getColValue("reg_jgm"));
		return hm;
	}
	/**
	 * 手机信箱是否存在
	 *
	 * @param mb_num
	 * @return
	 * @throws Exception
	 */
	public boolean checkMBNumber(String mb_num) throws Exception
	{
		// substr is 1-based, so only rows whose status begins with 0 are counted; users holding
		// the same number with any other leading status character do not count.
		String sql = "select count(*) as c from fuser_info where mb_num = '" +esc(mb_num)+"' and substr(status,1,1) = '0'" ;
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// The count query yields one row. Any match gives false, so true means no user with a
		// status starting with 0 holds the number: a count of 0 returns true, a count of 1 returns
		// false.
		if (Integer.parseInt(cr.getColValue("c").toString())>0)
			return false;
		return true;
	}
	
	/**
	 * 取用户信息
	 * @param Mb_number
	 * @return
	 * @throws Exception
	 */
	public HashMap getUserInfoByMbNum(String Mb_number) throws Exception
	{
		String sql = "Select status,user_id From fuser_info Where mb_num = '"+esc(Mb_number)+"' and substr(status,1,1) = '0'" ;
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// Same 2036 error as getUserInfo when no user with this number has a status starting with
		// 0.
		if(cr == null)			
		    throw new MBException(5, "2036", "", getConnection());
	    HashMap hm = new HashMap();
	    hm.put("status", cr.getColValue("status"));
	    hm.put("user_id", cr.getColValue("user_id"));
        return hm;
	}
	
	/**
	 * 企业用户数量 是否达到上线
	 * @return
	 * @throws Exception
	 */
	public boolean checkEmpCount()throws Exception
	{
		String empMax = g.getSysParaByString("MaxEmp");
		// Counts users whose status has 0 in position 1 and 1 in position 5.
		String sql = "select count(*) as c from fuser_info where substr(status,1,1) ='0' and substr(status,5,1) ='1'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// Counts the new user too: with MaxEmp 100, 99 existing users give 100, which is not over
		// the limit, so the result is true; 100 existing users give 101 and false. A non-numeric
		// MaxEmp throws NumberFormatException.
		if (Integer.parseInt(cr.getColValue("c").toString()) + 1 > Integer.parseInt(empMax))
			return false;
		return true;
	}
		
	
	/**
	 * 判断注册支付方式是否存在
	 * @param payKind
	 * @return
	 * @throws Exception
	 */
	public boolean checkPayKind(String payKind) throws Exception
	{
		String payKindDb = g.getSysParaByString("PayKind");
		// A plain substring test on the stored parameter: with PayKind "1,2,3", a payKind of "2"
		// is found. An empty payKind always matches at index 0, and a null payKind throws
		// NullPointerException.
		if(payKindDb.indexOf(payKind) < 0 )
			return false;
		return true;
	}
	/**
	 * 手机号码变更
	 * @param hm
	 * @throws Exception
	 */
	public void insertFmbChgRec(HashMap hm)throws Exception
	{
		// Values are positional, so their order must follow the fmb_chg_rec column order, and the
		// tenth column is always an empty string. Every listed key must be present, since toString
		// on a missing one throws NullPointerException before the insert.
		String sql = "insert into fmb_chg_rec values('"+esc(hm.get("pk1").toString())+"','"
									+esc(hm.get("user_id").toString())+"','"
									+esc(hm.get("old_mbnum").toString())+"','"
									+esc(hm.get("new_mbnum").toString())+"','"
									+esc(hm.get("oper_date").toString())+"','"
									+esc(hm.get("oper_time").toString())+"','"
									+esc(hm.get("oper_jgm").toString())+"','"
									+esc(hm.get("oper_gy1").toString())+"','"
									+esc(hm.get("oper_gy2").toString())+"','"
									+""+"')";
		boolean result = executeSql(sql, getConnection());
	    if(!result)
			throw new MBException(5, "5000", "", getConnection());				   	
	}
	
	/**
	 * 更新用户信息表
	 * @param user_id
	 * @param mb_num
	 * @param mbType
	 * @param status
	 * @param address
	 * @throws Exception
	 */
	public void updateUserInfo(String user_id,String mb_num,String mbType,String status,String address)throws Exception
	{
		// mbType is parsed to an int and written unquoted, so non-numeric text fails here before
		// the update runs; the other values are quoted strings.
		String sql = "update fuser_info set "
			+"mb_num = '"+esc(mb_num)+"',mb_type = "+Integer.parseInt(mbType)+", status = '"+esc(status)+"',"
			+ "address = '"+esc(address)+"'"
			+" where user_id = '"+esc(user_id)+"'";
		boolean result = executeSql(sql, getConnection());
        // The Global follow-up runs only after a successful update. A false result skips it and
        // then throws below.
        if(result)
        	g.updateUserInfoDac(user_id);
	    if(!result)
			throw new MBException(5, "5000", "", getConnection());				   	
	}
	
	/**
	 * fuser_info_bc 客户信息表更新
	 * @param mb_num
	 * @param cor_userid
	 * @throws Exception
	 */
	public void updateUserInfoBcUID(String mb_num,String cor_userid)throws Exception
	{
		// Matches on mb_num, so every fuser_info_bc row holding that number gets the new
		// cor_userid.
		String sql = "update fuser_info_bc set cor_userid = '"+esc(cor_userid)+"' where mb_num = '" +esc(mb_num)+"'";
		boolean result = executeSql(sql, getConnection());
	    if(!result)
			throw new MBException(5, "5000", "", getConnection());	
	}
	/**
	 * fuser_info_bc 客户信息表更新 co_userid
	 * @param user_id
	 * @param mb_num
	 * @throws Exception
	 */
	public void updateUserInfoBC(String user_id,String mb_num,String auth_code,double discount,String khjl,String cor_userid)throws Exception
	{
		// discount is written unquoted through Double.toString, while the other fields are escaped
		// and quoted; the row is matched by user_id.
		String sql = "update fuser_info_bc set mb_num = '"+esc(mb_num)+"'" +" ,auth_code = '"+esc(auth_code)+"' , discount = "+discount+" ,khjl='"+esc(khjl)+"' ,cor_userid = '"+esc(cor_userid)+"' where user_id = '"+esc(user_id)+"'";
		boolean result = executeSql(sql, getConnection());
		if(!result)
			throw new MBException(5, "5000", "", getConnection());				   	
	}
	
	/**
	 * 更新ffunc_ctl
	 * @param user_id
	 * @param mb_num
	 * @throws Exception
	 */
	public void updateUserCtl(String user_id,String mb_num)throws Exception
	{
		String sql = "update ffunc_ctl set mb_num = '"+esc(mb_num)+"' where user_id = '" +esc(user_id)+"'";
		boolean result = executeSql(sql, getConnection());
	    if(!result)
			throw new MBException(5, "5000", "", getConnection());				   	
	}
	
	/**
	 * 更新facct_reg
	 * @param user_id
	 * @param mb_num
	 * @throws Exception
	 */
	public void updateUserAcct(String user_id,String mb_num)throws Exception
	{
		
		String sql = "update facct_reg set mb_num = '"+esc(mb_num)+"' where user_id = '" +esc(user_id)+"'";
		boolean result = executeSql(sql, getConnection());
	    if(!result)
			throw new MBException(5, "5000", "", getConnection());				   	
	}
	/**
	 * 更新fuser_cnt
	 * @param user_id
	 * @param newNum
	 * @throws Exception
	 */
	public void updateUserCnt(String user_id,String newNum)throws Exception
	{
		String sql = "update fuser_cnt set mb_num = '" + esc(newNum) + "' where user_id = '" + esc(user_id) + "'" ;
		boolean result = executeSql(sql, getConnection());
	    if(!result)
			throw new MBException(5, "5000", "", getConnection());				   	
	}
	/**
	 * 更新ffunc_control_detail
	 * @param user_id
	 * @param mb_num
	 * @throws Exception
	 */
	public boolean updateFFUNC_CONTROL_DETAIL(String user_id,String mb_num)throws Exception
	{
		// Unlike the other updates, a false result is returned to the caller instead of raising
		// MBException.
		String sql = "update ffunc_control_detail set mb_num = '"+esc(mb_num)+"' where user_id = '" +esc(user_id)+"'";
		return executeSql(sql, getConnection());
				
	}
	
	/**
	 * 更改用户中心控制表
	 * @param user_id
	 * @throws Exception
	 */
	public void updateUserCtlStatus(String user_id)throws Exception
	{
		// Only rows still at status 1 change; they get status 0 and both limits reset to 0.00.
		String sql = "update ffunc_ctl set status = 0,tran_limit = 0.00,day_limit=0.00 where user_id = '" + esc(user_id) + "' and status = 1";
		boolean result = executeSql(sql, getConnection());
	    if(!result)
			throw new MBException(5, "5000", "", getConnection());				   	
	}
	
	/**
	 * 记录操作员功能变化表
	 * @param hm
	 * @throws Exception
	 */
	public void checkUserFuncChange(HashMap hm)throws Exception
	{
		// The primary key comes from UuidGenerator and is inserted without esc.
		String pk1 = UuidGenerator.generate();
		String userId = hm.get("user_id").toString();
		String tranCode = hm.get("func_code").toString();
		// Limits are parsed as doubles, so non-numeric text throws NumberFormatException before
		// the insert is built.
		double tranLimit = Double.parseDouble(hm.get("tran_limit").toString());
		double dayLimit = Double.parseDouble(hm.get("day_limit").toString());
		String status = hm.get("status").toString();
		String operJgm = hm.get("oper_jgm").toString();
		String oper_gy1 = hm.get("oper_gy1").toString();
		String oper_gy2 = hm.get("oper_gy2").toString();
		// Date and time come from two separate clock reads, formatted yyyy-MM-dd and HH:mm:ss.
		// Values are positional, with status normalised by num and a fixed 2 in the ninth column.
		String sql = "insert into ffunc_chg_rec values ('"+pk1+"','"+esc(userId)+"','"+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd")+"','"
										+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss")+"','"+esc(tranCode)+"',"+tranLimit+","+dayLimit
										+","+num(status)+",2,'"+esc(operJgm)+"','"+esc(oper_gy1)+"','"+esc(oper_gy2)+"')"	;										
		if(!executeSql(sql, getConnection()))
			throw new MBException(5, "5000", "", getConnection());	

	}
	/**
	 * 将该用户的可用的资金账户置为不可用
	 * @param user_id
	 * @throws Exception
	 */
	public void updateUserAcctStatus(String user_id)throws Exception
	{
		// Only accounts still at status 1 are switched to 0 for this user.
		String sql = "update facct_reg set status = 0" +
					" where user_id = '" + esc(user_id) + "'" +
					" and status = 1";
		boolean result = executeSql(sql, getConnection());
	    if(!result)
			throw new MBException(5, "5000", "", getConnection());				   	
	}
	/**
	 * 资金账户签约变更登记
	 * @param hm
	 * @throws Exception
	 */
	public void checkUserAcctChange(HashMap hm)throws Exception
	{
		// Every key read below must exist in hm; a missing one throws NullPointerException through
		// toString before any SQL runs.
		String userId= hm.get("user_id").toString();
		String acctJgm= hm.get("acct_jgm").toString();
		String account= hm.get("account").toString();
		String acctName= hm.get("acct_name").toString();
		String status= hm.get("status").toString();
		String acctType= hm.get("acct_type").toString();
		String acctIdx = hm.get("acct_idx").toString();
		String sOperJgm= hm.get("oper_jgm").toString();
		String alias= hm.get("alias").toString();
		String oper_gy1 = hm.get("oper_gy1").toString();
		String oper_gy2 = hm.get("oper_gy2").toString();
		String pk1 = UuidGenerator.generate();
		// acct_type, acct_idx and status go through num and are written unquoted. The rest are
		// escaped string literals in the fixed facct_chg_rec column order.
		String sql = "insert into facct_chg_rec values ('"+pk1+"','"+esc(userId)+"','"+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd")+"','"
						+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss")+"','"
						+esc(account)+"','"+esc(acctName)+"','"+esc(alias)+"','"+esc(acctJgm)+"',"+num(acctType)+","+num(acctIdx)+","+num(status)+","
						+"'"+esc(sOperJgm)+"','"+esc(oper_gy1)+"','"+esc(oper_gy2)+"')";
		if(!executeSql(sql, getConnection()))	
			throw new MBException(5, "5000", "", getConnection());	
	}	
	
		
}
