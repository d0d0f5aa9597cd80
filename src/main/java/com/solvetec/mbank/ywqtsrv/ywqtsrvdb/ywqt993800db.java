/*
 * Reads balance-inquiry records and account names. getInqBalanceAllMsg adds one filter for each
 * non-blank argument and then appends an institution restriction built by ywqtPubFunc.
 * getAccountName resolves an account's registered name and raises an error when the account is not
 * registered.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * DAC业务功能相关
 */
public class ywqt993800db extends BaseDatabase
{

	HashMap hm = new HashMap();
	
    public ywqt993800db(Connection iConnection)
    {
    	super(iConnection);
    }      
    
    public List getInqBalanceAllMsg(String userId,String mobileNum,String sAccount,String sTranDate,String jgm) throws SQLException,MBException
    {
    	// "1=1" lets each optional filter be appended with " and ..." whatever filters come before
    	// it. Blank or whitespace-only arguments add no filter, but a null argument fails on
    	// trim().
    	String sql="Select * from finq_balance Where 1=1";   
    	
        if (!"".equals(userId.trim()))
        {
        	sql+=" and user_id='"+escapeSql(userId)+"'";
        }        
        
        if (!"".equals(mobileNum.trim()))
        {
        	sql+=" and mb_num='"+escapeSql(mobileNum)+"'";
        }
        
        if (!"".equals(sAccount.trim()))
        {
        	sql+=" and account='"+escapeSql(sAccount)+"'";
        }             

        if (!"".equals(sTranDate.trim()))
        {
        	sql+=" and inq_date='"+escapeSql(sTranDate)+"'";
        }

        ywqtPubFunc pubfunc=new ywqtPubFunc(getConnection());
        // The clause from getSqlWhereUserIdByJgm is appended as-is after the filters, so it has to
        // begin with its own connector.
        sql+=pubfunc.getSqlWhereUserIdByJgm(jgm) + " order by inq_date";               
        
        List list = executeQueryByList(sql,getConnection());
        
        // An empty result is returned as null rather than as an empty list.
        if(list.size()!=0 && list!=null){
        	return list;
        }
        
        return null;        
    }
    
   /**  
    * 根据账号信息取账户名称
    */
   public String getAccountName(String userId, String mbNum, String account) throws Exception 
   {
       String sSql="";
       sSql = "select * from facct_reg where user_id='"+escapeSql(userId)+"' and mb_num='"+escapeSql(mbNum)+"' and account='"+escapeSql(account)+"'";
       CustomRow cr = (CustomRow) executeQueryByPK(sSql,getConnection());
       if(cr == null)
       {
    	   // Error 2020 carries the account number when no row matches user, mobile number and
    	   // account.
    	   throw new MBException(1, "2020", account,getConnection());
       }
       return SystemUtilEncoding.getGBK(cr.getColValue("acct_name").toString());
   }
}
