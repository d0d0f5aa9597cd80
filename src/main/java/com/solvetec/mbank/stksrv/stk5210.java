/*
 * Handles a loan interest repayment request from a mobile client. It reads the loan account,
 * account name, interest amount and pay password from the uploaded message, then runs a chain of
 * user, function and control checks through stkPubFunc. It then records a pending transaction row,
 * sends the repayment to the bank, and writes the bank outcome back to that row and to the user's
 * running totals before returning a confirmation that names the bill number. The inherited
 * connection conn is committed after the bill number is drawn and again after the transaction row
 * is inserted, so both stay in place whatever the bank call does. Any exception clears the
 * downstream records, leaves a single error-message record and returns -1.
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
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * 5210 - 贷款还息交易
 */

public class stk5210 extends istkface {

	public stk5210() {

	}

	@SuppressWarnings("unchecked")
	public int execute(upMsg up, DownMsg down) {
		/** 变量定义 */
		String JYM = "5210";
		// FUNC_CODE drives the permission, control and totals checks, while TRAN_CODE is the value
		// stored in the transaction row; both happen to be the same code here.
		String FUNC_CODE = "5210";
		String TRAN_CODE = "5210";
		String msg = "";
		stkPubFunc pubfunc = new stkPubFunc(conn);
		CustomRow userInfo = null;
		HashMap hm_userTran = new HashMap();
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		String bill_no = "";
		
		double interest = 0;
		/** 定义接出参数变量 */
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		/** 初始化输出报文 */
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		// The response starts as success (0); only the catch blocks overwrite it.
		down.setRespCode(0);
		try {
			/** 0:检查交易日是否正确 */
			pubfunc.checkFholiday();
			pubfunc.checkTransInfo(up);

			/** 1:检查交易码是否正确 */
			pubfunc.checkJYM(strUpTranCode, JYM);
			/** 2:获取上送业务相关参数 */
			
			String sAccount = up.getFieldItem(tags.TAG_CREACCOUNT, "贷款账号").getFieldValue();
			String sAcctName = up.getFieldItem(tags.TAG_DKHM, "贷款户名").getFieldValue();
			// The uploaded amount is divided by 100, so "20" becomes 0.2 and "2050" becomes 20.5.
			// A non-numeric value throws NumberFormatException, which ends up in the generic
			// handler with response code 9.
			interest = Double.parseDouble(up.getFieldItem(tags.TAG_DKLX, "贷款利息").getFieldValue())/100;
			String pay_pwd = up.getFieldItem(tags.TAG_PAYPWD, "支付密码").getFieldValue();

			// If getColValue returns null for any of these columns, toString throws
			// NullPointerException and the request fails through the generic handler.
			userInfo = pubfunc.getUserInfo(up.getMobileNumber());
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			/** 5:检查用户信息 */
			pubfunc.checkstatus2(status);
			pubfunc.checkValidDate(status, user_id, FUNC_CODE);
			/** 5-1:检查用户支付密码是否正确 */
			pubfunc.checkPayPwd(userInfo, pay_pwd);

			pubfunc.checkUserInfoDac(user_id);
			pubfunc.checkIsPrivate(status);
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, sJgm);
			pubfunc.checkIsBankOff(FUNC_CODE, sJgm);
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, sJgm);
			pubfunc.checkIsProhibitTran(strMobile, sJgm);
			/** 12:检查是否受控 */
			pubfunc.checkCtlIsOpen(user_id, FUNC_CODE, interest);
			// Committing right after drawing the bill number keeps that number and the work done
			// so far durable, independent of how the later steps end.
			bill_no = g.getReckoningID();
			conn.commit();
			/** 写入交易表 */
			hm_userTran.put("pk1", up.getPk1());
			hm_userTran.put("bill_no", bill_no);
			hm_userTran.put("user_id", userInfo.getColValue("user_id"));
			hm_userTran.put("mb_num", up.getMobileNumber());
			hm_userTran.put("tran_code", TRAN_CODE);
			// Stored as the double's string form, so 0.2 is saved as "0.2".
			hm_userTran.put("tran_amt", interest+"");
			hm_userTran.put("acct_idx", "1");
			hm_userTran.put("account", sAccount);
			// Only the stored copy of the name goes through SystemUtilEncoding.toISO; the bank
			// message below gets the name exactly as uploaded.
			hm_userTran.put("acct_name", SystemUtilEncoding.toISO(sAcctName));
			// "0" is the initial status of the row; updateTransStatus rewrites it once the bank
			// has replied.
			hm_userTran.put("status", "0");
			hm_userTran.put("cor_billno", "");
			hm_userTran.put("cor_date", "");
			hm_userTran.put("chk_status", "1");
			hm_userTran.put("jgm", sJgm);
			pubfunc.insertTransInfo(hm_userTran);
			hm_userTran = null;
			// The row is committed before the bank is contacted, so a record of the attempt exists
			// even if the bank call fails or throws.
			conn.commit();

			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
			ConnectToBank connectBank = new ConnectToBank();
			
			bank_up.setString("_jym", String.valueOf(881000));
			bank_up.setString("CreditAcct", sAccount);
			bank_up.setString("CreditName", sAcctName);
			bank_up.setString("Interest", interest+"");
			bank_up.setString("MobileNo", strMobile);
			bank_up.setString("RegJgm", userInfo.getColValue("reg_jgm").toString());
			bank_up.setString("BillNo", bill_no);
			
			// The return code of SendToBank is not examined here; it is passed to
			// updateTransStatus together with the reply.
			int iToBank = connectBank.SendToBank(bank_up, bank_down);
			
			// 4.5检查状态
			pubfunc.updateTransStatus(bill_no, bank_down, iToBank,FUNC_CODE,"");
			/** 20:更新用户交易的金额及笔数 */
			pubfunc.updateUserTranSum(user_id, FUNC_CODE, interest, 1);
			
			// With bill number B and interest 0.2, the text reads "还息提交成功!
			// 本笔交易账单号:B还息金额:0.2,请记录以备查;".
			msg = "还息提交成功!" + " 本笔交易账单号:" + bill_no +  "还息金额:" + interest + ",请记录以备查;";
			RecordItem item = new RecordItem();
			FieldItem field = new FieldItem();
			field.setFieldTag(tags.TAG_APPENDMSG);
			field.setFieldValue(msg);
			item.addFiledItem(field);
			down.addRecordItem(item);
			return 0;

		} catch (MBException ex) {
			// Any records added before the failure are discarded, so the client sees only the
			// error record.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");

			return -1;
		} catch (Exception e) { /** 其他异常 */
			down.clearAllRecordItems();
			// Exceptions other than MBException are all reported as response code 9, with the text
			// looked up by error code 9000.
			down.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue( ge.getErrMsgByCode("9000"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}

	/**
	 * Builds a sample repayment with interest "20" (0.2 after division) and runs it with
	 * autocommit off. The pay-account fields it adds are not read by execute.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String args[]) throws SQLException {
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk5210 test = new stk5210();
		up.setMobileNumber("13800000001");
		up.setMobileType(1);
		up.setTranCode("5210");
		up.setPk1("sdksfldslfds");
		FieldItem item = new FieldItem();
		item.setFieldTag(tags.TAG_DKLX);
		item.setFieldValue("20");
		up.addFiledItem(item);
		item = new FieldItem();
		item.setFieldTag(tags.TAG_DKHM);
		item.setFieldValue("贷款户名");
		up.addFiledItem(item);
		item = new FieldItem();
		item.setFieldTag(tags.TAG_CREACCOUNT);
		item.setFieldValue("1111111111000000001");
		up.addFiledItem(item);
		item = new FieldItem();
		item.setFieldTag(tags.TAG_PAYACTIDX);
		item.setFieldValue("1");
		up.addFiledItem(item);
		item = new FieldItem();
		item.setFieldTag(tags.TAG_PAYACCOUNT);
		item.setFieldValue("1111111111000000001");
		up.addFiledItem(item);
			
		item = new FieldItem();
		item.setFieldTag(tags.TAG_PAYPWD);
		item.setFieldValue("131313");
		up.addFiledItem(item);
		
		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();
		// Prints the tag, length and value of every field in every returned record.
		Vector vc = down.getRecordItems();
		for (int i = 0; i < vc.size(); i++) {
			RecordItem ri = (RecordItem) vc.get(i);
			Vector vcx = ri.getFiledItems();
			for (int ix = 0; ix < vcx.size(); ix++) {
				FieldItem fi = (FieldItem) vcx.get(ix);
				System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");
				System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
			}

		}
	}
}
