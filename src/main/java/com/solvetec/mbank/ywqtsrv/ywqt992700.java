/*
 * Looks up recharge records for one user and returns them as a LIST of subNodes with a listNum
 * count. A missing user id is found from the mobile number, a supplied number is checked against
 * the stored one, and a missing number is filled in from the user record. Each raw result element
 * is turned into a keyed map by the DB helper before its fields are copied into the response, and
 * the user status is cut to its first character. Errors become a response code and message, and
 * the method returns -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt992700db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ywqt992700 extends iywqtface
{
	public int execute(ywqtUpMsg up, ywqtDownMsg down)
	{
     
	    String JYM       = "992700";
	    ywqt992700db ywqtdb = new ywqt992700db(conn);
	    ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
	    GlobalErr ge = new GlobalErr(conn);
	    // This first map is replaced on every loop pass by the map built for that row.
	    HashMap acctReg = new HashMap();
	    
	    CustomRow userInfo = null;
	    
	    try
	    {
	    	
	        String jym      	= up.getValueByKey("_jym", "交易码");
	        String userId       = up.getValueByKey("UserId");
	        String mobileNum 	= up.getValueByKey("MBNumber");
	        String operDate        		= up.getValueByKey("OperDate");
	        String gyh     		= up.getValueByKey("gyh", "柜员号");
	        String jgm     		= up.getValueByKey("_jgm", "机构码");
	        
	        //直连处理
	        pubfunc.checkJYM(jym, JYM);
	        
	        // A blank user id is resolved through the mobile number. If a column is null, toString
	        // throws and the call ends with 9001.
	        if(userId == null || userId.equals("")){
	        	userInfo = ywqtdb.getUserInfo(mobileNum);
	        	userId = userInfo.getColValue("user_id").toString();
	        }
	        
	        // With a number in the request, it must equal the stored mb_num or the call fails with
	        // 2085. Without one, the stored number is used, so the query below always gets a
	        // mobile number.
	        if((mobileNum != null)&&(!mobileNum.equals("")))
	        {
	        	if((userId != null)||(userId != ""))
	        	{ 
	        	  //根据userId查询出帐户绑定的手机号码
	        		userInfo=ywqtdb.getUserInfoById(userId);
		        	String sqlMobie = userInfo.getColValue("mb_num").toString();
		        	if(((mobileNum != null)||(!mobileNum.equals("")))&&(!mobileNum.equals(sqlMobie)))
		        	{
		           		throw new MBException(1, "2085", "", conn);
		        	}
	            }
	        }
	        else
	        {
	        	userInfo=ywqtdb.getUserInfoById(userId);
	        	mobileNum=userInfo.getColValue("mb_num").toString();	        	
	        }
	        	
	        // Null is turned into "" here, so the format step below never receives null and an
	        // empty date queries all dates.
	        if(operDate==null || operDate.equals(""))//operDate为空则查询全部
	        {
	        	operDate="";
	        }
	        
	        //格式化时间查询条件
	        if(!"".equals(operDate))
	        {
	        	operDate = pubfunc.getDateFormat1(operDate);
	        }
	        
	        
	        // The query is filtered by user id, mobile number, formatted date and the caller's org
	        // code _jgm.
	        List list = ywqtdb.getChargeRecAllMsg(userId,mobileNum,operDate,jgm);//返回多条充值信息
	        
	        if((list== null) || (list.size()==0))
	        {
	            throw new MBException(1, "2100", "", conn);
	        }
	        String operTime="";
	        String userStat="";
	        String userAcct="";
	        String paymoney="";
	        String validDate="";
	        String payResult="";
	        
	        int listNum = list.size();
	        Vector vectorDown = new Vector();
	        
	        for(int i=0;i<list.size();i++)
	        {
	            // getChargeRecOneLineMsg turns one raw list element into a map keyed operDate,
	            // operTime, userStat, userAcct, paymoney, validDate and payResult.
	            acctReg = ywqtdb.getChargeRecOneLineMsg(list.get(i));
	        
	            subNode snDown = new subNode();  
	            snDown.setString("OperDate",acctReg.get("operDate").toString());
	            
	            snDown.setString("OperTime",acctReg.get("operTime").toString());
	            userStat = acctReg.get("userStat").toString();
	            // Only the first character of the status is sent, so "1abc" becomes "1". An empty
	            // status makes substring throw, which ends in the generic 9001 handler.
	            snDown.setString("UserStatus",userStat.substring(0,1));
	            
	            snDown.setString("UserAcct",acctReg.get("userAcct").toString());
	            snDown.setString("PayMoney",acctReg.get("paymoney").toString());      
	            snDown.setString("ValidDate",acctReg.get("validDate").toString());             
	            snDown.setString("PayResult",acctReg.get("payResult").toString()); 
	                 
	            vectorDown.add(snDown);
	        }
	        
	        // Success returns the code, a message, the count as text and the LIST vector.
	        down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
	        down.setValue(ywqtCommand.RespMsg, "交易成功!");
	        down.setValue("listNum", listNum+"");
	        down.setVector("LIST", vectorDown);
	        return 0;
	    }
	    catch(MBException e)
	    {
	        // MBException supplies its own response code and message.
	        LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
	        down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
	        return -1;
	    }
	    catch (Exception e)
	    {
	        // Any other exception gets the fail code and the GlobalErr text for 9001.
	        LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
	        down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
	        return -1;
	    }
	}
    
	/**
	 * Harness: sends a sample user id, mobile number and empty OperDate, then prints the response.
	 */
	public static void main(String[] args)
	{
		ywqt992700 test = new ywqt992700();


		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		
		up.setValue("_jym", "992700"); //交易码
		up.setValue("UserId", "2011071900000001"); //客户ID
		up.setValue("OperDate", "");    //操作日期	
		up.setValue("MBNumber", "13800000002");    //手机号码		
		
		
		//下面为必传标识
		up.setValue("gyh", "kdm001");  //柜员号
		up.setValue("_jgm", "320223001");  //机构号
	
		test.execute(up, down);	
	
		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg)); 

		System.out.println(down.toString());
	}
}
