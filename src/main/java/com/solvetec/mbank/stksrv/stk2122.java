/*
 * Handles transaction 2122 for a mobile user. It checks the user, the institution and function
 * code 2210, then reads the bill fields from the upstream message. For bill type "1" it stores a
 * platform bill, commits it, asks the bill platform for a fee rate and updates the bill with the
 * answer. Every helper shares the inherited connection conn, which is committed twice mid-flow.
 * Success returns one record holding the bill number and a message; any exception empties the
 * records and sets a response code instead.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bill.BillDownMsg;
import com.solvetec.mbank.bill.BillUpMsg;
import com.solvetec.mbank.bill.ConnectToBill;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk2122db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

public class stk2122 extends istkface {
	/**
	 * Returns 0 on success and -1 from either catch block. The response code in down tells the
	 * terminal which case happened.
	 */
	@Override
	public int execute(upMsg up, DownMsg down) {

		String JYM = "2122";
		// The same function code feeds every system, institution, user and maintenance check
		// below.
		String FUNC_CODE = "2210";// 对应表中的 FUNC_CODE
		stkPubFunc pubfunc = new stkPubFunc(conn);// 初始化公共类
		stk2122db stkdb = new stk2122db(conn);
		String msg = "";

		CustomRow userInfo = null;
		HashMap hm_userAcct = new HashMap();
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		// Preset to 0 and changed only by the catch blocks, so a normal return always reports 0.
		down.setRespCode(0);
		try {
			// 1、判断用户是否存在，并判断状态是否正常
			userInfo = pubfunc.getUserInfo(strMobile);
			// A null column value here throws a NullPointerException, which the generic catch
			// turns into response code 9.
			String user_id = ((userInfo.getColValue("user_id")).toString());
			String status = ((userInfo.getColValue("status")).toString());
			String jgm = ((userInfo.getColValue("reg_jgm")).toString());
			// 用户机构码须存在
			userInfo.getColValue("jgm").toString();
//            判断用户状态;
			pubfunc.checkstatus2(status);
//			判断用户信息档案是否正常
			pubfunc.checkUserInfoDac(user_id);
//			判断是否被冻结
			pubfunc.checkIsProhibitTran(strMobile, jgm);
			// 2、检查系统是否允许交易
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);

			// 3、检查机构操作类型是否被允许
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, jgm);
			// 4、检查机构是否暂停该功能
			pubfunc.checkIsBankOff(FUNC_CODE, jgm);
			// 5、检查用户是否暂停该功能;根据用户编号，功能编号
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, jgm);

			// 6、获取报文上送的数据
			String sBillType = up.getFieldItem(tags.TAG_BILLTYPE, "缴费种类编号")
					.getFieldValue().trim();
			String sBillAreaNo = up.getFieldItem(tags.TAG_BILLAREANO, "缴费地区编号")
					.getFieldValue();
			String sBillContractNO = up.getFieldItem(tags.TAG_BILLCONTRACTNO,
					"缴费用户编号").getFieldValue();
			String pay_acctidx = up.getFieldItem(tags.TAG_PAYACTIDX, "关联账户序号")
					.getFieldValue();
			// The amount arrives in hundredths and is parsed as a double, so "40000" becomes
			// 400.0. Text that is not a number falls through to the generic catch.
			double tran_amt=Double.parseDouble(up.getFieldItem(tags.TAG_TRANAMT, "交易金额").getFieldValue())/100;
			String sysVersion = up.getFieldItem(tags.TAG_SYSVERSION, "应用版本号")
					.getFieldValue().trim();
			pubfunc
					.checkVersion(2, strMobile, sysVersion, intMobileType + "",
							jgm);
			// 检查该操作是否被平台维护暂停
			pubfunc.checkCtlIsOpen(user_id, FUNC_CODE);
			// 执行判定
			// 如果缴费种类=1

			String bill_no = g.getReckoningID();// 平台帐单编号

			// Work done so far on conn, including the bill number lookup, is committed here. It
			// stays stored even if a later step fails.
			conn.commit();

			// Resolves the paying account from the request's account index and the user id. The
			// map is later read for "account" and "acct_name".
			hm_userAcct = pubfunc.getUserAcct(pay_acctidx, ((userInfo
					.getColValue("user_id")).toString()));

			// Any other bill type skips the bill and the rate query. It still returns the
			// generated bill_no, with an empty message.
			if (sBillType.equals("1")) {
				String phone = "";

				HashMap FBILL_PLATF_INFO = new HashMap();
				FBILL_PLATF_INFO.put("pk1", UuidGenerator.generate()); // 流水id
				FBILL_PLATF_INFO.put("BILL_NO", bill_no);
				FBILL_PLATF_INFO.put("PLATFBILL_NO", "");
				FBILL_PLATF_INFO.put("PAY_BILL_NO", sBillContractNO); // 付款单号
				FBILL_PLATF_INFO.put("Initiator", "1");
				FBILL_PLATF_INFO.put("BILL_TYPE", "1");

				String BILL_NOTE = "";// 备注
				String ywtype = "";
				String CREATOR;// 创建人
				String PAYER;// 付款人
				String RECIPIENT;// 收款人
				// Area "1" pays by transaction number with the caller's own mobile behind prefix
				// 11211. Any other area buys a recharge code with prefix 11299, after stkdb checks
				// the entered number against the caller's mobile.
				if (sBillAreaNo.equals("1")) {// 交易号付款
					ywtype = "13204";
					CREATOR = "11211" + strMobile;
					PAYER = "11211" + strMobile;
					RECIPIENT = "13204" + sBillContractNO;
					BILL_NOTE = "交易号付款:" + sBillContractNO;
					phone = strMobile;

				} else {
					// 购买充值码
					ywtype = "14204";
					// 检测填写的手机号和关联账户的手机号是否相同，不同不给充值
					stkdb.checkMyMobile(strMobile, sBillContractNO);

					CREATOR = "11299" + strMobile;
					PAYER = "11299" + strMobile;
					RECIPIENT = "14204" + sBillContractNO;
					BILL_NOTE = "购买充值码:" + sBillContractNO;
					phone = sBillContractNO;
				}
				FBILL_PLATF_INFO.put("CREATOR", CREATOR);
				FBILL_PLATF_INFO.put("PAYER", PAYER);
				FBILL_PLATF_INFO.put("RECIPIENT", RECIPIENT);
				FBILL_PLATF_INFO.put("PAY_TYPE", "1");
				FBILL_PLATF_INFO.put("CURRENCY_TYPE", "1");
				// String concatenation of the double stores "400.0" for the 40000 example, not the
				// raw hundredths.
				FBILL_PLATF_INFO.put("TRAN_AMT", tran_amt+"");
				FBILL_PLATF_INFO.put("CHAEGE", "0");
				FBILL_PLATF_INFO.put("PAY_STATUS", "0");// 0 未支付

				// The date and time come from separate clock reads. VALID_DATE reuses the creation
				// date.
				String tran_date = CalendarUtil.getDate_d(new Long(
						System.currentTimeMillis()), "yyyy-MM-dd");
				String tran_time = CalendarUtil.getDate_d(new Long(
						System.currentTimeMillis()), "HH:mm:ss");

				FBILL_PLATF_INFO.put("CREATE_DATE", tran_date);
				FBILL_PLATF_INFO.put("CREATE_TIME", tran_time);
				FBILL_PLATF_INFO.put("VALID_DATE", tran_date);
				// The note is converted with toISO before storage, while the account name sent to
				// the platform below goes through getGBK.
				FBILL_PLATF_INFO.put("BILL_NOTE", SystemUtilEncoding
						.toISO(BILL_NOTE));

				String ratetype = g.getSysParaByString("paycustomer");// 费率规则编号

				FBILL_PLATF_INFO.put("Reserve1", ratetype);

				// 保存支付账号、账户名称和机构编号
				FBILL_PLATF_INFO.put("Reserve2", hm_userAcct.get("account")
						.toString());
				FBILL_PLATF_INFO.put("Reserve3", hm_userAcct.get("acct_name")
						.toString());
				FBILL_PLATF_INFO.put("REG_JGM", jgm);

				stkdb.insertFBILL_PLATF_INFO2122(FBILL_PLATF_INFO);

				// The bill row is committed with PAY_STATUS 0 before the remote call, so it stays
				// stored whatever the platform answers.
				commit();

				// 通过账单平台查询费率

				ConnectToBill ConnectToBill1 = new ConnectToBill();
				BillUpMsg upmsg = new BillUpMsg();
				BillDownMsg downmsg = new BillDownMsg();

				// Header fields describe the envelope. The colon-suffixed keys carry the command,
				// business type, rate rule number and amount for the rate query.
				upmsg.setString("signMethod", "RSA");
				upmsg.setString("from", PAYER + "<"
						+ SystemUtilEncoding.getGBK(hm_userAcct.get(
								"acct_name").toString()) + "名下账号"
						+ hm_userAcct.get("account").toString() + ">");
				upmsg.setString("to", "10201<账单平台>");
				upmsg.setString("type", "request");
				upmsg.setString("id", bill_no);// 这里记录的是平台的单号
				upmsg.setString("contentType", "keyvalue");
				upmsg.setString("keepliver", "null");
				upmsg.setString("contentCharset", "gb2312");
				upmsg.setString("content:", "");
				upmsg.setString("命令:", "支付宝/查询费率");
				upmsg.setString("业务类型:", ywtype);

				upmsg.setString("费率规则编号:", ratetype);

				upmsg.setString("金额:", tran_amt+"");

				// The send result and downmsg are handed with bill_no to checkBankRespStatusBy2122
				// before any reply field is read.
				int iToBank = ConnectToBill1.SendToBill(upmsg, downmsg);

				// 检查账单平台返回状态
				pubfunc
						.checkBankRespStatusBy2122(bill_no, downmsg, iToBank);

				// 根据操作结果更新帐单状态
				int PAY_STATUS = 0;

				// On result "0" the bill keeps status 0 and the message quotes the fee from "费率:".
				// Any other result sets status 2 and returns the platform's error description as
				// the message.
				if (downmsg.getString("操作结果:").equals("0")) {

					PAY_STATUS = 0;
					pubfunc.updateFBILL_PLATF_INFO1(downmsg, PAY_STATUS, bill_no);
					msg = "支付宝交易处理账单号" + bill_no + "，交易金额：" + tran_amt
							+ ",如果交易成功将收取手续费：" + downmsg.getString("费率:");
				} else {
					PAY_STATUS = 2;
					pubfunc.updateFBILL_PLATF_INFO1(downmsg, PAY_STATUS, bill_no);
					msg = downmsg.getString("错误描述:");
				}

			}
			// 返回帐单编号及附加信息给终端
			RecordItem item = new RecordItem();
			FieldItem field_billno = new FieldItem();
			field_billno.setFieldTag(tags.TAG_BILLNO);
			field_billno.setFieldValue(bill_no);
			FieldItem field_msg = new FieldItem();
			field_msg.setFieldTag(tags.TAG_APPENDMSG);
			field_msg.setFieldValue(msg);
			item.addFiledItem(field_billno);
			item.addFiledItem(field_msg);
			down.addRecordItem(item);
			return 0;
		} catch (MBException ex) {
			// Earlier records are discarded so the terminal sees only the error record. It carries
			// the exception's own response code and message.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
		} catch (Exception e) {
			down.clearAllRecordItems();
			// Any other failure, including parse errors and NullPointerExceptions, reports code 9
			// with the text registered for error "9000".
			down.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败:" + ge.getErrMsgByCode("9000"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}

	/**
	 * Runs a manual request: bill type 1, area "2" so the recharge-code branch is taken, and
	 * amount 40000, which becomes 400.0. Auto-commit is turned off first; afterwards it commits
	 * and prints each returned field's tag, length and value.
	 */
	public static void main(String ars[]) throws SQLException {
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk2122 test = new stk2122();
		// 设置测试数据
		up.setMobileNumber("13900000000");
		up.setMobileType(3);
		up.setTranCode("2122");
		up.setPk1("pk11111111111");
		test.conn.setAutoCommit(false);

		FieldItem item1 = new FieldItem();
		item1.setFieldTag(tags.TAG_BILLTYPE);// 缴费种类编号
		item1.setFieldValue("1");
		FieldItem item2 = new FieldItem();
		item2.setFieldTag(tags.TAG_BILLAREANO);// 缴费地区编号
		item2.setFieldValue("2");
		FieldItem item3 = new FieldItem();
		item3.setFieldTag(tags.TAG_BILLCONTRACTNO);// 缴费用户编号
		item3.setFieldValue("13900000000");
		FieldItem item4 = new FieldItem();
		item4.setFieldTag(tags.TAG_PAYACTIDX);// 关联账户序号
		item4.setFieldValue("1");
		FieldItem item5 = new FieldItem();
		item5.setFieldTag(tags.TAG_TRANAMT);// 交易金额
		item5.setFieldValue("40000");
		FieldItem item6 = new FieldItem();
		item6.setFieldTag(tags.TAG_SYSVERSION);// 版本号
		item6.setFieldValue("4");

		up.addFiledItem(item1);
		up.addFiledItem(item2);
		up.addFiledItem(item3);
		up.addFiledItem(item4);
		up.addFiledItem(item5);
		up.addFiledItem(item6);
		test.execute(up, down);
		test.conn.commit();
		Vector vc = down.getRecordItems();
		for (int i = 0; i < vc.size(); i++) {
			RecordItem ri = (RecordItem) vc.get(i);
			Vector vcx = ri.getFiledItems();
			for (int ix = 0; ix < vcx.size(); ix++) {
				FieldItem fi = (FieldItem) vcx.get(ix);
				System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");
				System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
			}
		}
	}
}
