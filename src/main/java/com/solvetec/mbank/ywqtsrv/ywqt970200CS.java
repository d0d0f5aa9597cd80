/*
 * Processes one payment request: it parses payer, payee, amount and note from the incoming
 * key/value message, resolves both parties' accounts from the database, records a pending
 * transaction and commits it, then sends a transfer to the bank and stores the bank's outcome and
 * charge. Each of the three exits fills the response the same way, swapping from and to and
 * copying the request id. Only the result code, description and serial fields differ. execute
 * returns 0 on success and -1 whenever an exception is caught.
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

public class ywqt970200CS extends billface 
{
	/**
	 * The order matters. The bill status check and the insert with commit run before the bank
	 * call, so a pending row already exists when SendToBank runs, and updateTransStatusBill then
	 * finds that row by bill_no.
	 */
	@Override
	public int execute(UpMsg up, DownMsg down)
	{
		String TRAN_AMT = "";
		String TRAN_CODE ="";
		String JYM = "9970200";
		
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		ywqt970200db db = new ywqt970200db(conn);
		
		HashMap hm_userTran = new HashMap();
		
		CustomRow userInfo = null;
		TRAN_CODE = "9001";
		try {
			
			  String bill_no =	up.getValueByKey("创建方流水:", "创建方流水");
			  String PAYER = up.getValueByKey("支付人:", "支付人");
			  String RECIPIENT = up.getValueByKey("收款人:", "收款人");
			  String ZFTYPE = up.getValueByKey("支付类型:", "支付类型");
			  up.getValueByKey("币种:", "币种");
			   TRAN_AMT = up.getValueByKey("金额:", "金额");
			   String NOTE = up.getValueByKey("说明:", "说明");
			   up.getValueByKey("jym");
			   
			   // A note that contains 充值码 anywhere gives transaction code 9001. Any other note,
			   // including an empty one, gives 9002.
			   if(NOTE.indexOf("充值码")!=-1)
			   {
				   TRAN_CODE = "9001";
			   }else{
				   TRAN_CODE = "9002";
			   }
			   
			   //支付人前5位之后的11位为手机号
			   String strMobile =  PAYER.substring(5,16);
			   // The mobile number is the 11 characters at indexes 5 to 15 of the payer field, so
			   // the payer must be at least 16 characters long. A shorter field throws
			   // StringIndexOutOfBoundsException, which the generic handler turns into a failure
			   // response.
			   userInfo = pubfunc.getUserInfoMo(strMobile);
			   String user_id      = userInfo.getColValue("user_id").toString();
			   String reg_jgm      = userInfo.getColValue("reg_jgm").toString();
			   String IdType       = userInfo.getColValue("idcard_type").toString();
			   String IdNumber     = userInfo.getColValue("idcard_num").toString();
			   String status		= userInfo.getColValue("status").toString();
			   
			   // The character at index 4 of the user's status string becomes the Emp flag sent to
			   // the bank. A status shorter than five characters throws.
			   String isEmp = status.substring(4,5);
			   //付款账号位于“号”与“>”之间
			   int i = PAYER.indexOf(">");
			   int m = PAYER.indexOf("号");
			   String pay_account = "";
			   // For a payer such as xxx<名下账号123>, this yields 123. If > is missing, i is -1 and
			   // substring throws. If 号 is missing, m + 1 is 0 and the account starts at the first
			   // character.
			   pay_account = PAYER.substring(m + 1, i);
			 
			   
			   HashMap acctMap = db.getUserAccount(user_id);
			   LogUtil.log("pay_account===" + pay_account);
			   String pay_acctidx = "";
			   // acctMap maps account numbers to their index and also holds the name under
			   // acct_name. A pay_account that is not a key gives null and a NullPointerException,
			   // which is reported as a generic failure.
			   pay_acctidx = acctMap.get(pay_account).toString();
			   
			   String acct_name = "";
			   acct_name =acctMap.get("acct_name").toString();
			   
			   String[] cor_accounts = RECIPIENT.split("<");
			   // The payee account is the text before the first <, with its first five characters
			   // dropped. For example, ABCDE123<name> gives 123.
			   String cor_account = cor_accounts[0].toString().substring(5);
			   
			   CustomRow cr = db.getUserAccountByAcct(cor_account);
			   String cor_acctname = SystemUtilEncoding.getGBK(cr.getColValue("acct_name").toString());
			   String cor_userid = cr.getColValue("USER_ID").toString();
			   String cor_idx = cr.getColValue("COR_IDX").toString();
			   String fee = "0.00";
			   String fee_flag = "0";
			   String pay_no = "";
			   String bill_pwd = "";
			   
			   //检查流水状态信息
		    CustomRow PLATF_INFO = pubfunc.getFBILL_PLATF_INFO(bill_no);
			// If this check throws MBException, nothing has been written yet, and its code and
			// message go back in the response.
			pubfunc.checkBillStatesBy1(PLATF_INFO.getColValue("PAY_STATUS").toString(),bill_no);
			   	
			   hm_userTran.put("pk1", UuidGenerator.generate());
			   hm_userTran.put("bill_no", bill_no);
			   hm_userTran.put("user_id", user_id);
			   hm_userTran.put("mb_num", strMobile);
			   hm_userTran.put("tran_code", TRAN_CODE);
			   hm_userTran.put("tran_amt", TRAN_AMT);
			   hm_userTran.put("acct_idx", pay_acctidx);
			   hm_userTran.put("account", pay_account);
			   hm_userTran.put("acct_name", SystemUtilEncoding.toISO(acct_name));
			   hm_userTran.put("status", "0");
			   hm_userTran.put("cor_billno", bill_no);
			   hm_userTran.put("cor_info", cor_account);
			   hm_userTran.put("cor_name", SystemUtilEncoding.toISO(cor_acctname));
			   hm_userTran.put("cor_bank", "");
			   String note = ZFTYPE + " " + NOTE;
			   hm_userTran.put("tran_note", SystemUtilEncoding.toISO(note));
			   hm_userTran.put("chk_status", "0");
			   hm_userTran.put("jgm", reg_jgm);
			   hm_userTran.put("payflag", fee_flag);
				hm_userTran.put("fee", fee);
				hm_userTran.put("memo2", pay_no);
				hm_userTran.put("memo3", bill_pwd);
				hm_userTran.put("cor_userid",cor_userid);
				hm_userTran.put("cor_idx",cor_idx);
				pubfunc.insertTransInfo(hm_userTran);
				hm_userTran = null;
				// Committing here makes the pending row durable before the bank is contacted, so
				// the row remains if the bank call or any later step throws.
				conn.commit();
				
			   BankDownMsg bank_down = new BankDownMsg();
			   BankUpMsg bank_up = new BankUpMsg();
			   ConnectToBank connectBank = new ConnectToBank();
			   bank_up.setString("_jym", String.valueOf(880400));
			   bank_up.setString("PayAcct", pay_account);
			   bank_up.setString("PayAcctName", acct_name);
			   bank_up.setString("TranAmt", TRAN_AMT + "");
			   bank_up.setString("AcptAcct", cor_account);
			   bank_up.setString("AcptAcctName", cor_acctname);
			   bank_up.setString("BillNo", bill_no);
			   bank_up.setString("IdType", IdType);
			   bank_up.setString("IdNumber", IdNumber);
			   bank_up.setString("MobileNo", strMobile);
			   bank_up.setString("RegJgm", reg_jgm);
			   bank_up.setString("Emp", isEmp);
			   
			   // The return value is not tested here. It is passed with the bank reply to
			   // updateTransStatusBill, and the response below reports success whenever no
			   // exception escapes.
			   int iToBank = connectBank.SendToBank(bank_up, bank_down);
			   
			   bank_down.setString("reg_jgm", reg_jgm);//增加机构码
			   
			   pubfunc.updateTransStatusBill(bill_no, bank_down, iToBank);
			   
			   double charge = 0;
			   // A missing or blank Charge counts as zero. A non-numeric value throws
			   // NumberFormatException, which reaches the generic handler after the bank has
			   // already been called.
			   if(!(bank_down.getString("Charge") == null || bank_down.getString("Charge").trim().equals(""))) charge = Double.parseDouble(bank_down.getString("Charge"));
			   db.updateTranCharge(bill_no,charge);
			   
			   String tran_date  = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			   String tran_time  = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
			   
			   down.setValue("from",up.getValueByKey("to"));
			   down.setValue("to",up.getValueByKey("from"));
			   down.setValue("type","response");
			   down.setValue("id",up.getValueByKey("id"));
			   down.setValue("contentType","keyvalue");
			   down.setValue("contentCharset","gb2312");
			   down.setValue("content:","");
			   down.setValue("回应:","支付/1请求支付");
			   down.setValue("操作结果:","0");
			   down.setValue("错误描述:","成功");
			   down.setValue("支付时间:",tran_date + "|"  + tran_time);
			   down.setValue("支付流水号:",bill_no);
			   down.setValue("支付凭据:",bill_no );
				
			   return 0;
		}catch(MBException e){
			  // Business errors keep their own response code and message. The serial fields echo
			  // the request's 创建方流水 value here, where the success path uses bill_no.
			  LogUtil.log(e, e.getMessage(), "err");
			  String tran_date  = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			  String tran_time  = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
			  
			  down.setValue("from",up.getValueByKey("to"));
			  down.setValue("to",up.getValueByKey("from"));
			  down.setValue("type","response");
			  down.setValue("id",up.getValueByKey("id"));
			  down.setValue("contentType","keyvalue");
			  down.setValue("contentCharset","gb2312");
			  down.setValue("content:","");
			  down.setValue("回应:","支付/1请求支付");
			  down.setValue("操作结果:",e.getRespCode() + "");
			  down.setValue("错误描述:",e.getRespMsg());
			  down.setValue("支付时间:",tran_date + "|"  + tran_time);
			  down.setValue("支付流水号:",up.getValueByKey("创建方流水:"));
			  down.setValue("支付凭据:",up.getValueByKey("创建方流水:"));
			  return -1;
		}catch (Exception e) {
			  // Any other exception, including the parsing and lookup failures above, is reported
			  // with the fixed failure code and the exception's message.
			  LogUtil.log(e, e.getMessage(), "err");
			  String tran_date  = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			  String tran_time  = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
			  
			  down.setValue("from",up.getValueByKey("to"));
			  down.setValue("to",up.getValueByKey("from"));
			  down.setValue("type","response");
			  down.setValue("id",up.getValueByKey("id"));
			  down.setValue("contentType","keyvalue");
			  down.setValue("contentCharset","gb2312");
			  down.setValue("content:","");
			  down.setValue("回应:","支付/1请求支付");
			  down.setValue("操作结果:",ywqtCommand.RespCode_fail);
			  down.setValue("错误描述:",e.getMessage());
			  down.setValue("支付时间:",tran_date + "|" + tran_time);
			  down.setValue("支付流水号:",up.getValueByKey("创建方流水:"));
			  down.setValue("支付凭据:",up.getValueByKey("创建方流水:"));
			  return -1;
		  }
	}	
	
	 /**
	  * Builds a sample request in the field layout that execute parses and prints the response
	  * produced by a ywqt970200 instance.
	  */
	 public static void main(String[] args)
	  {
	    ywqt970200 aa = new ywqt970200();
	    UpMsg up = new UpMsg();
	    DownMsg down = new DownMsg();

	    up.setValue("创建方流水:", "20101027000008");
	    up.setValue("支付人:", "1120313800000000<测试用户名下账号6200000000000000001>");
	    up.setValue("收款人:", "152036200000000000000002<示例商务服务有限公司>");
	    up.setValue("支付类型:", "请求支付");
	    up.setValue("币种:", "人民币");
	    up.setValue("金额:", "1000.00");
	    up.setValue("说明:", "充值码验证手机号:13800000001");

	    aa.execute(up, down);
	    System.out.println(down.toString());
	  }
}
