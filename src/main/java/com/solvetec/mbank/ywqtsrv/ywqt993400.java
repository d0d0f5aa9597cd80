/*
 * Handles request 993400, which sets three function-control entries for one customer. After the
 * request-code, branch-rights, customer-row, public-customer and status checks, it takes a card
 * type from status position 8. For each k from 1 to 3, it reads FuncCode0k, FuncStatus0k,
 * FuncTranLimit0k and FuncDayLimit0k and validates them. Each valid entry is built into a map that
 * goes first to checkUserFuncChange and then to updateUserFunc. After the loop, updateMinDate
 * runs. A failure at slot k leaves the earlier slots' calls already made on the shared conn, with
 * nothing committed inside execute.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Func;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt993400db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

public class ywqt993400 extends iywqtface {

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		String JYM = "993400";
		
		ywqt993400db db = new ywqt993400db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		Func func = new Func(conn);
		GlobalErr ge = new GlobalErr(conn);

		String pk1 = "";// 功能开通表主键
		// cardtype stays 0 when position 8 is neither '1' nor '2', and 0 follows the non-standard
		// branch in the loop.
		int cardtype = 0;
		CustomRow userInfo = null;
		try {
			// 前台上送报文字段
			String _jym = up.getValueByKey("_jym", "交易码");
			String user_id = up.getValueByKey("UserId", "客户ID");
			String gyh = up.getValueByKey("gyh", "柜员号");
			String _jgm = up.getValueByKey("_jgm", "机构码");

			// 1、检查交易码
			pubfunc.checkJYM(_jym, JYM);

			// 2、检查客户信息并获取客户原始资料record
			userInfo = pubfunc.getUserInfo(user_id);
			String status = userInfo.getColValue("status").toString();
			String mb_num = userInfo.getColValue("mb_num").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();

			// 3、检查客户经理机构码和当前交易机构码
			pubfunc.checkTranRights(reg_jgm, _jgm);

			// 4、检查客户资料是否存在,
			pubfunc.checkUserInfoDAC(user_id);

			// 5、如果用户为公客，则不能进行功能和账户交易
			pubfunc.checkIsPublic(status);

			// 6、检查客户状态
			pubfunc.checkStatus2(status);

			if (status.charAt(8) == '1') {
				cardtype = 1;
			} else if (status.charAt(8) == '2') {
				cardtype = 2;
			}

			// 7、获取交易日期和交易截止日期
			String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String valid_date;
			// valid_date is always today's date.
			valid_date = date;

			// 8、循环对每一笔功能开通进行操作
			HashMap hm_ctl = new HashMap();
			for (int k = 1; k <= 3; k++) {
				String funccode = up.getValueByKey("FuncCode0" + k, "功能编号FuncCode0" + k);
				String funcstatus = up.getValueByKey("FuncStatus0" + k, "开通状态FuncStatus0" + k);
				String functranlmt = up.getValueByKey("FuncTranLimit0" + k, "单笔限额FuncTranLimit0" + k);
				String funcdaylmt = up.getValueByKey("FuncDayLimit0" + k, "日限额FuncDayLimit0" + k);
				// An empty status defaults to "0" before it is validated.
				if ("".equals(funcstatus)) {
					funcstatus = "0";
				}
				// 8.1、检查开通状态
				if (!(funcstatus.equals("1") || funcstatus.equals("0"))) {
					throw new MBException(1, "2015", funccode + ":" + funcstatus, conn);
				}
				// 8.2、检查功能号是否属于该机构，已属于银行权限
				pubfunc.checkFuncTypeInfo(_jgm, funccode, Integer.parseInt(status.substring(7, 8)));

				// 8.3、检查限额合法性和合理性
				func.checkTranLimt(funccode, functranlmt, funcdaylmt, "2016");
				// The limit checks run before the code whitelist, so an unlisted code can fail
				// here with 2016 or 2017 before it reaches 2014.
				func.checkBankLimit(funccode, funcdaylmt, _jgm, "2017");

				// 8.4、只允许功能号6130、6200、3220
				if (!(funccode.equals("6130") || funccode.equals("6200") || funccode.equals("3220"))) {
					throw new MBException(1, "2014", funccode, conn);
				}

				// For standard cards, 6200 must be "1", while 3220 and 6130 must be "0". For
				// example, 6200 with status "0" throws 2015 with detail "6200:0". For other card
				// types, only 6200 with status "1" is rejected.
				if (cardtype == 1) {// 标准卡
					if (funccode.equals("6200") && funcstatus.equals("0")) {
						throw new MBException(1, "2015", funccode + ":" + funcstatus, conn);
					} else {
						if (funccode.equals("3220") && funcstatus.equals("1")) {
							throw new MBException(1, "2015", funccode + ":" + funcstatus, conn);
						} else {
							if (funccode.equals("6130") && funcstatus.equals("1")) {
								throw new MBException(1, "2015", funccode + ":" + funcstatus, conn);
							}
						}
					}
				}else{
					if (funccode.equals("6200") && funcstatus.equals("1")) {
						throw new MBException(1, "2015", funccode + ":" + funcstatus, conn);
					} 
				}
				
				// 8.5、生成用户功能控制表主键
				pk1 = UuidGenerator.generate();
				hm_ctl.put("pk1", pk1);
				hm_ctl.put("user_id", user_id);
				hm_ctl.put("mb_num", mb_num);
				hm_ctl.put("func_code", funccode);
				hm_ctl.put("status", funcstatus);
				hm_ctl.put("tran_limit", functranlmt);
				hm_ctl.put("day_limit", funcdaylmt);
				hm_ctl.put("valid_date", valid_date);
				hm_ctl.put("oper_jgm", _jgm);
				hm_ctl.put("oper_gy1", gyh);
				hm_ctl.put("oper_gy2", "");

				// 8.6、检查功能开通记录是否已存在
				db.checkUserFuncChange(hm_ctl);
				// 8.7、更新或添加到用户功能控制表中
				db.updateUserFunc(hm_ctl);

			}

			// 9、更新以后的最早有效时间
			db.updateMinDate(user_id, mb_num);
			// 10、提交，不需要了，set_autocommit(false)

			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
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
	 * The first two sample codes, 6400 and 6500, are outside the accepted list, so this run ends
	 * with an error reply.
	 */
	public static void main(String[] args) throws Exception {
		ywqt993400 test = new ywqt993400();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();

		up.setValue("_jym", "993400");
		up.setValue("gyh", "0001");
		up.setValue("_jgm", "0117");
		up.setValue("UserId", "2009062200000010");

		int i = 1;
		up.setValue("FuncCode0" + i, "6400");
		up.setValue("FuncStatus0" + i, "0");
		up.setValue("FuncDayLimit0" + i, "1000000");
		up.setValue("FuncTranLimit0" + i, "100000");
		i++;

		up.setValue("FuncCode0" + i, "6500");
		up.setValue("FuncStatus0" + i, "1");
		up.setValue("FuncDayLimit0" + i, "1000000");
		up.setValue("FuncTranLimit0" + i, "100000");
		i++;

		up.setValue("FuncCode0" + i, "3220");
		up.setValue("FuncStatus0" + i, "0");
		up.setValue("FuncDayLimit0" + i, "1000000");
		up.setValue("FuncTranLimit0" + i, "100000");
		test.execute(up, down);
		System.out.println(down.toString());
	}
}
