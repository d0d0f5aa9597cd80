/*
 * Lists a mobile user's loan accounts. After the transaction code and user state checks, it sends
 * the user's stored ID type and number to the bank and copies each returned loan account and name
 * into its own downstream record. The number of records is capped by the MAX_QUERY_RECORDS system
 * parameter. A bank count of zero gives response code 1 with a "no loan records" message, but
 * still returns 0. Failures clear the records and return -1 with a message prefixed by "查询失败".
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.Vector;

public class stk5211 extends istkface {

	public stk5211() {

	}

	public int execute(upMsg up, DownMsg down) {
		/** 变量定义 */
		String JYM = "5211";
		String FUNC_CODE = "5211";
		stkPubFunc pubfunc = new stkPubFunc(conn);
		CustomRow userInfo = null;
		Global g = new Global(conn);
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
			/** 5:检查用户信息 */
			userInfo = pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String idcard_type = userInfo.getColValue("idcard_type").toString();
			String idcard_num = userInfo.getColValue("idcard_num").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			pubfunc.checkstatus2(status);
			// The validity check is given an empty function code here, unlike the repayment
			// transaction.
			pubfunc.checkValidDate(status, user_id, "");
			pubfunc.checkUserInfoDac(user_id);
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, sJgm);
			pubfunc.checkIsBankOff(FUNC_CODE, sJgm);
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, sJgm);
			pubfunc.checkIsProhibitTran(strMobile, sJgm);

			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
			ConnectToBank connectBank = new ConnectToBank();
			
			// The bank request carries only identity data taken from the user record; nothing
			// except the mobile number and transaction code is read from the uploaded message.
			bank_up.setString("_jym", String.valueOf(880900));
			bank_up.setString("IdType", idcard_type);
			bank_up.setString("IdNumber", idcard_num);
			bank_up.setString("MobileNo", up.getMobileNumber());
			bank_up.setString("RegJgm", userInfo.getColValue("reg_jgm").toString());

			
			// The SendToBank return code is checked first, before any field of the reply is read.
			pubfunc.checkBankRespStatus(connectBank.SendToBank(bank_up, bank_down));

			// A bank RespCode other than "0" becomes an MBException with response code 4, carrying
			// the bank's RespMsg. A missing RespCode would throw NullPointerException and reach
			// the generic handler instead.
			if (!bank_down.getString("RespCode").equals("0")) {
				// 银行应答错误
				String respMsg = bank_down.getString("RespMsg", "响应信息");
				throw new MBException(4, "4000", respMsg, conn);
			}

			// count ends up as min(RecNum, maxSize). For example, RecNum 25 with a limit of 20
			// returns 20 records, while RecNum 3 returns 3. A non-numeric RecNum throws from
			// parseInt and goes to the generic handler.
			int maxSize = g.getSysParaByint("MAX_QUERY_RECORDS");
			int count = 0;
			/** 判断银行返回的记录条数是否大于系统参数设定的条数 */
			if (Integer.parseInt(bank_down.getString("RecNum")) > maxSize) {
				count = maxSize;
			} else {
				count = Integer.parseInt(bank_down.getString("RecNum"));
			}
			if (count != 0) {

				// The bank may deliver LIST either as a single subNode or as a Vector of subNodes,
				// so its type is tested inside the loop.
				Object obj = bank_down.getMsg().get("LIST");
				int iRecNum = bank_down.getInt("RecNum");
				for (int i = 0; i < count; i++) {
					RecordItem item = new RecordItem();
					subNode snGetUpMsg = null;
					// For a single node, every iteration reuses that same node, and
					// checkBankRecNum is called once per iteration.
					if (obj instanceof subNode) {
						pubfunc.checkBankRecNum(iRecNum);
						snGetUpMsg = (subNode) obj;
					} else if (obj instanceof Vector) {
						pubfunc.checkBankRecNum(iRecNum, obj);
						Vector vcSrc = bank_down.getVector("LIST");
						// Element i is cast to subNode, so each Vector entry must be one.
						snGetUpMsg = (subNode) vcSrc.get(i);
					} else {
						// Any other LIST type, including a missing LIST, fails with response code
						// 1 and error code 1098.
						throw new MBException(1, "1098", "", conn);
					}

					FieldItem account = new FieldItem();
					account.setFieldTag(tags.TAG_CREACCOUNT);
					account.setFieldValue(snGetUpMsg.getString("CreditAcct"));
					item.addFiledItem(account);
					account = (FieldItem) null;
					FieldItem acctName = new FieldItem();
					acctName.setFieldTag(tags.TAG_DKHM);
					acctName.setFieldValue(snGetUpMsg.getString("CreditName"));
					item.addFiledItem(acctName);
					acctName = (FieldItem) null;
					down.addRecordItem(item);
					item =(RecordItem) null;
				}
			} else {
				// Zero records is reported as response code 1 with a message record, yet the
				// method returns 0 rather than -1.
				down.setRespCode(1);
				RecordItem item = new RecordItem();
				FieldItem fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_APPENDMSG);
				fitem.setFieldValue("无贷款信息记录!");
				item.addFiledItem(fitem);
				down.addRecordItem(item);
				return 0;
			}
			return 0;
		} catch (MBException ex) {
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			// The failure text is the prefix "查询失败" followed by the exception's response message.
			fitem.setFieldValue("查询失败" + ex.getRespMsg());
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
			fitem.setFieldValue("查询失败" + ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}

	/**
	 * Builds a minimal request, since execute needs only the mobile number, mobile type and
	 * transaction code, then prints the whole downstream message.
	 */
	public static void main(String args[]) throws Exception {
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk5211 test = new stk5211();
		up.setMobileNumber("13800000002");
		up.setMobileType(1);
		up.setTranCode("5211");

		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();
		System.out.println(down.toString());

	}
}
