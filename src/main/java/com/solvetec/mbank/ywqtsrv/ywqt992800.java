/*
 * Handles a bank's result notice for a bill. It loads the user by mobile number and checks org
 * rights, user tier and user status, then finds the original transaction by bill number. The
 * mobile number must match, the transaction must not be in status 2 or 3, and its code must be
 * 6100, 5210 or 6110. For 6100 and 6110 the stored status is set to 3 on success or 2 on failure.
 * A text note is then sent and the connection committed, so any earlier failure returns -1 without
 * a commit.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt992800db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

public class ywqt992800 extends iywqtface
{
	
	public int execute(ywqtUpMsg up, ywqtDownMsg down)
	{
	  
	    String JYM = "992800";
	    ywqt992800db db = new ywqt992800db(conn);
	    ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
	    GlobalErr ge = new GlobalErr(conn);
	    
	    
	    try
	    {
	    	String jym 					= up.getValueByKey("_jym", "交易码");
	        String billNo 			= up.getValueByKey("BillNo", "账单号");
	        String moblileNo	  = up.getValueByKey("MobileNo", "手机号");
	        String content 			= up.getValueByKey("Content", "通知内容");
	        String sBankStatus 	= up.getValueByKey("Status", "交易状态");//1成功，2失败
	        
	        //放给柜员的参数
	        String sOperJgm    = up.getValueByKey("_jgm", "机构码");
	        
	        //交易码直连处理 
	        pubfunc.checkJYM(jym, JYM);
	        
	        //获取客户信息
	        HashMap hm_user = db.getUserInfo(moblileNo);
	        String sUserId   = hm_user.get("user_id").toString();
	        String status    = hm_user.get("userStatus").toString();
	        String sMbType   = hm_user.get("mb_type").toString();
          // The user's registration org reg_jgm is checked against the caller's org _jgm before
          // any transaction data is read.
          String sRegJgm    = hm_user.get("reg_jgm").toString();
                    
          //机构控制
          pubfunc.checkTranRights(sRegJgm,sOperJgm);
          
          //用户档次判断
          pubfunc.checkUserInfoDAC(sUserId);
          //用户状态判断
          pubfunc.checkStatus(status);
          
            
	        //通过帐单获取原交易信息
	        HashMap hmTranInfo = db.getAllTransInfoByBillNo(billNo);  
	        // An unknown bill fails with 2055, and the bill number is passed into the exception.
	        if(hmTranInfo == null)
	        {
	        	throw new MBException(1, "2055", billNo, conn);
	        }
	        
	        //验证手机号
	        if(!moblileNo.equals(hmTranInfo.get("MobileNo")))
	        {
	        	// hmTranInfo.get returns the stored value and String.equals is false for null, so
	        	// a missing MobileNo entry also fails here with 2056.
	        	throw new MBException(1, "2056", "", conn);
	        }
	        
	        //验证是否已处理过
	        if("2".equals(hmTranInfo.get("status")) ||
	            "3".equals(hmTranInfo.get("status")))
	        {
	        	// Status "2" and "3" are the values this method writes below, so a bill already
	        	// settled once is refused with 2080.
	        	throw new MBException(1, "2080", "", conn);
	        }
	     
	       
	        
	        //判断通知是什么交易类型
	        if(!hmTranInfo.get("tranCode").toString().equals("6100")&&
	        	 !hmTranInfo.get("tranCode").toString().equals("5210")&&
	        	 !hmTranInfo.get("tranCode").toString().equals("6110"))
	        {
	        	// Only the codes 6100, 5210 and 6110 are accepted here; any other code fails with
	        	// 2057.
	        	throw new MBException(1, "2057", "", conn);
	        }
	    
	        /**返回bankStatus 结果说明1 成功  2 失败*/
	        
	        //6100、6110交易需更新原交易状态
	        if(hmTranInfo.get("tranCode").toString().equals("6100")||
	           hmTranInfo.get("tranCode").toString().equals("6110"))
	        {
	        	//更新原交易状态：成功置3，失败置2
	            if("1".equals(sBankStatus))
	            {
	            	// Status "1" from the bank marks the transaction 3, and "2" marks it 2.
	            	db.updateTransInfoStatus(billNo,"3");		            	
	            }
	            else if("2".equals(sBankStatus))
	            {
	            	db.updateTransInfoStatus(billNo,"2");
	            }
	            else
	            {
	            	// Any other status value fails with 2058 before an update. For code 5210 the
	            	// status value is not checked and nothing is updated.
	            	throw new MBException(1, "2058", "", conn);
	            }
	        }		 
	 
          // mb_type must parse as an int. A non-numeric value throws NumberFormatException, which
          // ends in the generic 9001 handler before the commit.
          Global.SendNote(moblileNo, Integer.parseInt(sMbType), content, 9);

          
          
	        down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
	        down.setValue(ywqtCommand.RespMsg, "交易成功");
	        
	        // The commit comes after the update and the note. If the commit itself throws, the
	        // generic handler replaces the success code already set with the fail code.
	        conn.commit();
	        
	        return 0;
	    }
	    catch(MBException e)
	    {
	        LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
	        down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
	        return -1;
	    }
	    catch (Exception e)
	    {
	        LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
	        down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
	        return -1;
	    }
	}
	/**
	 * Harness: sends a sample bill, mobile number, content and status, then prints the response
	 * code and message.
	 */
	public static void main(String[] args) {
		ywqt992800 test = new ywqt992800();

		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		
		up.setValue("_jym", "992800"); //交易码
		up.setValue("BillNo", "2009062820000002");    //账单号
		up.setValue("MobileNo", "13800000003");    //手机号;
		up.setValue("Content", "test");    //通知内容
		up.setValue("status", "1");    //交易状态 1成功 2失败
		
		test.execute(up, down);	

		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg));

	}

}
