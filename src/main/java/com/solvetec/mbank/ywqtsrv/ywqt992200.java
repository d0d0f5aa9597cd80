/*
 * Handles transaction 992200, a lookup of account registration records. The criteria are user id,
 * account type, account number, account name and mobile number, each optional, and the request's
 * institution code is always passed. execute normalizes the criteria and fetches the matching list
 * through ywqt992200db. It converts each row to a map and writes the fields of the last one into
 * the down message. Both failure branches blank every body field, so a failed response carries
 * only the code and message.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt992200db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class ywqt992200 extends iywqtface
{
    /**
     * 功能描述:账户注册信息查询接口
     *
     * @param up:上行报文
     * @param down:下行报文
     */

    public int execute(ywqtUpMsg up, ywqtDownMsg down)
    {
        //交易码
        String JYM = "992200";
        ywqt992200db ywqtdb = new ywqt992200db(conn);
        //生成ywqtPubFunc对象pubfunc
        ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
        // GlobalErr is used only in the generic failure branch to look up message 9001.
        GlobalErr ge = new GlobalErr(conn);
//定义账户注册表hashmap容器
        HashMap acctReg = new HashMap();
        //定义user_info容器
        CustomRow userInfo = null;

        try
        {
        	//交易码
        	String _jym=up.getValueByKey("_jym","_jym");
            //用户号
            String userId=up.getValueByKey("UserId");
            //账户类型
            String sAcctType=up.getValueByKey("AcctType");
            //账号
            String account=up.getValueByKey("Account");
            //账户户名
            String accountName=up.getValueByKey("AccountName");
            //手机号码
            String mbNumber=up.getValueByKey("MBNumber");
            //柜员号
            String gyh = up.getValueByKey("gyh","柜员号");
         	//金管码
        	String jgm=up.getValueByKey("_jgm","机构码");	
        	//检查交易码是否已经关闭 
        	pubfunc.checkJYM(_jym,JYM);
				       	
         // Each criterion becomes "" when null or empty, so getAcctRegAllMsg never receives null
         // for these five values.
         if((null==userId)||(userId.equals(""))) {
			    userId="";
			}
			if((null==mbNumber)||(mbNumber.equals(""))) {
			    mbNumber="";
			}
			if((null==sAcctType)||(sAcctType.equals(""))) {
				sAcctType="";
			}
			if((null==account)||(account.equals(""))) {
				account="";
			}
			if((null==accountName)||(accountName.equals(""))) {
				accountName="";
			}
			//取得账户注册信息总纪录条数
			List list=ywqtdb.getAcctRegAllMsg(userId,sAcctType,account,accountName,mbNumber,jgm);
			// No match raises error 2086 with the mobile number as detail, whichever criteria were
			// used.
			if((list==null)||(list.size()==0))
			throw new MBException(1,"2086",mbNumber,conn);
			String   userid="";//用户号
			String   MBNumber="";//手机号码
			String Account="";//账号
			String accoutName="";//账户户名
			String acctType="";//账户类型
			String accountIdx="";//账户序号
			String acctstatus="";//账户状态
           // Each pass overwrites the output variables, so with several matches only the last
           // row's values reach the response.
           for(int i=0;i<list.size();i++)
           {
           	acctReg=ywqtdb.getAcctRegOneLineMsg(list.get(i));
           	userid=acctReg.get("userId").toString();
           	MBNumber=acctReg.get("mobileNum").toString();
           	Account=acctReg.get("account").toString();
           	// Only the account name goes through GBK conversion; the other columns are copied as
           	// stored.
           	accoutName=SystemUtilEncoding.getGBK(acctReg.get("accountName").toString());
           	acctType=acctReg.get("accountType").toString();
           	accountIdx=acctReg.get("accountIdx").toString();
           	acctstatus=acctReg.get("status").toString();
           }
		   //填充错误代码
	       down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ); 	
		   //填充错误信息描述
		   down.setValue(ywqtCommand.RespMsg,"交易成功");
           // These body fields are set only after RespCode has been set to success.
           down.setValue("UserId",userid);
           down.setValue("MBNumber",MBNumber);
           down.setValue("Account",Account);
           down.setValue("AccoutName",accoutName);
           down.setValue("AcctType",acctType);
           down.setValue("Acct_Idx",accountIdx);		
           down.setValue("Status",acctstatus);
        }
        catch (MBException e)
        {
            //增加错误日志
            LogUtil.log(e, e.getMessage(), "err");
            //返回异常码
            down.setValue(ywqtCommand.RespCode,e.getRespCode() + "");
            //返回异常描述
            down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
		   //清空下行包体字段
		   down.setValue("UserId","");
		   // The same seven keys as in the success path are cleared, so a client never sees values
		   // from an earlier step.
		   down.setValue("MBNumber","");
		   down.setValue("Account","");
		   down.setValue("AccoutName","");
		   down.setValue("AcctType","");
		   down.setValue("Acct_Idx","");		
		   down.setValue("Status","");
            // A rejected check returns -1 with the exception's own code and message.
            return -1;
        }
        catch (Exception e)
        {
            //增加错误日志
            LogUtil.log(e, e.getMessage(), "err");
            //返回异常码
            down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
            //返回异常描述
            down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
		   //清空下行包体字段
		   down.setValue("UserId","");
		   down.setValue("MBNumber","");
		   down.setValue("Account","");
		   down.setValue("AccoutName","");
		   down.setValue("AcctType","");
		   down.setValue("Acct_Idx","");		
		   down.setValue("Status","");
            // Any other exception returns -1 with the fail code and the message for 9001.
            return -1;
        }
        // 0 means at least one registration row was found.
        return 0;
    }
  
 /**
  * Runs a single sample query and prints the response; it neither changes auto-commit nor commits.
  */
 public static void main(String args[])
 {
         ywqt992200 test=new ywqt992200();
         ywqtDownMsg down=new ywqtDownMsg();
         ywqtUpMsg up=new ywqtUpMsg();
         //测试字段
         up.setValue("_jym","992200");
         up.setValue("UserId","");
         up.setValue("Account","");
         up.setValue("AccoutName","李四");
         up.setValue("MBNumber","");
         up.setValue("AcctType","");
         up.setValue("gyh","gyh001");
         up.setValue("_jgm","320302003");
         test.execute(up,down);
		 System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		 System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
   	     System.out.println(down.toString());
   }
}
