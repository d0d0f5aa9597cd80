/*
 * Backs a transaction listing. It fetches ftrans_info rows with a filter built by the caller,
 * resolves an account number from a user's account index, and looks up a bill type's name for the
 * group that a jgm belongs to. Each lookup that finds nothing ends in an MBException with its own
 * code.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.util.List;

public class stk4110db extends BaseDatabase {
	public stk4110db(Connection conn){
		super(conn);
	}
	
	int errNum =99;
	
	public List getTransInfo(String where)throws Exception,MBException{
		// where is appended right after "WHERE 1=1", so it must be empty or start with " AND",
		// e.g. " AND tran_code='01'". The full SQL is logged under "infos" before it runs. A null
		// or empty result raises 1094.
		String sql = "SELECT * FROM ftrans_info WHERE 1=1"+where;
		LogUtil.log("SQL===>["+sql+"]","infos");
		List list = executeQueryByList(sql, getConnection());
		if(list==null||list.size()==0){
			throw new MBException(1,"1094","",getConnection());
		}
		return list;
	}
	
	public String getUserAcct(String user_id,String acct_idx)throws Exception,MBException{
		// acct_idx is trimmed and parsed as a long before the query, so " 2" works and a
		// non-numeric index throws NumberFormatException. A missing active account raises 1079,
		// with the index in the message.
		String sql = "SELECT * FROM facct_reg WHERE user_id='"+user_id+"' and acct_idx="+Long.parseLong(acct_idx.trim())+"  and status=1";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr==null){
			throw new MBException(1,"1079","账户序号:"+acct_idx,getConnection());
		}
		return cr.getColValue("account").toString();
	}
	public String getBillName(String bill_type,String jgm) throws Exception, MBException{
		// The bill type is matched within the groupjgm that fm_jgm gives for this jgm, not within
		// jgm itself. The name passes through SystemUtilEncoding.getGBK, and no row yields 1040.
		String sql = "SELECT bill_name FROM fbill_type WHERE bill_type = "+Long.parseLong(bill_type.trim())+" and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr==null){
			throw new MBException(1,"1040","",getConnection());
		}
		return (SystemUtilEncoding.getGBK(cr.getColValue("bill_name").toString()));
	}
}
