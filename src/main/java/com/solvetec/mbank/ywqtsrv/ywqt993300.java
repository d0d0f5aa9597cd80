/*
 * Handles request 993300, which closes a customer. After the request-code, customer-row,
 * branch-rights and public-customer checks, it inspects the status string to decide whether
 * closing is allowed. It then sets status position 0 to '1', records today's date as the close
 * date, and updates the profile, function-control and account tables in that order through
 * ywqt993300db. Failures become a response code and message on down, and no commit is issued here.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt993300db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

public class ywqt993300 extends iywqtface {

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		String JYM = "993300";
		ywqt993300db db = new ywqt993300db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		try {
			// 前台上送报文字段
			String _jym = up.getValueByKey("_jym", "交易码");
			String user_id = up.getValueByKey("UserId", "客户号");
			String _jgm = up.getValueByKey("_jgm", "机构码");

			// 1、检查交易码
			pubfunc.checkJYM(_jym, JYM);

			// 2、客户资料是否存在
			CustomRow userInfo = pubfunc.getUserInfo(user_id);
			String userStatus = userInfo.getColValue("status").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();

			// 3、检查交易权限
			pubfunc.checkTranRights(reg_jgm, _jgm);
			// 4、检查用户是否为公客
			pubfunc.checkIsPublic(userStatus);

			// Position 0 equal to '1' is rejected with 2022. Position 8 equal to '1' needs
			// db.checkCorUserId to return true, or 2069 is thrown. Position 8 other than '1' or
			// '2' is rejected with 2070.
			if (userStatus.charAt(0) == '1') {
				throw new MBException(1, "2022", "", conn);
			} else if (userStatus.charAt(8) == '1') {
				// 检查对公帐户绑定情况
				if (!(db.checkCorUserId(user_id))) {
					throw new MBException(1, "2069", "", conn);
				}
			} else if (userStatus.charAt(8) != '2') {
				// 状态位8既不是'1'也不是'2'时不能关户
				throw new MBException(1, "2070", "", conn);
			}
			userStatus = pubfunc.setCharOfString(userStatus, 0, '1');

			// The close date is today's date, formatted as yyyy-MM-dd.
			String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");

			HashMap hm_user = new HashMap();
			hm_user.put("user_id", user_id);
			hm_user.put("status", userStatus);
			hm_user.put("close_date", date);
			db.updateUserInfo(hm_user);
			// All three updates run on the shared conn, so the caller's commit applies them
			// together.
			db.upffunc_ctl(user_id);
			db.upfacct_reg(user_id);

			// 5、提交，不需要了，set_autocommit(false)

			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功!");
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
	 * Unlike the sample run above, this one calls setAutoCommit and commit on the instance itself,
	 * and prints only RespCode and RespMsg.
	 */
	public static void main(String[] args) {

		ywqt993300 test = new ywqt993300();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();

		up.setValue("_jym", "993300");
		up.setValue("gyh", "0000");
		up.setValue("_jgm", "0117");
		up.setValue("UserId", "2009062200000007");
		try {
			test.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		test.execute(up, down);
		try {
			test.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(down.getValueByKey("RespCode") + "===" + down.getValueByKey("RespMsg"));
	}

}
