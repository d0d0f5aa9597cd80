/*
 * Records the caller's answer to a pending in-system wire-transfer bill, where accredit 1
 * authorizes it and any other value refuses it. execute validates the packet and the caller's user
 * row, then loads the bill by number. It requires the caller to be the bill's cor_userid and the
 * bill status to be 0, runs the shared limit and fee steps, and inserts a new transaction row.
 * Authorization commits, marks the bill, sends an online request through ConnectToBank and records
 * the reply, while refusal only commits. Both paths build the reply text and send a message to the
 * user in the bill's user_id column.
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
import com.solvetec.mbank.stksrv.stksrvdb.stk3110db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * 系统内电汇授权支付
 * 交易码：3110
 * 业务代码：6200
 */
public class stk3110 extends istkface {

	/**
	 * Returns 0 on success and -1 after any exception, and down always carries the reply. Its
	 * response code stays 0 on success, comes from the MBException on a business error, or is 9
	 * for any other exception.
	 */
	public int execute(upMsg up, DownMsg down) {
		
		String JYM = "3110";
		String FUNC_CODE = "6200";
		String TRAN_CODE = "6200";
		
		stk3110db db = new stk3110db(conn);
		stkPubFunc pubfunc = new stkPubFunc(conn);
		
		CustomRow userInfo = null;
	    HashMap hm_userTran = new HashMap();
	    CustomRow transInfo = null;
	    CustomRow userInfo1 = null;
	    
	    Global g= new Global(conn);
	    GlobalErr ge = new GlobalErr(conn);
	    String msg = "";
        
	    String strMobile = up.getMobileNumber();			/** 上行包中的手机号 */
		int    intMobileType = up.getMobileType();			/** 上行包中的手机类型*/
		String strUpTranCode = up.getTranCode();			/** 上行包中的交易代码*/
		
		// The transaction code and mobile identity are echoed before any check runs, so an error
		// reply is addressed to the same sender.
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		
		try{
			// Packet validation and the match against 3110 run before any user or bill lookup.
			pubfunc.checkTransInfo(up);
			pubfunc.checkJYM(strUpTranCode,JYM);
			userInfo = pubfunc.getUserInfo(strMobile);
			// Every column is dereferenced with toString, so a null column raises a
			// NullPointerException and takes the response-code-9 path.
			String user_id = userInfo.getColValue("user_id").toString().trim();		
			String status = userInfo.getColValue("status").toString().trim();
			String IdType = userInfo.getColValue("idcard_type").toString().trim();
			String IdNumber = userInfo.getColValue("idcard_num").toString().trim();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString().trim();
			String user_name = userInfo.getColValue("user_name").toString().trim();
			
			String bill_no = up.getFieldItem(tags.TAG_BILLNO,"账单号").getFieldValue();
			String pay_pwd = up.getFieldItem(tags.TAG_PAYPWD,"支付密码").getFieldValue();
			// accredit must parse as an integer. Only 1 means authorize, and any other number,
			// such as 0 or 2, follows the refusal branches below.
			int accredit = Integer.parseInt(up.getFieldItem(tags.TAG_ACCREDIT,"授权类型").getFieldValue().trim());
			
			transInfo = db.getBillInfo(bill_no);
			String cor_userid = transInfo.getColValue("user_id").toString().trim();		/** 收款人用户ID */
			double tran_amt = Double.parseDouble(transInfo.getColValue("tran_amt").toString().trim());			/** 转账金额 */
			int bill_status = Integer.parseInt(transInfo.getColValue("status").toString().trim());			/** 账单状态 */
			String account = transInfo.getColValue("account").toString().trim();			/** 转出账号 */
			String acct_name = transInfo.getColValue("acct_name").toString().trim();		/** 转出户名 */
			String cor_info = transInfo.getColValue("cor_info").toString().trim();		/** 转入账号 */
			String cor_name = transInfo.getColValue("cor_name").toString().trim();		/** 转入户名 */
			String cor_bank = transInfo.getColValue("cor_bank").toString().trim();		/** 收款人银行标识 */
			// The bill keeps its remittance acceptance number and bill password in the generic
			// memo2 and memo3 columns. Both are copied into the new transaction row and, when
			// authorizing, into the bank request.
			String pay_no = transInfo.getColValue("memo2").toString().trim();			/** 汇款受理号*/
			String bill_pwd = transInfo.getColValue("memo3").toString().trim();		/** 支付密码 */
			String pay_date = transInfo.getColValue("tran_date").toString().trim();   /** 受理日期 */
			
			// Only the user in the bill's cor_userid column may answer it. Anyone else is rejected
			// with code 1052 before the status, password or opening checks.
			if(!user_id.equals(transInfo.getColValue("cor_userid").toString().trim()))
				throw new MBException(1, "1052","", conn);	
			
			//判断用户状态是否正常
			pubfunc.checkstatus2(status);
			//判断用户有效期是否正常
			pubfunc.checkValidDate(status, user_id,FUNC_CODE);
			//验证支付密码是否正确
			pubfunc.checkPayPwd(userInfo, pay_pwd);
			//判断用户是否存在临时授权,在条件控制表
			pubfunc.checkUserInfoDac(user_id);
			//系统是否开通交易
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			//辖属是否开通交易
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, reg_jgm);
			//该城市是否开通该交易类型
			pubfunc.checkIsBankOff(FUNC_CODE, reg_jgm);
			//该用户是否开通该交易类型
			pubfunc.checkIsUserOff(user_id,FUNC_CODE, reg_jgm);
			//是否进行批量交易控制
			pubfunc.checkIsProhibitTran(strMobile,reg_jgm);
			
			//判断账单状态
			if(bill_status != 0){
				// Any non-zero bill status rejects the request: 1 maps to 1053, 2 to 1054, and
				// every other value to 1055, with the bill number passed along.
				if(bill_status==1)
					msg = "1053";
				else if(bill_status==2)
					msg = "1054";
				else
					msg = "1055";
				throw new MBException(1, msg,bill_no, conn);	
			}
			
			//检查是否超限
			pubfunc.checkCtlIsOpen(user_id, FUNC_CODE, tran_amt);
			
			//计费
			HashMap hm = pubfunc.getFftFee(reg_jgm, status, tran_amt, TRAN_CODE);
			// The fee map must hold both fee and fee_flag. A missing key yields null here and is
			// handled as a general error.
			String fee = hm.get("fee").toString();
			String fee_flag = hm.get("fee_flag").toString();
			
			// A new serial number identifies the inserted transaction row, and the answered bill's
			// number goes in cor_billno. Later updates use both numbers.
			String cur_bill_no= g.getReckoningID();			/** 流水号 */
			 
			hm_userTran.put("pk1", up.getPk1());
			hm_userTran.put("bill_no", cur_bill_no );
			hm_userTran.put("user_id", user_id);
			hm_userTran.put("mb_num", up.getMobileNumber());
			hm_userTran.put("tran_code", TRAN_CODE);
			hm_userTran.put("tran_amt", tran_amt+"");
			hm_userTran.put("acct_idx", "0");
			hm_userTran.put("account", account);
			hm_userTran.put("acct_name", acct_name);
				
			// An authorization row gets status 0 and a refusal row gets status 2. The raw accredit
			// value is also kept in tran_note.
			if(accredit == 1)
				hm_userTran.put("status", "0");
			else
				hm_userTran.put("status", "2");
				
			hm_userTran.put("cor_billno", bill_no);
			hm_userTran.put("cor_userid", cor_userid);
			hm_userTran.put("cor_info", cor_info);
			hm_userTran.put("cor_name", cor_name);
			hm_userTran.put("cor_bank", cor_bank);
			hm_userTran.put("tran_note", accredit+"");      /** 交易说明存放授权类型 */
			hm_userTran.put("chk_status", "0");
			hm_userTran.put("jgm", reg_jgm);
			hm_userTran.put("memo2", pay_no);
    		hm_userTran.put("memo3", bill_pwd);
    		
    		hm_userTran.put("payflag", fee_flag);
	        hm_userTran.put("fee", fee);
			
			//新增交易记录
			pubfunc.insertTransInfo(hm_userTran);
			hm_userTran = null;
			
			//授权
			if(accredit == 1)
			{	
				// The commit makes the inserted transaction row durable before the bill is marked
				// and the bank is contacted.
				conn.commit();
				//更新账单状态
				pubfunc.updateTranStatus(bill_no, "4");
				
				//联机操作
				BankDownMsg bank_down = new BankDownMsg();
		        BankUpMsg  bank_up  =   new BankUpMsg();               /* 上送银行的上行包                 */
		        ConnectToBank    connectBank  = new  ConnectToBank();        
		        
		        //银行交易代码
				int jym_trans  = 881700;
				bank_up.setString("_jym",String.valueOf(jym_trans));
		        
		        bank_up.setString("PayAcct"       ,account);              			    /* 付款账号     */
		        // Account names are converted with getGBK before sending, while account numbers,
		        // the amount and the identifiers are sent as they are.
		        bank_up.setString("PayAcctName"   ,SystemUtilEncoding.getGBK(acct_name)); 		    /* 付款户名 */
		        bank_up.setString("TranAmt"       ,String.valueOf(tran_amt));           /* 转帐金额     */
		        bank_up.setString("AcptAcct"      ,cor_info);           			    /* 收款账号     */
		        bank_up.setString("AcptAcctName"  ,SystemUtilEncoding.getGBK(cor_name));	            /* 收款户名      */
		        bank_up.setString("BillNo"        ,bill_no);           				    /* 帐单流水号   */ 
		        bank_up.setString("AcptBankNo"    ,cor_bank);                             /* 收款人银行标识 */
		        bank_up.setString("AcptBank"      ," ");                               	/* 收款人开户行名称 */
		        bank_up.setString("IdType"        ,IdType);                               /* 证件类型     */
		        bank_up.setString("IdNumber"      ,IdNumber);                             /* 证件号码     */
		        bank_up.setString("PayNo"         ,pay_no);              							/* 汇款受理号      */
		        // Dashes are stripped from tran_date, so a yyyy-MM-dd value is sent as yyyyMMdd.
		        bank_up.setString("PayDate"       ,pay_date.replaceAll("-", ""));                           					/* 受理日期  */  
		        bank_up.setString("PayDate"       ,pay_date.replaceAll("-", ""));                          					/* 受理日期  */   
		        // PayLimitAmt repeats tran_amt, the bill's full amount.
		        bank_up.setString("PayLimitAmt"   ,String.valueOf(tran_amt));             /* 支付限额 */ 
		        bank_up.setString("PayPwd"        ,bill_pwd);                                 						/* 账单支付密码 */   
		        bank_up.setString("RegJgm"        ,reg_jgm);                        /* 机构号 */ 
		        // Emp takes the fifth character of the user's status string. A status shorter than
		        // five characters throws StringIndexOutOfBoundsException, which is handled as a
		        // general error.
		        bank_up.setString("Emp"           , new StringBuilder(String.valueOf(status.charAt(4))).toString());                     

				//调用
			    int iToBank=connectBank.SendToBank(bank_up,bank_down);
			    
			    //更新平台流水
				pubfunc.updateTransStatus(cur_bill_no, bank_down, iToBank, FUNC_CODE, bill_no);
				//更新账单状态
				db.updateBillInfo("1",cur_bill_no,bill_no);
				//更新交易次数和金额
				pubfunc.updateUserTranSum(user_id, FUNC_CODE, tran_amt, 1);
		    	msg = "账单["+bill_no+"]授权支付交易成功!";
			}
			else
			{
				// A refusal only commits the inserted row and leaves the bill status and the bank
				// untouched.
				conn.commit();
				msg = "账单["+bill_no+"]拒绝授权处理成功!";
			}
			
			// The reply holds one record with a single append-message field containing the outcome
			// text.
			RecordItem item = new RecordItem();
            FieldItem field = new FieldItem();
            
            field.setFieldTag(tags.TAG_APPENDMSG);
            field.setFieldValue(msg);
            item.addFiledItem(field);
            down.addRecordItem(item);
            
            //向收款方发送短信息
			userInfo1 = pubfunc.getUserInfo1(cor_userid);
			String mb_num  = userInfo1.getColValue("mb_num").toString().trim();
			int mb_type  = Integer.parseInt(userInfo1.getColValue("mb_type").toString().trim());
			if(accredit == 1)
			{
				// Both texts begin with the bank name from SystemConfig.BankInfo.name and name the
				// caller and their mobile number. Only the closing phrase differs between
				// authorization and refusal.
				msg = SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name").trim()
					+ "提醒您:您发给" + user_name + "[" + up.getMobileNumber() 
					+ "]的电汇申请记录(账单号["+bill_no+"])已由对方授权支付。";
			}
			else
			{
				msg = SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name").trim()
					+ "提醒您:您发给" + user_name + "[" + up.getMobileNumber() 
					+ "]的电汇申请记录(账单号["+bill_no+"])对方拒绝授权。";
			}
			
			//发送消息
			g.SendNoteByControl(mb_num,mb_type, msg, 2);
			
		}
		catch(MBException ex)
        {
        	// Any records already added are cleared, so the caller sees only the failure prefix
        	// plus the exception's response message, under the exception's response code.
        	down.clearAllRecordItems();
        	
        	down.setRespCode(ex.getRespCode());		/** 设置下行交易返回码 */
        	
            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();
            
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("授权支付失败"+ex.getRespMsg());
            item.addFiledItem(fitem);
            down.addRecordItem(item);
        	
        	LogUtil.log(ex, ex.getMessage(),"err");
            return -1;
        }
        catch(Exception e)
        {        	
        	// Any other exception, such as a number parse failure or a null column, yields
        	// response code 9 and the message registered under 9000.
        	down.clearAllRecordItems();
            
        	down.setRespCode(9);		/** 设置下行交易返回码 */
        	
            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("授权支付失败"+ ge.getErrMsgByCode("9000"));
            item.addFiledItem(fitem);
            down.addRecordItem(item); 
                       
            LogUtil.log(e, e.getMessage(),"err");
            
            return -1;
        }
		return 0;
	}
	
	/**
	 * Runs one authorization on the inherited connection with autocommit off, commits after
	 * execute, and prints each field's tag, length and value. The bill number and authorization
	 * type use the plain tags 1 and 101, while the password uses tags.TAG_PAYPWD.
	 */
	public static void main(String args[]) throws SQLException
    {
        upMsg     up   = new upMsg();
        DownMsg   down = new DownMsg();
        stk3110 test = new stk3110();
        
        up.setMobileNumber("13800000000");
        up.setMobileType(1);
        up.setTranCode("3110");
        
        //--账单号
        FieldItem item1 = new FieldItem();
        item1.setFieldTag(1);
        item1.setFieldValue("2009062220000004");
        
        //--授权类型
        FieldItem item2 = new FieldItem();
        item2.setFieldTag(101);
        item2.setFieldValue("1");
        
        //--密码
        FieldItem item3 = new FieldItem();
        item3.setFieldTag(tags.TAG_PAYPWD);
        item3.setFieldValue("888888");
        
        up.addFiledItem(item1);
        up.addFiledItem(item2);
        up.addFiledItem(item3);
        
        test.conn.setAutoCommit(false);
        test.execute(up, down);
        test.conn.commit();
        
        Vector vc = down.getRecordItems();
        for(int i = 0; i <vc.size(); i++)
        {
        	RecordItem ri = (RecordItem)vc.get(i);
        	
        	Vector vcx = ri.getFiledItems();
        	for(int ix = 0; ix < vcx.size(); ix++)
        	{        		
        		FieldItem fi = (FieldItem)vcx.get(ix);
        		System.out.println(
        				new StringBuilder("信息体字段TAG=>[").append(fi.getFieldTag()).append("]").toString()
        			);
        		System.out.println(
        				new StringBuilder("信息体字段长度=>[").append(fi.getFieldLen()).append("]").toString()
        			);
        		System.out.println(
        				new StringBuilder("信息体字段内容=>[").append(fi.getFieldValue()).append("]").toString()
        			);
        	}
        }
    }
}
