/*
 * Records attempts to link a mobile number to an account in facct_verify and enforces a daily
 * limit on them. A caller can count the day's rows whose result is 0 with getAcctVerifyTimes and
 * pass that count to checkAcctVerifyTimes, which rejects it once it passes the allowed number.
 * Each attempt is then stored through InsertAcctVerify. Any failed write becomes an MBException
 * with code 5000.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk1102db extends BaseDatabase
{
	public  stk1102db (Connection conn)
	{
		super(conn);
	}

	int errNum = 99;
	/**
	 * The field initializer runs after super(conn), so getConnection() returns whatever connection
	 * the base class holds.
	 */
	GlobalErr ge = new GlobalErr(getConnection());
	/**
     * 插入验证手机号和卡号关联记录
     * @param hm userId, mbNum, mbsNum, vDate, vTime, account, result
     * @throws Exception
     */
	public void InsertAcctVerify(HashMap hm) throws Exception, MBException{
    	
        // Each row gets a fresh UUID as pk1. The string fields are escaped and quoted, but result
        // is written unquoted, so it must be numeric.
        String strSql ="Insert into facct_verify " +
                "(pk1,user_id,mb_num,mbs_num,v_date,v_time,account,result) " +
                " values('"+UuidGenerator.generate()+"','"+escapeSql(hm.get("userId"))+"','"+escapeSql(hm.get("mbNum"))+"','"+escapeSql(hm.get("mbsNum"))+"','"+escapeSql(hm.get("vDate"))+
                "','"+escapeSql(hm.get("vTime"))+"','"+escapeSql(hm.get("account"))+"',"+hm.get("result")+" )";

        boolean result = executeSql(strSql,getConnection());

        // executeSql returning false is turned into a category-5 MBException with code 5000.
        if (!result){		
			throw  new MBException(5, "5000","",getConnection());			
		}
        

    }
    /**
     * 验证卡号关联当日验证次数是否超限
     * @throws Exception
     */
    public void checkAcctVerifyTimes(String acct ,int dayVerifyWrongTimes,int dayVerifyTimes ) throws Exception
    {
        // Only a count strictly above the limit is rejected. With a limit of 3, a count of 3
        // passes and a count of 4 throws error 1017, whose message includes the count.
        if (dayVerifyWrongTimes > dayVerifyTimes)
        {
            throw  new MBException(1, "1017","已达"+dayVerifyWrongTimes+"次,请明天重试!",getConnection());
        }

    }
     /**
     * 验证卡号关联当日验证次数
     *@param userId
     *@param strMobile
     *@param simNum  
     *@param vDate
     *@param payAcc
     *@return  int
     */
    public int getAcctVerifyTimes(String userId,String strMobile,String simNum,String vDate,String payAcc)throws Exception
    {
     
      int count ;
      // Counts only rows with result=0 that match all five of user, mobile, SIM number, date and
      // account.
      String sql = "select count(*) from facct_verify where user_id='" + escapeSql(userId)+"' and mb_num='"+escapeSql(strMobile)+"' and mbs_num='"+escapeSql(simNum)+"' and v_date='"+escapeSql(vDate)+"' and account='"+escapeSql(payAcc)+"' and result=0";
      CustomRow cr = this.executeQueryByPK(sql,getConnection());
      // The query returns one row, and its first column holds the count.
      count=Integer.parseInt(cr.getColValue(1).toString());
      return count;
    }
    

}
