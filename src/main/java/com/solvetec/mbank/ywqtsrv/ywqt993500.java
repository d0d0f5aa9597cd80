/*
 * Updates one customer's mobile-banking account list from five numbered account slots in a single
 * request. execute checks the transaction code, loads the user row and runs the user checks in
 * ywqtPubFunc. It then validates and defaults each slot and hands it to ywqt993500db, which
 * records the change and updates or inserts that slot's registration row. Everything runs on the
 * inherited connection conn and is committed once, after all five slots succeed.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt993500db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * 交易名称： 客户端修改用户账号信息 交易代码： 993500
 */
public class ywqt993500 extends iywqtface 
{

	public ywqt993500() 
	{

	}
	
	/**
	 * 执行的业务逻辑方法
	 */
	public int execute(ywqtUpMsg up,ywqtDownMsg down)  
	{
		String  JYM	        	= "993500";						//交易码定义
		
		ywqt993500db   db   	= new ywqt993500db(conn);
        ywqtPubFunc pubfunc 	= new ywqtPubFunc(conn);
        GlobalErr 	ge 			= new GlobalErr(conn);
		
		CustomRow  	userInfo	= null;				//用户信息

        try 
        {
        	/**1.前台传进来的参数*/
            String  _jym 		= up.getValueByKey("_jym", 		  	"交易码");
            String  user_id 	= up.getValueByKey("UserId",      	"客户号");
            String  gyh   		= up.getValueByKey("gyh",         	"柜员号");
        	String  _jgm 		= up.getValueByKey("_jgm", 		  	"机构码");
            
        	/**2.检查交易码是否一致*/
            pubfunc.checkJYM(_jym, JYM);
            
            /**3.交易逻辑*/
            /**3.1检查用户状态*/
            userInfo 		= pubfunc.getUserInfo(user_id);
            String status	= userInfo.getColValue("status").toString();
            String mb_num	= userInfo.getColValue("mb_num").toString();
            String reg_jgm	= userInfo.getColValue("reg_jgm").toString();	
            // The ninth character of status (index 8) must be '2', otherwise error 2072 is raised.
            // A status shorter than nine characters throws StringIndexOutOfBoundsException, which
            // ends in the generic 9001 reply.
            if(status.charAt(8) != '2')
            {
            	throw new MBException(1,"2072","",conn);
            }
            pubfunc.checkTranRights(reg_jgm,_jgm);
            
            pubfunc.checkUserInfoDAC(user_id);
            
            pubfunc.checkStatus2(status);
            /**3.8修改手机银行用户帐户信息表*/
            String	pk1				= "";
            String  account_type	= "";
            String  account_idx		= "";
            String	payAccount		= "";
            String	payAccountName	= "";
            String	payAcctAlias	= "";
            // All five slots are processed on every call. The index builds both the request keys
            // (PayAccount01 to PayAccount05) and acct_idx, so slot 3 is stored with acct_idx "3".
            for(int i=1;i<=5;i++)
            {
            	HashMap hm_acct 	= new HashMap();
	            account_type 	= up.getValueByKey("AcctType01");
	    		account_idx		= new StringBuilder(String.valueOf(i)).toString();
	    		payAccount		= up.getValueByKey("PayAccount0"+i);
	            // Only slot 1 must carry an account (error 2062). An empty later slot is not
	            // skipped; it is stored with account "0".
	            if (payAccount==null||payAccount.equals(""))
	            {
	            	if (i==1)
	            	{
	            		throw new MBException(1, "2062", "", conn);
	            	}
	            	else
	            	{
	            		payAccount 	= "0";
	            	}
	            }
	            payAccountName	= up.getValueByKey("PayActName0"+i);
	            // Slot 1 needs a name (error 2063). Later slots fall back to 未设置, which the alias
	            // rule below depends on.
	            if (payAccountName==null||payAccountName.equals(""))
	            {
	            	if (i==1)
	            	{
	            		throw new MBException(1, "2063", "", conn);
	            	}
	            	else
	            	{
	            		payAccountName 	= "未设置";
	            	}
	            }
	            payAcctAlias	= up.getValueByKey("PayActAlias0"+i);
	            // An empty alias is allowed only when the name is 未设置. Otherwise error 2064 is
	            // raised with the slot number as its third argument, e.g. "2" for slot 2.
	            if (payAcctAlias==null||payAcctAlias.equals(""))
	            {
	            	if (!payAccountName.equals("未设置"))
	            	{
	            		throw new MBException(1, "2064", new StringBuilder(String.valueOf(i)).toString(), conn);
	            	}
	            	else
	            	{
	            		payAcctAlias 	= "未设置";
	            	}
	            }
            
				//得到主键
            	pk1			= "";
            	// A fresh key is made for each slot on each call. An existing row is matched by
            	// user, type and index, not by this key.
            	pk1 		= UuidGenerator.generate();
				hm_acct.put("pk1", 			pk1);
				hm_acct.put("acct_jgm",		_jgm);
				hm_acct.put("account",		payAccount);
				hm_acct.put("acct_name",	SystemUtilEncoding.toISO(payAccountName));
				hm_acct.put("acct_type",	account_type);
				hm_acct.put("acct_idx",		account_idx);
				hm_acct.put("alias",		SystemUtilEncoding.toISO(payAcctAlias));
				hm_acct.put("user_id",		user_id);
				hm_acct.put("status", "1");
				hm_acct.put("oper_jgm",		_jgm);
				hm_acct.put("oper_gy1",		gyh);
				hm_acct.put("oper_gy2",		"");
				
				/**3.9登记用户账户变化*/
				db.checkUserAcctChange(hm_acct);
				
				/**3.10登记用户账务关系表*/
				if (db.checkUserAcct(user_id,hm_acct.get("acct_type").toString(),hm_acct.get("acct_idx").toString()))
				{
					// checkUserAcct looks up user_id, acct_type and acct_idx. If a row exists it
					// is updated, otherwise it is inserted.
					db.updateFAcct_Reg(hm_acct);
				}
				else
				{
					// mb_num goes into the map only on the insert path.
					hm_acct.put("mb_num", mb_num);
					db.insertFAcct_Reg(hm_acct);
				}
				hm_acct = null;
            }
            /**4.成功返回前台*/
            /**4.1返回前台*/
            down.setValue(ywqtCommand.RespCode,  ywqtCommand.RespCode_succ);
			// The reply is set before commit. If commit throws, the generic catch replaces it with
			// the failure code.
			down.setValue(ywqtCommand.RespMsg,   "交易成功");

			/**5.正常返回*/
			conn.commit();
			return 0;
		} 
		catch (MBException e)  //自定义异常
		{
			// No rollback happens here. Writes from earlier slots stay pending on conn for the
			// caller, as main shows.
			LogUtil.log(e, e.getMessage(), "err");
			/**失败返回前台*/
			down.setValue(ywqtCommand.RespCode, String.valueOf(e.getRespCode()));
			down.setValue(ywqtCommand.RespMsg,  e.getRespMsg());
			
			return -1;
		}
		catch (Exception e) 
		{
			LogUtil.log(e, e.getMessage(), "err");
			/**失败返回前台*/
			down.setValue(ywqtCommand.RespCode,  ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg,   ge.getErrMsgByCode("9001"));	//系统错
			
			return -1;
		}
	}

	/**
	 * @throws SQLException 
	 */
	public static void main(String[] args) throws SQLException 
	{
		ywqt993500 		test 	= new ywqt993500();
		ywqtDownMsg  	down 	= new ywqtDownMsg();
		ywqtUpMsg    	up 		= new ywqtUpMsg();
		int i;
		/**手动提交事务*/
		test.conn.setAutoCommit(false);
		
		up.setValue("_jym",			"993500");
		up.setValue("gyh",			"0001");
		up.setValue("_jgm",			"0117");
		up.setValue("UserId",		"2009062200000038");
		
		up.setValue("AcctType01",		"3");
		up.setValue("PayAccount01",		"1121541456462105012");
		up.setValue("PayActName01",		"李四");
		up.setValue("PayActAlias01",	"李1");
		
		up.setValue("AcctType02",		"3");
		up.setValue("PayAccount02",		"2222254242646120512");
		up.setValue("PayActName02",		"李四");
		up.setValue("PayActAlias02",	"李2");
		
		up.setValue("AcctType03",		"3");
		up.setValue("PayAccount03",		"2222254242646120512");
		up.setValue("PayActName03",		"李四");
		up.setValue("PayActAlias03",	"李3");
		
		up.setValue("AcctType04",		"3");
		up.setValue("PayAccount04",		"2222254242646120512");
		up.setValue("PayActName04",		"李四");
		up.setValue("PayActAlias04",	"李4");
		
		// Slot 5 is sent empty, so it takes the default path: account "0", name and alias 未设置.
		up.setValue("AcctType05",		"");
		up.setValue("PayAccount05",		"");
		up.setValue("PayActName05",		"");
		up.setValue("PayActAlias05",	"");
		
		i	= test.execute(up,down);
		
		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
		
		/**提交或回滚事务*/
        if (i == 0)
        {
        	// On 0, execute has already committed. On -1, this rollback discards the slot writes
        	// made before the failure.
        	test.conn.commit();
        }
        else
        {
        	test.conn.rollback();
        }
	}

}
