/*
 * Answers a request for the user's fee payment mode with a single text record. execute copies the
 * reply header from the request, loads the user row for the mobile number through stkPubFunc, runs
 * a chain of account and function checks, then reads one character of the status string to pick
 * the mode text. The success path and both catch blocks each add one record holding one APPENDMSG
 * field to down. The return value is 0 on success and -1 on any exception.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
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

/*************
 * 查询缴费模式
 ***********/
public class stk1630 extends istkface{

	public int execute(upMsg up,DownMsg down)
	{
		String JYM = "1630"; //业务码
		String FUNC_CODE = "1630";   //功能码
		
		// Both helpers are built on the connection field inherited from istkface, so the checks
		// and the error-text lookup in the catch block run on the same connection.
		stkPubFunc pubfunc = new stkPubFunc(conn);	
		GlobalErr ge = new GlobalErr(conn);
		CustomRow userInfo = null;   //用户信息
		
		String strMobile   = up.getMobileNumber();  //sim卡上行时得到的手机号
		int intMobileType = up.getMobileType();		//手机号类型
		String strUpTranCode = up.getTranCode();  //上行交易码
		
		
		// The header is set before the try block so the failure replies carry the same transaction
		// code, mobile number and type as a successful one; only the response code is overwritten
		// when an exception is caught.
		down.setTranCode(strUpTranCode);   //表示手机单位发过来这个交易码
		down.setMobileNumber(strMobile);   //表示本记录对应这个手机号
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		
		try {
			pubfunc.checkJYM(strUpTranCode, JYM);
			userInfo = pubfunc.getUserInfo(strMobile);
			
			// If getColValue returns null for any of these columns, toString throws
			// NullPointerException, which lands in the generic catch and gives response code 9.
			String user_id = userInfo.getColValue("user_id").toString();
			String status  = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			// valid_date has its dashes removed before it is appended to the reply text, so a
			// dash-separated date comes out as a run of digits.
			String sValidDate = userInfo.getColValue("valid_date").toString().replaceAll("-", "");

			// The character at index 11 of status is tested here, before any other check. A status
			// shorter than 12 characters makes substring throw, which also ends in the code-9
			// reply; a '1' is rejected with response code 1.
			String userType = status.substring(11,12);
			if("1".equals(userType)){
				throw new MBException(1,"圆鼎e盾用户无法使用此功能!");
			}

			// The checks run in this order, and each one is reached only if the one before it
			// returned normally. The function and branch checks all use reg_jgm as the branch
			// code.
			pubfunc.checkstatus2(status);
			pubfunc.checkValidDate(status, user_id, "");
			pubfunc.checkUserInfoDac(user_id);

			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE,sJgm);
			pubfunc.checkIsBankOff(FUNC_CODE,sJgm);
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, sJgm);
			pubfunc.checkIsProhibitTran(strMobile, sJgm);

			//得到客户缴费模式
			String sPayKind = String.valueOf(status.charAt(5));
			String sDownMsg = "您目前缴纳服务费方式是["; 			
			
			if("1".equals(sPayKind)){
				sDownMsg += "按月收费],有效期至"+sValidDate;
			}else if("2".equals(sPayKind)){
				sDownMsg += "按年收费],有效期至"+sValidDate;
			}else if("3".equals(sPayKind)){
				sDownMsg += "按笔收费]";
			}
			
			//下发一条只有AppendMsg的记录
            RecordItem item = new RecordItem();         
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue(sDownMsg);
            item.addFiledItem(fitem);
                                    
            down.addRecordItem(item);
            
			return 0;
		} catch (MBException ex) {
			// Records added before the exception are discarded so the reply holds only the failure
			// text; the response code and the message both come from the MBException.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
	          
			//下发一条只有AppendMsg的记录
            RecordItem item = new RecordItem();         
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("查询失败"+ex.getRespMsg());
            item.addFiledItem(fitem);
                                    
            down.addRecordItem(item);			
            LogUtil.log(ex, ex.getMessage(), "err");
			
			return -1;
		}catch(Exception e){
    		// Any other exception, including the index and null errors from reading the user row
    		// above, maps to the fixed response code 9 and the text stored under error code 9001.
    		down.clearAllRecordItems();
			down.setRespCode(9);
    		//下发一条只有AppendMsg的记录
            RecordItem item = new RecordItem();         
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("查询失败"+ge.getErrMsgByCode("9001"));
            item.addFiledItem(fitem);
                                    
            down.addRecordItem(item);	
            LogUtil.log(e, e.getMessage(), "err");
    		return -1;
    	}			
		
		
	}
	
	
	/**
	 * Manual driver: it builds a request with tran code 1630 and several tagged fields, runs
	 * execute on the inherited connection, then prints every reply field. execute itself reads
	 * only the mobile number, type and tran code from the request.
	 */
	public static void main (String args[]) throws SQLException
	{
		System.out.println("开始测试stk1610");
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		stk1630  test;
		test = new stk1630();
		up.setMobileNumber("13800000000");
		up.setMobileType(1);
		up.setTranCode("1630");
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(83);
		fitem.setFieldValue("2");
		up.addFiledItem(fitem);
		
		FieldItem fitem1 = new FieldItem();
		fitem1.setFieldTag(86);
		fitem1.setFieldValue("贷款还息");
		up.addFiledItem(fitem1);	

		FieldItem fitem2 = new FieldItem();
		fitem2.setFieldTag(87);
		fitem2.setFieldValue("2");
		up.addFiledItem(fitem2);

		FieldItem fitem3 = new FieldItem();
		fitem3.setFieldTag(11);
		fitem3.setFieldValue("123123");
		up.addFiledItem(fitem3);
		
		FieldItem fitem4 = new FieldItem();
		fitem4.setFieldTag(88);
		fitem4.setFieldValue("5210");
		up.addFiledItem(fitem4);
		
		FieldItem fitem5 = new FieldItem();
		fitem5.setFieldTag(89);
		fitem5.setFieldValue("5210");
		up.addFiledItem(fitem5);
		
		// Auto-commit is turned off so that database work done inside execute is committed once,
		// after it returns, whether it returned 0 or -1.
		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();
		
		//-----------------------------------------------打印结果-----------------------------------
		Vector vc = down.getRecordItems();
		for(int i = 0;i<vc.size();i++){    //遍历记录块
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for(int ix = 0;ix<vcx.size();ix++){   //遍历域
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>["+fi.getFieldTag()+"]");
		        System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
		        System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");				
			}
		}
	}

	
	
}
