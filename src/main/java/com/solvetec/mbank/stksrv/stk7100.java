/*
 * Runs transaction 7100 for a mobile user. It checks that the request's code is "7100" and loads
 * the user row by mobile number. It then runs a chain of stkPubFunc checks on the user's status,
 * validity date, entries, function-code opening at system, branch, bank and user level, and
 * mobile-number prohibition. Finally it passes the reply to GlobalMT to build the customer-service
 * message. The reply header is copied from the request before the checks, so error replies carry
 * it too. Both catch blocks leave the reply with a single message field and return -1.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.Vector;

/**
 * 7100交易：
 * 1. 验证MsgUpInfo中的功能码
 * 2. 取出用户信息
 * 3. 验证用户状态及功能开放情况
 * 4. 产生短信信息体
 */
public class stk7100 extends istkface{

	/* (non-Javadoc)
	 * 执行stk
	 */
	@Override
	public int execute(upMsg up,DownMsg down) {
		String JYM = "7100";
		stkPubFunc pubfunc = new stkPubFunc(this.conn);
		GlobalMT gm = new GlobalMT(this.conn);
		GlobalErr ge = new GlobalErr(this.conn);
		CustomRow userInfo = null;
		
		String strMobile = up.getMobileNumber();

		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		
		/*----down中设置TranCode,Mobile_num,Mobile_type----*/
    	down.setTranCode(strUpTranCode);
    	// The header is filled outside the try block, so the caller's number and type are in the
    	// reply even when the first check throws.
    	down.setMobileNumber(strMobile);
    	down.setMobileType(intMobileType);
    	/*-----------------------------------------------*/
    	down.setRespCode(0);//返回码设置为成功
		try{
			
   		//1. 验证MsgUpInfo中的功能码
			pubfunc.checkJYM(strUpTranCode, JYM);
    		//2. 取出用户信息
			userInfo = pubfunc.getUserInfo(strMobile);
			
			//用户的USERID*
			String user_id = userInfo.getColValue("user_id").toString();
			
    		// 3. 验证用户的状态信息*************
			
			String status = userInfo.getColValue("status").toString();
			String jgm = userInfo.getColValue("reg_jgm").toString();
			// Takes the 12th character of the status string, so the status must be at least 12
			// characters long. A shorter one throws StringIndexOutOfBoundsException, which the
			// generic catch turns into response code 9.
			String userType = status.substring(11,12);
			//状态第12位为1的用户不能使用此功能
			if("1".equals(userType)){
				// Response code 1 reaches the MBException catch, which prefixes this text and
				// sends it back.
				throw new MBException(1,"圆鼎e盾用户无法使用此功能!");
			}
			                
			//验证用户状态
    		pubfunc.checkstatus2(status);

			//验证有效日期
			pubfunc.checkValidDate(status, user_id,"");
			
			// 2.2 检查用户废入账业务信息
        		pubfunc.checkUserInfoDac(user_id);
        		

    	    	// 1.0 检查系统后台是否开放功能码
    			pubfunc.checkSysIsOpenFfuncCode("7100");
    	
    			// 1.0 检查机构金融功能状态
    			pubfunc.checkJgmIsOpenFfuncCode("7100",jgm);

    			// 2.1 检查银行端功能及后台是否开放
    			pubfunc.checkIsBankOff("7100",jgm);
    			
    			// 2.2 检查用户功能是否开放
    			pubfunc.checkIsUserOff(user_id, "7100",jgm);

    			// 1.0 检查手机号是否被禁止交易
    			pubfunc.checkIsProhibitTran(strMobile, userInfo.getColValue("reg_jgm").toString());
    			
    			//	4. 产生短信信息体    			
                gm.sendMTCustomerService(down, userInfo.getColValue("reg_jgm").toString());
			
			  // The response code stays at the 0 set before the try block.
			  return 0; 
			
		}catch (MBException ex){
			// Any records added before the failure are dropped, so the reply holds only the error
			// field.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("更新失败"+ex.getRespMsg());
			item.addFiledItem(fitem);

			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
			
		}catch (Exception e){ 
			down.clearAllRecordItems();
			// Anything that is not an MBException, such as a null column value or a short status
			// string, is reported as code 9 with the error text stored under "9001".
			down.setRespCode(9);
				
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("更新失败"+ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);

			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}
	
	/**
	 * Manual run against the class's own connection. Auto-commit is switched off and commit is
	 * called after execute. Because execute catches every exception, the commit runs whether the
	 * transaction succeeded or failed.
	 */
	public static void main(String args[]) throws SQLException{
		System.out.println("开始测试stk7100");
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		
		stk7100 test = new stk7100();
		up.setMobileNumber("13800000001");
		up.setMobileType(2);
		up.setTranCode("7100");
		
		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();
		
		//输出
        Vector vc = down.getRecordItems();  //获取信息组集合
        // Prints the tag, length and value of every field in every record of the reply.
        for (int i=0;i<vc.size();i++)
        {
        	RecordItem ri = (RecordItem)vc.get(i);
        	Vector vcx = ri.getFiledItems(); //获取条记录的信息体
        	for (int ix=0;ix < vcx.size();ix++)
        	{
        		FieldItem fi = (FieldItem)vcx.get(ix);//获取信息体字段
        		System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");//获取字段TAG
        		System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");//获取字段长度
        		System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");//获取字段内容
        	}
        }
		
	}
}
