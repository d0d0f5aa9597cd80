/*
 * Handles transaction 993100, registering a new mobile-banking user. It validates the request
 * fields, gets a new user id and builds a 16-character status string from the employee, pay-kind
 * and card-type flags. It then inserts a customer row, a second user row, three function-control
 * rows and, for card type 2 only, five account rows, all through ywqt993100db on the inherited
 * conn. execute never commits; main turns autocommit off and commits or rolls back by the return
 * code. Any exception becomes a reply code and message with an empty UserId and a return of -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Func;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt993100db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;

public class ywqt993100 extends iywqtface
{
	public int execute(ywqtUpMsg up, ywqtDownMsg down)
	{
		final String JYM = "993100";
		
		ywqt993100db db = new ywqt993100db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		Func func = new Func(conn);
		GlobalErr ge = new GlobalErr(conn);
		try
		{
			String _jym = up.getValueByKey("_jym","交易码");	/** 交易码*/
			String gyh = up.getValueByKey("gyh","柜员号");		/** 柜员号*/
	        String _jgm = up.getValueByKey("_jgm","机构码");	/** 机构码*/
	        // The user name, the address and, later, the account names and aliases pass through
	        // SystemUtilEncoding.toISO before they are stored.
	        String userName = SystemUtilEncoding.toISO(up.getValueByKey("UserName","客户姓名"));	/** 用户姓名*/
	        String idType = up.getValueByKey("IdType","证件类型");		/** 证件类型*/
	        String idNumber = up.getValueByKey("IdNumber","证件号码");	/** 证件号码*/
	        String mbType = up.getValueByKey("MBType","手机类型");          //手机类型
	        String mb_num = up.getValueByKey("MBNumber","手机号码"); 	/** 手机号*/
			String mbs_num = up.getValueByKey("SIMNumber","手机银行卡号");	/** 手机银行卡号*/
			String address = SystemUtilEncoding.toISO(up.getValueByKey("Address").trim());
			
			// CardType and Discount are parsed here. Non-numeric text throws a
			// NumberFormatException, which the generic catch turns into the 9001 failure reply.
			int cardtype = Integer.parseInt(up.getValueByKey("CardType","卡类型"));	/** 卡类型*/
	        String cardno = up.getValueByKey("CardNumber"); 	/** 卡号*/
	        String emp = up.getValueByKey("Emp","是否员工卡");		/** 员工卡标志，0--非，1--是*/
	        
	        double discount = Double.parseDouble(up.getValueByKey("Discount","缴费比例"));	/** 折扣比例*/
	        String khjl = up.getValueByKey("Khjl","客户经理");		/** 客户经理*/
	        String payPwd = up.getValueByKey("PassWord","支付密码");	/** 支付密码*/
	        Global g=new Global(conn);
	        // The password is encoded once here and then again with the user id by
	        // Global.getUserPayPwd before it is stored.
	        payPwd = g.encodeStr(payPwd);
	        
	        // The group branch code is used by the id-card check and stored as the jgm column of
	        // the customer row.
	        String sGroupJgm = db.getGroupJgm(_jgm);
	        
	        //back function--start
			/**验证交易码*/
			pubfunc.checkJYM(_jym,JYM);
			/**非法证件号码*/
			pubfunc.checkIsBanSign(idType, idNumber, _jgm);
			/**校验不通过抛异常*/
			pubfunc.checkIdcard(idType, idNumber,sGroupJgm);
			/**校验手机号码*/
			pubfunc.checkMBNumber(mb_num);
			/**校验支付卡的有效性*/
			if(mbs_num.length() != 8)
				throw new MBException(1,"2005",mbs_num,conn);	
	        
			// At this point mbs_num has already passed the exact 8-character length check, which
			// raises 2005 when it fails.
			pubfunc.checkMbs_num(mbs_num);
			
			// A null or empty generated id stops the registration with 2001 before any insert.
			String user_id = g.getUserID();
			if(null == user_id || user_id.equals(""))
				throw new MBException(1,"2001","",conn);		/**产生用户标识错*/
			
			// Today's date in yyyy-MM-dd form is used as both the registration date and the
			// valid-from date. The close date stays empty.
			String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String reg_date = date;
			String valid_date = date;
			String close_date = "";
			String reg_jgm = _jgm;
			
			// Only positions 4, 5 and 8 are set below. For example, emp "1", PayKind "1" and
			// CardType 2 give "0000110020000000" once the array is joined.
			String[] status = new String[16];
			for(int i = 0; i < status.length; i++)
				status[i] = "0";
			
			/**检查员工卡设置额是否合法*/
			if(emp.equals("1"))
			{
				// An employee card must pass the branch's checkEmpCount. An Emp value other than
				// "0" or "1" is rejected with 2008.
				pubfunc.checkEmpCount(_jgm);
				status[4] = "1";
			}
			else if(emp.equals("0"))
				status[4] = "0";
			else throw new MBException(1,"2008","",conn);  // 是否员工卡标志非预期上传
			
			/**缴费方式*/
			String pay_kind = up.getValueByKey("PayKind","缴费方式");
			// After checkPayKind, values 0, 1 and 2 are copied into status[5]; any other value
			// leaves it "0".
			pubfunc.checkPayKind(pay_kind,_jgm);
			
			if(pay_kind.equals("0"))
				status[5] = "0";
			else if(pay_kind.equals("1"))
				status[5] = "1";
		    else if(pay_kind.equals("2"))
				status[5] = "2";
			
			/**验证卡类型*/
			if(cardtype == 1)
				status[8] = "1";
			else if(cardtype == 2)
				status[8] = "2";
			else throw new MBException(1,"2059","",conn);  
			
			/**检查折扣比例设置是否合法*/
			pubfunc.checkDiscount(discount);
			
			/** 卡类型为2时需要验证关联卡状态*/
			String cor_userid = "";
			// Card type 2 is tied to an existing card number. That card's status must have '1' at
			// position 8 (2061 otherwise), must not have '1' at position 0 (2022), and its
			// position 1 must be neither '1' (2038) nor '2' (2039). Its user id is kept as
			// cor_userid.
			if(cardtype == 2){
				HashMap hmUser = db.getUserInfo(cardno);
				String cor_status = hmUser.get("status").toString();
				cor_userid = hmUser.get("userId").toString();
				
				if(cor_status.charAt(8) != '1')
					throw new MBException(1,"2061",cardno,conn);
				
				if(cor_status.charAt(0) == '1')
					throw new MBException(1,"2022",cardno,conn);
				if(cor_status.charAt(1) == '1')
					throw new MBException(1,"2038",cardno,conn);
				if(cor_status.charAt(1) == '2')
					throw new MBException(1,"2039",cardno,conn);
			}
			
			//back function--end
			
			String auth_code = Global.getUserVerifyID(mb_num);
			
			/** 用户状态*/
			String user_status = "";
			// Joins the 16 flags in index order into the status column.
			for (int i=0;i<status.length;i++)
			{
				user_status = user_status.concat(status[i]);
			}
			
			//密钥加密
			payPwd = Global.getUserPayPwd(payPwd, user_id);

			//插入客户信息表
			String pk1 = "";
			// Each inserted row gets its own UuidGenerator key in pk1.
			pk1=UuidGenerator.generate();  //产生标识
			HashMap hm_user = new HashMap();
			hm_user.put("pk1", pk1);
			hm_user.put("user_id", user_id);
			hm_user.put("user_name", userName);
			hm_user.put("idcard_type", idType);
			hm_user.put("idcard_num", idNumber);
			hm_user.put("mb_type", mbType);
			hm_user.put("mb_num", mb_num);
			hm_user.put("mbs_num", mbs_num);
			hm_user.put("address", address);
			hm_user.put("reg_jgm", reg_jgm);
			hm_user.put("reg_date", reg_date);
			hm_user.put("valid_date", valid_date);
			hm_user.put("close_date", close_date);
			hm_user.put("pay_pwd", payPwd);
			hm_user.put("status", user_status);
			hm_user.put("zipcode", "0");
			hm_user.put("jgm", sGroupJgm);
			hm_user.put("sessionid ", "0");
			hm_user.put("counterid", "0");

			db.insertUserInfo(hm_user);
			// The map is cleared so the second insert receives only the keys put after this point.
			hm_user.clear();
			
			//插入普通用户的信息
			pk1=UuidGenerator.generate();  //产生标识
			hm_user.put("pk1", pk1);
			hm_user.put("user_id", user_id);
			hm_user.put("user_name", userName);
			hm_user.put("mb_num", mb_num);
			hm_user.put("auth_code", auth_code);
			hm_user.put("discount", discount+"");
			hm_user.put("khjl", khjl);
			hm_user.put("cor_userid", cor_userid);
			// Deposit is copied from the request without a label, and Charge always starts at
			// "0.00".
			hm_user.put("Deposit", up.getValueByKey("Deposit"));
			hm_user.put("Charge", "0.00");
			
			hm_user.put("oper_gy", gyh);
			
			db.insertUserInfoBC(hm_user);
			hm_user = null;
			
			//插入用户功能状态表
			HashMap hm_ctl = new HashMap();
			// The three function slots are FuncCode01 to 03. An empty status becomes "0", and any
			// status other than "0" or "1" raises 2015. The limits are checked next, then the code
			// must be 6130, 6200 or 3220 (else 2014). With card type 1, 6200 must be open and both
			// 3220 and 6130 closed; with card type 2, 6200 must be closed. For example, 3220 with
			// status "1" passes for card type 2 but fails for card type 1.
			for(int i = 1; i <= 3; i++)
			{
				String funcCode = up.getValueByKey("FuncCode0"+i,"功能编号FuncCode0"+i);
				String funcStatus = up.getValueByKey("FuncStatus0"+i,"开通状态FuncStatus0"+i);
				String tranLimit = up.getValueByKey("FuncTranLimit0"+i,"单笔限额FuncTranLimit0"+i);
				String dayLimit = up.getValueByKey("FuncDayLimit0"+i,"单日限额FuncDayLimit0"+i);
				if("".equals(funcStatus))
					funcStatus = "0";
				
				if(!(funcStatus.equals("1") || funcStatus.equals("0")))
					throw new MBException(1,"2015",funcCode+":"+funcStatus,conn);
					
				/**验证单笔单日限额*/
				func.checkTranLimt(funcCode,tranLimit,dayLimit,"2016");
				/**验证机构可开通的单日限额*/
				func.checkBankLimit(funcCode,dayLimit,_jgm,"2017");
				
				if(!(funcCode.equals("6130") || funcCode.equals("6200") || funcCode.equals("3220")))
					throw new MBException(1,"2014",funcCode,conn);
				
				//状态判断
				if(cardtype == 1)
				{
					if(funcCode.equals("6200") && funcStatus.equals("0"))//6200必须开通
						throw new MBException(1,"2015",funcCode+":"+funcStatus,conn);
					
					if(funcCode.equals("3220") && funcStatus.equals("1"))//3220必须关闭
						throw new MBException(1,"2015",funcCode+":"+funcStatus,conn);
					
					if(funcCode.equals("6130") && funcStatus.equals("1"))//6130不能开通
						throw new MBException(1,"2015",funcCode+":"+funcStatus,conn);
				}
				else
				{
					if(funcCode.equals("6200") && funcStatus.equals("1"))//6200不能开通
						throw new MBException(1,"2015",funcCode+":"+funcStatus,conn);
				}
				
				pk1=UuidGenerator.generate();
				// The same map is reused for every slot, and each pass overwrites every key, so no
				// value carries over from the previous slot.
				hm_ctl.put("pk1", pk1);
				hm_ctl.put("user_id", user_id);
				hm_ctl.put("mb_num", mb_num);
				hm_ctl.put("func_code", funcCode);
				hm_ctl.put("status", funcStatus);
				hm_ctl.put("tran_limit", tranLimit);
				hm_ctl.put("day_limit", dayLimit);
				hm_ctl.put("valid_date", valid_date);
				hm_ctl.put("oper_jgm", _jgm); 
				hm_ctl.put("oper_gy1", gyh);
				hm_ctl.put("oper_gy2", "");
				// Each function row goes through checkUserFuncChange before it is inserted.
				db.checkUserFuncChange(hm_ctl);
				
				db.insertFunc_ctl(hm_ctl);
			}
			
			//插入用户账户表
			if(cardtype == 2){
						
				HashMap hm_acct = new HashMap();
				
				// Five account slots are always written, and each slot reads its type from
				// AcctType01. Slot 1 must have an account (2061) and a name (2062). In later slots
				// a blank account becomes "0" and a blank name becomes "未设置".
				for(int i = 1; i <= 5; i++)
				{
					//验证用户账户号
					String account_type = up.getValueByKey("AcctType01");
					String account_idx = i+"";
					String payAccount = up.getValueByKey("PayAccount0"+i);
					if(payAccount == null || payAccount.equals("")){
						if(i == 1)
							throw new MBException(1,"2061","",conn);
						
						payAccount = "0";
					}

					String payAccountName = up.getValueByKey("PayActName0"+i);
					if(payAccountName == null || payAccountName.equals("")){
						if(i == 1)
							throw new MBException(1,"2062","",conn);
						payAccountName = "未设置";
					}
					
					
					String payAcctAlias = up.getValueByKey("PayActAlias0"+i);
					// A missing alias is allowed only with the placeholder name. For example, slot
					// 2 with a real name but no alias is rejected with 2064 and detail "2".
					if(payAcctAlias==null||payAcctAlias.equals("")){
						if(payAccountName.equals("未设置"))
							payAcctAlias = "未设置";
						else
							throw new MBException(1,"2064",i+"",conn);
					}

					pk1=UuidGenerator.generate();
					hm_acct.put("pk1", pk1);
					hm_acct.put("user_id", user_id);
					hm_acct.put("mb_num", mb_num);
					hm_acct.put("acct_jgm", _jgm);
					hm_acct.put("account", payAccount); 
					hm_acct.put("acct_name", SystemUtilEncoding.toISO(payAccountName));
					hm_acct.put("alias", SystemUtilEncoding.toISO(payAcctAlias));
					hm_acct.put("acct_type", account_type);
					hm_acct.put("acct_idx", account_idx);
					hm_acct.put("status", "1");
					hm_acct.put("oper_jgm", _jgm);
					hm_acct.put("dac", "dac");
					hm_acct.put("oper_gy1", gyh);
					hm_acct.put("oper_gy2", "");
					// Each account row goes through checkUserAcctChange before it is inserted.
					db.checkUserAcctChange(hm_acct);
					db.insertFAcct_Reg(hm_acct);
				}
				hm_acct = null;
			}
			
			// On success the reply carries the newly generated user id.
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
			down.setValue("UserId", user_id);
		} catch (MBException e)
		{
			LogUtil.log(e, e.getMessage(),"err");
			
			down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			// Every error reply clears UserId, so a caller never receives an id for a failed
			// registration.
			down.setValue("UserId","");
			
			return -1;
		} catch (Exception e)
		{
			LogUtil.log(e, e.getMessage(),"err");
			
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			down.setValue("UserId","");
			
			return -1;
		}

		return 0;
	}
	
	/**
	 * Builds a sample card-type-2 request with three function slots and five account slots, then
	 * runs execute against the inherited connection.
	 */
	public static void main(String[] args) {
		ywqt993100 test= new ywqt993100();
		
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		
		up.setValue("_jym", "993100");
		up.setValue("gyh", "0110");
		up.setValue("_jgm", "32042101");
		up.setValue("UserName", "对公用户1");
		up.setValue("IdType", "1");
		up.setValue("IdNumber", "110101199001010000");
		up.setValue("MBType", "1");
		up.setValue("MBNumber", "13800000002");
		up.setValue("SIMNumber", "99000001");
		up.setValue("Address", "示例省示例市示例区示例路");
		up.setValue("CardType", "2");
		up.setValue("CardNumber", "13900000003");
		up.setValue("Emp", "1");
		up.setValue("PayKind", "1");

		up.setValue("FuncCode01", "6400");
		up.setValue("FuncStatus01", "1");
		up.setValue("FuncDayLimit01", "1000000");
		up.setValue("FuncTranLimit01", "1000000");

		
		up.setValue("FuncCode02", "6500");
		up.setValue("FuncStatus02", "0");
		up.setValue("FuncDayLimit02", "1000000");
		up.setValue("FuncTranLimit02", "1000000");
		
		up.setValue("FuncCode03", "3220");
		up.setValue("FuncStatus03", "1");
		up.setValue("FuncDayLimit03", "1000000");
		up.setValue("FuncTranLimit03", "1000000");
	
		
	
		
		up.setValue("AcctType01", "3");
		up.setValue("PayAccount01", "1121541456462105012");
		up.setValue("PayActName01", "李四");
		up.setValue("PayActAlias01", "李1");
		
		
		up.setValue("AcctType02", "3");
		up.setValue("PayAccount02", "2222254242646120512");
		up.setValue("PayActName02", "李四");
		up.setValue("PayActAlias02", "李2");
		
		
		up.setValue("AcctType03", "3");
		up.setValue("PayAccount03", "2222254242646120512");
		up.setValue("PayActName03", "李四");
		up.setValue("PayActAlias03", "李3");
		
		
		up.setValue("AcctType04", "3");
		up.setValue("PayAccount04", "2222254242646120512");
		up.setValue("PayActName04", "李四");
		up.setValue("PayActAlias04", "李4");
		
		
		up.setValue("AcctType05", "");
		up.setValue("PayAccount05", "");
		up.setValue("PayActName05", "");
		up.setValue("PayActAlias05", "");
		
		
		
		
		
		up.setValue("Discount", "0.8");
		up.setValue("MobileJgm", "0117");
		up.setValue("Khjl", "8888");
		up.setValue("PassWord", "888888");
		up.setValue("Deposit", "100.0");
		up.setValue("Charge", "0.0");
		
		
		try
		{
			// With autocommit off, the inserts made through conn during execute are committed
			// together on a 0 return or rolled back on -1.
			test.conn.setAutoCommit(false);
			int i = test.execute(up, down);
			System.out.println(down.getValueByKey(ywqtCommand.RespCode));
			System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
			System.out.println(down.toString());
			
			
			System.out.println(i+"==========");
			if(i == 0)
				test.conn.commit();
			else {
				System.out.println("999999");
				test.conn.rollback();
				}
		} catch (SQLException e)
		{
			// Only a SQLException from setting autocommit, committing or rolling back reaches this
			// point, because execute catches its own exceptions.
			e.printStackTrace();
		}
		
	}

}
