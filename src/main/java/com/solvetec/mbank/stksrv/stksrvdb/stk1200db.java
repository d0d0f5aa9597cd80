/*
 * Writes password-change records for the pay-password feature into FPWD_CHG_REC and raises code
 * 5000 if the insert fails.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;

/**
 * 支付密码类数据库操作
 */
public class stk1200db extends BaseDatabase
{	
	int errNum = 99;
	public stk1200db(Connection conn)
	{
		super(conn);
	}
	
	 /**
     * 添加密码变更记录
     * @param strPara[0] userId
     * @param strPara[1] pk1
     * @param strPara[2] passwd
     * @param strPara[3] dyn_passwd_flg
     */
	public void insertPayPwdRec(String[] strPara) throws Exception,MBException{
		
		// The insert is positional, without a column list, so the value order must match the
		// table. The values are strPara[0..2], the constants 2 and 1, the current date and the
		// current time as separate strings, strPara[3], and two SQL NULLs (the Java null turns
		// into the text null). None of the array values are escaped.
		String sql = "insert into FPWD_CHG_REC values ('"+strPara[0]+"','"+strPara[1]+"','"+strPara[2]+"',"
		             +"2"+","+"1"+",'"
		             +CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd")+"','"
		             +CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss")+"'"+",'"+strPara[3]+"'"+","+null+","
		             +null+")";
		boolean result = executeSql(sql,getConnection());
		// A failed write becomes a category-5 MBException with code 5000.
		if (!result){
			throw  new MBException(5, "5000","",getConnection());			
		}

	}


}
