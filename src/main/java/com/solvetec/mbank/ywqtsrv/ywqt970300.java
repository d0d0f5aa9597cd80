/*
 * Reverses a bill payment. It reads the platform bill row and the original transaction for the
 * incoming payment serial, checks that the bill's status allows a reversal, allocates a new
 * serial, writes a reversal transaction row linked back to the original and commits. It then sends
 * bank code 880400, records the bank's reply and charge against the new serial, and fills the
 * response. Both commits come before the bank call, so the reversal row and the bill link stay in
 * place if a later step throws. Success returns 0; MBException and any other exception each fill a
 * failure response and return -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.billsrv.billface;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt970200db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

/**
 * 类说明：账单表支付冲正
 */

public class ywqt970300 extends billface {
	@Override
	public int execute(UpMsg up, DownMsg down) {
		// 交易码
		String JYM = "9970300";
		// 创建PUBFUNCDB对象
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);

		ywqt970200db db = new ywqt970200db(conn);

		// 用户交易记录表对应hashmap
		HashMap hm_userTran = new HashMap();

		// 用户信息表
		CustomRow userInfo = null;

		Global g = new Global(conn);

		// The response header echoes signMethod and id, and swaps from/to so that the reply goes
		// back to the sender.
		down.setValue("signMethod", up.getValueByKey("signMethod"));
		down.setValue("from", up.getValueByKey("to"));
		down.setValue("to", up.getValueByKey("from"));
		down.setValue("type", "response");
		down.setValue("id", up.getValueByKey("id"));
		down.setValue("contentType", "keyvalue");
		down.setValue("keepliver", "null");

		down.setValue("contentCharset", "gb2312");
		down.setValue("content:", "");

		try {
			// 提取条件
			// ===================交易验证
			// ====================帐单表产生的流水号============================
			String Ybill_no = up.getValueByKey("支付流水号:",
					"支付流水号");
			// If any column read below is null, its toString() throws NullPointerException, which
			// ends in the generic Exception branch with RespCode_fail.
			CustomRow FBILL_PLATF_INFO = pubfunc.getFBILL_PLATF_INFO(Ybill_no);

			String PAY_STATUS = FBILL_PLATF_INFO.getColValue("PAY_STATUS")
					.toString();
			String PAYER = FBILL_PLATF_INFO.getColValue("PAYER").toString();
			String RECIPIENT = FBILL_PLATF_INFO.getColValue("RECIPIENT")
					.toString();
			// PAYER and RECIPIENT are copied into up so that the catch blocks can read RECIPIENT
			// back. If the failure happens before this line, they get whatever up already held.
			up.setValue("PAYER", PAYER);
			up.setValue("RECIPIENT", RECIPIENT);
			// 交易码
			String jym = up.getValueByKey("jym");
			// 取对应于Ybill_no的交易记录
			CustomRow cr = pubfunc.getFtransInfo(Ybill_no);

			String user_id = cr.getColValue("USER_ID").toString();
			// The customer is found through USER_ID on the original transaction, not through any
			// field of the request.
			userInfo = pubfunc.getUserInfo(user_id);

			String IdType = userInfo.getColValue("idcard_type").toString();
			String IdNumber = userInfo.getColValue("idcard_num").toString();
			String mobileType = userInfo.getColValue("MB_TYPE").toString();
			String strMobile = userInfo.getColValue("MB_NUM").toString();
			up.setValue("strMobile", strMobile);
			up.setValue("mobileType", mobileType);

			// ===================交易验证结束
			// ==============================================

			// 交易类型
			String tran_code = cr.getColValue("TRAN_CODE").toString();
			// Only 9001 maps to 9003; every other original code, such as 9002, becomes 9004.
			if (tran_code.equals("9001")) {
				tran_code = "9003";
			} else {
				tran_code = "9004";
			}
			// 交易金额
			String tran_amt = cr.getColValue("TRAN_AMT").toString();
			// 付款卡号
			String account = cr.getColValue("COR_INFO").toString();
			// 付款户名 ,bankGBK转internet
			String acct_name = SystemUtilEncoding.getGBK(cr
					.getColValue("COR_NAME").toString());
			// 收款卡号
			String cor_account = cr.getColValue("ACCOUNT").toString();
			// 收款户名
			String cor_acctname = cr.getColValue("ACCT_NAME").toString();
			// 款项说明 ,bankGBK转internet
			String tran_noted = cr.getColValue("tran_note").toString();
			// Names and notes are kept in getGBK form for the bank message and turned back with
			// toISO before they are stored.
			String tran_note = SystemUtilEncoding.getGBK(tran_noted);
			// 收款手机号
			String cor_mobile = cr.getColValue("MB_NUM").toString();
			// =============================================================================================

			// 我方机构码
			String FFTBANKJGM = g.getSysParaByString("FFTBANKJGM");
			// 检查是否满足冲正条件

			pubfunc.checkBillStates(PAY_STATUS, Ybill_no);

			// 手续费
			String fee = "0.00";
			// 手续费标识
			String fee_flag = "2";
			/**
			 * 预约交易号
			 */
			String pay_no = "";
			String bill_pwd = "";

			// 获取流水号
			String bill_no = g.getReckoningID();
			// Commits the connection before any reversal row exists, so the serial allocation is
			// not bound to the reversal writes below.
			conn.commit();

			// ======================开始记账
			// ===========================================================
			String tran_date, tran_time;

			// 更新用户交易表---冲正开始
			hm_userTran.put("pk1", UuidGenerator.generate());
			hm_userTran.put("bill_no", bill_no);
			hm_userTran.put("user_id", "9999999999999999");
			hm_userTran.put("mb_num", "99999999999");
			hm_userTran.put("tran_code", tran_code);
			hm_userTran.put("tran_amt", tran_amt);
			hm_userTran.put("acct_idx", "1");
			// Payer and payee swap sides: the original COR_INFO becomes the paying account and the
			// original ACCOUNT becomes the counterparty.
			hm_userTran.put("account", account);
			hm_userTran.put("acct_name", SystemUtilEncoding.toISO(acct_name));
			hm_userTran.put("status", "0");
			// cor_billno points the reversal row back at the bill being reversed.
			hm_userTran.put("cor_billno", Ybill_no);
			hm_userTran.put("cor_info", cor_account);
			hm_userTran.put("cor_name", cor_acctname);
			hm_userTran.put("cor_bank", "");
			// The original note gets the suffix [冲正], so a note "充值" is stored as "充值[冲正]".
			String note = tran_note + "[冲正]";
			hm_userTran.put("tran_note", SystemUtilEncoding.toISO(note));
			hm_userTran.put("chk_status", "0");
			hm_userTran.put("jgm", FFTBANKJGM);
			hm_userTran.put("payflag", fee_flag);
			hm_userTran.put("fee", fee);
			hm_userTran.put("memo2", pay_no);
			hm_userTran.put("memo3", bill_pwd);
			pubfunc.insertTransInfo(hm_userTran);
			hm_userTran = null;

			tran_date = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "yyyy-MM-dd");
			tran_time = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "HH:mm:ss");

			// Links the original bill to the new reversal serial and stamps it with the date and
			// time taken just above.
			pubfunc.updateREFUND_BILL_NO(Ybill_no, bill_no, tran_date,
					tran_time);

			// The reversal must be committed before the bank is contacted.
			conn.commit();

			// ========================记帐结束
			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
			// 创建银行接口类
			ConnectToBank connectBank = new ConnectToBank();
			// 发往银行交易码
			int BankJym = 880400;
			bank_up.setString("_jym", String.valueOf(BankJym));
			bank_up.setString("PayAcct", account);
			bank_up.setString("PayAcctName", acct_name);
			bank_up.setString("TranAmt", tran_amt);
			bank_up.setString("AcptAcct", cor_account);
			bank_up.setString("AcptAcctName", SystemUtilEncoding
					.getGBK(cor_acctname));
			bank_up.setString("BillNo", bill_no);
			bank_up.setString("IdType", IdType);// 证件类型
			bank_up.setString("IdNumber", IdNumber);
			bank_up.setString("MobileNo", "99999999999");
			bank_up.setString("RegJgm", FFTBANKJGM);
			// 个人还是企业标识
			bank_up.setString("Emp", "0");

			// 调用发送报文

			int iToBank = connectBank.SendToBank(bank_up, bank_down);

			// 更新交易表

			pubfunc.updateTransStatusBillCZ(bill_no, bank_down, iToBank,
					Ybill_no);

			double charge;
			// A missing or blank Charge counts as 0.00, and "1.50" becomes 1.5. A non-numeric
			// value throws NumberFormatException into the generic branch, after both commits.
			if (bank_down.getString("Charge") == null
					|| bank_down.getString("Charge").trim().equals("")) {
				charge = 0.00;
			} else {
				charge = Double.parseDouble(bank_down.getString("Charge"));
			}
			db.updateTranCharge(bill_no, charge);

			// ====================处理应答信息===============================================

			// ========================成功后处理方法-组织报文
			down.setValue("支付流水号:", bill_no);
			// The roles swap in the reply as well: 支付人 is built from RECIPIENT and 收款人 from PAYER,
			// plus the original payee's mobile.
			down.setValue("支付人:",
					RECIPIENT + "<示例机构>");
			down.setValue("收款人:", PAYER + "<手机银行用户："
					+ cor_mobile + ">");
			down.setValue("支付类型:", "请求支付");
			down.setValue("币种:", "人民币");
			down.setValue("说明:", "支付宝");
			// Payment time and reversal time are both the moment of this reversal.
			down.setValue("支付时间:", tran_date + "|" + tran_time);
			down.setValue("冲正时间:", tran_date + "|" + tran_time);
			down.setValue("回应:", "支付" + "/" + "3支付冲正");
			down.setValue("操作结果:", "0");
			down.setValue("错误描述:", "成功");

			return 0;
		} catch (MBException e) {
			LogUtil.log(e, e.getMessage(), "err");
			String tran_date = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "yyyy-MM-dd");

			String tran_time = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "HH:mm:ss");

			// Echoes the request serial by the colon key only, without the alternate key used on
			// entry.
			down.setValue("支付流水号:", up.getValueByKey("支付流水号:"));
			down.setValue("支付人:",
					up.getValueByKey("RECIPIENT")
							+ "<示例机构>");
			// With no bill data at hand, 收款人 falls back to the request's from-party value.
			down.setValue("收款人:", up.getValueByKey("to"));
			down.setValue("支付类型:", "请求支付");
			down.setValue("币种:", "人民币");
			down.setValue("说明:", "支付宝充值");
			down.setValue("支付时间:", tran_date + "|" + tran_time);
			down.setValue("冲正时间:", tran_date + "|" + tran_time);
			down.setValue("回应:", "支付" + "/" + "3支付冲正");
			// Passes the exception's own response code and message through to the caller.
			down.setValue("操作结果:", String.valueOf(e.getRespCode()));
			down.setValue("错误描述:", e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");

			String tran_date = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "yyyy-MM-dd");
			String tran_time = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "HH:mm:ss");
			down.setValue("支付流水号:", up.getValueByKey("支付流水号:"));
			down.setValue("支付人:",
					up.getValueByKey("RECIPIENT")
							+ "<示例机构>");
			down.setValue("收款人:", up.getValueByKey("to"));
			down.setValue("支付类型:", "请求支付");
			down.setValue("币种:", "人民币");
			down.setValue("说明:", "支付宝充值");
			down.setValue("支付时间:", tran_date + "|" + tran_time);
			down.setValue("冲正时间:", tran_date + "|" + tran_time);
			down.setValue("回应:", "支付" + "/" + "3支付冲正");
			// A failure that is not an MBException gets the shared failure code and the raw
			// exception message.
			down.setValue("操作结果:", ywqtCommand.RespCode_fail);
			down.setValue("错误描述:", e.getMessage());
			return -1;
		}
	}

	/**
	 * 测试用
	 */
	public static void main(String[] args) {
		ywqt970200 aa = new ywqt970200();

		UpMsg up = new UpMsg();
		DownMsg down = new DownMsg();

		up.setValue("创建方流水:", "20101027000008");
		up.setValue("支付人:",
				"1000000000000000<示例用户名下账号0000000000000000000000>");
		up.setValue("收款人:",
				"152033204210101101001723543<示例机构分部>");
		up.setValue("支付类型:", "请求支付");
		up.setValue("币种:", "人民币");
		up.setValue("金额:", "1000.00");
		up.setValue("说明:", "充值码验证手机号:13800000000");
		// Prints the response message after execute has filled it.
		aa.execute(up, down);
		System.out.println(down.toString());
	}
}
