/*
 * Binds or rebinds a bank account to a user for a terminal request, writing facct_reg and keeping
 * an account-change trail in facct_chg_rec. doInsertOrUpdateUserAcct drives the flow: it builds
 * one parameter map and logs a change record when no facct_reg row matches every field. It then
 * updates the row at the user's acct_idx if one exists, or inserts a new one. After each
 * successful facct_reg write, the shared Global instance runs updateDac for the user. A key
 * missing from a map makes toString throw NullPointerException, and a non-numeric acct_type,
 * acct_idx or status makes Integer.parseInt throw.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.util.HashMap;

/**
 * 新增用户银行账号(终端)
 */
public class ywqt990600db extends BaseDatabase
{
	/**
	 * 构造函数
	 * @param conn
	 */
	public ywqt990600db(Connection conn)
	{
		super(conn);
	}
	/**
	 * Field initializers run after super(conn), so this Global is built once the base class has
	 * received the constructor's connection; every method below shares it.
	 */
	Global g = new Global(getConnection());
	
	private static String sqlText(String value)
	{
		// Doubles single quotes for use inside SQL literals; a null argument becomes the text
		// null.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * 修改银行账号
	 * @param hm
	 * 参数:user_id,status,acct_jgm,account,acct_name,acct_type,acct_idx(账号序号)
	 * @return
	 */
	public boolean updateFAcct_Reg( HashMap hm )   throws Exception
	{
		//修改账号信息
		String sql="update facct_reg set acct_jgm = '"+sqlText(hm.get("acct_jgm").toString())+"',account = '"+sqlText(hm.get("account").toString())
					+"',acct_name = '"+sqlText(hm.get("acct_name").toString())+"',acct_type = "+Integer.parseInt(hm.get("acct_type").toString())
					+",status = "+Integer.parseInt(hm.get("status").toString())+" where user_id = '"+sqlText(hm.get("user_id").toString())
					+"' and acct_idx = "+Integer.parseInt(hm.get("acct_idx").toString());
		// The row is addressed by user_id plus acct_idx. updateDac runs only if the update reports
		// success, and its result becomes the method's result, so true means both steps succeeded.
		boolean result = executeSql(sql,getConnection());
		if(result){
			  result = g.updateDac(hm.get("user_id").toString());
		 }
		return result;
	}


	
	/**
	 * 验证用户银行账号是否重复绑定
	 */
	public boolean checkUserAcct(String user_id, String acct_type, String acct_idx)  throws Exception{
		// Existence is decided by user_id and acct_idx only; any row found returns true, which
		// doInsertOrUpdateUserAcct takes as the signal to update instead of insert.
		String sql="select * from facct_reg where user_id = '"+sqlText(user_id)+"' and acct_idx = "+Integer.parseInt(acct_idx);
		CustomRow cr = (CustomRow) executeQueryByPK(sql,getConnection());
		if(cr == null)
		{
			return false;	
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * 为用户增加银行卡账号
	 * @param hm
	 * 参数:user_id,mb_num,acct_jgm,account,acct_name,acct_type,acct_idx(账号序号),status,oper_jgm(操作机构号)
	 * @return
	 */
	public boolean insertFAcct_Reg( HashMap hm )   throws Exception{ 
		// A fresh UUID becomes pk1, alias is stored empty, reg_jgm takes oper_jgm and the dac
		// column starts as the literal text dac; updateDac runs for the user only if the insert
		// succeeds.
		String sql="Insert Into facct_reg(pk1,user_id,mb_num,acct_jgm,account,"
			+ "acct_name,alias,acct_type,acct_idx,status,reg_jgm,dac) "
			+ "values('"+UuidGenerator.generate()+"','"+sqlText(hm.get("user_id").toString())+"','"+sqlText(hm.get("mb_num").toString())+"','"+sqlText(hm.get("acct_jgm").toString())+"','"+sqlText(hm.get("account").toString())
			+"','"+sqlText(hm.get("acct_name").toString())+"','',"+Integer.parseInt(hm.get("acct_type").toString())+","+Integer.parseInt(hm.get("acct_idx").toString())+","+Integer.parseInt(hm.get("status").toString())
			+",'"+sqlText(hm.get("oper_jgm").toString())+"','dac')";
		boolean result = executeSql(sql,getConnection());
		if(result){
   		  result = g.updateDac(hm.get("user_id").toString());
   	    }
		return result;
	}
	
	/**
	 * 为用户增加银行卡账号 手动流水
	 * 账号信息与现有记录不一致时写入账号变更记录
	 * @param hm
	 * 参数:user_id,acct_jgm,account,acct_name,status,acct_type,acct_idx,oper_jgm(操作机构号),operGy(柜员号)
	 * @return
	 */
    public boolean checkUserAcctChange( HashMap hm)   throws Exception{ 
    	
		String user_id = hm.get("user_id").toString();
		String acctJgm = hm.get("acct_jgm").toString();
		String account = hm.get("account").toString();
		String acctName = hm.get("acct_name").toString();
		String status = hm.get("status").toString();
		String acctType = hm.get("acct_type").toString();
		String acctIdx = hm.get("acct_idx").toString();
		String sOperJgm = hm.get("oper_jgm").toString();
		String sOperGy = hm.get("operGy").toString();
			// Looks for a facct_reg row equal to the request in every field, with reg_jgm compared
			// against oper_jgm; only an exact match counts as unchanged.
			String sql="select * from facct_reg where user_id = '"+sqlText(user_id)+"' and acct_jgm = '"+sqlText(acctJgm)+"' "+
			" and account = '"+sqlText(account)+"' and "+
			"acct_name = '"+sqlText(acctName)+"' and acct_type = "+Integer.parseInt(acctType)+" and "+
			"acct_idx = "+Integer.parseInt(acctIdx)+" and status = "+Integer.parseInt(status)+" and reg_jgm = '"+sqlText(sOperJgm)+"'";
			CustomRow crAcct = (CustomRow) executeQueryByPK(sql,getConnection());
			String pk1 = "";
			pk1 = UuidGenerator.generate();
			// No exact match means a field differs or the account is new, so one change row is
			// written. The insert lists no columns, so values must follow the column order of
			// facct_chg_rec, with the date as yyyy-MM-dd and the time as HH:mm:ss.
			if(crAcct == null){
				sql = "insert into facct_chg_rec values ('"+
					pk1 +"','"+sqlText(user_id) +"','"+ 
					CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd")+"','"+
					CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss")+"','"+
					sqlText(account)+"','"+
					sqlText(acctName)+"','','"+
					sqlText(acctJgm)+"',"+
					Integer.parseInt(acctType)+","+
					Integer.parseInt(acctIdx)+","+
					Integer.parseInt(status)+",'"+
					sqlText(sOperJgm)+"','"+
					sqlText(sOperGy)+"',"+
					"'')";
				return executeSql(sql,getConnection());
			}else{
				// An identical row needs no record and reports success.
				return true;
			}

	}
    
    
    /**
     * 新增或修改用户的银行账号信息
     * @param _jgm 修改办理机构号码
     * @param reg_jgm 注册机构号
     * @param sAcctType 账号类型
     * @param sPayAccount 
     * @param acctIdx 账号索引
     */
    public void doInsertOrUpdateUserAcct(String mb_num,String user_id,String gyh,String _jgm,String reg_jgm,
    		String sAcctType,String sPayAccount,String sPayActName,int acctIdx)   throws Exception, MBException{ 
    	
    	HashMap hm_acct= new HashMap();
    	// acct_jgm takes reg_jgm while oper_jgm below takes _jgm; status is always 1 for the bound
    	// account.
    	hm_acct.put("acct_jgm",reg_jgm);
    	hm_acct.put("account",sPayAccount);
		// The account name is converted with SystemUtilEncoding.toISO before it is stored.
		hm_acct.put("acct_name",SystemUtilEncoding.toISO(sPayActName));
		hm_acct.put("acct_type",sAcctType);
		hm_acct.put("acct_idx",new StringBuilder(String.valueOf(acctIdx)).toString());
		hm_acct.put("user_id",user_id);
		hm_acct.put("status","1");
		hm_acct.put("oper_jgm",_jgm);//修改办理机构号码
		hm_acct.put("operGy",gyh);
		//实现多次修改，与开户是一次修改是都记录流水：
		checkUserAcctChange(hm_acct);
		boolean flag = true;
		
		if(checkUserAcct(user_id,hm_acct.get("acct_type").toString(),hm_acct.get("acct_idx").toString())){ 
			flag = updateFAcct_Reg(hm_acct); 
			// A false from either write ends the call with MBException code 5000.
			if(!flag){
				throw new MBException(5,"5000","",getConnection()); // 绑定账号失败
			}
		}else{
			// mb_num is added only on this branch, because insertFAcct_Reg reads it and
			// updateFAcct_Reg does not.
			hm_acct.put("mb_num",mb_num);
			flag = insertFAcct_Reg(hm_acct);
			if(!flag){
				throw new MBException(5,"5000","",getConnection()); // 绑定账号失败
			}
		}
		
		hm_acct = null;
	
    }
    

}
