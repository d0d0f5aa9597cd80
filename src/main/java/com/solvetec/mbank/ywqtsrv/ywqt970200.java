/*
 * Handles a payment request from the bill platform. It resolves the payer from the mobile number
 * embedded in the payer field, finds the platform bill record by the creator's serial and works
 * out the amount. It then records a transaction, calls the bank through ConnectToBank and updates
 * that record from the bank's reply. Response header fields are set before any parsing, so failed
 * requests carry them too. The payment result fields are filled either on the success path or in
 * one of the two catch blocks, and both catches report the bill number kept in up.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.billsrv.billface;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt970200db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

/********************************************************
 * @Descripción 账单平台请求支付交易
 * 
 ********************************************************/
public class ywqt970200 extends billface {
	/**
	 * billsrv的抽象方法，
	 * */
	public int execute(UpMsg up, DownMsg down) {

		final String JYM = "9970200";
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		ywqt970200db db = new ywqt970200db(conn);
		HashMap hm_userTran = new HashMap();
		CustomRow userInfo = null;

		double PAY_TIME = 0; // 付款时间
		double PAY_DATE = 0; // 付款日期
		double RATES = 0; // 费率
		String Reserve1 = ""; // 类型
		String TRAN_CODE = "9001"; // 交易类型
		String cor_userid = ""; // 交易名称
		
		// 设置返回报文头(固定不动)
		down.setValue("signMethod", up.getValueByKey("signMethod"));
		// from and to are swapped so the reply is addressed back to the sender.
		down.setValue("from", up.getValueByKey("to"));
		down.setValue("to", up.getValueByKey("from"));
		down.setValue("type", "response");
		down.setValue("id", up.getValueByKey("id"));
		down.setValue("contentType", "keyvalue");
		down.setValue("keepliver", "null");
		down.setValue("contentCharset", "gb2312");
		down.setValue("content:", "");

		try {
			/*************** 请求支付的内容 ****************/
			String PAYER = up.getValueByKey("支付人:", "支付人"); // 支付人 账单平台编号<银行账号
			// Characters 5 to 15 of the payer field are taken as the payer's mobile; with main's
			// value "1129913800000000<...>" the first five characters "11299" are skipped and
			// "13800000000" is read.
			String strMobile = PAYER.substring(5, 16); // 付款人手机号码

			userInfo = pubfunc.getUserInfoMo(strMobile);
			String mobileType = userInfo.getColValue("MB_TYPE").toString();		//客户端类型
			up.setValue("strMobile", strMobile);// 取出付款人手机号码
			up.setValue("mobileType", mobileType);
			String PLATFBILL_NO = up.getValueByKey("创建方流水:", "创建方流水");
			CustomRow cr = pubfunc.getFBILL_PLATF_INFO_PLATBILL(PLATFBILL_NO, up);

			String bill_no = cr.getColValue("BILL_NO").toString(); // 平台流水
			// Saved into up so the catch blocks can still report the bill number after a later
			// failure.
			up.setValue("bill_no", bill_no);
			String RECIPIENT = up.getValueByKey("收款人:", "收款人"); // 收款人
														// 收款方账号<收款人帐户名称>
			String ZFTYPE = up.getValueByKey("支付类型:", "支付类型"); // 支付类型
			String pBizCurrType = up.getValueByKey("币种:", "币种"); // 币种 人民币
			String pBizCurrAmt = up.getValueByKey("金额:", "金额"); // 金额
			String NOTE = up.getValueByKey("说明:", "说明");

			String jym = up.getValueByKey("jym");
			PAY_TIME = Double.parseDouble(cr.getColValue("PAY_TIME").toString());
			PAY_DATE = Double.parseDouble(cr.getColValue("PAY_DATE").toString());
			Reserve1 = cr.getColValue("Reserve1").toString();
			RATES = Double.parseDouble(cr.getColValue("RATES").toString());	// 平台费率

			// The charged amount comes from the platform record's TRAN_AMT, not from the amount
			// field in the request.
			double totalpay = Double.parseDouble(cr.getColValue("TRAN_AMT").toString()); // 交易金额=账单金额

			if (Reserve1.equals("00013204001004")) {//	 该类型加收平台费率
				// For that Reserve1 value the rate is added as a flat sum, e.g. TRAN_AMT 400 with
				// RATES 2 gives 402.0.
				totalpay = totalpay + RATES;
			}

			// 	如果支付说明包含"充值码" ，设置交易类型，交易名称
			if (NOTE.indexOf("充值码") != -1) {
				// main's note "购买充值码:13800000000" contains the marker, so it takes code 9002.
				TRAN_CODE = "9002";
				cor_userid = "购买充值码";
			} else {
				TRAN_CODE = "9001";
				cor_userid = "交易号付款";
			}
			
			String user_id = userInfo.getColValue("user_id").toString();		// 用户ID
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();		// 分行
			String jgm = userInfo.getColValue("jgm").toString();		// 分行
			String IdType = userInfo.getColValue("idcard_type").toString();		// 证件类型
			String IdNumber = userInfo.getColValue("idcard_num").toString();		// 证件号码
			String status = userInfo.getColValue("status").toString();		// 客户状态
			// The fifth character of the status is sent to the bank as Emp; a status shorter than
			// five characters throws and lands in the generic catch.
			String isEmp = status.substring(4, 5);

			int i = PAYER.indexOf(">");
			int m = PAYER.indexOf("号");

			// 付款人出账帐户 ID和名称
			String pay_account = "";
			// The account is the text between the first "号" and the first ">"; in main's payer
			// field that yields "6200000000000000000".
			pay_account = PAYER.substring(m + 1, i);

			HashMap acctMap = db.getUserAccount(user_id);
			LogUtil.log("pay_account===" + pay_account);
			String pay_acctidx = "";
			// If the account is not in the user's map, get returns null and toString throws, which
			// ends in the generic catch with the fail code.
			pay_acctidx = acctMap.get(pay_account).toString();
			String acct_name = "";
			acct_name = acctMap.get("acct_name").toString();

			// --------------------
			String[] cor_accounts = RECIPIENT.split("<");// 按"<"拆分收款人
			// The first five characters of the part before "<" are dropped to leave the payee
			// account; the name is the text between "<" and ">", here "示例科技有限公司".
			String cor_account = cor_accounts[0].toString().substring(5); // 保存收款人银行帐号
			int a = RECIPIENT.indexOf("<");
			int b = RECIPIENT.indexOf(">");
			String cor_acctname = RECIPIENT.substring(a + 1, b); // 收款人帐户名称

			String fee = "0.00"; // 手续费
			String fee_flag = "0"; // 支付类型
			String pay_no = "";
			String bill_pwd = "";

			CustomRow PLATF_INFO = pubfunc.getFBILL_PLATF_INFO(bill_no);
			// If this check throws, no transaction row is written.
			pubfunc.checkBillStatesBy1(PLATF_INFO.getColValue("PAY_STATUS").toString(), bill_no);

			//-------------------插入交易记录

			hm_userTran.put("pk1", UuidGenerator.generate()); // 支付记录ID
			hm_userTran.put("bill_no", bill_no);
			hm_userTran.put("user_id", user_id);
			hm_userTran.put("mb_num", strMobile);
			hm_userTran.put("tran_code", TRAN_CODE); // 交易类型
			hm_userTran.put("tran_amt", totalpay); // 交易金额
			hm_userTran.put("acct_idx", "1"); // 资金账户
			// Text fields are converted with SystemUtilEncoding.toISO before storage; account
			// numbers and codes are stored as they are.
			hm_userTran.put("cor_userid", SystemUtilEncoding.toISO(cor_userid)); // 交易名称
			hm_userTran.put("account", pay_account); // 付款人出账帐户ID
			hm_userTran.put("acct_name", SystemUtilEncoding.toISO(acct_name)); // 付款人出账帐户name
			// Recorded with status 0 and check status 0; the bank reply later drives
			// updateTransStatusBill.
			hm_userTran.put("status", "0"); // 交易状态
			hm_userTran.put("cor_info", cor_account); // 收款方账户
			hm_userTran.put("cor_name", SystemUtilEncoding.toISO(cor_acctname)); // 收款人帐户名称
			hm_userTran.put("cor_bank", ""); // 收款方银行名称
			String note = ZFTYPE + " " + NOTE; //  备注
			hm_userTran.put("tran_note", SystemUtilEncoding.toISO(note)); // 备注
			hm_userTran.put("chk_status", "0"); // 对账状态
			hm_userTran.put("jgm", reg_jgm); // 操作机构
			hm_userTran.put("payflag", fee_flag); // 交费/代理标志
			hm_userTran.put("fee", fee); // 手续费
			hm_userTran.put("memo2", pay_no);
			hm_userTran.put("memo3", bill_pwd); // 转账密码

            pubfunc.insertTransInfo(hm_userTran);
            hm_userTran = null;
            // The record is committed before the bank call, so it persists even if the call or the
            // later update fails.
            conn.commit();
			//-------------------

			// 调用银行接口进行转账
			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
			ConnectToBank connectBank = new ConnectToBank();

			bank_up.setString("_jym", String.valueOf(880400));
			bank_up.setString("PayAcct", pay_account);  	//付款人出账帐户ID
			bank_up.setString("PayAcctName", acct_name);	//付款人出账帐户name
			bank_up.setString("TranAmt", totalpay+""); 		//交易金额
			bank_up.setString("AcptAcct", cor_account); 	//收款人账号
			bank_up.setString("AcptAcctName", cor_acctname);//收款人账号名
			bank_up.setString("BillNo", bill_no); 			//平台流水号
			bank_up.setString("IdType", IdType); 			//证件类型
			bank_up.setString("IdNumber", IdNumber); 		//证件号码
			bank_up.setString("MobileNo", strMobile); 		//手机号码
			bank_up.setString("RegJgm", reg_jgm); 			//注册机构号
			bank_up.setString("Emp",isEmp);

			// The return value is passed unchanged to updateTransStatusBill along with the bank
			// reply, which gets reg_jgm added first.
			int iToBank = connectBank.SendToBank(bank_up, bank_down);

			// 按银行返回结果更新交易状态
			bank_down.setString("reg_jgm",reg_jgm);
			pubfunc.updateTransStatusBill(bill_no,bank_down,iToBank);
			//-----------------------------


			// 以下为返回的报文
			String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
			down.setValue("回应:", "支付/1请求支付");
			down.setValue("操作结果:", "0");
			down.setValue("错误描述:", "成功");
			down.setValue("支付时间:", tran_date + "|" + tran_time);
			// Both the serial and the voucher fields carry the platform bill number.
			down.setValue("支付流水号:", bill_no); // 返回保存的交易流水号
			down.setValue("支付凭据:", bill_no); // 返回保存的交易流水号
			
			
			return 0;

		} catch (MBException e) {
			LogUtil.log(e, e.getMessage(), "err");

			String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");

			down.setValue("回应:", "支付/1请求支付");
			down.setValue("操作结果:", e.getRespCode() + "");
			down.setValue("错误描述:", e.getRespMsg());
			down.setValue("支付时间:", tran_date + "|" + tran_time);
			// up holds bill_no only if the failure came after the bill lookup; earlier failures
			// report whatever up returns for that key.
			down.setValue("支付流水号:", up.getValueByKey("bill_no")); // 返回保存的交易流水号
			down.setValue("支付凭据:", up.getValueByKey("bill_no")); // 返回保存的交易流水号
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");

			down.setValue("回应:", "支付/1请求支付");
			down.setValue("操作结果:", ywqtCommand.RespCode_fail);
			// Unlike the MBException path, the description here is the raw exception message.
			down.setValue("错误描述:", e.getMessage());
			down.setValue("支付时间:", tran_date + "|" + tran_time);
			down.setValue("支付流水号:", up.getValueByKey("bill_no")); // 返回保存的交易流水号
			down.setValue("支付凭据:", up.getValueByKey("bill_no")); // 返回保存的交易流水号

			return -1;
		}
	}

	public static void main(String[] args) {
		// Hand-run request with the header and payment fields execute parses; its note contains
		// the top-up marker.
		ywqt970200 aa = new ywqt970200();

		UpMsg up = new UpMsg();
		DownMsg down = new DownMsg();
		up.setValue("from", "10201<账单平台>");
		up.setValue("to", "1129913800000000<张三名下账号6200000000000000000>");
		up.setValue("type", "request");
		up.setValue("id", "1820503051756274");
		up.setValue("contentType", "keyvalue");
		up.setValue("keepliver", null);
		up.setValue("contentCharset", "gb2312");
		up.setValue("创建方流水:", "20120305000022");
		up.setValue("支付人:", "1129913800000000<张三名下账号6200000000000000000>");
		up.setValue("收款人:", "162990000000000000000000001<示例科技有限公司>");
		up.setValue("支付类型:", "请求支付");
		up.setValue("币种:", "人民币");
		up.setValue("金额:", "400.00");
		up.setValue("说明:", "购买充值码:13800000000");

		aa.execute(up, down);
		System.out.println(down.toString());
	}
}
