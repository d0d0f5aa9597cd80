/*
 * Looks up a customer by mobile number and the index of a registered account, returning null when
 * no row matches.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * DAC业务功能相关
 */
public class ywqt994300db extends BaseDatabase
{
    public ywqt994300db(Connection iConnection)
    {
        
    }
    String pk1 = UuidGenerator.generate();
    
    /**
	 * 查询客户信息
	 * @param moblileNo
	 * @return
	 * @throws SQLException
	 */
	public HashMap getUserInfo(String moblileNo) throws SQLException{
		// The map holds the user's status under "userStatus", not "status", along with user_id and
		// mb_type.
		String strsql = "Select status, user_id,mb_type from fuser_info where mb_num='"+escapeSql(moblileNo)+"'";
		CustomRow cr = (CustomRow) executeQueryByPK(strsql,getConnection());
		if (cr == null) {
			return null; //客户未注册
		}
		HashMap hm = new HashMap();
		hm.put("userStatus", cr.getColValue("status"));
		hm.put("user_id", cr.getColValue("user_id"));
		hm.put("mb_type", cr.getColValue("mb_type"));
		return hm;
	}
	
	/**
	 * 查询客户签约账户的账户序号
	 * @param account
	 * @param userId
	 * @return
	 * @throws SQLException
	 */
	public String getAcctIdxByAccount(String account, String userId) throws SQLException{
		// Matches on user and account only, so the single row that executeQueryByPK returns is the
		// one used.
		String strsql = "select acct_idx from facct_reg where user_id = '"+
						escapeSql(userId)+"' and account = '"+escapeSql(account)+"'";
		CustomRow cr = (CustomRow) executeQueryByPK(strsql,getConnection());
		if(cr == null){
			return null;
		}
		// The index is returned as a string built from the column value.
		return cr.getColValue("acct_idx")+"";
	}
}
