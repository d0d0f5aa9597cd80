/*
 * Supports reporting an account as lost. getRegaccount finds a user's active registered account by
 * index, and insertFacctLostRec writes a row to facct_lost_rec that starts with an id from
 * UuidGenerator.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk7300db extends BaseDatabase
{
	int errNum=99;
    public stk7300db(Connection conn)
    {
    	super(conn);
    }
    
	public CustomRow getRegaccount(String strPayAccountIdx,String strUserId)throws Exception,MBException{
		// strPayAccountIdx is trimmed and parsed as a long, so a non-numeric index throws
		// NumberFormatException. No active account raises 1079.
		String  sql = " Select *  from facct_reg where  user_id='"+escapeSql(strUserId)+"' and acct_idx="+Long.parseLong(strPayAccountIdx.trim())+" and status=1   ";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		
		if(cr==null){
			throw new MBException(1,"1079","",getConnection());
		}
		return cr;
	}

	public boolean insertFacctLostRec(HashMap hm)throws Exception{
		// hm must hold userId, mbNum, account, date, time and regJgm, or toString throws
		// NullPointerException. The values are inserted by position after the generated id, so
		// they must match the column order of facct_lost_rec.
		String sql = "Insert into facct_lost_rec values ('"+UuidGenerator.generate()+"','"+escapeSql(hm.get("userId").toString())+"','"+escapeSql(hm.get("mbNum").toString())+"','"+escapeSql(hm.get("account").toString())+"','"+escapeSql(hm.get("date").toString())+"','"+escapeSql(hm.get("time").toString())+"','"+escapeSql(hm.get("regJgm").toString())+"') ";
		boolean result = executeSql(sql, getConnection());
		// The executeSql result is returned to the caller instead of being thrown as an
		// MBException.
		return result;

	}
	
	
}
