/*
 * Handles a refund request from the bill platform and carries it through to a bank transfer. It
 * checks the amount and refund type against the status of the stored push record for the bill,
 * then loads the original transaction and its user. It inserts a new transfer row, sets the bill
 * status, sends the transfer to the bank and records the bank's outcome. The database objects and
 * Global all share the inherited connection conn. Any exception, checked or not, is caught and
 * turned into a reply carrying a result code and message, and execute returns -1.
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
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt970900db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

public class ywqt970900 extends billface{
	/**
	 * Runs the whole refund in one pass and returns 0 on success or -1 on any failure. The reply's
	 * business fields are always filled, on success or in either catch.
	 */
	@Override
	public int execute(UpMsg up, DownMsg down) {
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		ywqt970900db db = new ywqt970900db(conn);
		Global g = new Global(db.getConnection());
		HashMap hm_userTran = new HashMap();
		HashMap hm_userInfo = new HashMap();
		CustomRow userInfo = null;
		String TRAN_CODE = "9101";
		String cor_userid = "";          
		down.setValue("signMethod", up.getValueByKey("signMethod"));
		// The envelope echoes the request: from and to are swapped and id is copied, so the caller
		// can pair this reply with its request.
		down.setValue("from", up.getValueByKey("to"));
		down.setValue("to", up.getValueByKey("from"));
		down.setValue("type", "response");
		down.setValue("id", up.getValueByKey("id"));
		down.setValue("contentType", "keyvalue");
		down.setValue("keepliver", "null");
		down.setValue("contentCharset", "gb2312");
		down.setValue("content:","");
	
		/*
		 * 操作：账单平台请求退款
		 * 参数：账单流水号，退款流水号，退款类型，退款金额，说明
		 * */
		try {
			String bill_no          = up.getValueByKey("账单流水号:","账单流水号").trim();
			String Rrefund_no       = up.getValueByKey("退款流水号:","退款流水号").trim();
			String Rrefund_type     = up.getValueByKey("退款类型:","退款类型").trim();
			// A non-numeric amount throws NumberFormatException, which the generic catch turns
			// into a failure reply. "NaN" does parse, but the check below rejects it.
			double Rrefund_amt      = Double.parseDouble(up.getValueByKey("退款金额:","退款金额").toString().trim());
			String Rrefund_note     = up.getValueByKey("说明:").trim();
			// !(x > 0) rejects zero, negatives and NaN, because NaN compares false. isInfinite
			// then rejects "Infinity", which would otherwise pass.
			if(!(Rrefund_amt > 0) || Double.isInfinite(Rrefund_amt)){
				throw new MBException(5,"","退款金额不合法",conn);
			}
			
			//转换
			int Rrefund_type_s2int = 0;
			String msg = "";
			// Full refund maps to 1 and partial refund to 2. Any other text leaves the type at 0
			// and msg empty; that case is rejected after the status lookup. The amount is a
			// double, so 12.5 shows as "12.5" in the message, not "12.50".
			if("全额退款".equals(Rrefund_type)){
				msg = "商城交易失败,退款流水号"+Rrefund_no+",已全额退款"+Rrefund_amt+"元已转到您的账户，请注意查收!";  
				Rrefund_type_s2int = 1;
			}
			else if("部分退款".equals(Rrefund_type)){
				msg = "商城交易失败,退款流水号"+Rrefund_no+",已部分退款"+Rrefund_amt+"元已转到您的账户，请注意查收!";  
				Rrefund_type_s2int = 2;
			}
			//判断退款流水状态
			CustomRow fbillPushDown = db.getFbillPushDown(bill_no);
			// A non-numeric status throws NumberFormatException and ends in the generic catch.
			int status = Integer.parseInt(fbillPushDown.getColValue("status").toString());
			
			//如果是全额退款 且状态为5 10
			if(Rrefund_type_s2int == 1){ if(!(status == 5|| status == 10))
				throw new MBException(5,"","状态不是扣款成功也不是退款失败,当前状态为["+status+"]不允许全额退款",conn);
			}
			//如果是部分退款
			else if(Rrefund_type_s2int == 2){
				//若状态为5 9 10 提示退款失败				
				if(!(status==5||status==9||status==10)){
					// Partial refunds accept statuses 5, 9 and 10, while full refunds accept only
					// 5 and 10.
					throw new MBException(5,"","状态不是扣款成功也不是退款失败,当前状态为["+status+"]不允许全额退款",conn);
				}
			}
			else{
				throw new MBException(5,"","账单平台返回退款类型异常，不允许全额退款",conn);
			}
			// The result of checkRrefundAmt is not used here; it is passed to
			// updateTransStatusForPush after the bank call.
			double amt = db.checkRrefundAmt(fbillPushDown,Rrefund_amt,Rrefund_type_s2int);
			
			//查找账单对应的交易流水
			CustomRow trans_info = db.getFtransInfo(bill_no);
			String trans_MB_NUM  = trans_info.getColValue("MB_NUM").toString();
			String cor_account   = trans_info.getColValue("ACCOUNT").toString();
			// The customer's account name is held in GBK form. That form goes to the bank, and it
			// is converted back with toISO before it is stored in the transfer row.
			String cor_acctname  = SystemUtilEncoding.getGBK(trans_info.getColValue("ACCT_NAME").toString());
			
			
			String acct_idx      = trans_info.getColValue("ACCT_IDX").toString();
			String user_id       = trans_info.getColValue("USER_ID").toString();
					
			userInfo             = pubfunc.getUserInfoMoById(user_id);
			
			String reg_jgm       = userInfo.getColValue("reg_jgm").toString();
			String IdType        = userInfo.getColValue("idcard_type").toString();
			String IdNumber      = userInfo.getColValue("idcard_num").toString();
			String fuserinfo_status = userInfo.getColValue("status").toString();
			// Takes the fifth character of the user status (index 4) and sends it to the bank as
			// Emp. A status shorter than five characters throws StringIndexOutOfBoundsException,
			// which the generic catch handles.
			String isEmp        = fuserinfo_status.substring(4,5);
		
			
			// The public account on the push record is the payer. The customer account from the
			// original transaction is the receiver, set as AcptAcct below.
			String pay_account   = fbillPushDown.getColValue("PublicAcct").toString();
			String acct_name     = SystemUtilEncoding.getGBK(fbillPushDown.getColValue("PublicAcctName").toString());
			
			String fee = "0.00";
			String fee_flag = "0";
			
			//产生充退流水
			String trans_bill_no = g.getReckoningID();
				
			// Commits all pending work on conn, including anything done by getReckoningID, before
			// the transfer row is built.
			conn.commit();
					
			hm_userTran.put("pk1",        	    UuidGenerator.generate());                               //交易UUID PK
			hm_userTran.put("bill_no",          trans_bill_no);                                   //托管流水号
			// user_id and mb_num hold fixed placeholder values. The real customer id is kept in
			// cor_userid and the customer account in cor_info.
			hm_userTran.put("user_id",          "9999999999999999");                                   //客户ID
			hm_userTran.put("mb_num",           "99999999999");                                       //手机号
			hm_userTran.put("tran_code",        TRAN_CODE);                                 //交易代码
			hm_userTran.put("tran_amt",         Rrefund_amt);                                //交易金额
			hm_userTran.put("acct_idx",         acct_idx);                                     //账户序号
			hm_userTran.put("account",          pay_account);                                //交易账号
			hm_userTran.put("acct_name",        SystemUtilEncoding.toISO(acct_name));         //交易户名
			hm_userTran.put("status",           "0");                                          //状态-默认0
			hm_userTran.put("cor_billno",       bill_no);                               //管控方账单流水号
			hm_userTran.put("cor_userid",       user_id);                                           //管控方User_id
			hm_userTran.put("cor_info",         cor_account);                                   //对手信息[管控方]
			hm_userTran.put("cor_name",         SystemUtilEncoding.toISO(cor_acctname));	   //对手姓名[管控方]
			// The note is the refund type, a space, then the free-text note, for example "部分退款 "
			// followed by the note. The ISO form is stored in the row; the raw form is later
			// passed to updateTransStatusForPush.
			String note =                       Rrefund_type+" "+Rrefund_note;
			hm_userTran.put("tran_note",        SystemUtilEncoding.toISO(note));  	  //备注
			hm_userTran.put("chk_status",       "0");                                           //对账状态
			hm_userTran.put("payflag",          fee_flag);                                     //付费状态
			hm_userTran.put("fee",              fee);                                          //转账费用 
			String FFTBANKJGM =  g.getSysParaByString("FFTBANKJGM");
			hm_userTran.put("jgm",          	FFTBANKJGM);      //机构码
			hm_userTran.put("Reserve1",         "2"); 
			// Reserve2 keeps the platform's refund serial number next to the locally generated
			// bill number.
			hm_userTran.put("Reserve2",         Rrefund_no);  
					
			pubfunc.insertTransInfo(hm_userTran);	
			
			hm_userTran = null;
			
			//修改账单平台状态
			db.updateBillInfo(8,bill_no);
			// Makes the transfer row and bill status 8 durable before the bank is contacted. A
			// later exception does not undo them here, because the catch blocks do not roll back.
			conn.commit();
			
			//2. 发送转账请求到银行
			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
			ConnectToBank connectBank = new ConnectToBank();
			
			bank_up.setString("_jym",           String.valueOf(880400));
			bank_up.setString("PayAcct",        pay_account);

			bank_up.setString("PayAcctName",    acct_name);
			// The amount is written with String.valueOf(double), so an input of 400.00 is sent as
			// "400.0".
			bank_up.setString("TranAmt",        String.valueOf(Rrefund_amt));   //金额由账单平台传入
			
			bank_up.setString("AcptAcct",       cor_account);
			bank_up.setString("AcptAcctName",   cor_acctname);
			// The newly generated transfer number, not the platform bill number, is what the bank
			// sees. updateTransStatusForPush uses it to find the row again.
			bank_up.setString("BillNo",         trans_bill_no);
			bank_up.setString("IdType",         IdType);        //证件类别
			bank_up.setString("IdNumber",       IdNumber);      //证件号码 
			bank_up.setString("MobileNo",       trans_MB_NUM);
			bank_up.setString("RegJgm",         reg_jgm);
			bank_up.setString("Emp",         	isEmp);	
			
			//3.1发送数据到银行
			int iToBank = connectBank.SendToBank(bank_up,bank_down);
			
			//3.2 更新转帐状态
			int flag = db.updateTransStatusForPush(trans_bill_no,bank_down,iToBank,bill_no,Rrefund_type_s2int,amt,note);
			//flag=1 成功时短信通知
			if(flag == 1){
				// The SMS is sent only when updateTransStatusForPush returns 1. For any other
				// value the reply still reports success.
				g.SendNoteByControl(trans_MB_NUM, 4, msg, 0);
			}
			
			// The reply time is formatted as yyyy-MM-dd|HH:mm:ss, using one clock read for the
			// date and another for the time.
			String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
						
			down.setValue("回应:","账单/22请求退款");
			// Echoes the raw request values under their colon keys, not the trimmed or parsed
			// ones.
			down.setValue("退款类型:",up.getValueByKey("退款类型:"));
			down.setValue("退款流水号:",up.getValueByKey("退款流水号:"));
			down.setValue("退款金额:",up.getValueByKey("退款金额:"));			
			down.setValue("操作结果:","0");
			down.setValue("错误描述:","成功");
			down.setValue("响应时间:",tran_date+"|"+tran_time);			
			return 0;		
		} 
		catch (MBException e) {
			LogUtil.log(e, e.getMessage(), "err");
			String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
						
			down.setValue("回应:","账单/22请求退款");
			// Business failures report the exception's own response code and message.
			down.setValue("操作结果:",e.getRespCode()+"");
			down.setValue("错误描述:",e.getRespMsg());								
			down.setValue("响应时间:",tran_date+"|"+tran_time);
			
			down.setValue("退款类型:",up.getValueByKey("退款类型:"));
			down.setValue("退款流水号:",up.getValueByKey("退款流水号:"));
			down.setValue("退款金额:",up.getValueByKey("退款金额:"));
			return -1;
		}	
		catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
						
			down.setValue("回应:","账单/22请求退款");
			// Unexpected exceptions report the fixed failure code ywqtCommand.RespCode_fail
			// together with the exception text.
			down.setValue("操作结果:",ywqtCommand.RespCode_fail);
			down.setValue("错误描述:",e.getMessage());								
			down.setValue("响应时间:",tran_date+"|"+tran_time);
			
			down.setValue("退款类型:",up.getValueByKey("退款类型:"));
			down.setValue("退款流水号:",up.getValueByKey("退款流水号:"));
			down.setValue("退款金额:",up.getValueByKey("退款金额:"));
			return -1;
		}		
	}
/**
 * Builds a sample payment-style request, runs it through a ywqt970200 instance and prints the
 * reply.
 */
public static void main(String[] args) {
	ywqt970200 aa = new ywqt970200();
	UpMsg up = new UpMsg();
	DownMsg down   = new DownMsg();
	
	up.setValue("from", "10201<账单平台>");
	up.setValue("to", "1120000000000001<张三名下账号6200000000000000001>");
	up.setValue("type", "request");
	up.setValue("id", "1820503051756274");
	up.setValue("contentType", "keyvalue");
	up.setValue("keepliver", null);
	up.setValue("contentCharset", "gb2312");
	
	up.setValue("创建方流水:", "20120305000022");
	up.setValue("支付人:", "1120000000000001<张三名下账号6200000000000000001>");
	up.setValue("收款人:", "150000000000000000000000001<示例科技有限公司>");
	up.setValue("支付类型:", "请求支付");
	up.setValue("币种:", "人民币");
	up.setValue("金额:", "400.00");
	up.setValue("说明:", "购买充值码:13800000000");
	
	
	aa.execute(up, down);
	System.out.println(down.toString());
}
}
