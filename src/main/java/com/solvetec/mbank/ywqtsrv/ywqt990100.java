/*
 * Handles transaction 990100, which registers a mobile-banking user. It validates the request
 * through ywqtPubFunc, Func and ywqt990100db. It then writes a user row, a supplementary row, one
 * function-control row per requested function plus a fixed 9999 row, and one or two account rows.
 * A 16-character status string is built from the request and may be changed by function 2000.
 * Apart from one early commit, committing or rolling back conn is left to the caller, as main
 * shows. On success the reply carries the new user id and, when an active 2210 is signed, the
 * branch's bill types.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Func;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.SoftHsmAPI;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990100db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ywqt990100 extends iywqtface{

	/**
	 *  用户签约
	 */
	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		// Expected code, passed to checkJYM together with the uploaded _jym.
		String JYM = "990100";						//交易码
		ywqt990100db db = new ywqt990100db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		Func func = new Func(conn);
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		CustomRow cr=null;
		int recNum = 0;
		List listBill = new ArrayList();
		try {
			String _jym = up.getValueByKey("_jym", "交易码");
			String gyh = up.getValueByKey("gyh", "柜员号");
			 String _jgm = up.getValueByKey("_jgm", "机构码");
			pubfunc.checkJYM(_jym, JYM);			
			String userName = up.getValueByKey("UserName", "客户姓名");
			
			String idType = up.getValueByKey("IdType", "证件类型");
			String idNumber = up.getValueByKey("IdNumber", "证件号码");
			String mbType = up.getValueByKey("MBType", "手机类型");
			String mb_num = up.getValueByKey("MBNumber", "手机号码");
			String mbs_num = up.getValueByKey("SIMNumber", "手机银行卡号");
			String address = SystemUtilEncoding.toISO(up.getValueByKey("Address").trim());
			String emp = up.getValueByKey("Emp","是否员工卡");
			String ZPK2=g.getSysParaByString("ZPK").trim();	
			LogUtil.log("ZPK2=========：******", "infos");
			String accNo = "000000000000";
			String payPwd = up.getValueByKey("PassWord", "支付密码");
			SoftHsmAPI sha = new SoftHsmAPI();
			String sGroupJgm = db.getGroupJgm(_jgm);
			String user_id = g.getUserID();
			// This commit makes everything done on conn so far permanent before any validation
			// runs, so a later failure rolled back by the caller does not undo it.
			conn.commit();
			// A null or empty id ends the transaction with error 2001 before any row is written.
			if(user_id == null || user_id.equals("")){
				throw new MBException(1, "2001","" ,conn);
			}
	
			pubfunc.checkIsBanSign(idType,idNumber,_jgm);
			
			pubfunc.checkMBNumber1(mb_num);
			//check 证件有效性
			pubfunc.checkIdcard(idType,idNumber,sGroupJgm);
			// The SIM card number must be exactly 8 characters (error 2005) before checkMbs_num
			// sees it.
			if(mbs_num.length() !=8){
				throw new MBException(1, "2005", mbs_num, conn);
			}
			pubfunc.checkMbs_num(mbs_num);
		
			//校验手机类型
			pubfunc.checkMbType(mbType,mb_num);
			
	
			// Today's date in yyyy-MM-dd form serves as both the registration date and the valid
			// date; close_date stays empty.
			String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String reg_date = date,valid_date = date,close_date = "";
			//注册机构码
			String reg_jgm = _jgm;
	
			// Status flags start as 16 '0' characters. Index 4 comes from Emp, index 5 from
			// PayKind, and index 9 may later be set by function 2000. Example: Emp=1 and PayKind=2
			// give 0000120000000000.
			String status[] = new String[16];
			for(int i=0; i<status.length; i++){
				status[i] = "0";
			}
			// Emp must be exactly 1 or 0; any other value, including an empty one, raises error
			// 2008.
			if(emp.equals("1")){
				status[4] = "1";
			}else if(emp.equals("0")){
				status[4] = "0";
			}else{
				throw new MBException(1, "2008", "" ,conn);
			}
			String pay_kind = up.getValueByKey("PayKind", "缴费方式");
			//对支付方式进行check
			pubfunc.checkPayKind(pay_kind,_jgm);
	
			// A PayKind other than 0, 1 or 2 that checkPayKind lets through leaves index 5 at '0'.
			if(pay_kind.equals("0"))
				status[5] = "0";
			else if(pay_kind.equals("1"))
				status[5] = "1";
			else if(pay_kind.equals("2"))
				status[5] = "2";
			// A non-numeric Discount throws NumberFormatException, which ends in the generic reply
			// with the text for error 9001.
			double discount = Double.parseDouble(up.getValueByKey("Discount", "收费比例"));
	
			pubfunc.checkDiscount(discount);
			//打折时间
			 g.getSysParaByString("DiscountSwitch");
			// Fixed value, stored as discount_month in the supplementary row.
			int discount_month = 2;
		
		    String mobilejgm = up.getValueByKey("MobileJgm","开户机构");
		    // The opening branch sent by the client must equal the request's branch code,
		    // otherwise error 2012 is raised.
		    if(!mobilejgm.equals(_jgm)) throw new MBException(1, "2012", mobilejgm ,conn);
		    // 客户经理
		    String khjl = up.getValueByKey("Khjl","客户经理");
		    String auth_code = Global.getUserVerifyID(mb_num);
	
			String user_status = "";
			for(int i=0; i<status.length; i++){
				user_status = user_status.concat(status[i]);
			}
	
			//支付密码加密
			payPwd = Global.getUserPayPwd(payPwd,user_id);
			
			String pk1 = UuidGenerator.generate();
			HashMap hm_user = new HashMap();
	
			hm_user.put("pk1",pk1);
			           hm_user.put("user_id",user_id);
			hm_user.put("user_name",SystemUtilEncoding.toISO(userName));
			hm_user.put("idcard_type",idType);
			hm_user.put("idcard_num",idNumber);
			hm_user.put("mb_type",mbType);
			hm_user.put("mb_num",mb_num);
			hm_user.put("mbs_num",mbs_num);
			hm_user.put("address",address);
			           hm_user.put("reg_jgm",reg_jgm);
			hm_user.put("reg_date",reg_date);
			hm_user.put("valid_date",valid_date);
			hm_user.put("close_date",close_date);
			hm_user.put("pay_pwd",payPwd);
			hm_user.put("status",user_status);
			hm_user.put("zipcode","0");
			// The group branch code from getGroupJgm is stored as jgm, while reg_jgm keeps the
			// request's own branch.
			hm_user.put("jgm",sGroupJgm);
			hm_user.put("sessionid ","0");
			hm_user.put("counterid","0");
	
			db.insertUserInfo(hm_user);
			// The map is cleared so the supplementary row below carries only its own keys, not the
			// user-row fields.
			hm_user.clear();
	
			pk1 = UuidGenerator.generate();
			hm_user.put("pk1",pk1);
			hm_user.put("user_id",user_id);
			hm_user.put("user_name",SystemUtilEncoding.toISO(userName));
			hm_user.put("mb_num",mb_num);
			hm_user.put("auth_code",auth_code);
			hm_user.put("discount",discount+"");
			hm_user.put("khjl",khjl);
			
			hm_user.put("Deposit", up.getValueByKey("Deposit", "押金"));	
			hm_user.put("Charge", up.getValueByKey("Charge", "手续费"));
			hm_user.put("operGy", gyh);//签约信息柜员号
			hm_user.put("discount_month",discount_month+"");
	
			db.insertUserInfoBC(hm_user);	//补充信息表
			hm_user = null;
	
	
			HashMap hm_ctl = new HashMap();
			// Builds the branch's allowed function codes as each tran_code followed by '|'; for
			// example, 2210 and 3220 give 2210|3220|. A request code is accepted when indexOf
			// finds it anywhere in this string.
			List listFuncCode = pubfunc.getFuncTypeInfo(_jgm,1);
			CustomRow crFuncCode = null;
			String strFuncCode = "";
			for(int i=0;i<listFuncCode.size();i++){
				crFuncCode = (CustomRow)listFuncCode.get(i);
				strFuncCode = strFuncCode+crFuncCode.getColValue("tran_code").toString()+"|";
			}
			int iFuncNum = 2;
			// LIST arrives as a Vector when several functions are sent and as a single subNode
			// when only one is; anything else raises error 2018.
			Object obj = up.getMap().get("LIST");										//上传的Map中某键的对象
			if (obj instanceof Vector){
				pubfunc.checkBankRecNum(iFuncNum, obj);
				//支持多笔LIST
				for(int i=0;i<up.getVector("LIST").size();i++){
					subNode snGetUpMsg = (subNode)up.getVector("LIST").get(i);
					String funcCode = snGetUpMsg.getString("FuncCode");
					String funcStatus = snGetUpMsg.getString("FuncStatus");
	
					// Code 2000 produces no control row. With status 1 it sets index 9 of the
					// status string and rewrites the stored user status, then the loop moves on
					// without the code and limit checks.
					if("2000".equals(funcCode)){
						if("1".equals(funcStatus)){
							user_status = pubfunc.setCharOfString(user_status, 9, '1');
							//更新用户信息status字段 ,无论一开始用户信息status字段是否有值，均强制更新
							pubfunc.updateUserStatus(user_id,user_status);
						}
						continue;
					}
					
					if(strFuncCode.indexOf(funcCode)==-1){
						throw new MBException(1, "2014", funcCode ,conn);
					}
					//如果签约生效标志为空，缺省为0
					if("".equals(funcStatus)||funcStatus==null)
						funcStatus="0";
					//签约生效标志只能为0或1
					if(!funcStatus.equals("1") && !funcStatus.equals("0"))
						throw new MBException(1, "2015", funcCode+":"+funcStatus ,conn);
	
	
					String dayLimit = snGetUpMsg.getString("FuncDayLimit");
					String tranLimit = snGetUpMsg.getString("FuncTranLimit");
	
					//1.1校验功能点单笔限额和当日限额
					func.checkTranLimt(funcCode,tranLimit,dayLimit,"2016");
					//1.2校验功能点当日限额不能大于银行最大额度
					func.checkBankLimit(funcCode,dayLimit,_jgm,"2017");
	
					// Each entry gets a new pk1, and all ten keys are put again, so reusing hm_ctl
					// carries nothing over from the previous function.
					pk1 = UuidGenerator.generate();
					hm_ctl.put("pk1", pk1);
					hm_ctl.put("user_id", user_id);
					hm_ctl.put("mb_num", mb_num);
					hm_ctl.put("func_code", funcCode);
					hm_ctl.put("status", funcStatus);
					hm_ctl.put("tran_limit", tranLimit);
					hm_ctl.put("day_limit", dayLimit);
					hm_ctl.put("valid_date", valid_date);
					hm_ctl.put("oper_jgm", _jgm);
					hm_ctl.put("operGy", gyh);// 签约信息柜员号
	
					db.checkUserFuncChange(hm_ctl);
					db.insertFunc_ctl(hm_ctl);
	
					// Only an active 2210 entry sets recNum, the branch's bill-type count, which
					// later decides whether a bill list is returned; otherwise it stays 0.
					if(funcCode.equals("2210") && funcStatus.equals("1")){
						recNum = pubfunc.getBillTypeCnt(_jgm);
					}
				}
	
				//基本功能ctl
				pk1 = UuidGenerator.generate();
				// After the requested functions, a basic-function row with code 9999, status 1 and
				// zero limits is always added for the user.
				hm_ctl.put("pk1", pk1);
				hm_ctl.put("user_id", user_id);
				hm_ctl.put("mb_num", mb_num);
				hm_ctl.put("func_code", "9999");
				hm_ctl.put("status", "1");
				hm_ctl.put("tran_limit", "0.00");
				hm_ctl.put("day_limit", "0.00");
				hm_ctl.put("valid_date", valid_date);
				hm_ctl.put("oper_jgm", _jgm);
				hm_ctl.put("operGy", gyh);// 签约信息柜员号
				db.checkUserFuncChange(hm_ctl);
				db.insertFunc_ctl(hm_ctl);
			}else if(obj instanceof subNode){
				//只有一笔LIST
				pubfunc.checkBankRecNum(iFuncNum);
				subNode snGetUpMsg = (subNode)obj;
				String funcCode = snGetUpMsg.getString("FuncCode");
				String funcStatus = snGetUpMsg.getString("FuncStatus");
				
				// Same rules as the loop above: 2000 only updates the status string, while any
				// other code is checked, stored and may set recNum.
				if("2000".equals(funcCode)){
					if("1".equals(funcStatus)){
						user_status = pubfunc.setCharOfString(user_status, 9, '1');
						//更新用户信息status字段 ,无论一开始用户信息status字段是否有值，均强制更新
						pubfunc.updateUserStatus(user_id,user_status);
					}
				}else{
					
					if(strFuncCode.indexOf(funcCode)==-1){
						throw new MBException(1, "2014", funcCode ,conn);
					}
					//如果签约生效标志为空，缺省为0
					if("".equals(funcStatus)||funcStatus==null)
						funcStatus="0";
					//签约生效标志只能为0或1
					if(!funcStatus.equals("1") && !funcStatus.equals("0"))
						throw new MBException(1, "2015", funcCode+":"+funcStatus ,conn);
	
					String dayLimit = snGetUpMsg.getString("FuncDayLimit");
					String tranLimit = snGetUpMsg.getString("FuncTranLimit");
	
					//1.1校验功能点单笔限额和当日限额
					func.checkTranLimt(funcCode,tranLimit,dayLimit,"2016");
					//1.2校验功能点当日限额不能大于银行最大额度
					func.checkBankLimit(funcCode,dayLimit,_jgm,"2017");
	
					pk1 = UuidGenerator.generate();
					hm_ctl.put("pk1", pk1);
					hm_ctl.put("user_id", user_id);
					hm_ctl.put("mb_num", mb_num);
					hm_ctl.put("func_code", funcCode);
					hm_ctl.put("status", funcStatus);
					hm_ctl.put("tran_limit", tranLimit);
					hm_ctl.put("day_limit", dayLimit);
					hm_ctl.put("valid_date", valid_date);
					hm_ctl.put("oper_jgm", _jgm);
					hm_ctl.put("operGy", gyh);// 签约信息柜员号
					db.checkUserFuncChange(hm_ctl);
					db.insertFunc_ctl(hm_ctl);
	
					if(funcCode.equals("2210") && funcStatus.equals("1")){
						recNum = pubfunc.getBillTypeCnt(_jgm);
					}
				}
	
				//基本功能ctl
				pk1 = UuidGenerator.generate();
				hm_ctl.put("pk1", pk1);
				hm_ctl.put("user_id", user_id);
				hm_ctl.put("mb_num", mb_num);
				hm_ctl.put("func_code", "9999");
				hm_ctl.put("status", "1");
				hm_ctl.put("tran_limit", "0.00");
				hm_ctl.put("day_limit", "0.00");
				hm_ctl.put("valid_date", valid_date);
				hm_ctl.put("oper_jgm", _jgm);
				hm_ctl.put("operGy", gyh);// 签约信息柜员号
				db.checkUserFuncChange(hm_ctl);
				db.insertFunc_ctl(hm_ctl);
	
			}else{
				throw new MBException(1, "2018", "" ,conn);
			}
	
			hm_ctl = null;
	
			//处理卡信息
			String sAcctType01 = up.getValueByKey("AcctType01", "主账户类型");
			String sPayAccount01 = up.getValueByKey("PayAccount01", "主账户账号");
			String sPayActName01 = up.getValueByKey("PayActName01", "主账户户名");
	
			// The primary account name must match the customer name after trimming, otherwise
			// error 2021 is raised.
			if(!userName.trim().equals(sPayActName01.trim())){
				throw new MBException(1, "2021", "", conn);
			}
	
			// The primary account is written as slot 1 before the second account is checked, so an
			// error below leaves this row to the caller's rollback.
			db.doInsertOrUpdateUserAcct(mb_num,user_id,gyh,_jgm,reg_jgm,sAcctType01,sPayAccount01,sPayActName01,1);
			// The second account is read with the one-argument getValueByKey and is treated as
			// optional.
			String sAcctType02 = up.getValueByKey("AcctType02");
			String sPayAccount02 = up.getValueByKey("PayAccount02");
			String sPayActName02 = up.getValueByKey("PayActName02");
			// The second account number may not repeat the primary one (error 2049).
			if(sPayAccount01.equals(sPayAccount02)){
				throw new MBException(1, "2049", "" ,conn);
			}
			// A second account name is compared with the customer name only when it is non-empty
			// and not the literal 未设置.
			if(sPayActName02!=null &&!sPayActName02.equals("") && !sPayActName02.equals("未设置") && !userName.trim().equals(sPayActName02.trim())){
				throw new MBException(1, "2021", "", conn);
			}
			// Slot 2 is written only when type, number and name are all non-empty; otherwise the
			// second account is skipped without error.
			if(sAcctType02==null || "".equals(sAcctType02) ||
					sPayAccount02 == null || "".equals(sPayAccount02) ||
					sPayActName02 == null || "".equals(sPayActName02)){
				//第二账户信息不全时不处理
			}else{
				db.doInsertOrUpdateUserAcct(mb_num,user_id,gyh,_jgm,reg_jgm,sAcctType02,sPayAccount02,sPayActName02,2);
	
			}
	
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
			down.setValue("UserId", user_id);
			down.setValue("RecNum", recNum+"");
			
			// The loop reads recNum rows, so getBillTypeInfo must return at least as many rows as
			// getBillTypeCnt counted; fewer would throw and end in the 9001 reply.
			if(recNum>0){
				listBill = pubfunc.getBillTypeInfo(_jgm);
				Vector vectorDown = new Vector();
				subNode snDown = null;
				for(int i=0;i<recNum;i++){
					cr = (CustomRow)listBill.get(i);
					snDown = new subNode();
					// Bill names are converted with getGBK before they go into the reply.
					snDown.setString("BillName",SystemUtilEncoding.getGBK(cr.getColValue("bill_name").toString()));
					snDown.setString("BillStatus",cr.getColValue("status").toString());
					vectorDown.add(snDown);
					snDown = null;
				}
				down.setVector("LIST", vectorDown);
			} 
		} catch(MBException e){
			// Business errors reply with the exception's own code and message. Both catches blank
			// UserId, set RecNum to 0 and return -1 so the caller can roll back.
			LogUtil.log(e,e.getRespMsg(), "err");
			down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			down.setValue("UserId", "");
			down.setValue("RecNum", "0");
			return -1;
		}catch (Exception e){
			// Any other exception, such as a parse error, replies with the fail code and the
			// message stored for error 9001.
			LogUtil.log(e,e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			down.setValue("UserId", "");
			down.setValue("RecNum", "0");
			return -1;
		}
		return 0;
	}
	
	/**
	 * Manual run with a two-function request and an empty second account. Autocommit is turned
	 * off, so the work is committed when execute returns 0 and rolled back otherwise.
	 */
	public static void main(String arg[]){
		
		ywqt990100 test = new ywqt990100();
		ywqtDownMsg down = new ywqtDownMsg(); 
		ywqtUpMsg up = new ywqtUpMsg();
		
		up.setValue("_jym", "990100");
		up.setValue("gyh", "0001");
		
		up.setValue("_jgm", "32012116");
		
		//客户姓名
		up.setValue("UserName", "测试用户");
		
		//证件类型
		up.setValue("IdType", "1");
		
		//客户身份证
		up.setValue("IdNumber", "110101199001010000");
		
		up.setValue("MBType", "1");
		//手机号
		up.setValue("MBNumber", "13800000000");
		
		//手机银行卡号
		up.setValue("SIMNumber", "11160007");
		//通讯地址
		up.setValue("Address", "测试地址");
		//员工卡
		up.setValue("Emp", "1");
		//缴费方式
		up.setValue("PayKind", "1");
		
		Vector vectorUp = new Vector();
		subNode snUp = new subNode();
		snUp.setString("FuncCode", "2210");
		snUp.setString("FuncStatus", "1");
		snUp.setString("FuncDayLimit", "2210");
		snUp.setString("FuncTranLimit", "100");
		
		vectorUp.add(snUp);
		
		
		subNode snUp1 = new subNode();
		snUp1.setString("FuncCode", "3220");
		snUp1.setString("FuncStatus", "1");
		snUp1.setString("FuncDayLimit", "2210");
		snUp1.setString("FuncTranLimit", "100");
		
		vectorUp.add(snUp1);
		
		up.setVector("LIST",vectorUp);
		
		//主账户类型
		up.setValue("AcctType01", "1");
		
		//账号
		up.setValue("PayAccount01", "888888888888888");
		
		//主账户户名
		 up.setValue("PayActName01", "测试用户");
		
		
		//二类账户类型
		up.setValue("AcctType02", "2");
		
		//账号
		up.setValue("PayAccount02", "");
		
		//户名
		up.setValue("PayActName02", "");
		
		up.setValue("Discount", "0.8");
		up.setValue("Discount", "0.8");
		//开户机构
		up.setValue("MobileJgm", "32012116");
		//客户经理
		up.setValue("Khjl", "8888");
		
		//支付密码
		up.setValue("PassWord", "123456");
		//押金
		up.setValue("Deposit", "100.0");
		//手续费
		up.setValue("Charge", "0.0");
		
		try {
			test.conn.setAutoCommit(false);
			int i = test.execute(up, down);
			System.out.println(down.getValueByKey(ywqtCommand.RespCode));
			System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
			System.out.println(down.toString());
			System.out.println(i+"==========");
			if(i==0){
				test.conn.commit();
			}
			else {
				System.out.println("999999");
				test.conn.rollback();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
			
	}

}
