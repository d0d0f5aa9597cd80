/*
 * Searches ftrans_info transaction records and reads active user rows. getTranAllInfo always
 * restricts to the jgm column equal to _jgm, adds optional filters, appends the ywqtPubFunc clause
 * for the same _jgm, and orders by tran_date, returning null when nothing matches.
 * getTranInfoOneLineMsg flattens one result row into a new map of 21 entries keyed by column name.
 * The user lookups require a status starting with '0' and throw MBException code 2086.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class ywqt992400db extends BaseDatabase{
	
	public ywqt992400db(Connection conn) {
		super(conn);		
	}

	/**
	 * _jgm is applied twice: as a direct equality on the jgm column that is added even when blank,
	 * and through getSqlWhereUserIdByJgm. The other six arguments must be non-null, and each is
	 * skipped when blank.
	 */
	public List getTranAllInfo(String bill_no,String user_id,String mb_num,
			String tran_type,String tran_amt,String tran_date,String _jgm)throws Exception {
		String sql = "select * from ftrans_info where 1 = 1 " +
		"  and jgm = '"+escapeSql(_jgm)+"'";
		if(!"".equals(bill_no.trim())){
			sql +=" AND bill_no = '"+escapeSql(bill_no)+"'";
		}
		if(!"".equals(user_id.trim())){
			sql +=" AND user_id = '"+escapeSql(user_id)+"'";
		}
		if(!"".equals(mb_num.trim())){
			sql +=" AND mb_num = '"+escapeSql(mb_num)+"'";
		}
		// tran_type is matched against the tran_code column.
		if(!"".equals(tran_type.trim())){
			sql +=" AND tran_code = '"+escapeSql(tran_type)+"'";
		}
		// The amount is parsed as a BigDecimal and inserted unquoted as a number. toPlainString
		// avoids exponent form, so "1E+3" becomes 1000 and " 12.50 " becomes 12.50. Non-numeric
		// text throws NumberFormatException before any query runs.
		if(!"".equals(tran_amt.trim())){
			sql +=" AND tran_amt = "+new java.math.BigDecimal(tran_amt.trim()).toPlainString();
		}
		if(!"".equals(tran_date.trim())){
			sql +=" AND tran_date = '"+escapeSql(tran_date)+"'";
		}
		
		ywqtPubFunc pubfunc = new ywqtPubFunc(getConnection());
		sql += pubfunc.getSqlWhereUserIdByJgm(_jgm)+" order by tran_date";

		List list = executeQueryByList(sql,getConnection()); 
			// No rows gives null, not an empty list.
			if(list == null || list.size() == 0){
				return null;
			}else{
				return list;
			}			
	}

	/**
	 * The argument must be a CustomRow from getTranAllInfo's list. A fresh map is built on each
	 * call, unlike ywqt992200db's reused one, so earlier results stay intact.
	 */
	public HashMap getTranInfoOneLineMsg(Object object) {
		CustomRow cr = (CustomRow)object;
		HashMap hm_tran = new HashMap();
		
			hm_tran.put("bill_no",cr.getColValue("bill_no"));
			hm_tran.put("tran_date", cr.getColValue("tran_date"));
			hm_tran.put("tran_time", cr.getColValue("tran_time"));
			hm_tran.put("user_id", cr.getColValue("user_id"));
			hm_tran.put("mb_num",cr.getColValue("mb_num"));
			hm_tran.put("tran_code", cr.getColValue("tran_code"));
			hm_tran.put("tran_amt", cr.getColValue("tran_amt"));
			hm_tran.put("acct_idx", cr.getColValue("acct_idx"));
			hm_tran.put("account", cr.getColValue("account"));
			hm_tran.put("acct_name", cr.getColValue("acct_name"));
			hm_tran.put("status", cr.getColValue("status"));
			hm_tran.put("cor_billno", cr.getColValue("cor_billno"));
			hm_tran.put("cor_idx", cr.getColValue("cor_idx"));
			hm_tran.put("cor_userid", cr.getColValue("cor_userid"));
			hm_tran.put("cor_name", cr.getColValue("cor_name"));
			hm_tran.put("cor_info", cr.getColValue("cor_info"));
			hm_tran.put("cor_date", cr.getColValue("cor_date"));
			hm_tran.put("chk_status", cr.getColValue("chk_status"));
			hm_tran.put("tran_note", cr.getColValue("tran_note"));
			hm_tran.put("cor_bank", cr.getColValue("cor_bank"));
			hm_tran.put("charge", cr.getColValue("charge"));
		
		return hm_tran;
	}
	/**
	 * Only rows whose status starts with '0' match. A null row throws code 2086.
	 */
	public CustomRow getUserInfo(String mobileNum)throws Exception {
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and mb_num = '"+escapeSql(mobileNum)+"'";
		 CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2086","",getConnection());
		 }
		return cr;
	}
	/**
	 * Same rule, keyed on user_id.
	 */
	public CustomRow getUserInfoById(String userId)throws Exception {
		String strSql = "select * from fuser_info where substr(status,1,1) = '0' and user_id ='"+escapeSql(userId)+"'";
		CustomRow cr = executeQueryByPK(strSql);
		 if(cr ==null){
			 throw new MBException(1,"2086","",getConnection());
		 }
		return cr;
	}

	
	

}
