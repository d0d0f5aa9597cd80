/*
 * Handles request 993200, which edits a customer's stored profile. It checks the request code,
 * loads the stored customer row, and runs the blacklist, branch-rights, status, staff-card,
 * fee-type, card-type and discount checks. When the submitted phone number differs from the stored
 * one, it logs a change record and writes the new number into the account, function-control and
 * message-count tables. A change at status position 8 also registers a wildcard function-control
 * entry and picks a longer reply text. Every database helper shares the inherited conn, and no
 * commit is issued inside execute.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt993200db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;

public class ywqt993200 extends iywqtface {

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		String JYM = "993200";
		// Holds only the stored phone number under "mb_num". It is read later to detect a number
		// change and to fill the change record.
		HashMap hm_user = new HashMap();
		ywqt993200db db = new ywqt993200db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);

		HashMap hm_mbRec = new HashMap();
		CustomRow userInfo = null;
		// Gets a fresh UUID only on the number-change path at step 9.3.
		String pk1 = "";// 手机号修改记录主键
		String msg ="";//交易提示信息，一般情况下为“交易成功”；
		try {
			// 前台上送报文字段
			String _jym = up.getValueByKey("_jym", "交易码");
			String mbNumber = up.getValueByKey("MBNumber", "新手机号");
			String mbType = up.getValueByKey("MBType", "手机类型");
			String user_id = up.getValueByKey("UserId", "客户号");
			// Address is trimmed and then passed through SystemUtilEncoding.toISO before it is
			// stored at step 11.
			String address = SystemUtilEncoding.toISO(up.getValueByKey("Address").trim());
			String emp = up.getValueByKey("Emp", "是否员工卡");
			String pay_kind = up.getValueByKey("PayKind", "缴费类型");
			String gyh = up.getValueByKey("gyh", "柜员号");
			// Discount and CardType are parsed at once, so non-numeric text throws
			// NumberFormatException. That exception reaches the generic handler, which replies
			// with the 9001 message.
			double discount = Double.parseDouble(up.getValueByKey("Discount", "收费比例"));
			String khjl = up.getValueByKey("khjl", "客户经理");
			String _jgm = up.getValueByKey("_jgm", "机构码");
			int cardtype = Integer.parseInt(up.getValueByKey("CardType", "卡类型"));
			String cardno = "";
			// CardNumber is read only for authorised cards (cardtype 2) and stays empty otherwise.
			if (cardtype == 2) {
				cardno = up.getValueByKey("CardNumber", "授权卡号");
			}

			// 1、检查交易码
			pubfunc.checkJYM(_jym, JYM);

			// 2、检查客户信息并获取客户原始资料
			userInfo = pubfunc.getUserInfo(user_id);
			String status = userInfo.getColValue("status").toString();
			// new_status is a second copy of the stored status. It is the value written back at
			// step 11, while status takes the flag edits below.
			String new_status = userInfo.getColValue("status").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();
			String idCardType = userInfo.getColValue("idcard_type").toString();
			String idNumType = userInfo.getColValue("idcard_num").toString();
			// 客户原手机号
			hm_user.put("mb_num", userInfo.getColValue("mb_num"));

			// 3、检查身份证黑名单和交易权限
			pubfunc.checkIsBanSign(idCardType, idNumType, _jgm);
			pubfunc.checkTranRights(reg_jgm, _jgm);
			pubfunc.checkUserInfoDAC(user_id);

			// 4、客户状态检查
			pubfunc.checkStatus2(status);
			pubfunc.checkIsPublic(status);

			// 5、检查是否为员工办卡
			if (emp.equals("1")) {
				pubfunc.checkEmpCount(_jgm);
				// Every setCharOfString call from here through step 7 takes new_status as input,
				// so status keeps only the result of the last call made. For cardtype 1 or 2, that
				// is the call at position 8.
				status = pubfunc.setCharOfString(new_status, 4, '1');
			} else if (emp.equals("0")) {
				status = pubfunc.setCharOfString(new_status, 4, '0');
			} else {
				// Any Emp value other than "1" or "0" is rejected with 2008.
				throw new MBException(1, "2008", "", conn);
			}

			// 6、检查缴费类型是否能办理
			pubfunc.checkPayKind(pay_kind, _jgm);
			// A pay_kind outside "0" to "2" that passes checkPayKind leaves status untouched by
			// this block.
			if (pay_kind.equals("0")) {
				status = pubfunc.setCharOfString(new_status, 5, '0');
			} else if (pay_kind.equals("1")) {
				status = pubfunc.setCharOfString(new_status, 5, '1');
			} else if (pay_kind.equals("2")) {
				status = pubfunc.setCharOfString(new_status, 5, '2');
			}
			// 7、检查卡类型
			if (cardtype == 1) {
				// 标准
				status = pubfunc.setCharOfString(new_status, 8, '1');

			} else if (cardtype == 2) {
				// 授权
				status = pubfunc.setCharOfString(new_status, 8, '1');
			} else {
				throw new MBException(1, "2059", "", conn);
			}

			String cor_userid = "";
			if (cardtype == 2) {
				// The authorised card number is looked up as another user's phone number. The
				// checks run in order, so the first failing status position decides which code is
				// thrown, and cardno is passed along as the message detail.
				HashMap hmUser = db.getUserInfoByMbNum(cardno);
				String cor_status = hmUser.get("status").toString();

				if (cor_status.charAt(8) != '1') {// 授权
					throw new MBException(1, "2061", cardno, conn);
				}
				if (cor_status.charAt(0) == '1') {// 已关户
					throw new MBException(1, "2022", cardno, conn);
				}
				if (cor_status.charAt(1) == '1') {// 冻结
					throw new MBException(1, "2038", cardno, conn);
				}
				if (cor_status.charAt(1) == '2') {// 注销
					throw new MBException(1, "2039", cardno, conn);
				}

				// cor_userid stays empty for standard cards and is stored by updateUserInfoBC at
				// step 12.
				cor_userid = hmUser.get("user_id").toString();

			}

			// 8、检查收费比例
			pubfunc.checkDiscount(discount);

			// 9、如果手机号码发生变化
			if (!mbNumber.equals(hm_user.get("mb_num"))) {
				// 9.1、状态位2为'1'时不能变更手机号
				if (status.charAt(2) == '1') {
					throw new MBException(1, "2053", "", conn);
				}

				// 9.2、检查新手机号是否在我行签约
				pubfunc.checkMBNumber(mbNumber);

				// 9.3、登记手机号变更记录表
				pk1 = UuidGenerator.generate();
				hm_mbRec.put("pk1", pk1);
				hm_mbRec.put("user_id", user_id);
				// A null stored number passes the inequality test at step 9 but throws here, so it
				// ends in the generic 9001 reply.
				hm_mbRec.put("old_mbnum", (String) hm_user.get("mb_num").toString());
				hm_mbRec.put("new_mbnum", mbNumber);
				// Date and time are formatted separately, as yyyy-MM-dd and HH:mm:ss.
				hm_mbRec.put("oper_date", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd"));
				hm_mbRec.put("oper_time", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss"));
				hm_mbRec.put("oper_jgm", _jgm);
				hm_mbRec.put("oper_gy1", gyh);
				hm_mbRec.put("oper_gy2", "");

				db.insertFmbChgRec(hm_mbRec);
				hm_mbRec = null;
				
				//更新账户
				db.updateUserAcct(user_id, mbNumber);

				// 9.4、更新功能控制表中的手机号
				db.updateUserCtl(user_id, mbNumber);

				// 9.5、更新短信控制表中的手机号
				db.updateUserCnt(user_id, mbNumber);
				
				// Only standard cards reach this call, and it receives the old number with an
				// empty cor_userid.
				if(cardtype == 1){
					db.updateUserInfoBcUID((String)hm_user.get("mb_num").toString(),cor_userid);
				}
			}
			msg ="交易成功";
			//10、如果用户的状态有变化
			if(new_status.charAt(8)!=status.charAt(8)){
				//状态位2为'1'时不能修改客户资料
				if(status.charAt(2)=='1') throw new MBException(1,"2067","",conn);
				//更新功能控制表中的功能开通状态
				db.updateUserCtlStatus(user_id);
				//增加默认的对公功能开通
				HashMap hm_ctl = new HashMap();
				hm_ctl.put("user_id", user_id);
				hm_ctl.put("mb_num", hm_user.get("mb_num"));
				hm_ctl.put("func_code", "*");//功能编号为"*"号表明所有功能
				hm_ctl.put("status", "0");
				hm_ctl.put("tran_limit", "0.00");
				hm_ctl.put("day_limit", "0.00");
				hm_ctl.put("oper_jgm", _jgm);
				hm_ctl.put("oper_gy1", gyh);
				hm_ctl.put("oper_gy2", "");
				// The control entry uses func_code "*", status "0" and zero limits for both
				// tran_limit and day_limit.
				db.checkUserFuncChange(hm_ctl);
				
				msg ="交易成功,请做对公功能设定交易完成客户资料修改";
				
				//新状态位8不为'1'时需添加默认对公账户
				if (status.charAt(8) != '1'){
					//更新账户状态
					db.updateUserAcctStatus(user_id);
					//增加默认的对公账户
					HashMap hm_acct = new HashMap();
					hm_acct.put("acct_jgm", _jgm);
					hm_acct.put("account", "*");//账户"*"表明是所有账户，默认增加所有账户对公权限
					hm_acct.put("acct_name", "*");
					hm_acct.put("acct_type", "0");
					hm_acct.put("acct_idx", "0");
					hm_acct.put("alias", "");
					hm_acct.put("user_id", user_id);
					hm_acct.put("status", "0");
					hm_acct.put("oper_jgm", _jgm);
					hm_acct.put("oper_gy1", gyh);
					hm_acct.put("oper_gy2", "");
					db.checkUserAcctChange(hm_acct);
				}
				//原状态位8不为'1'时还需做对公账户绑定交易
				if (new_status.charAt(8) != '1'){
					// This text replaces the one set above when the stored status has no '1' at
					// position 8.
					msg ="交易成功,请做对公功能设定交易和对公账户绑定交易完成客户资料修改";
				}
			}
			// 11、更新用户资料表，状态字段沿用原值
			db.updateUserInfo(user_id, mbNumber, mbType, new_status, address);

			// 12、更新用户验证信息
			String auth_code = Global.getUserVerifyID(mbNumber);
			db.updateUserInfoBC(user_id, mbNumber, auth_code, discount, khjl, cor_userid);

			// 13、提交，不需要了，set_autocommit(false)

			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, msg);
			return 0;
		} catch (MBException e) {
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, e.getRespCode() + "");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			return -1;
		}
	}

	/**
	 * Runs one sample request on the inherited conn with auto-commit off, commits afterwards, and
	 * prints the reply.
	 */
	public static void main(String[] args) throws SQLException {
		ywqt993200 test = new ywqt993200();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();

		up.setValue("_jym", "993200");
		up.setValue("gyh", "0123");
		up.setValue("_jgm", "0117");
		up.setValue("UserId", "2009062200000010");
		up.setValue("MBType", "1");
		up.setValue("MBNumber", "13900000000");
		up.setValue("Address", "江苏省南京市江宁区");
		up.setValue("Discount", "0.7");
		up.setValue("Emp", "0");
		up.setValue("PayKind", "1");
		up.setValue("khjl", "0001");
		up.setValue("CardType", "1");
		up.setValue("CardNumber", "13900000000");
		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();

		System.out.println(down.toString());
	}

}
