/*
 * Applies a teller's batch of function changes to one mobile-banking customer. execute reads the
 * customer record, runs the access and status checks, and builds two bar-joined strings of
 * function codes the teller's organization may grant. Each requested entry in LIST is handled in
 * one of two ways: SMS notice code 2000 only flips one character of the user status, while any
 * other code is validated against those strings and the limits and then written through Func. LIST
 * may be a Vector of nodes or a single node. After the entries, a fixed 9999 row is written and
 * updateMinDate is called, and when code 2210 was switched on the organization's bill types are
 * returned. Any failure becomes a response code and message, and the method returns -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Func;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 修改用户，功能信息 修改功能信息
 */
public class ywqt990500 extends iywqtface {

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		String JYM = "990500";
		// Set to 1 only when the customer's mobile number equals the FFTMOBILE system parameter;
		// the flag is then handed to checkFuncForCor for every non-2000 entry.
		int isFftFlag = 0; // 需要判断添加的用户是否为放飞天鸟手机号            1－是    0 －非  
		Func func = new Func(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		String pk1 = "";
		List listBill = new ArrayList();
		// Stays 0 unless an entry with code 2210 and status 1 is processed; it then holds the
		// organization's bill-type count and decides how many LIST rows are returned.
		int recNum = 0; // 可接受缴费种类的数量
		CustomRow userInfo = null;

		try {

			// 取值&获取校验
			String _jym = up.getValueByKey("_jym", "交易码");
			String user_id = up.getValueByKey("UserId", "客户ID");// 客户id
			String gyh = up.getValueByKey("gyh", "柜员号");// 柜员号
			String _jgm = up.getValueByKey("_jgm", "机构码");// 柜员所在机构码

			// Rejects the request before any lookup when the incoming transaction code is not
			// 990500.
			pubfunc.checkJYM(_jym, JYM);

			// 查询数据库，判断用户ID 是否存在，状态是否正确，机构权限是否正确
			userInfo = pubfunc.getUserInfo(user_id);

			// These values are read with toString, so a null column value throws
			// NullPointerException, which the generic catch reports with message 9001.
			String mb_num = userInfo.getColValue("mb_num").toString();
			String status = userInfo.getColValue("status").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();

			// All of these checks run before the first update below, so one that throws leaves the
			// user's functions unchanged.
			pubfunc.checkIsPrivate(status);
			pubfunc.checkTranRights(reg_jgm, _jgm);
			pubfunc.checkUserInfoDAC(user_id);// 检查用户是否正在进行注册/注销/密码修改
			pubfunc.checkStatus2(status);// 检查用户状态（注销、初始化）
			Global g = new Global(conn);
			String mbNumberFFT = g.getSysParaByString("FFTMOBILE");
			if (mbNumberFFT.equals(mb_num)) {
				isFftFlag = 1;
			}

			List listTranCode = func.getFuncTypeInfo(_jgm, 1, "2");
			List listTranCode1 = func.getFuncTypeInfoCL(_jgm, 1, "2");//获取全局参数层控制表中功能码
			String strTranCode = "";
			String strTranCode1 = "";
			// Each tran_code is followed by a bar, so rows 2210 and 3220 give "2210|3220|"; later
			// membership tests use indexOf on this string. An empty result leaves "", so every
			// non-2000 code then fails the first test.
			for (int i = 0; i < listTranCode.size(); i++) {
				CustomRow cr = (CustomRow) listTranCode.get(i);
				strTranCode = strTranCode
						+ cr.getColValue("tran_code").toString() + "|";
			}

			for (int i = 0; i < listTranCode1.size(); i++) {
				CustomRow cr = (CustomRow) listTranCode1.get(i);
				strTranCode1 = strTranCode1
						+ cr.getColValue("tran_code").toString() + "|";
			}
			// 修改数据库

			HashMap hm_ctl = new HashMap();
			// The type of LIST picks the branch: a Vector means several entries, a single subNode
			// means one, and anything else, including no LIST at all, ends in error 2018.
			Object obj = up.getMap().get("LIST");
			// A missing or non-numeric FuncNum makes parseInt throw NumberFormatException, which
			// the generic catch reports as 9001.
			int iFuncNum = Integer.parseInt(up.getValueByKey("FuncNum", "功能总数"));

			int flag = 0;
			if (obj instanceof Vector) {
				// This branch passes the Vector itself to checkBankRecNum, while the single-node
				// branch passes only the count.
				pubfunc.checkBankRecNum(iFuncNum, obj);

				Vector v = (Vector) obj;
				for (int i = 0; i < v.size(); i++) {

					// 取值&获取校验 --功能
					subNode snGetUpMsg = (subNode) up.getVector("LIST")
							.get(i);
					String funcCode = snGetUpMsg.getString("FuncCode");
					String funcStatus = snGetUpMsg.getString("FuncStatus");
													
					// Code 2000 writes no function row. It sets character index 9 of the status
					// string and saves the status, and any other FuncStatus leaves it unchanged
					// without an error. Because status is reassigned, a later 2000 entry starts
					// from the updated string.
					if ("2000".equals(funcCode)) {
						// 设置短信通知的状态【0 -> 关, 1 -> 开】
						if ("1".equals(funcStatus)) {
							status = pubfunc.setCharOfString(status, 9, '1');
							pubfunc.updateUserStatus(user_id, status);
						} else if ("0".equals(funcStatus)) {
							status = pubfunc.setCharOfString(status, 9, '0');
							pubfunc.updateUserStatus(user_id, status);
						}
					} else {
						// flag is declared outside the loop, so it is reset here to stop one
						// entry's result from marking the next.
						flag = 0;
						// A code missing from the first string sets flag to 1, and if it is also
						// missing from the control-table string, error 2014 is thrown.
						if (strTranCode.indexOf(funcCode) == -1 ) {							
							flag =1;
							if (strTranCode1.indexOf(funcCode) == -1) {
							throw new MBException(1, "2014", funcCode, conn);
							}
						}
						//如果上送的功能码状态为空，则把其状态置为0，允许用户修改其他功能码
						if ("".equals(funcStatus)||funcStatus ==null) {
							funcStatus = "0";
						}
						
						// && binds tighter than ||, so this throws 2015 when the status is neither
						// 0 nor 1, or when flag is 1 and the status is 1. Example: a code found
						// only in the control-table string passes with status 0 but fails with
						// status 1, so such functions can only be switched off here.
						if ((!funcStatus.equals("1") && !funcStatus.equals("0") )|| flag ==1 &&  funcStatus.equals("1") ) {
							throw new MBException(1, "2015", funcCode+":"+funcStatus, conn);
						}

						// 检查功能限制
						func.checkFuncForCor(funcCode, isFftFlag, "2");

						String dayLimit = snGetUpMsg.getString("FuncDayLimit");// 功能日累计交易上限
						String tranLimit = snGetUpMsg.getString("FuncTranLimit");// 功能单笔交易上限
						// 检查 交易限额是否正确
						func.checkTranLimt(funcCode, tranLimit, dayLimit, "2");
						// 检查功能 限额是否正常
						func.checkBankLimit(funcCode, dayLimit, _jgm, "2");

						// hm_ctl is one map reused for every entry; each put overwrites the
						// previous entry's value, so every key the Func calls read must be set
						// again here.
						hm_ctl.put("user_id", user_id);// 客户端ID
						hm_ctl.put("mb_num", mb_num);// 手机号码
						hm_ctl.put("func_code", funcCode);// 功能码
						hm_ctl.put("status", funcStatus);// 功能状态
						hm_ctl.put("type", "2");
						hm_ctl.put("tran_limit", tranLimit);// 功能单笔交易上限
						hm_ctl.put("day_limit", dayLimit);// 功能日累计交易上限
						hm_ctl.put("oper_jgm", _jgm);
						hm_ctl.put("operGy", gyh);

						// 检查并修改用户功能
						func.checkUserFuncChange(hm_ctl);
						func.updateUserFunc(hm_ctl, "2");// 修改功能

						// 判断是否将代缴费业务的交易修改为开通，如果是，查询此机构的缴费类型信息
						if (funcCode.equals("2210") && funcStatus.equals("1")) {
							// A later 2210 entry switched on fetches the count again, and other
							// entries leave recNum as it was.
							recNum = pubfunc.getBillTypeCnt(_jgm);
						}
					}
					
				}

				// After all entries, a fixed 9999 row with status 1 and limits 0.00 goes through
				// the same check and update, even when the list held only 2000 entries.
				hm_ctl.put("user_id", user_id);// 客户端ID
				hm_ctl.put("mb_num", mb_num);// 手机号码
				hm_ctl.put("func_code", "9999");// 功能码
				hm_ctl.put("status", "1");// 功能状态
				hm_ctl.put("type", "2");
				hm_ctl.put("tran_limit", "0.00");// 功能单笔交易上限
				hm_ctl.put("day_limit", "0.00");// 功能日累计交易上限
				hm_ctl.put("oper_jgm", _jgm);
				hm_ctl.put("operGy", gyh);

				// 检查并修改用户功能
				func.checkUserFuncChange(hm_ctl);
				func.updateUserFunc(hm_ctl, "2");// 修改功能
			} else if (obj instanceof subNode) {
				pubfunc.checkBankRecNum(iFuncNum);

				// 取值&获取校验 --功能
				subNode snGetUpMsg = (subNode) obj;
				String funcCode = snGetUpMsg.getString("FuncCode");
				String funcStatus = snGetUpMsg.getString("FuncStatus");			

				if ("2000".equals(funcCode)) {
					// 设置短信通知的状态【0 -> 关, 1 -> 开】
					if ("1".equals(funcStatus)) {
						status = pubfunc.setCharOfString(status, 9, '1');
						pubfunc.updateUserStatus(user_id, status);
					} else if ("0".equals(funcStatus)) {
						status = pubfunc.setCharOfString(status, 9, '0');
						pubfunc.updateUserStatus(user_id, status);
					}
				} else {
					// Unlike the list branch, only the first code string is consulted, so a code
					// present only in the control-table list is rejected with 2014 and no flag is
					// used.
					if (strTranCode.indexOf(funcCode) == -1 ) {
						throw new MBException(1, "2014", funcCode, conn); // 更新功能码不在用户机构归属功能表中
						}
					if ("".equals(funcStatus)||funcStatus ==null) {
						funcStatus = "0";
					}
					
					if ((!funcStatus.equals("1") && !funcStatus.equals("0") )) {
						throw new MBException(1, "2015", funcStatus, conn);
					}

					// 检查功能限制
					func.checkFuncForCor(funcCode, isFftFlag, "2");

					String dayLimit = snGetUpMsg.getString("FuncDayLimit");// 功能日累计交易上限
					String tranLimit = snGetUpMsg.getString("FuncTranLimit");// 功能单笔交易上限
					// 检查 交易限额是否正确
					func.checkTranLimt(funcCode, tranLimit, dayLimit, "2");
					// 检查功能 限额是否正常
					func.checkBankLimit(funcCode, dayLimit, _jgm, "2");

					// pk1 is never reassigned, so this key is always the empty string, and the
					// Vector branch does not set it at all.
					hm_ctl.put("pk1", pk1);
					hm_ctl.put("user_id", user_id);// 客户端ID
					hm_ctl.put("mb_num", mb_num);// 手机号码
					hm_ctl.put("func_code", funcCode);// 功能码
					hm_ctl.put("status", funcStatus);// 功能状态
					hm_ctl.put("type", "2");
					hm_ctl.put("tran_limit", tranLimit);// 功能单笔交易上限
					hm_ctl.put("day_limit", dayLimit);// 功能日累计交易上限
					hm_ctl.put("oper_jgm", _jgm);
					hm_ctl.put("operGy", gyh);

					// 检查并修改用户功能
					func.checkUserFuncChange(hm_ctl);
					
					func.updateUserFunc(hm_ctl, "2");// 修改功能

					// 判断是否将代缴费业务的交易修改为开通，如果是，查询此机构的缴费类型信息
					if (funcCode.equals("2210") && funcStatus.equals("1")) {
						recNum = pubfunc.getBillTypeCnt(_jgm);
					}
				}

				hm_ctl.put("user_id", user_id);// 客户端ID
				hm_ctl.put("mb_num", mb_num);// 手机号码
				hm_ctl.put("func_code", "9999");// 功能码
				hm_ctl.put("status", "1");// 功能状态
				hm_ctl.put("type", "2");
				hm_ctl.put("tran_limit", "0.00");// 功能单笔交易上限
				hm_ctl.put("day_limit", "0.00");// 功能日累计交易上限
				hm_ctl.put("oper_jgm", _jgm);
				hm_ctl.put("operGy", gyh);

				// 检查并修改用户功能
				func.checkUserFuncChange(hm_ctl);
				func.updateUserFunc(hm_ctl, "2");// 修改功能
				

			} else {
				throw new MBException(1, "2018", "", conn);
			}
			
			// Runs once after either branch completes and is skipped when any earlier step throws.
			func.updateMinDate(user_id, mb_num);


			// 返回字段
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");

			// RecNum is sent on every success, as "0" when no bill types apply, and LIST is added
			// only when it is positive.
			down.setValue("RecNum", recNum + "");
			if (recNum > 0) {

				CustomRow cr = null;

				listBill = pubfunc.getBillTypeInfo(_jgm);

				Vector vectorDown = new Vector(); // 缴费种类信息

				// The loop runs recNum times rather than over listBill.size(), so it needs
				// getBillTypeInfo to return at least as many rows as getBillTypeCnt counted. With
				// fewer rows, get throws IndexOutOfBoundsException, the generic catch answers with
				// 9001, and the updates above have already run.
				for (int i = 0; i < recNum; i++) {
					cr = (CustomRow) listBill.get(i); // 该机构已开通的所有代缴费种类进行遍历

					subNode snDown = new subNode();
					// bill_name goes through SystemUtilEncoding.getGBK before being sent, while
					// status is copied as it is.
					snDown.setString("BillName", SystemUtilEncoding.getGBK(cr.getColValue("bill_name").toString()));
					snDown.setString("BillStatus", cr.getColValue("status")
							.toString());
					vectorDown.add(snDown);
					snDown = null;
				}

				down.setVector("LIST", vectorDown);
			}

			return 0;

		} catch (MBException e) {
			// Business errors send their own response code and message, RecNum is forced to "0",
			// no LIST is set, and -1 is returned.
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode,
					e.getRespCode() + "");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			down.setValue("RecNum", "0");

			return -1;
		} catch (Exception e) {
			// Any other exception, such as a parse or null failure, gets the generic fail code and
			// the text looked up for 9001.
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			down.setValue("RecNum", "0");

			return -1;
		}
	}

	/**
	 * Manual run that sends six entries with status 1, including 2210, as a Vector LIST and prints
	 * the response; this method assigns no connection itself.
	 */
	public static void main(String[] args) throws Exception {

		ywqt990500 test = new ywqt990500();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();

		up.setValue("_jym", "990500");
		up.setValue("gyh", "0001");
		up.setValue("_jgm", "32012101");
		up.setValue("UserId", "2010102700000343");
		
		// FuncNum is set to 6 to match the six nodes added below, since checkBankRecNum receives
		// both the count and the list.
		up.setValue("FuncNum", "6");
		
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
		snUp1.setString("FuncDayLimit", "3220");
		snUp1.setString("FuncTranLimit", "100");
		vectorUp.add(snUp1);
		
		subNode snUp2 = new subNode();
		snUp2.setString("FuncCode", "3320");
		snUp2.setString("FuncStatus", "1");
		snUp2.setString("FuncDayLimit", "3320");
		snUp2.setString("FuncTranLimit", "100");
		vectorUp.add(snUp2);
		
		subNode snUp3 = new subNode();
		snUp3.setString("FuncCode", "3410");
		snUp3.setString("FuncStatus", "1");
		snUp3.setString("FuncDayLimit", "3410");
		snUp3.setString("FuncTranLimit", "100");
		vectorUp.add(snUp3);
		
		subNode snUp4 = new subNode();
		snUp4.setString("FuncCode", "6100");
		snUp4.setString("FuncStatus", "1");
		snUp4.setString("FuncDayLimit", "6100");
		snUp4.setString("FuncTranLimit", "100");
		vectorUp.add(snUp4);
		
		subNode snUp5 = new subNode();
		snUp5.setString("FuncCode", "5210");
		snUp5.setString("FuncStatus", "1");
		snUp5.setString("FuncDayLimit", "5210");
		snUp5.setString("FuncTranLimit", "100");
		vectorUp.add(snUp5);
		
		up.setVector("LIST", vectorUp);
		
		test.execute(up, down);

		System.out.println(down.toString());
	}
}
