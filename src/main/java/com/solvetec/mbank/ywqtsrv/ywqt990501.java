/*
 * Looks up one customer by mobile number and returns that customer's function list to a teller.
 * After the transaction-code, query-rights, in-progress and status checks, it sends user id and
 * name, FuncNum, and a LIST built in three parts. The first part holds functions the user already
 * has, with their stored status and limits. The second holds organization functions the user
 * lacks, each sent with status 0 and zero limits, and the last is a synthetic SMS notice entry
 * 2000 read from the status string. Errors return a response code and message with blank user
 * fields and -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990501db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 查询特定用户功能信息
 */
public class ywqt990501 extends iywqtface {

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {

		String JYM = "990501"; 

		ywqt990501db db = new ywqt990501db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		HashMap hm_userInfo = new HashMap();
		int funcNum = 0;
		CustomRow cr = null;

		try {
			String _jym = up.getValueByKey("_jym", "交易码");
			String mbNumber = up.getValueByKey("MBNumber", "手机号");
			String _jgm = up.getValueByKey("_jgm", "柜员所在机构码");

			// 检查交易码
			pubfunc.checkJYM(_jym, JYM);
			// 获取用户信息
			hm_userInfo = db.getUserInfo(mbNumber);
			// HashMap.get returns null for a missing key, so toString then throws
			// NullPointerException and the generic catch answers with 9001.
			String userId = hm_userInfo.get("user_id").toString();
			
			// 查询用户是否有权限查询用户信息
			pubfunc.checkQueryRights(hm_userInfo.get("reg_jgm").toString(),
					_jgm);
			// 检查用户是否在进行（注册/注销/密码修改/修改功能/修改小额）业务
			pubfunc.checkUserInfoDAC(userId);
			// status is used twice: by checkStatus2 and, at the end, as the source of the SMS
			// notice flag.
			String status = hm_userInfo.get("status").toString();// 状态码
			// 检查用户状态 注销/初始化
			pubfunc.checkStatus2(status);

			// 返回字段
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
			down.setValue("UserId", hm_userInfo.get("user_id").toString());
			down.setValue("UserName", SystemUtilEncoding.getGBK(hm_userInfo.get("user_name")
					.toString()));

			// 获取功能总数
			funcNum = db.getFuncTypeCnt(_jgm,1, userId);
			Vector vectorDown = new Vector(); // 功能信息列表
			// 功能总数包含短信通知
			down.setValue("FuncNum", (funcNum + 1) + "");

			// 用户已开通交易
			List listFuncUser = db.getFuncTypeInfo(userId);
			if (listFuncUser != null && listFuncUser.size() != 0) {
				for (int i = 0; i < listFuncUser.size(); i++) {
					cr = (CustomRow) listFuncUser.get(i);

					subNode snDown = new subNode();
					snDown.setString("FuncCode", cr.getColValue("tran_code")
							.toString());
					// Names of opened functions come from a separate lookup by tran_code and skip
					// getGBK, unlike the cnname column used for unopened ones.
					snDown.setString("FuncName", db.getFfuncCodeCnname(cr
							.getColValue("tran_code").toString()));
					snDown.setString("FuncStatus", cr.getColValue("status")
							.toString());
					snDown.setString("FuncTranLimit", cr.getColValue(
							"tran_limit").toString());
					snDown.setString("FuncDayLimit", cr.getColValue("day_limit")
							.toString());
					vectorDown.add(snDown);
				}
			}

			// 用户未开通交易
			List listFuncJgm = db.getFuncTypeInfo(_jgm,1, userId);
			if (listFuncJgm != null && listFuncJgm.size() != 0) {
				for (int i = 0; i < listFuncJgm.size(); i++) {
					cr = (CustomRow) listFuncJgm.get(i);

					subNode snDown = new subNode();
					snDown.setString("FuncCode", cr.getColValue("tran_code")
							.toString());
					snDown.setString("FuncName", SystemUtilEncoding.getGBK(cr.getColValue(
							"cnname").toString()));
					snDown.setString("FuncStatus", "0");
					snDown.setString("FuncTranLimit", "0");// 功能单笔交易上限
					snDown.setString("FuncDayLimit", "0");// 功能日累计交易上限
					vectorDown.add(snDown);
				}
			}

			// 增加短信通知
			subNode snDown = new subNode();
			snDown.setString("FuncCode", "2000");// 2000 短信通知
			snDown.setString("FuncName", "短信通知");// 2000 短信通知
			// charAt(9) reads the tenth character, the same index 990500 writes for code 2000. A
			// status shorter than ten characters throws StringIndexOutOfBoundsException, which is
			// answered with 9001.
			snDown.setString("FuncStatus", status.charAt(9) + "");// 状态码第9位为短信通知状态
			snDown.setString("FuncTranLimit", "0");
			snDown.setString("FuncDayLimit", "0");
			vectorDown.add(snDown);

			down.setVector("LIST", vectorDown);

			return 0;

		} catch (MBException e) {
			// The error path blanks UserId and UserName, sends FuncNum "0" and sets no LIST.
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode,
					e.getRespCode() + "");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			down.setValue("UserId", "");
			down.setValue("UserName", "");
			down.setValue("FuncNum", "0");

			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			down.setValue("UserId", "");
			down.setValue("UserName", "");
			down.setValue("FuncNum", "0");

			return -1;
		}
	}

	/**
	 * Manual run for one mobile number that prints the response; gyh is set, but execute never
	 * reads it.
	 */
	public static void main(String[] args) {

		ywqt990501 test = new ywqt990501();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();

		up.setValue("_jym", "990501");
		up.setValue("gyh", "0000");
		up.setValue("MBNumber", "13800000000");
		up.setValue("_jgm", "32012101");
		test.execute(up, down);

		System.out.println(down.toString());
	}

}
