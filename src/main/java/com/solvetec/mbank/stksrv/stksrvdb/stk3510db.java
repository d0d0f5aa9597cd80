/*
 * Reads and adjusts ftrans_info rows, finds a user's account in facct_reg, gets bank clearing
 * codes from fpmbankinf and reads a per-transaction-type password flag from ftrans_type. Each
 * method builds one SQL string and runs it on the connection held by BaseDatabase. Most methods
 * turn a missing row or a failed write into an MBException with a numeric code. The methods share
 * only that connection, so they can be called in any order.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk3510db extends BaseDatabase{
	int errNum =99;
	public stk3510db(Connection conn){
		super(conn);
	}

	/**
	 * Matches on both bill number and transaction code. executeQueryByPK yields one row or null,
	 * and null becomes error 1063.
	 */
	public CustomRow getTransInfo(String bill_no, String tran_code) throws Exception,MBException{
		String sql = "SELECT * FROM ftrans_info WHERE bill_no = '"+escapeSql(bill_no)+"' AND tran_code='"+escapeSql(tran_code)+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr==null){
			throw new MBException(1,"1063","",getConnection());
		}
		return cr;
	}
	
	/**
	 * Sets refund on every ftrans_info row with this bill number, whatever its tran_code. The
	 * double goes into the SQL through Java string conversion, so 12.5 becomes refund=12.5. A
	 * false result from executeSql is reported as 5000.
	 */
	public void updateRefund(String bill_no, double refund) throws Exception,MBException{
		String sql = "UPDATE ftrans_info SET refund="+refund+" WHERE bill_no = '"+escapeSql(bill_no)+"'";
		boolean result = executeSql(sql, getConnection());
		if(!result){
			throw new MBException(5,"5000","",getConnection());
		}
	}
	
	public CustomRow getUserAccount(String user_id)throws Exception,MBException{		
		// Only the account at index 1 with status 1 qualifies. Rows whose acct_name equals the
		// fixed label, after conversion by SystemUtilEncoding.toISO, are excluded. No match raises
		// 1042.
		String sql = "select * from facct_reg where  user_id = '"+escapeSql(user_id)+"' and acct_name!='"+SystemUtilEncoding.toISO("未设置")+"'  and acct_idx = 1 and status = 1 ";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr == null){
			throw new MBException(1,"1042","",getConnection());
		}
		return cr;
	}

	public static void main(String[] args) {
	}
	/**
	 * Returns the finf_mb_reg rows for the given jgm exactly as executeQueryByList gives them,
	 * with no empty check and no exception.
	 */
	public List getGyMbNumByJgm(String reg_jgm) throws SQLException  {
		String sSql = "select * from finf_mb_reg where jgm='" + reg_jgm + "'";
		List cr = executeQueryByList(sSql, getConnection());
		return cr;
	}
	/**
	 * Selects only ccpcno and ccpcid for the given cnapsno, through the executeQueryByPK overload
	 * that takes no explicit connection. A missing row raises 1019.
	 */
	public CustomRow getBankInfo( String cor_bank)throws SQLException,MBException{	
		String sSql = "select ccpcno,ccpcid from fpmbankinf where cnapsno='" + cor_bank + "'";
		CustomRow cr = executeQueryByPK(sSql);
		if( cr == null){
			throw new MBException(1,"1019","",getConnection());
		}
		return cr;
	}
	/**
	 * Works like updateRefund but writes the charge column, again for every row with this bill
	 * number.
	 */
	public void updateTranCharge(String bill_no,double charge) throws Exception,MBException{
		String sql = "update ftrans_info set charge = "+charge+" where bill_no = '"+bill_no+"'";
		boolean result = executeSql(sql, getConnection());
		if(!result){
			throw new MBException(5,"5000","",getConnection());
		}
	}
	/**
	 * A missing transaction type raises 5000. Otherwise isPwd is trimmed and parsed, so a stored "
	 * 1 " yields 1 and a non-numeric value throws NumberFormatException.
	 */
	public int GetIsPwd(String tranid,String jgm)throws Exception,MBException{
		String sql = "select * from ftrans_type where tranid = '"+tranid+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr == null)
		{
			throw new MBException(1,"5000","",getConnection());
		}
		return Integer.parseInt(cr.getColValue("isPwd").toString().trim());
	}
}
