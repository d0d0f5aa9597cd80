/*
 * Queries the interest due on one loan account. The account number comes from the request, while
 * the account name comes from the user's stored user_name. After the same user and function checks
 * used by the other loan transactions, both are sent to the bank. When the bank answers with
 * RespCode "0", the reply becomes one record holding the interest scaled by 100 as an integer, the
 * account and the name. Failures clear the records and return -1 with a message prefixed by
 * "交易失败".
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.Vector;

public class stk5212 extends istkface {

	public stk5212() {

	}

	public int execute(upMsg up, DownMsg down) {
		/** 变量定义 */
		String JYM = "5212";
		String FUNC_CODE = "5212";
		stkPubFunc pubfunc = new stkPubFunc(conn);
		CustomRow userInfo = null;
		GlobalErr ge = new GlobalErr(conn);
		/** 定义接出参数变量 */
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		/** 初始化输出报文 */
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		try {

			/** 1:检查交易码是否正确 */
			pubfunc.checkJYM(strUpTranCode, JYM);
			/** 2:获取上送业务相关参数 */
			String sAccount = up.getFieldItem(tags.TAG_CREACCOUNT, "贷款账号").getFieldValue();

			/** 5:检查用户信息 */
			userInfo = pubfunc.getUserInfo(up.getMobileNumber());
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			// The name sent to the bank and returned to the client is the stored user_name
			// converted by SystemUtilEncoding.getGBK.
			String sAcctName =SystemUtilEncoding.getGBK(userInfo.getColValue("user_name").toString());
			pubfunc.checkstatus2(status);
			pubfunc.checkValidDate(status, user_id, "");
			pubfunc.checkUserInfoDac(user_id);
			// This transaction also requires the private-status check that the loan list query
			// skips.
			pubfunc.checkIsPrivate(status);
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, sJgm);
			pubfunc.checkIsBankOff(FUNC_CODE, sJgm);
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, sJgm);
			pubfunc.checkIsProhibitTran(strMobile, sJgm);

			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
			ConnectToBank connectBank = new ConnectToBank();
			
			bank_up.setString("_jym", String.valueOf(882500));
			bank_up.setString("CreditAcct", sAccount);
			bank_up.setString("CreditName", sAcctName);
			bank_up.setString("MobileNo", up.getMobileNumber());
			bank_up.setString("RegJgm", userInfo.getColValue("reg_jgm").toString());
			
			// The transport result is checked before the bank's own RespCode below.
			pubfunc.checkBankRespStatus(connectBank.SendToBank(bank_up, bank_down));

			if (!bank_down.getString("RespCode").equals("0")) {
				// 银行应答错误
				String respMsg = bank_down.getString("RespMsg", "响应信息");
				// A bank RespCode other than "0" is reported as response code 4 with the bank's
				// RespMsg.
				throw new MBException(4, "4000", respMsg, conn);
			}

			
			RecordItem item = new RecordItem();
			FieldItem fieldDklx = new FieldItem();
			fieldDklx.setFieldTag(tags.TAG_DKLX);
			// The bank's Interest is multiplied by 100 through Arith.mul with 0 as its third
			// argument, then cast to int, so 12.34 is returned as "1234". This matches the
			// division by 100 that stk5210 applies to the same tag.
			fieldDklx.setFieldValue(String.valueOf((int) Arith.mul(bank_down.getDouble("Interest"), 100d, 0)));
			item.addFiledItem(fieldDklx);
			
			FieldItem fieldAccount = new FieldItem();
			fieldAccount.setFieldTag(tags.TAG_CREACCOUNT);
			fieldAccount.setFieldValue(sAccount);
			item.addFiledItem(fieldAccount);
			FieldItem fieldAcctName = new FieldItem();
			fieldAcctName.setFieldTag(tags.TAG_DKHM);
			fieldAcctName.setFieldValue(sAcctName);
			item.addFiledItem(fieldAcctName);
			// The reply always carries exactly one record, with the interest, the account and the
			// name in that order.
			down.addRecordItem(item);

			return 0;
		} catch (MBException ex) {
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			// The failure text is the prefix "交易失败" followed by the exception's response message.
			fitem.setFieldValue("交易失败" + ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
		} catch (Exception e) { /** 其他异常 */
			down.clearAllRecordItems();
			down.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			// Unexpected exceptions use response code 9 and the message stored under error code
			// 9001.
			fitem.setFieldValue("交易失败" + ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}

	/**
	 * Runs a sample interest query and prints every returned field. The TAG_DKHM name it adds is
	 * ignored by execute, which uses the stored user name instead.
	 */
	public static void main(String args[]) throws SQLException {
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk5212 test = new stk5212();
		up.setMobileNumber("13013013001");
		up.setMobileType(1);
		up.setTranCode("5212");
		FieldItem item = new FieldItem();
		item = new FieldItem();
		item.setFieldTag(tags.TAG_CREACCOUNT);
		item.setFieldValue("1111111111000000001");
		up.addFiledItem(item);
		item = new FieldItem();
		item.setFieldTag(tags.TAG_DKHM);
		item.setFieldValue("张三");
		up.addFiledItem(item);
		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();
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
