/*
 * Handles transaction 3510, a mobile transfer request whose kind field (1 to 5) picks a
 * sub-transaction code and decides which request fields are read. execute validates the request
 * through a fixed chain of stkPubFunc checks and resolves the payer's bound account. For kind 1 it
 * may also replace the payee. It then writes a transaction record and commits it before contacting
 * the bank. Kinds 1 to 4 are sent through ConnectToBank, and the reply updates status, charge and
 * daily totals; kind 5 is only recorded and announced by SMS to a linked user. Every outcome is
 * written into out_msg as records, and main drives a sample request through execute.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk3510db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 
 * 汇转交易服务实现类
 *
 */
public class stk3510 extends istkface {
	
	@Override
	public int execute(upMsg in_msg, DownMsg out_msg) {
		
		// JYM is the only code checkJYM accepts here. FUNC_CODE and TRAN_CODE are set together by
		// the switch and hold the same value once it completes.
		String JYM = "3510";
		String FUNC_CODE = "";
		String TRAN_CODE = "";
		
		// Both helpers and the Global objects below share this.conn, so their writes are made
		// durable together at the explicit commits.
		stkPubFunc pubfunc = new stkPubFunc(this.conn);
		stk3510db db  = new stk3510db(this.conn);
		// Only filled on the kind-1 path when the caller's mobile equals FFTMOBILE; it is computed
		// before the bank call and written back to the original request at step 23.
		double  total_refund = 0;//用于送存的总退款额
		// Stays empty except on that same path, where it takes the original request's bill number
		// from the payee account field.
		String  cor_bill_no  ="";//用于送存的对方帐单号
		
		Global g = new Global(conn);
		GlobalMT gm = new GlobalMT(conn);
		GlobalErr ge = new GlobalErr(conn);
		
		String bill_no_sksq =""; 
		String msg = "";	
		// Collects the columns for insertTransInfo; kind 5 puts cor_userid into it before the
		// other columns are added.
		HashMap hm_userTran = new HashMap();
		HashMap hm_userAcct = new HashMap();		
		CustomRow  userInfo = null;
		CustomRow  corUserInfo = null;
		CustomRow transInfo_sksq = null;
		CustomRow transInfo_fkqr = null;
		boolean flag = false;
		
		String strMobile = in_msg.getMobileNumber();
		int intMobileType = in_msg.getMobileType();
		String strUpTranCode = in_msg.getTranCode();
		
		out_msg.setTranCode(strUpTranCode);
		out_msg.setMobileNumber(strMobile);
		out_msg.setMobileType(intMobileType);
		// Starts at 0 and is changed only by the catch blocks.
		out_msg.setRespCode(0);
		
		try {
			//0.检查用户请求交易码是否合法
			pubfunc.checkJYM(strUpTranCode, JYM);
			
			//1.获取用户信息
			userInfo = pubfunc.getUserInfo(strMobile);
			
			// A null column value throws a NullPointerException at toString, which lands in the
			// generic catch with response code 9.
			String user_id = userInfo.getColValue("user_id").toString();
			String user_name = SystemUtilEncoding.getGBK(userInfo.getColValue("user_name").toString().trim());
			String status = userInfo.getColValue("status").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();
			// status is read by position. Its fifth character is sent to the bank as Emp, and its
			// tenth later chooses the SMS-notify wording. A status shorter than five characters
			// fails here; one shorter than ten fails at the first substring(9, 10), after the bank
			// call.
			String isEmp = status.substring(4,5);	
			String IdType = userInfo.getColValue("idcard_type").toString();
			String IdNumber = userInfo.getColValue("idcard_num").toString();
			/*************************获得请求信息体*******************************/
			//2.系统更新检测
			pubfunc.checkVersion(3, strMobile, 
					in_msg.getFieldItem(tags.TAG_SYSVERSION,"版本号").getFieldValue().trim(), 
					intMobileType + "",     
					reg_jgm
					);
	
			//3.获得汇转种类
			int hzzl = Integer.parseInt(in_msg.getFieldItem(tags.TAG_RMPTYPE,"汇转种类编号").getFieldValue());
			//3.1.判断是否需要支付密码
			int isPwd = db.GetIsPwd(hzzl+"", reg_jgm);
			//4.转换类型及交易金额各项信息
			String cor_bank = "";
			// Fields a kind does not read stay empty strings and are stored or sent that way; for
			// example, kind 4 records an empty bank and note.
			double tran_amt = 0D;
			String cor_account = "";
			String cor_acctname = "";
			String note = "";
			String pay_acctidx = "";
			String pay_account = "";
			String pay_pwd = "";
			String pay_no = "";
			String bill_pwd = "";
			String CcpcNo ="";
			String CcpcId ="";
			
			CustomRow cr = null;
			// Kinds 1 and 4 read no bank data, 2 needs a bank name, and 3 needs a bank number that
			// getBankInfo can find. Kind 5 reads a bank number, a bill number and always the
			// payment password. isPwd decides whether TAG_PAYPWD is read for kinds 1 to 4 and
			// whether the bill password is read for kind 5. A non-numeric kind has already failed
			// at parseInt, and values outside 1 to 5 throw 1072.
			switch(hzzl){
			case 1:
				//富付通快捷汇款
				TRAN_CODE = "3410";
				FUNC_CODE = "3410";
				// TAG_TRANAMT carries the amount in cents, so "12345" becomes 123.45; a
				// non-numeric value throws NumberFormatException and is reported as code 9.
				tran_amt = Double.parseDouble(in_msg.getFieldItem(tags.TAG_TRANAMT,"交易金额").getFieldValue()) / 100;
				cor_account = in_msg.getFieldItem(tags.TAG_GATACCOUNT,"收款方账号").getFieldValue();
				cor_acctname = in_msg.getFieldItem(tags.TAG_GATACTNAME,"收款方户名").getFieldValue();
				note = in_msg.getFieldItem(tags.TAG_NOTE).getFieldValue();
				pay_acctidx = in_msg.getFieldItem(tags.TAG_PAYACTIDX,"关联账户序号").getFieldValue();
				pay_account = in_msg.getFieldItem(tags.TAG_ZFZH,"关联账户账号").getFieldValue();
				if(isPwd==1){
					pay_pwd = in_msg.getFieldItem(tags.TAG_PAYPWD,"支付密码").getFieldValue();
				}
				break;
			case 2:
				/* 银行登记:普通汇款,行名必须不为空 */
				pubfunc.checkFholiday();		
				pubfunc.checkHkLimitTime();
				TRAN_CODE = "6100";
				FUNC_CODE = "6100";
				cor_bank = in_msg.getFieldItem(tags.TAG_GATBANK,"收款方行名").getFieldValue().trim();
				if(cor_bank.equals("")){
					throw new MBException(1, "1000", "委托汇款行名不能为空", this.conn);
				}
				tran_amt = Double.parseDouble(in_msg.getFieldItem(tags.TAG_TRANAMT,"交易金额").getFieldValue()) / 100;
				cor_account = in_msg.getFieldItem(tags.TAG_GATACCOUNT,"收款方账号").getFieldValue();
				cor_acctname = in_msg.getFieldItem(tags.TAG_GATACTNAME,"收款方户名").getFieldValue();
				pay_acctidx = in_msg.getFieldItem(tags.TAG_PAYACTIDX,"关联账户序号").getFieldValue();
				pay_account = in_msg.getFieldItem(tags.TAG_ZFZH,"关联账户账号").getFieldValue();
				note = in_msg.getFieldItem(tags.TAG_RMTPURPOSE,"汇款用途").getFieldValue();
				if(isPwd==1){
					pay_pwd = in_msg.getFieldItem(tags.TAG_PAYPWD,"支付密码").getFieldValue();
				}
				break;
			case 3:
				/* 银行登记:加急汇款,行号必须不为空 */
				pubfunc.checkFholiday();		
				pubfunc.checkHkLimitTime();
				TRAN_CODE = "6110";
				FUNC_CODE = "6110";
				tran_amt = Double.parseDouble(in_msg.getFieldItem(tags.TAG_TRANAMT,"交易金额").getFieldValue()) / 100;
				cor_bank = in_msg.getFieldItem(tags.TAG_BANKID,"收款方行号").getFieldValue();
				// The bank number is trimmed only for this emptiness test and is kept as received.
				if(cor_bank.trim().equals("")){
					throw new MBException(1, "1072", "常用账户选择错误", this.conn);
				}
				cor_account = in_msg.getFieldItem(tags.TAG_GATACCOUNT,"收款方账号").getFieldValue();
				cor_acctname = in_msg.getFieldItem(tags.TAG_GATACTNAME,"收款方户名").getFieldValue();
				pay_acctidx = in_msg.getFieldItem(tags.TAG_PAYACTIDX,"关联账户序号").getFieldValue();
				pay_account = in_msg.getFieldItem(tags.TAG_ZFZH,"关联账户账号").getFieldValue();
				note = in_msg.getFieldItem(tags.TAG_RMTPURPOSE,"汇款用途").getFieldValue();
				if(isPwd==1){
					pay_pwd = in_msg.getFieldItem(tags.TAG_PAYPWD,"支付密码").getFieldValue();
				}
				//检查行号是否在银行登记表中
				cr = db.getBankInfo(cor_bank);
				CcpcNo = cr.getColValue("CcpcNo").toString();
				CcpcId = cr.getColValue("CcpcId").toString();
				break;
			case 4:
				//信用卡还款
				TRAN_CODE = "6120";
				FUNC_CODE = "6120";
				tran_amt = Double.parseDouble(in_msg.getFieldItem(tags.TAG_TRANAMT,"交易金额").getFieldValue()) / 100;
				cor_account = in_msg.getFieldItem(tags.TAG_GATACCOUNT,"收款方账号").getFieldValue();
				cor_acctname = in_msg.getFieldItem(tags.TAG_GATACTNAME,"收款方户名").getFieldValue();
				pay_acctidx = in_msg.getFieldItem(tags.TAG_PAYACTIDX,"关联账户序号").getFieldValue();
				pay_account = in_msg.getFieldItem(tags.TAG_ZFZH,"关联账户账号").getFieldValue();
				if(isPwd==1){
					pay_pwd = in_msg.getFieldItem(tags.TAG_PAYPWD,"支付密码").getFieldValue();
				}
				break;
			case 5:
				/* 电汇申请 */
				pubfunc.checkFholiday();		
				TRAN_CODE = "6130";
				FUNC_CODE = "6130";
				cor_bank = in_msg.getFieldItem(tags.TAG_BANKID,"收款方行号").getFieldValue();
				tran_amt = Double.parseDouble(in_msg.getFieldItem(tags.TAG_TRANAMT,"交易金额").getFieldValue()) / 100;
				cor_account = in_msg.getFieldItem(tags.TAG_GATACCOUNT,"收款方账号").getFieldValue();
				cor_acctname = in_msg.getFieldItem(tags.TAG_GATACTNAME,"收款方户名").getFieldValue();
				pay_acctidx = in_msg.getFieldItem(tags.TAG_PAYACTIDX,"关联账户序号").getFieldValue();
				pay_account = in_msg.getFieldItem(tags.TAG_ZFZH,"关联账户账号").getFieldValue();
				note = in_msg.getFieldItem(tags.TAG_RMTPURPOSE,"汇款用途").getFieldValue();
				// For this kind the payment password is read whatever isPwd is.
				pay_pwd = in_msg.getFieldItem(tags.TAG_PAYPWD,"支付密码").getFieldValue();
				pay_no = in_msg.getFieldItem(tags.TAG_PAYNO,"票据号码").getFieldValue();
				if(isPwd==1){
					//需要票据密码
					bill_pwd = in_msg.getFieldItem(tags.TAG_BILLPWD,"票据密码").getFieldValue();
				}
				break;
			default:
				throw new MBException(1, "1072", "", this.conn);	
			}
			//交易金额必须为有效正数
			if (!(tran_amt > 0) || Double.isInfinite(tran_amt)) {
				throw new MBException(1, "交易金额不正确");
			}
			//交易类型放回到in_msg中
			in_msg.setTranCode(FUNC_CODE);
			/*************************检查业务规则*******************************/
			//1.检查交易代码是否合法
			pubfunc.checkTransInfo(in_msg);	
			//2.检查用户状态
			pubfunc.checkstatus2(status);	
			//3.检查业务功能是否开通
			pubfunc.checkCtlIsOpen(user_id, FUNC_CODE, tran_amt);  
			//4.检查交易有效期
			pubfunc.checkValidDate(status, user_id, FUNC_CODE);
			//5.检查用户支付密码是否正确
			pubfunc.checkPayPwd(userInfo, pay_pwd);
			//6.检查用户是否合法
			pubfunc.checkUserInfoDac(user_id);				
			//7.验证系统是否关闭 
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);	
			//8.验证系统机构号是否关闭 
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, reg_jgm);
			//9.检查是否通道繁忙
			pubfunc.checkIsBankOff(FUNC_CODE,reg_jgm);
			//10.检查是否用户交易繁忙
			pubfunc.checkIsUserOff(user_id,FUNC_CODE,reg_jgm);
			//11.检查是否用户被禁止交易
			pubfunc.checkIsProhibitTran(strMobile,reg_jgm);
			//*****************11个校验控制************** end//
			
			//12.获取用户关联账户信息
			hm_userAcct = pubfunc.getUserAcct(pay_acctidx, user_id);
			// The account picked by index must equal the account number sent by the phone. On a
			// mismatch, sendUpdateMT is called and the request aborts either way: with a retry
			// message if it returned true, or with code 1073 otherwise.
			if(!hm_userAcct.get("account").toString().equals(pay_account)){
				flag = gm.sendUpdateMT(1, in_msg.getMobileNumber(), intMobileType + "", 0);
				if (flag) {
					throw new MBException(1,"帐户绑定信息已更新,请重新执行本交易!");
				} else {
					throw new MBException(1, "1073", "", conn);
				}
			}
			// 13.付款账号与收款账号不能相同
			if (pay_account.equals(cor_account)) {
				throw new MBException(1, "1074", "", this.conn);
			}
			
			// 14.生成帐单号
			String bill_no = g.getReckoningID();
			// Committing makes the bill number durable on its own, so a later rollback on this
			// connection does not undo it.
			this.conn.commit(); //提交帐单号
			//15.富付通汇转:检查用户手机是否为富付通的汇转户手机
			if (hzzl == 1){
				// When the caller is the FFTMOBILE number, the payee field holds the bill number
				// of an original request recorded under code 3220. The payee name must match that
				// request, its status must be "1", and the accumulated refund may not exceed its
				// amount.
				if (strMobile.equals(g.getSysParaByString("FFTMOBILE"))){
					cor_bill_no =  cor_account;
					//查出原始汇转申请信息
					transInfo_sksq= db.getTransInfo(cor_account,"3220");
					//查出原始汇转申请的帐单号
					bill_no_sksq= transInfo_sksq.getColValue("bill_no").toString();
					//检查收款方户名信息
					if( !SystemUtilEncoding.getGBK(transInfo_sksq.getColValue("cor_name").toString() ).equals(cor_acctname)){					
						throw new MBException(1, "1076", cor_acctname, this.conn);
					}
					//判断状态是否就绪
					if(!transInfo_sksq.getColValue("status").toString().equals("1")){
						throw new MBException(1, "1075", transInfo_sksq.getColValue("status").toString(), this.conn);
					}					
					//检查是否超出申请汇款退款总金额
					total_refund = Arith.add(tran_amt, Double.parseDouble(transInfo_sksq.getColValue("refund").toString()));
					if(total_refund >  Double.parseDouble(transInfo_sksq.getColValue("tran_amt").toString()) ){
						throw new MBException(1, "1077", "退款总金额:"+total_refund +",付款金额"+ Double.parseDouble(transInfo_sksq.getColValue("tran_amt").toString()), this.conn);
					}	
					//查出交易汇款确认信息
					transInfo_fkqr =  db.getTransInfo(transInfo_sksq.getColValue("cor_billno").toString(),"3320");
					//从交易确认中取出发送方帐号和户名作为收款相关数据传递到前置机
					cor_account = transInfo_fkqr.getColValue("account").toString();
					cor_acctname = SystemUtilEncoding.getGBK(transInfo_fkqr.getColValue("acct_name").toString());
				}else if (cor_account.length()==11){
					corUserInfo = pubfunc.getUserInfo(cor_account);
					if (!cor_acctname.equals(SystemUtilEncoding.getGBK(corUserInfo.getColValue("user_name").toString()))){					
						throw new MBException(1, "1076", cor_acctname, this.conn);
					}
					cor_account = db.getUserAccount(corUserInfo.getColValue("user_id").toString()).getColValue("account").toString();
					cor_acctname = SystemUtilEncoding.getGBK(db.getUserAccount(corUserInfo.getColValue("user_id").toString()).getColValue("acct_name").toString());
				}
			}
			// These single-space defaults are replaced only for kind 5.
			String cor_userid =" ";
			String cor_number =" ";
			int cor_mbtype = 0;
			// Kind 5 takes a linked user from getUserInfoBc; that user's mobile number and type
			// receive the SMS at the end, and mb_type must parse as an integer.
			if(hzzl == 5){
				CustomRow userInfoBc = null;
				userInfoBc = pubfunc.getUserInfoBc(user_id);
				cor_userid = userInfoBc.getColValue("cor_userid").toString().trim();
				hm_userTran.put("cor_userid", cor_userid);
				CustomRow corUserInfo1 = null;
				corUserInfo1 =pubfunc.getUserInfo1(cor_userid);
				cor_number =corUserInfo1.getColValue("mb_num").toString().trim();
				cor_mbtype = Integer.parseInt(corUserInfo1.getColValue("mb_type").toString().trim());
			}
			//15.获取用户手续费
			String fee = "0.00";
			String fee_flag = "0";
			// Kind 5 keeps fee 0.00 and fee_flag 0; other kinds take both from getFftFee, keyed by
			// branch, status, amount and TRAN_CODE.
			if(hzzl != 5){
			HashMap hm = pubfunc.getFftFee(reg_jgm,status, tran_amt, TRAN_CODE);
			fee = hm.get("fee").toString();
			fee_flag = hm.get("fee_flag").toString();
			}
			
			//17 登记流水
			hm_userTran.put("pk1", in_msg.getPk1());
			hm_userTran.put("bill_no", bill_no);
			hm_userTran.put("user_id", user_id);
			hm_userTran.put("mb_num", strMobile);
			hm_userTran.put("tran_code", TRAN_CODE);
			hm_userTran.put("tran_amt", tran_amt+"");
			hm_userTran.put("acct_idx", pay_acctidx);
			hm_userTran.put("account", pay_account);
			hm_userTran.put("acct_name", hm_userAcct.get("acct_name"));
			hm_userTran.put("status", "0");
			hm_userTran.put("cor_billno", cor_bill_no);				
			hm_userTran.put("cor_info", cor_account);
			hm_userTran.put("cor_name", SystemUtilEncoding.toISO(cor_acctname));
			hm_userTran.put("cor_bank", SystemUtilEncoding.toISO(cor_bank));
			hm_userTran.put("tran_note", SystemUtilEncoding.toISO(note));				
			hm_userTran.put("chk_status","0");
			hm_userTran.put("jgm",reg_jgm);
			hm_userTran.put("payflag", fee_flag);
			hm_userTran.put("fee", fee);
			hm_userTran.put("memo2", pay_no);
			hm_userTran.put("memo3", bill_pwd);
			pubfunc.insertTransInfo(hm_userTran);
			hm_userTran = null;
			// The record is thereby persisted with status 0 before the bank is contacted, so a
			// failure in the send or later updates cannot roll it back.
			this.conn.commit(); //先提交确认该笔交易进去数据库
			//18 上行电汇信息
			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
        	ConnectToBank connectBank = new ConnectToBank();     	
        	// Each of kinds 1 to 4 sets its own _jym value, with kinds 2 and 3 sharing one. Kind 2
        	// sends the bank name in AcptBank and spaces in the number fields; kind 3 does the
        	// reverse, adding CcpcNo and CcpcId. Kind 5 fills nothing.
        	if (hzzl == 1){
        		bank_up.setString("_jym", String.valueOf(880400));
        		// After the check at step 12 this account equals pay_account.
        		bank_up.setString("PayAcct",hm_userAcct.get("account").toString());				// 转出帐号
        		bank_up.setString("PayAcctName",SystemUtilEncoding.getGBK(hm_userAcct.get("acct_name").toString()));		//付款方户名
        		bank_up.setString("TranAmt",tran_amt+"");							// 金额	
        		bank_up.setString("AcptAcct",cor_account);	// 收款方帐号
        		bank_up.setString("AcptAcctName",cor_acctname);		// 收款方户名
        		bank_up.setString("BillNo",bill_no );// 系统发送的帐单号(对方返回给本系统)	
        		bank_up.setString("IdType",IdType);
    			bank_up.setString("IdNumber",IdNumber);
    			bank_up.setString("MobileNo",strMobile);
    			bank_up.setString("RegJgm",reg_jgm);
    			bank_up.setString("Emp", isEmp );	
        	}else if (hzzl==2){
        		bank_up.setString("_jym", String.valueOf(881500));
        		bank_up.setString("PayAcct",hm_userAcct.get("account").toString());				// 转出帐号
        		bank_up.setString("PayAcctName",SystemUtilEncoding.getGBK( hm_userAcct.get("acct_name").toString()));		//付款方户名
        		bank_up.setString("TranAmt",tran_amt+"");							// 金额	
        		bank_up.setString("AcptBankNo", " ");//" "相当于将行号等于空格传递过去
    			bank_up.setString("AcptBank", cor_bank);
    			bank_up.setString("CcpcNo", " "); //" "相当于将行号等于空格传递过去
    			bank_up.setString("CcpcId", " ");
        		bank_up.setString("AcptAcct",cor_account);	// 收款方帐号
        		bank_up.setString("AcptAcctName",cor_acctname);		// 收款方户名
        		bank_up.setString("RmtPurpose", note);
        		bank_up.setString("BillNo",bill_no );// 系统发送的帐单号(对方返回给本系统)	
        		bank_up.setString("IdType",IdType);
    			bank_up.setString("IdNumber",IdNumber);
    			bank_up.setString("MobileNo",strMobile);
    			bank_up.setString("RegJgm",reg_jgm);
    			bank_up.setString("Emp", isEmp );	
        	}else if (hzzl==3){
        		bank_up.setString("_jym", String.valueOf(881500));
        		bank_up.setString("PayAcct",hm_userAcct.get("account").toString());				// 转出帐号
        		bank_up.setString("PayAcctName",SystemUtilEncoding.getGBK( hm_userAcct.get("acct_name").toString()));		//付款方户名
        		bank_up.setString("TranAmt",tran_amt+"");							// 金额	
        		bank_up.setString("AcptBankNo",cor_bank);//大额行号
    			bank_up.setString("AcptBank", " ");
    			bank_up.setString("CcpcNo", CcpcNo);
    			bank_up.setString("CcpcId", CcpcId);
        		bank_up.setString("AcptAcct",cor_account);	// 收款方帐号
        		bank_up.setString("AcptAcctName",cor_acctname);		// 收款方户名
        		bank_up.setString("RmtPurpose", note);
        		bank_up.setString("BillNo",bill_no );// 系统发送的帐单号(对方返回给本系统)	
        		bank_up.setString("IdType",IdType);
    			bank_up.setString("IdNumber",IdNumber);
    			bank_up.setString("MobileNo",strMobile);
    			bank_up.setString("RegJgm",reg_jgm);
    			bank_up.setString("Emp", isEmp );	
        	}
        	else if (hzzl==4){
        		bank_up.setString("_jym", String.valueOf(881600));
        		bank_up.setString("PayAcct",hm_userAcct.get("account").toString());				// 转出帐号
        		bank_up.setString("PayAcctName",SystemUtilEncoding.getGBK( hm_userAcct.get("acct_name").toString()));		//付款方户名
        		bank_up.setString("TranAmt",tran_amt+"");							// 金额	
        		bank_up.setString("AcptAcct",cor_account);	// 收款方帐号
        		bank_up.setString("AcptAcctName",cor_acctname);		// 收款方户名
        		bank_up.setString("BillNo",bill_no );// 系统发送的帐单号(对方返回给本系统)	
        		bank_up.setString("IdType",IdType);
    			bank_up.setString("IdNumber",IdNumber);
    			bank_up.setString("MobileNo",strMobile);
    			bank_up.setString("RegJgm",reg_jgm);
    			bank_up.setString("Emp", isEmp );	
        	}
        	//19.上行银行交易
        	if(hzzl != 5){
			// iToBank is not branched on here; it goes with the reply into updateTransStatus, and
			// every step after it runs whatever the send returned.
			int iToBank = connectBank.SendToBank(bank_up, bank_down);
			bank_down.setString("reg_jgm", reg_jgm);
			//20.更新数据库交易信息
			pubfunc.updateTransStatus(bill_no, bank_down, iToBank, FUNC_CODE,"");  			
			//21.更新交易手续费,未返回手续费时按0处理
			double  charge = 0D;
			// A missing or blank Charge counts as 0, while a non-numeric one throws and is
			// reported as code 9 after the status update has already run.
			if(!(bank_down.getString("Charge")==null || bank_down.getString("Charge").trim().equals(""))) charge = Double.parseDouble(bank_down.getString("Charge"));
			db.updateTranCharge(bill_no, charge);
			//22.更新用户当日交易累计信息
			pubfunc.updateUserTranSum(user_id, FUNC_CODE, tran_amt, 1);
			//23.富付通汇转申请交易则更新退款总额
			if (hzzl == 1){
				if (strMobile.equals(g.getSysParaByString("FFTMOBILE"))) {
					db.updateRefund(bill_no_sksq, total_refund);
				}
				// A tenth status character of "1" adds the prompt to press confirm for a bank SMS;
				// the same test sets TAG_DXTZBS to 1 or 2 below.
				if  ("1".equals(status.substring(9, 10))){
					// Only charges above 0.005 are mentioned, so 0.00 or 0.004 omits the fee text
					// while 2.5 prints "手续费2.5元".
					if (charge > 0.005){	
						msg = "交易成功!账单号:"+bill_no+";手续费" +charge+"元已从您账户中扣除;如需银行短信通知对方请按“确认”";
					}else{
						msg = "交易成功!账单号:"+bill_no+";如需银行短信通知对方请按“确认”";
					}
				}else{
					if (charge > 0.005){
						msg = "交易成功!账单号:"+bill_no+";手续费" +charge+"元已从您账户中扣除";
					}else{
						msg = "交易成功!账单号:"+bill_no;
					}
				}
			}else if (hzzl==2){
				if  ("1".equals(status.substring(9, 10))){
					if (charge > 0.005){
						msg = "银行已登记!账单号:"+bill_no+";手续费" +charge+"元在汇出后一并扣除,入账时间视收款方银行系统而定;如需银行短信通知对方请按“确认”";
					}else{
						msg = "银行已登记!账单号:"+bill_no+";入账时间视收款方银行系统而定;如需银行短信通知对方请按“确认”";
					}
				}else{
					if (charge > 0.005){
						msg = "银行已登记!账单号:"+bill_no+";手续费" +charge+"元在汇出后一并扣除,入账时间视收款方银行系统而定";
					}else{
						msg = "银行已登记!账单号:"+bill_no+";入账时间视收款方银行系统而定";
					}
				}
			}else if (hzzl==3){
				if  ("1".equals(status.substring(9, 10))){
					if (charge > 0.005){
						msg = "银行已受理!账单号:"+bill_no+";手续费" +charge+"元在汇出后一并扣除,入账时间视收款方银行系统而定;如需银行短信通知对方请按“确认”";
					}else{
						msg = "银行已受理!账单号:"+bill_no+";入账时间视收款方银行系统而定;如需银行短信通知对方请按“确认”";
					}	
				}else{
					if (charge > 0.005){
						msg = "银行已受理!账单号:"+bill_no+";手续费" +charge+"元在银行汇出后一并扣除,入账时间视收款方银行系统而定";
					}else{
						msg = "银行已受理!账单号:"+bill_no+";入账时间视收款方银行系统而定";
					}
				}
			}else if (hzzl==4){
				// Kind 4 ignores the status flag and never adds the SMS prompt.
				if (charge > 0.005){
					msg = "信用卡还款银行交易成功!账单号:"+bill_no+";手续费"+charge+"元已从您账户中扣除";
				}else{
					msg = "信用卡还款银行交易成功!账单号:"+bill_no;
				}
			}
			}else{
				// Kind 5 reaches this message without any bank call or charge update.
				msg = "电汇申请发送成功!账单号:"+bill_no+"，请等待授权卡授权支付!";
			}
			
			/****************************向前置机返回数据*****************************/
			//31.组装返回记录
			RecordItem item = new RecordItem();
			FieldItem field = new FieldItem();	
			//32.返回短信通知标识
			if(hzzl == 1 || hzzl == 2 || hzzl == 3 || hzzl == 5 || hzzl == 4){
				field = new FieldItem();	
				field.setFieldTag(tags.TAG_DXTZBS); 
				if  ("1".equals(status.substring(9, 10))){
					field.setFieldValue("1");
				}else{
					field.setFieldValue("2");
				}
				item.addFiledItem(field);
			}	
			//33.回传帐单号
			field = new FieldItem();	
			field.setFieldTag(tags.TAG_BILLNO);			// 帐单号
			field.setFieldValue(bill_no);
			item.addFiledItem(field);
			//34.提示信息
			field = new FieldItem();	
			field.setFieldTag(tags.TAG_APPENDMSG); 
			field.setFieldValue(msg);
			item.addFiledItem(field);
			//35.返回值
			out_msg.addRecordItem(item);	
			//36.发送短信通知
			if (hzzl == 2){
				// Every row with non-null mb_num and mb_type gets the pending-remittance SMS.
				// Reassigning msg does not change the reply, whose field already holds the earlier
				// text. An exception here still reaches the catch blocks, which clear the reply
				// built above after the record was committed.
				List<CustomRow> gyMbNums = db.getGyMbNumByJgm(reg_jgm);
				LogUtil.log("gyMbNums.size()======="+gyMbNums.size());
				for(int i=0;i<gyMbNums.size();i++) {
					CustomRow cr0 = gyMbNums.get(i);
					if(cr0!=null && cr0.getColValue("mb_num")!=null && cr0.getColValue("mb_type")!=null) {
					msg = "有新的委托汇款等待您处理,账单号:" +bill_no+",请及时处理.";
					g.SendNoteByControl(cr0.getColValue("mb_num").toString(),Integer.parseInt(cr0.getColValue("mb_type").toString()),msg, 2);
					}
				}
			}else if (hzzl == 5){
				// The bank name prefix comes from SystemConfigUtil, and the note goes to the
				// linked user's number and type read for kind 5.
				msg = SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name") +"提醒您:"+user_name+"["+strMobile+"]"+"发了一条电汇申请等待您处理,账单号:"+bill_no+",请到手机银行卡系统中查询授权!";
				g.SendNoteByControl(cor_number, cor_mbtype, msg, 2);
			}
			return 0;	
		} catch (MBException ex) {
			// Clearing drops any partial reply so that only the error record is returned.
			out_msg.clearAllRecordItems();
			out_msg.setRespCode(ex.getRespCode());	
			//返回提示信息
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();			
			fitem.setFieldTag(tags.TAG_APPENDMSG);					//提示信息
			fitem.setFieldValue(ex.getRespMsg());				
			item.addFiledItem(fitem);
			
			out_msg.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
		}catch (Exception e) {
			// Any other exception, including parse and index errors, returns code 9 with the
			// stored text for error 9000.
			out_msg.clearAllRecordItems();
			out_msg.setRespCode(9);			
			//返回提示信息
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();			
			fitem.setFieldTag(tags.TAG_APPENDMSG);					//提示信息
			fitem.setFieldValue(ge.getErrMsgByCode("9000"));				
			item.addFiledItem(fitem);
			
			out_msg.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
		}
		return -1;
		
		
	}
	
	/**
	 * Builds a sample request from raw field tags, runs execute with auto-commit off, commits, and
	 * prints each returned field's tag in hex, its length and its value. SQLException from
	 * setAutoCommit or commit propagates out of main.
	 */
	public static void main(String []args) throws SQLException{
		//开始做测试
			System.out.println("开始测试stk3510");
			DownMsg down = new DownMsg();
			upMsg up = new upMsg();
			stk3510 test = new stk3510();
			
			up.setMobileNumber("13800000000");    
			up.setMobileType(1);   
			up.setTranCode("3510");
			up.setPk1("sfdsfdsdsfaf");
			
			FieldItem fitem  = new FieldItem();
			fitem.setFieldTag(0x2a);
			fitem.setFieldValue("1");
			up.addFiledItem(fitem);
			
			FieldItem fitem1  = new FieldItem();
			fitem1.setFieldTag(0x24);
			fitem1.setFieldValue("11111111110000023");
			up.addFiledItem(fitem1);
			
			FieldItem fitem2  = new FieldItem();
			fitem2.setFieldTag(0x25);
			fitem2.setFieldValue("测试用户3");
			up.addFiledItem(fitem2);
			
			FieldItem fitem3  = new FieldItem();
			fitem3.setFieldTag(0x5b);
			fitem3.setFieldValue("6200000000000000000");
			up.addFiledItem(fitem3);
			
			FieldItem fitem4  = new FieldItem();
			fitem4.setFieldTag(0x0f);
			fitem4.setFieldValue("1111");
			up.addFiledItem(fitem4);
			
			FieldItem fitem5  = new FieldItem();
			fitem5.setFieldTag(0x1C);
			fitem5.setFieldValue("1");
			up.addFiledItem(fitem5);
			
			
			FieldItem fitem6  = new FieldItem();
			fitem6.setFieldTag(0x0b);
			fitem6.setFieldValue("822216");
			up.addFiledItem(fitem6);
			
			FieldItem fitem7 = new FieldItem();
			fitem7.setFieldTag(0x23);
			fitem7.setFieldValue("样例银行");
			up.addFiledItem(fitem7);
			
			FieldItem fitem8 = new FieldItem();
			fitem8.setFieldTag(0x35);
			fitem8.setFieldValue("备注");
			up.addFiledItem(fitem8);
			
			//版本号
			FieldItem fitem9 = new FieldItem();
			fitem9.setFieldTag(tags.TAG_SYSVERSION);
			fitem9.setFieldValue("1");
			up.addFiledItem(fitem9);
			
			FieldItem fitem10 = new FieldItem();
			fitem10.setFieldTag(0x0A);
			fitem10.setFieldValue("1234567890");
			up.addFiledItem(fitem10);
			
			FieldItem fitem11 = new FieldItem();
			fitem11.setFieldTag(0x27);
			fitem11.setFieldValue("用途");
			up.addFiledItem(fitem11);
			
			FieldItem fitem12 = new FieldItem();
			fitem12.setFieldTag(0x63);
			fitem12.setFieldValue("1234567890");
			up.addFiledItem(fitem12);
			
			FieldItem fitem13 = new FieldItem();
			fitem13.setFieldTag(0x64);
			fitem13.setFieldValue("0987654321");
			up.addFiledItem(fitem13);
			
			// With auto-commit off, only the commits inside execute and the one after it persist
			// the writes.
			test.conn.setAutoCommit(false);
			
			test.execute(up, down);
			
			test.conn.commit();
	        		        
			// After a failure, this loop prints only the single message record.
			Vector vc = down.getRecordItems();
	        for(int i=0;i<vc.size();i++) {
				RecordItem ri = (RecordItem) vc.get(i);
				Vector vcx = ri.getFiledItems();
				for(int ix=0;ix<vcx.size();ix++) {
					FieldItem fi = (FieldItem) vcx.get(ix);
	        	
					System.out.println("信息体字段TAG=>[0x"+Integer.toHexString(fi.getFieldTag())+"]");
					System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
					System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");
				}
	        }
	}
}
