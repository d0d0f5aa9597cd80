/*
 * Applies for a loan against one of the user's linked accounts. execute validates the request and
 * user, reads the principal, due date, account index and payment password, and runs status,
 * password, service and limit checks. It then writes a pending transaction row under a new bill
 * number and commits it. Next it sends the loan request to the bank and records the bank's result
 * and the user's running total. Every failure is turned into a single error record in the reply.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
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
import java.util.HashMap;
import java.util.Vector;

/**	
 *  贷款申请	
 */

public class stk5110 extends istkface 
{

	/**
	 * On success, returns 0 and a message containing the bill number. On failure, returns -1 and
	 * replaces all reply records with one error message.
	 */
	@SuppressWarnings("unchecked")
	public int execute(upMsg up, DownMsg down) 
	{
		// 验证上送交易码是否和该子类交易对应
		String JYM = "5110";
		String FUNC_CODE = "5110";
		String TRAN_CODE = "5110";
		//定义使用的类
		Global		 g = new Global(this.conn);
		GlobalErr    ge = new GlobalErr(this.conn);
		//定义使用变量
		String msg = "";
		stkPubFunc pubfunc = new stkPubFunc(this.conn);
		CustomRow userInfo = null;
		HashMap hm_userTran = new HashMap();	// 交易流水表
		HashMap hm_userAcct = new HashMap();	// 账户表
		
		// 上送信息体字段
		String strMobile 		= up.getMobileNumber();
		int intMobileType 	= up.getMobileType();
		String strUpTranCode	= up.getTranCode();

		// 下送信息体，设置必输字段
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);	
		
		try 
		{
			// checkTransInfo runs on the whole request before the trade code is compared.
			pubfunc.checkTransInfo(up);
			pubfunc.checkJYM(strUpTranCode, JYM);

			// 获取用户信息
			userInfo =pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			
			// 获取用户信息域数据
			String pay_acctidx = up.getFieldItem(tags.TAG_PAYACTIDX,"关联帐户序号").getFieldValue();
			// The principal arrives in cents and is divided by 100, so "1087" becomes 10.87. Text
			// that is not a number throws NumberFormatException, which ends in the generic handler
			// with code 9.
			double principal = Double.parseDouble(up.getFieldItem(tags.TAG_PRINCIPAL,"贷款本金").getFieldValue())/100;
			String duedate = up.getFieldItem(tags.TAG_DUEDATE,"贷款到期日期").getFieldValue();
			String pay_pwd = up.getFieldItem(tags.TAG_PAYPWD,"支付密码").getFieldValue();
			
			// 获取用户账户表中相关数据
			hm_userAcct = pubfunc.getUserAcct(pay_acctidx,user_id);
			
			// 检查用户频率交易限制
			pubfunc.checkstatus2(status);				// 检查status用户状态
			pubfunc.checkValidDate(status,user_id,FUNC_CODE);	// 检查用户有效期
			pubfunc.checkUserInfoDac(user_id);			// 判断是否需要验证身份
			pubfunc.checkPayPwd(userInfo,pay_pwd);		// 验证支付密码
			
			// 检查省级运营商是否开通TRAN_CODE交易，检查地区运营商是否开通TRAN_CODE交易
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, sJgm);
			
			// 检查银行、用户是否暂停服务TRAN_CODE交易
			pubfunc.checkIsBankOff(FUNC_CODE, sJgm);	// 银行TRAN_CODE交易服务暂停
			pubfunc.checkIsUserOff(user_id,FUNC_CODE,sJgm);	// 用户TRAN_CODE交易服务暂停
			
			// 手机是否在限制名单中
			pubfunc.checkIsProhibitTran(strMobile,sJgm);
			
			// 校验交易限额
			pubfunc.checkCtlIsOpen(user_id, FUNC_CODE,principal);
			
			// 获取账单号
			String bill_no = g.getReckoningID();
			// 将计费数据放入到HashMap中
			hm_userTran.put("pk1",up.getPk1());
			hm_userTran.put("bill_no", bill_no);
			hm_userTran.put("user_id", userInfo.getColValue("user_id"));
			hm_userTran.put("mb_num", up.getMobileNumber());
			hm_userTran.put("tran_code", TRAN_CODE);
			hm_userTran.put("tran_amt", String.valueOf(principal));
			hm_userTran.put("acct_idx", pay_acctidx);
			hm_userTran.put("account", hm_userAcct.get("account"));
			hm_userTran.put("acct_name", hm_userAcct.get("acct_name"));
			// The row starts with status "0" before any bank reply, and the due date is stored in
			// cor_date.
			hm_userTran.put("status", "0");				// 0未返回
			hm_userTran.put("cor_billno", "0");			//贷款交易，该字段为0
			hm_userTran.put("cor_idx", "0");				//贷款交易，该字段为0
			hm_userTran.put("cor_date", duedate);		//贷款交易的到期日期
			hm_userTran.put("charge","0");
			hm_userTran.put("chk_status", "0");
			
			// 程序运行到此步骤，表示用户计费数据可以被插入到相关的表中
			pubfunc.insertTransInfo(hm_userTran);
			hm_userTran = null;
			// Committing before contacting the bank keeps the pending row even if sending or the
			// later updates throw, in which case the user gets an error reply although the row
			// exists.
			conn.commit(); 
			
			BankDownMsg 	bank_down  = new BankDownMsg();
			BankUpMsg 	    bank_up	   = new BankUpMsg();
			ConnectToBank	connectBank = new ConnectToBank();
			
			bank_up.setString("_jym", String.valueOf(880800));
			bank_up.setString("IdType", userInfo.getColValue("idcard_type").toString()); 
			bank_up.setString("IdNumber", userInfo.getColValue("Idcard_num").toString());
			// Removes dashes from the due date, so a YYYY-MM-DD value becomes YYYYMMDD.
			bank_up.setString("EndDate", duedate.replaceAll("-", ""));
			// Formatted by String.valueOf, so 1000 cents is sent as "10.0".
			bank_up.setString("Amount", String.valueOf(principal));	 
			bank_up.setString("AcptAcct",hm_userAcct.get("account").toString());
			bank_up.setString("AcptAcctName",hm_userAcct.get("acct_name").toString());
			bank_up.setString("MobileNo", up.getMobileNumber());
			bank_up.setString("RegJgm", userInfo.getColValue("reg_jgm").toString());
			bank_up.setString("BillNo", bill_no);
			
			// The return code and bank_down go straight to updateTransStatus. execute does not
			// branch on iToBank and builds the success message whenever no exception is thrown.
			int iToBank = connectBank.SendToBank(bank_up,bank_down);
			 
			// 更新交易表交易状态
			pubfunc.updateTransStatus(bill_no,bank_down,iToBank,FUNC_CODE,"");
			
			// 更新用户交易累计表
			pubfunc.updateUserTranSum(user_id,FUNC_CODE,principal,2);
			
			// 组合交易成功相关的数据信息
			msg = "贷款发放交易成功!账单号:"+bill_no+"!请保留以备查！";
			
			
			RecordItem item = new RecordItem();
			FieldItem field = new FieldItem();				
			field.setFieldTag(tags.TAG_APPENDMSG);
			field.setFieldValue(msg);
			item.addFiledItem(field);						
			
			down.addRecordItem(item);
			return 0;
		}catch(MBException ex){
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem  fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
		}catch(Exception e){
			// Same as the MBException path, except the code is 9 and the text comes from "9000".
			down.clearAllRecordItems();
			down.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem  fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ge.getErrMsgByCode("9000"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}
	
	
	/**
	 * Test run for a principal of "1087" cents (10.87) on account index 1. It sets the mobile
	 * number, type and trade code, then prints every reply field.
	 */
	public static void main(String[] args) throws SQLException 
	{
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk5110 test = new stk5110();
		
		up.setMobileNumber("13900000066");
		up.setMobileType(01);
		up.setTranCode("5110");
		
		FieldItem item4 = new FieldItem();
		item4.setFieldTag(tags.TAG_PRINCIPAL);
		
		item4.setFieldValue("1087");
		
		FieldItem item5 = new FieldItem();
		item5.setFieldTag(tags.TAG_DUEDATE);
		item5.setFieldValue("20090501");
		
		FieldItem item6 = new FieldItem();
		item6.setFieldTag(tags.TAG_PAYACTIDX);
		item6.setFieldValue("1");
		
		FieldItem item7 = new FieldItem();
		item7.setFieldTag(tags.TAG_PAYPWD);
		item7.setFieldValue("123456");
		
		
		up.addFiledItem(item4);	// 贷款本金
		up.addFiledItem(item5);	// 贷款到期日期
		up.addFiledItem(item6);	// 关联帐户序号
		up.addFiledItem(item7);	// 支付密码
		
		// execute commits the transaction row itself, and the commit after it covers the status
		// and running-total updates.
		test.conn.setAutoCommit(false);
		test.execute(up,down);
		test.conn.commit();
		Vector vc = down.getRecordItems();
		for(int i = 0 ; i< vc.size() ; i++){
			RecordItem ri = (RecordItem) vc.get(i);
			Vector vcx = ri.getFiledItems();
			for(int ix = 0 ; ix< vcx.size() ; ix++){
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>[" + fi.getFieldTag()+"]");
				System.out.println("信息体字段长度=>[" + fi.getFieldLen()+"]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue()+"]");
			}
		}
	}
}
