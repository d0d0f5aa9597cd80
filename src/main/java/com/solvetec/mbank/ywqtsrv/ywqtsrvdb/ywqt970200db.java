/*
 * Reads account registrations from facct_reg, by user or by account number, and sets the charge on
 * an ftrans_info row. getUserAccount returns one map that holds both account-to-index pairs and an
 * "acct_name" entry, with names converted through SystemUtilEncoding.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

/**
 * 获取银行账户信息
 */

public class ywqt970200db extends BaseDatabase {
	public ywqt970200db(Connection conn) {
		super(conn);
	}
	public HashMap getUserAccount(String user_id) 	throws Exception, MBException{
		// Rows whose name equals the toISO form of the placeholder name are excluded. The rest
		// come back in acct_idx order.
		String sql = new StringBuilder("select * from facct_reg where  user_id = '").append(user_id).append("' and acct_name!='").append(SystemUtilEncoding.toISO("未设置")).append("' order by acct_idx").toString();
		List list = executeQueryByList(sql,getConnection());
		// A null list raises code "1007". An empty list gives a map holding only acct_name "".
		if(list == null)
			throw new MBException(1,"1007","",getConnection());
		LogUtil.log("sql======"+sql);
		HashMap acctMap = new HashMap();
		String acct_name = "";
		for(int i=0;i<list.size();i++){
			CustomRow custom = (CustomRow)list.get(i);
			String account = custom.getColValue("account").toString();
			String acctIdx = custom.getColValue("ACCT_IDX").toString();
			acctMap.put(account, acctIdx);			
			// The name is overwritten on each row, so the returned name comes from the last row in
			// acct_idx order.
			acct_name = SystemUtilEncoding.getGBK(custom.getColValue("ACCT_NAME").toString());
		}
		acctMap.put("acct_name", acct_name);
		return acctMap;	
	}
	
	public  CustomRow getUserAccountByAcct(String cor_account) 	throws Exception, MBException{
		String sql = "select * from facct_reg where  ACCOUNT = ?";
		String[] param = new String[]{cor_account};
		CustomRow cr = executeQueryByPK(sql,param,getConnection());
		LogUtil.log("sql======"+sql);
		// No matching account raises code "1007" instead of returning null.
		if(cr == null)
			throw new MBException(1,"1007","",getConnection());
		return cr;
	}
	
	/**
	 * 更新交易明细手续费
	 * @param bill_no
	 * @param charge
	 * @throws Exception
	 * @throws MBException
	 */
	public void updateTranCharge(String bill_no,double charge) throws Exception, MBException {
		String sql = "update ftrans_info set charge = ? where bill_no = ?";
		// The charge is bound first, then bill_no for the WHERE clause.
		Object[] params = new Object[]{charge,bill_no};
		try{
			executeSql(sql, params, getConnection());
		}catch(Exception e){
			throw new MBException(5,"5000","",getConnection());
		}
	}

}
