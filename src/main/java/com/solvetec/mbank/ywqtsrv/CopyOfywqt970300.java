/*
 * Reverses an earlier payment named by the request's "支付流水号:" field and reports the result in the
 * response message. It loads the original transaction, the owner's ID data and the platform bill
 * status. After a status check, it writes a new transaction row with the two account sides swapped
 * and links it to the original as its refund, then commits. Only after that commit does it send
 * bank transaction 880400 and store the charge the bank returns. Each exception path fills the
 * same response fields with an error code and message and returns -1.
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
 * All database helpers and the commit use the connection conn inherited from billface.
 */
public class CopyOfywqt970300 extends billface
{
  
  /**
   * 执行方法.
   */
  public int execute(UpMsg up, DownMsg down)
  {
    String JYM = "9970300";
    
    // pubfunc, db and g all wrap the same connection, so their writes share the single commit
    // below.
    ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
    
    ywqt970200db db = new ywqt970200db(conn);
    
    HashMap hm_userTran = new HashMap();
    CustomRow userInfo = null;
    CustomRow FBILL_PLATF_INFO = null;
    Global g = new Global(conn);
    
    // Swapping from and to addresses the reply back to the sender, and the request id is echoed.
    down.setValue("from",up.getValueByKey("to"));
    down.setValue("to",up.getValueByKey("from"));
    down.setValue("type","response");
    down.setValue("id",up.getValueByKey("id"));
    down.setValue("contentType","keyvalue");
    down.setValue("contentCharset", "gb2312");
    down.setValue("keepliver","1");
    down.setValue("content:","");
    
    try{
    	
    	/**
         * 描述:支付流水号
    	 **/
    	String Ybill_no = up.getValueByKey("支付流水号:","支付流水号");
    	/**
         * 描述:交易码
    	 **/
    	up.getValueByKey("jym");
    	// The original transaction row supplies the user, amount, accounts, names, note and
    	// counterparty number used below.
    	CustomRow transInfo = pubfunc.getFtransInfo(Ybill_no);
    	
    	/**
         * 描述:交易流水号
         **/
    	String bill_no = "";
    	
    	/**
         * 描述:转入方用户编号
    	 **/
    	String user_id = transInfo.getColValue("USER_ID").toString();
    	
    	/**
         * 描述:手机银行用户名
    	 **/
    	String mb_num = g.getSysParaByString("FFTBANKMB");
    	
    	/**
         * 描述:交易类别
    	 **/
    	String tran_code = transInfo.getColValue("TRAN_CODE").toString();
    	// The new row's type follows the original: 9001 becomes 9003, and any other code, such as
    	// 9002, becomes 9004.
    	if(tran_code.equals("9001"))
    	{
    		tran_code = "9003";
    	}
    	else
    	{
    		tran_code = "9004";
    	}
    	
    	/**
         * 描述:转账金额
    	 **/
    	String tran_amt = transInfo.getColValue("TRAN_AMT").toString();
    	
    	/**
         * 描述:卡号
    	 **/
    	String account = transInfo.getColValue("COR_INFO").toString();
    	
    	/**
         * 描述:账户名称
    	 **/
    	String acct_name = SystemUtilEncoding.getGBK(transInfo.getColValue("COR_NAME").toString());
    	
    	/**
         * 描述:对方帐号
    	 **/
    	String cor_account = transInfo.getColValue("ACCOUNT").toString();
    	
    	/**
         * 描述:账户名称
    	 **/
    	String cor_acctname = transInfo.getColValue("ACCT_NAME").toString();
    	
    	/**
         * 描述:交易备注
    	 **/
    	String tran_note = transInfo.getColValue("tran_note").toString();
    	
    	/**
         * 描述:对方手机银行用户
    	 **/
		String cor_mobile = transInfo.getColValue("MB_NUM").toString();
		
    	/**
         * 描述:转入方代码
    	 **/
    	String FFTBANKJGM = g.getSysParaByString("FFTBANKJGM");
    	
    	/**
         * 描述:用户信息
    	 **/
    	userInfo = pubfunc.getUserInfo(user_id);
    	
    	/**
         * 描述:证件名称
    	 **/
    	String IdType = userInfo.getColValue("idcard_type").toString();
    	
    	/**
         * 描述:证件编号
    	 **/
    	String IdNumber = userInfo.getColValue("idcard_num").toString();
    	
    	/**
         * 描述:支付状态(提交支付状态)
    	 **/
    	FBILL_PLATF_INFO = pubfunc.getFBILL_PLATF_INFO(Ybill_no);
    	// The bill status is checked before any write, so if checkBillStates throws, the matching
    	// catch branch runs and nothing has been inserted.
    	String PAY_STATUS = FBILL_PLATF_INFO.getColValue("PAY_STATUS").toString();
    	pubfunc.checkBillStates(PAY_STATUS, Ybill_no);
    	/**
         * 描述:渠道手续费
    	 **/
    	String fee = "0.00";
    	
    	/**
         * 描述:手续费标示（1：收费 2：免费）
    	 **/
    	String fee_flag = "2";
    	
    	/**
         * 描述:缴费流水号
    	 **/
    	String pay_no = "";
    	
    	/**
         * 描述:缴费用密码
    	 **/
    	String bill_pwd = "";
    	/**
    	 *========== 处理转账明细
    	**/
    	bill_no = g.getReckoningID();	
    	// The new row gets a random UUID key and a fresh serial from getReckoningID; cor_billno
    	// links it back to the original serial.
    	hm_userTran.put("pk1",UuidGenerator.generate());
    	hm_userTran.put("bill_no", bill_no);//交易流水号
    	hm_userTran.put("user_id", "9999999999999999");//转出方用户编号
    	hm_userTran.put("mb_num", "99999999999");//手机银行用户名
    	hm_userTran.put("tran_code", tran_code);//交易类别
    	hm_userTran.put("tran_amt", tran_amt);//转账金额
    	hm_userTran.put("acct_idx", "1");//账户序号
    	// The sides are swapped against the original: account takes the original COR_INFO, and
    	// cor_info takes the original ACCOUNT.
    	hm_userTran.put("account", account);//银行卡卡号
    	// acct_name was converted with getGBK when read, so it goes through toISO for storage;
    	// cor_acctname goes through toISO straight from the row.
    	hm_userTran.put("acct_name", SystemUtilEncoding.toISO(acct_name));//账户名称
    	hm_userTran.put("status", "0");//状态
    	hm_userTran.put("cor_billno", Ybill_no);//关联流水号
    	hm_userTran.put("cor_info", cor_account);//对方账号
    	hm_userTran.put("cor_name", SystemUtilEncoding.toISO(cor_acctname));//账户名称
    	hm_userTran.put("cor_bank", "");//签约银行标识
    	String note = tran_note+"[冲正]";
    	hm_userTran.put("tran_note", SystemUtilEncoding.toISO(note));//交易备注
    	hm_userTran.put("chk_status", "0");//对账状态
    	hm_userTran.put("jgm",FFTBANKJGM);
    	hm_userTran.put("payflag",fee_flag);//手续费收费标识
    	hm_userTran.put("fee",fee);//渠道手续费
    	hm_userTran.put("memo2",pay_no);//缴费流水号
    	hm_userTran.put("memo3",bill_pwd);//缴费用密码
    	pubfunc.insertTransInfo(hm_userTran);
    	hm_userTran = null;
    	// The same date and time strings feed the refund update and both time fields of the
    	// response.
    	String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
    	String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
    	pubfunc.updateREFUND_BILL_NO(Ybill_no, bill_no, tran_date, tran_time);
    	// The committed row and refund link stay in place even if the bank call or charge update
    	// below fails.
    	conn.commit();
		
		
		//往核心发送交易
		
		BankDownMsg bank_down = new BankDownMsg();
		BankUpMsg bank_up = new BankUpMsg();
		ConnectToBank connectBank = new ConnectToBank();
		
		// The payer is the original counterparty account and the payee is the original account,
		// and the new serial is sent as BillNo.
		bank_up.setString("_jym",String.valueOf(880400));
		bank_up.setString("PayAcct",account);             //付方帐号
		bank_up.setString("PayAcctName",acct_name);         //付方名称
		bank_up.setString("TranAmt",tran_amt);            //交易金额
		bank_up.setString("AcptAcct",cor_account);           //收方帐号
		bank_up.setString("AcptAcctName",cor_acctname);       //收方名称
		bank_up.setString("BillNo",bill_no);              //交易流水                
		bank_up.setString("IdType",IdType);               //证件类型        
		bank_up.setString("IdNumber",IdNumber);             //证件号码        
		bank_up.setString("MobileNo",mb_num);            //手机号码        
		bank_up.setString("RegJgm",FFTBANKJGM);              //报文来源         
		bank_up.setString("Emp", "1");              //工作站标识
		
		connectBank.SendToBank(bank_up,bank_down);
		double charge = 0;
		// A missing or blank Charge counts as 0, "12.50" becomes 12.5, and a non-numeric value
		// throws into the generic catch after the commit.
		if(bank_down.getString("Charge")!=null && !bank_down.getString("Charge").trim().equals("")){
			charge = Double.parseDouble(bank_down.getString("Charge"));
		}
		db.updateTranCharge(bill_no,charge);
		
	    // The response carries the new reversal serial, not the one from the request.
	    down.setValue("支付流水号:", bill_no);
	    down.setValue("支付人:", "<示例支付科技集团>");
	    down.setValue("收款人:",	"<手机银行用户："+cor_mobile+">");
	    down.setValue("支付类型:","请求支付");
	    down.setValue("币种:", "人民币");
	    down.setValue("说明:","支付宝");
	    down.setValue("支付时间:",tran_date+"|"+tran_time);
	    down.setValue("冲正时间:",tran_date+"|"+tran_time);
	    down.setValue("回应:", "支付/3支付冲正");
	    // "0" marks success and matches the return value 0.
	    down.setValue("操作结果:","0");
	    down.setValue("错误描述:","成功");
	    
	    return 0;
    }catch(MBException e){
    	// Business errors put the exception's own code and message in the response, echo the
    	// request serial and use the request's "to" as payee.
    	LogUtil.log(e, e.getMessage(), "err");
    	String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
    	String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
    	down.setValue("支付流水号:",up.getValueByKey("支付流水号:"));
    	down.setValue("支付人:","<示例支付科技集团>");
	    down.setValue("收款人:",up.getValueByKey("to"));
	    down.setValue("支付类型:","请求支付");
	    down.setValue("币种:", "人民币");
	    down.setValue("说明:","支付宝充值");
	    down.setValue("支付时间:",tran_date+"|"+tran_time);
    	down.setValue("冲正时间:",tran_date+"|"+tran_time);
	    down.setValue("回应:", "支付/3支付冲正");
    	down.setValue("操作结果:",e.getRespCode()+"");
    	down.setValue("错误描述:",e.getRespMsg());
    	return -1;
    } catch (Exception e) {
    	// Any other exception reports the generic failure code from ywqtCommand, with the
    	// exception message as the description.
    	LogUtil.log(e, e.getMessage(), "err");
    	String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
    	String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
    	down.setValue("支付流水号:",up.getValueByKey("支付流水号:"));
    	down.setValue("支付人:","<示例支付科技集团>");
	    down.setValue("收款人:",up.getValueByKey("to"));
	    down.setValue("支付类型:","请求支付");
	    down.setValue("币种:", "人民币");
	    down.setValue("说明:","支付宝充值");
	    down.setValue("支付时间:",tran_date+"|"+tran_time);
    	down.setValue("冲正时间:",tran_date+"|"+tran_time);
	    down.setValue("回应:", "支付/3支付冲正");
    	down.setValue("操作结果:",ywqtCommand.RespCode_fail);
    	down.setValue("错误描述:",e.getMessage());
    	return -1;
	}
  }
  /**
   * 测试方法
   * @param args
   */
  public static void main(String[] args)
  {
    // The harness builds ywqt970200 and runs its execute with request fields such as "创建方流水:",
    // then prints the response text.
    ywqt970200 aa = new ywqt970200();
    UpMsg up = new UpMsg();
    DownMsg down = new DownMsg();
    up.setValue("创建方流水:","20101027000008");
    up.setValue("支付人:","0000000000000001<张三名下账号6222000000000000000000>");
    up.setValue("收款人:","100000000000000000000000001<示例支付科技集团分部>");
    up.setValue("支付类型:","请求支付");
    up.setValue("币种:", "人民币");
    up.setValue("金额:", "1000.00");
    up.setValue("说明:","充值码验证手机号:13800000000");
    aa.execute(up, down);
    System.out.println(down.toString());
  }
}
