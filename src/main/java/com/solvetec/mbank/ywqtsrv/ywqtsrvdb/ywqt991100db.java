/*
 * Checks and writes used when a user's mobile number changes at a terminal. Three checks come
 * first: whether an active user already holds the new number, whether the active-user count leaves
 * room under the MaxEmp parameter, and whether a pay kind appears in the PayKind parameter. The
 * write methods then copy the new mb_num into each table keyed by user_id that carries it:
 * fuser_info, fbill_reg, fuser_info_bc, ffunc_ctl, facct_reg, fuser_cnt and ffunc_control_detail.
 * The change is logged in fmb_chg_rec and finfo_chg_rec. All methods share the constructor's
 * connection and one Global instance, and the class itself enforces no call order.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Function 修改手机号(终端)
 */
public class ywqt991100db  extends BaseDatabase
{
	/**
	 * 构造函数
	 * @param conn
	 */
	public ywqt991100db(Connection conn)
	{
		super(conn);
	}
	int errNum= Integer.parseInt(ywqtCommand.RespCode_fail);
	/**
	 * Built after super(conn), so it sees the connection already given to the base class.
	 */
	Global g = new Global(getConnection());
	
	private static String sqlText(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * 检查手机号是否重复
	 * @param mb_num
	 * @return
	 * @throws Exception
	 */
	public boolean checkMBNumber(String mb_num) throws Exception{
		// count(*) always yields one row, so cr is read without a null check; true means no active
		// user (status starting with 0) holds mb_num.
		String sql = "select count(*) as c from fuser_info where mb_num = '"+sqlText(mb_num)+"' and substr(status,1,1) = '0'";
		CustomRow cr = (CustomRow) executeQueryByPK(sql,getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString())>0){
			return false;
		}
		return true;
		
	}
	
	/**
	 * 判断用户是否已经超出最大用户数.true 为可以继续开户;false为超户
	 * @return
	 */
	public boolean checkEmpCount()throws Exception{
		// MaxEmp is read as text and parsed below, so it must hold an integer.
		String empMax = g.getSysParaByString("MaxEmp");	
		// Counts users whose status has 0 at position 1 and 1 at position 5.
		String sql = "select count(*) as c from fuser_info where "+
					    "substr(status,1,1) ='0' and substr(status,5,1) ='1'";
		CustomRow cr = (CustomRow) executeQueryByPK(sql,getConnection());
		// The +1 counts the user about to be added: with MaxEmp 100, 99 existing users give 100,
		// which is not above 100, so true; 100 users give 101 and false.
		if(Integer.parseInt(cr.getColValue("c").toString())+1 > Integer.parseInt(empMax)){
			return false;
		}
		return true;
	}
	
	/**
	 * 验证收款方式
	 * false：不是收款方式之一; true:是收款方式之一
	 * @param payKind
	 * @return
	 */
	public boolean checkPayKind(String payKind) throws Exception{
	
		// The match is a substring test on the stored text, not a split into items: if PayKind
		// held 12, then 1, 2 and 12 would all pass.
		String payKindDb = g.getSysParaByString("PayKind");	
		
		//不是收款方式
		if(payKindDb.indexOf(payKind)<0) 
			return false;
		
		return true;
	
	}
	
	/**
	 * 写入修改手机号记录表中
	 * @param hm
	 * 参数:pk1,user_id,old_mbnum,new_mbnum,oper_date,oper_time,oper_jgm,oper_gy1,oper_gy2
	 */
	public void insertFmbChgRec(HashMap hm) throws Exception{
		 
		// Positional insert of nine mapped values followed by an empty string for the last column,
		// so the order must match fmb_chg_rec.
		String sql = "insert into fmb_chg_rec values("+
		           		"'"+sqlText(hm.get("pk1").toString())+"','"+sqlText(hm.get("user_id").toString())+"','"+sqlText(hm.get("old_mbnum").toString())+"','"+sqlText(hm.get("new_mbnum").toString())+"',"+
			       		"'"+sqlText(hm.get("oper_date").toString())+"','"+sqlText(hm.get("oper_time").toString())+"','"+sqlText(hm.get("oper_jgm").toString())+"','"+sqlText(hm.get("oper_gy1").toString())+"','"+sqlText(hm.get("oper_gy2").toString())+"','"+
			       		"')"; 
		boolean result = executeSql(sql,getConnection());	
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}
	}
	
	/**
	 * 修改用户信息
	 * @param user_id
	 * @param mb_num
	 * @param mbType
	 * @param status
	 * @param address
	 * @throws Exception
	 */
	public void updateUserInfo(String user_id,String mb_num,String mbType,String status,String address) throws Exception{
		// mbType is parsed as an integer while the SQL is built, so a bad value fails before
		// anything runs.
		String sql = "update fuser_info set mb_num = '"+sqlText(mb_num)+"',mb_type = "+Integer.parseInt(mbType)+", status = '"+sqlText(status)+"',address = '"+sqlText(address)+"' "+
					 "where user_id = '"+sqlText(user_id)+"'";
		// The dac refresh runs only when the update succeeds; a false result raises MBException
		// 5000 instead.
		boolean result = executeSql(sql,getConnection());	
		if(result){
			g.updateUserInfoDac(user_id);
		}
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}

	}
	
	/**
	 * 修改用户受理账号信息
	 * @param user_id
	 * @param mb_num
	 * @throws Exception
	 */
	public boolean updateUserBillReg(String user_id,String mb_num) throws Exception{
		String sql = "update fbill_reg set mb_num = '"+sqlText(mb_num)+"' where user_id = '"+sqlText(user_id)+"'";
		// Returns executeSql's result instead of raising, so the caller decides what a false
		// means; updateFFUNC_CONTROL_DETAIL behaves the same way.
		boolean result = executeSql(sql,getConnection());	
		return  result;
	}
	
	/**
	 * 修改企业用户信息
	 * @param mb_num 手机号
	 * @param user_id 用户id
	 * @param auth_code 授权码
	 * @param khjl 客户经理
	 * @throws Exception
	 */
	public void updateUserInfoBC(String user_id,String mb_num,String auth_code,double discount,  String khjl ,int discount_month) throws Exception{
		
		// discount is appended through Java's double-to-text conversion, e.g. 0.95 stays 0.95 and
		// 1 becomes 1.0, and discount_month is written to value2.
		String sql = "update fuser_info_bc set mb_num = '"+sqlText(mb_num)+"' "+
				",auth_code = '"+sqlText(auth_code)+"' , discount = "+discount+" , value2  = "+discount_month+" "+
				",khjl='"+sqlText(khjl)+"' where user_id = '"+sqlText(user_id)+"'";
		boolean result = executeSql(sql,getConnection());	
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}
	}
	/**
	 * 修改用户功能开通信息表
	 * @param mb_num 手机号
	 * @param user_id 用户id
	 */
	public  void updateUserCtl(String user_id,String mb_num)throws Exception{
		// Every ffunc_ctl row of the user gets the new number; as with updateUserAcct and
		// updateUserCnt, a false from executeSql raises MBException 5000.
		String sql = "update ffunc_ctl set mb_num = '"+sqlText(mb_num)+"' where user_id = '"+sqlText(user_id)+"'";
		boolean result = executeSql(sql,getConnection());	
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}

	}
	
	/**
	 * 修改用户账号的绑定信息
	 * @param mb_num 手机号
	 * @param user_id 用户id
	 */
	public void updateUserAcct(String user_id,String mb_num)throws Exception{
		String sql = "update facct_reg set mb_num = '"+sqlText(mb_num)+"' where user_id = '"+sqlText(user_id)+"'";
		boolean result = executeSql(sql,getConnection());	
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}

	}
	
	/**
	 * 修改用户静态表中记录
	 * @param user_id
	 * @param newNum
	 * @throws Exception
	 */
	public void updateUserCnt(String user_id,String newNum) throws Exception{
		String sql = "update fuser_cnt set mb_num = '"+sqlText(newNum)+"' where user_id = '"+sqlText(user_id)+"'";
		boolean result = executeSql(sql,getConnection());	
		if(!result)
		{
			throw new MBException(5,"5000","",getConnection());
		}
	}
	/**
	 * 修改超级用户子用户信息
	 * @param user_id
	 * @param mb_num
	 * @return
	 */
	public  boolean updateFFUNC_CONTROL_DETAIL(String user_id,String mb_num)throws Exception{
		String sql = "update ffunc_control_detail set mb_num = '"+sqlText(mb_num)+"' where user_id = '"+sqlText(user_id)+"'";
		return  executeSql(sql,getConnection());	
	}
	
	/**
	 * 写入信息变更记录表中
	 * @param hm
	 * 参数:pk1,user_id,old_mbnum,new_mbnum,oper_date,oper_time,type,oper_jgm,oper_gy1,oper_gy2,memo
	 * @throws Exception 
	 */
	public void  insertFinfoChgRec(HashMap hm) throws Exception{
			
			// Eleven positional values in the key order listed above, with type parsed as an
			// integer; the order must match the columns of finfo_chg_rec.
			String sql = "insert into finfo_chg_rec values("+
		           		"'"+sqlText(hm.get("pk1").toString())+"','"+sqlText(hm.get("user_id").toString())+"','" +
		           		 sqlText(hm.get("old_mbnum").toString())+"','"+
		           		sqlText(hm.get("new_mbnum").toString())+"',"+
			       		"'"+sqlText(hm.get("oper_date").toString())+"','"+sqlText(hm.get("oper_time").toString())+"',"+
			       		Integer.parseInt(hm.get("type").toString())+",'"+
			       		sqlText(hm.get("oper_jgm").toString())+"','"+
			       		sqlText(hm.get("oper_gy1").toString())+"','"+
			       		sqlText(hm.get("oper_gy2").toString())+"','"+
			       		sqlText(hm.get("memo").toString())+"'"+
			       		")";
			
			boolean result = executeSql(sql,getConnection());
			if(!result)
			{
				throw new MBException(5,"5000","",getConnection());
			}
			
	}
}
