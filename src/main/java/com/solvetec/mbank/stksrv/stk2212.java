/*
 * Handles a bill-payment request from the mobile client. It loads the user by mobile number and
 * runs a chain of status, function-switch, password and version checks, then branches on the bill
 * type field. Type 1 is always refused. Type 2 charges the user's service fee through the bank
 * once the validity date is reached. Any other type only returns a message with a newly allocated
 * bill number and the amount. Type 2 has two near-identical branches chosen by the first two
 * characters of mbs_num, which differ only in the data-access class and the rate sent to the bank;
 * every outcome is written into down as one record holding an append-message field.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.autoManager.autoDb.chargeDb;
import com.solvetec.mbank.autoManager.autoDb.chargeNewDb;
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
import com.solvetec.mbank.stksrv.stksrvdb.stk2212db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 缴费
 */
public class stk2212 extends istkface {
	/**
	 * Returns 0 when a response message was built normally and -1 when either catch block replaced
	 * the response with an error code. The database work runs on the connection field conn, which
	 * this class uses without declaring, so it comes from the superclass.
	 */
	@Override
	public int execute(upMsg up, DownMsg down) {
		String JYM = "2212";
		// The function-switch and payment-type checks use FUNC_CODE, not the transaction code 2212
		// carried by the request.
		String FUNC_CODE = "2210";
		stkPubFunc pubfunc = new stkPubFunc(conn);
		new stk2212db(conn);
		String msg = "";
		CustomRow userInfo = null;
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		String user_id = "";
		String status = "";
		String jgm = "";
		String pay_acctidx = "";
		String pay_pwd = "";
		String strMobile = "";// 手机号码
		int intMobileType;// 操系类型
		String strUpTranCode = "";
		String sSysVersion = "";// 手机版本号
		strMobile = up.getMobileNumber();
		intMobileType = up.getMobileType();
		strUpTranCode = up.getTranCode();

		// The response echoes the request's transaction code, mobile number and type with response
		// code 0; only the catch blocks overwrite that code.
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		try {
			// 获取账户信息
			userInfo = pubfunc.getUserInfo(strMobile);

			// Every column read here is converted with toString, so a null column raises an
			// exception that the generic catch turns into response code 9 with error 9000.
			user_id = userInfo.getColValue("user_id").toString();
			status = userInfo.getColValue("status").toString();
			jgm = userInfo.getColValue("reg_jgm").toString();
			// mbs_num is kept for the type 2 branch, which selects its charging path from the
			// first two characters.
			String mbs_num=userInfo.getColValue("mbs_num").toString();

			// 检查
			pubfunc.checkstatus2(status);
			// 二代卡不允许操作银行卡类极速支付
			pubfunc.checkUserInfoDac(user_id);
			// 如果架构码+手机号吗登录被禁止，则不能作银行卡类极速支付操作
			pubfunc.checkIsProhibitTran(strMobile, jgm);
			// 系统级 是否开通了指定功能
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			// 机构 是否开通了指定功能
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, jgm);
			// 银行 此功能是否关闭
			pubfunc.checkIsBankOff(FUNC_CODE, jgm);
			// 用户级 是否关闭了指定功能
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, jgm);

			/************************** 通讯字段项 **************************************/
			String sBillType = up.getFieldItem(tags.TAG_BILLTYPE, "缴费种类编号").getFieldValue().trim();
			up.getFieldItem(tags.TAG_BILLAREANO, "缴费地区编号").getFieldValue();
			up.getFieldItem(tags.TAG_BILLCONTRACTNO, "缴费用户编号").getFieldValue();
			pay_acctidx = up.getFieldItem(tags.TAG_PAYACTIDX, "关联账户序号").getFieldValue();
			// The amount arrives in fen and is converted to yuan, e.g. "26000" becomes 260.0; a
			// non-numeric value throws NumberFormatException and ends in response code 9.
			double tran_amt = (Double.parseDouble(up.getFieldItem(tags.TAG_TRANAMT, "交易金额").getFieldValue())) / 100.00;// 交易金额(页面请求来的金额单位为分)
			pay_pwd = up.getFieldItem(tags.TAG_PAYPWD, "支付密码").getFieldValue();// 加密的支付密码
			sSysVersion = up.getFieldItem(tags.TAG_SYSVERSION, "应用版本号").getFieldValue().trim();// 应用模块版本号
			/************************** 通讯字段项 **************************************/

			// 检查支付密码错误次数
			// 检查卡密码锁死 以及 用户密码是否正确
			pubfunc.checkPayPwd(userInfo, pay_pwd);

			// 版本检查
			pubfunc.checkVersion(2, strMobile, sSysVersion, intMobileType + "", jgm);

			// 判断缴费类型是否开通
			pubfunc.checkCtlIsOpen(user_id, FUNC_CODE);

			// 获取本次交易的付款方账号信息
			String bill_no = g.getReckoningID();
			// Committing right after allocation makes the ID durable before the charge flow below
			// starts its own commits and rollbacks.
			conn.commit();
			HashMap hm_userAcct = new HashMap();
			hm_userAcct = pubfunc.getUserAcct(pay_acctidx, userInfo.getColValue("user_id").toString());

			// Bill type is compared after trim, so " 2" still selects the service-fee branch.
			if (sBillType.equals("1")) {// 支付宝
				throw new MBException(1, "", "支付宝交易请先做系统管理下的缴费种类更新,如更新仍失败则联系客服", conn);
			} else if(sBillType.equals("2")){//全闪付
				String validDate =userInfo.getColValue("valid_date").toString();
				// today uses the same yyyy-MM-dd pattern as the stored valid_date so the two can
				// be compared.
				String today=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
				// mbs_num needs at least two characters; a shorter value throws and is reported
				// through the generic catch.
				String newOrOld=mbs_num.substring(0, 2);
				// A negative comparison result means no fee is due: no database change is made and
				// the message simply reports that the validity period still holds.
				if(CalendarUtil.compareDate(today, validDate, "yyyy-MM-dd")<0){
					msg = "仍然在有效期内，不需要缴纳服务费。";
				}else if(newOrOld.equals("16")){
					LogUtil.log("==================如果是16开头的卡片==========================");

					String userId = "";// 用户id
					String sJgm = "";// 机构码
					String valid_date = "";// 更新的有效期
					String billNo = "";// 账单编号
					String acct = "";// 账号
					String actIdx = "0";// 账户序号
					String reg_date = "";// 注册日期
					String mbNum = "";// 手机号码
					String tran_code = "";// 扣费方式
					String old_jgm = "";// 旧机构码
					String reg_jgm = "";// 注册机构码
					double fftmoney = 0.00;// 会出现的费用(月)
					double money = 0.00;// 下次扣款金额
					boolean flag = false;
					int result = 0;// 0.交易成功，1.补丁，2.白名单扣款失败
					int connect = 0;// 0.交易成功，1.交易失败，2、3.连接超时，9.交易可疑，主动查询，确定交易状态
					int count = 0;// 记录数
					HashMap hm_charge = new HashMap();
					CustomRow crUser = null;
					CustomRow crAcct = null;
					BankUpMsg bank_up = null;
					BankDownMsg bank_down = null;
					ConnectToBank connectBank = null;
					chargeDb db = new chargeDb();
					// Auto-commit is switched off so the writes below take effect only at the
					// explicit commits or are undone by rollback.
					conn.setAutoCommit(false);
					userId = user_id;
					// The discount month is read before the charge figures because AllInOne takes
					// it as an input.
					String DiscountMonth=db.getDiscountMonth(userId);
					// 得到用户的信息
					sJgm = userInfo.getColValue("jgm").toString();
					reg_date = userInfo.getColValue("reg_date").toString();				
					reg_jgm = userInfo.getColValue("reg_jgm").toString();
					mbNum = userInfo.getColValue("mb_num").toString();
					// 获取扣费的情况（金额，类型等信息）
					if (status.charAt(10) == '1') {
						throw new MBException(1, "1801", "", conn);
					}
					// AllInOne must return the keys tran_code, money and fftmoney; a missing key
					// causes a NullPointerException that ends in response code 9.
					hm_charge = db.AllInOne(userId, status, reg_date, today, sJgm,DiscountMonth);
					tran_code = hm_charge.get("tran_code").toString().trim();
					money = Double.parseDouble(hm_charge.get("money").toString()
							.trim());
					fftmoney = Double.parseDouble(hm_charge.get("fftmoney").toString()
							.trim());

					// 交易扣费部分
					if (status.charAt(10) == '0') {
						// Amounts at or below 0.005 are treated as zero, e.g. 0.004 skips the bank
						// call and counts as success.
						if (money > 0.005) {// 分时或者不是零元
							// 获取该用户下的所有账户信息
							List userAcctList = db.getUserAccountInfo(userId);

							// 没有设置扣费账户
							if (userAcctList == null || userAcctList.isEmpty()) {
								// When the user has no charge account, the character at index 8 of
								// status decides: '1' falls back to the accounts of the number
								// returned by getFSNum; any other value fails with code 1079.
								if (!status.substring(8, 9).equals("1")) {
									LogUtil.log("没有找到"
											+ userInfo.getColValue("user_id")
													.toString() + "对应的设置账户", "err");
									throw new MBException(1, "1079", "", conn);
								} else {
									userAcctList = db.getUserAccountInfo(db.getFSNum(userId));// 如果设置了分时账户，则需要判断是否有分时的白名单，如果有则进行扣款，没有的话就跳过
								}
							}

							// result tracks the loop outcome: 0 success, -1 this account failed, 9
							// bank timeout.
							result = 0;
							// 遍历所有银行账户，直至扣款成功
							for (int j = 0; j < userAcctList.size(); j++) {
								// billNo is empty only before the first pass, so from the second
								// account on, the previous attempt's transaction and charge
								// records are deleted and committed before a new bill number is
								// taken.
								if (result == -1 || !billNo.equals("")) {// 若上次循环有异常，则本次循环需要回滚上次插入的数据：charge_trans_info
																			// charge_black_recored
									db.deleteTransInfo(billNo);// 删除
									db.deleteChargeRec(billNo);// 删除
									conn.commit();
								}
								// 获取账户信息
								crAcct = (CustomRow) userAcctList.get(j);
								// Each account attempt gets its own bill number, committed at once
								// so it survives any later rollback.
								billNo = g.getBillInfoID();// 账单编号
								conn.commit();

								// 组装数据，开始扣款
								bank_up = new BankUpMsg();
								bank_down = new BankDownMsg();
								connectBank = new ConnectToBank();
								acct = crAcct.getColValue("ACCOUNT").toString();
								actIdx = crAcct.getColValue("ACCT_IDX")
										.toString();
								// The value 880600 is sent as the bank transaction code field.
								bank_up.setString("_jym", String.valueOf(880600));
								bank_up.setString("PayAcct", acct);
								bank_up.setString("PayAcctName", SystemUtilEncoding.getGBK(crAcct
										.getColValue("ACCT_NAME").toString()));
								bank_up.setString("IdType", userInfo
										.getColValue("idcard_type").toString());
								bank_up.setString("IdNumber", userInfo
										.getColValue("idcard_num").toString());
								// money is formatted with two decimals for the bank, e.g. 12.5
								// becomes "12.50".
								DecimalFormat df = new DecimalFormat("0.00");
								String num = df.format(money);
								bank_up.setString("SrvCharges", num);
								bank_up.setString("BillNo", billNo);
								bank_up.setString("MobileNo", userInfo
										.getColValue("mb_num").toString());
								bank_up.setString("RegJgm", reg_jgm);
								bank_up.setString("rate", "0");

								// 先插入交易数据，再到中心扣款
								msg = "";
								// The transaction record is inserted with state 0 and an empty
								// message before the bank is contacted, so the attempt is stored
								// even if the call never returns.
								db.insertTransInfo(userInfo, acct, money,
										Integer.parseInt(actIdx), billNo, msg,
										today, 0, reg_jgm,fftmoney);

								// 更新用户状态，开始与中心连接，如果更新失败，本次交易结束
								g.updateUserStatus(10, "1", userId);
								conn.commit();

								// 开始扣款
								connect = connectBank.SendToBank(bank_up, bank_down);

								// Connection code 0 with bank RespCode "0" is a successful charge
								// and stops the loop; any other RespCode marks this account failed
								// and moves on to the next one.
								if (connect == 0) {// 扣款成功
									if (bank_down.getString("RespCode").equals(
											"0")) {
										msg = bank_down.getString("RespMsg");
										result = 0;
										break;
									} else {// 银行扣款失败
										msg = bank_down.getString("RespMsg");
										LogUtil.log("中心账务处理失败[" + msg + "]", "err");
										result = -1;
									}
								} else if (connect == 2 || connect == 3) {// 连接超时
									LogUtil.log("中心连接超时", "err");
									result = 9;
									break;
								} else {// 连接失败
									// Code 1 and every other code also mark the account failed and
									// continue, after rolling back through db.
									if (connect == 1) {// 连接失败
										db.rollback();
										msg = "中心连接失败";
										LogUtil.log(msg, "err");
										result = -1;
									} else {// 中心处理错误
										db.rollback();
										msg = "中心处理错误";
										LogUtil.log(msg, "auto");
										result = -1;
									}
								}
							}
						} else {
							msg = "交易成功";
							result = 0;
						}
					} else if (status.charAt(10) == '2') {
						result = 1;
					} else {
						result = 2;
					}

					// Once the bank has charged, the validity date is updated. On failure the
					// changes are rolled back and index 10 of status is set to '2', and the
					// response still returns code 0 with a message asking for the service fee to
					// be collected again. A later request then takes the result 1 path.
					if (result == 0) {
						// 扣款成功
						// 更新用户有效期，出错的话要将之前的修改信息进行回滚
						flag = db.UpdateUserVDate(userInfo.getColValue("user_id")
								.toString(), tran_code, reg_date, today, status,
								reg_jgm);
						if (flag == false) {// 有效期更新失败
							db.rollback();
							g.updateUserStatus(10, "2", userId);// 状态修改：有效期更新失败
							msg = "银行已扣款，但主动更新有效期失败，请重新执行收取服务费或联系银行工作人员";
						} else {
							// 更新本次交易中包含的上次未扣成功的记录
							db.deleteChargeBlack(userId);
							db.deleteChargeUse(userId);
							conn.commit();

							msg = "银行业务系统扣费成功";

							// 取出有效期
							db.updateMinDate(userId,mbNum,tran_code);
							valid_date = db.getValidDate(userId);
							// Only a real charge has transaction and charge records to mark as
							// successful (state 1).
							if (money > 0.005) {// 分时或者不是零元
								// 更新交易信息，额外信息，更新字段add_info
								db.updateTransInfo(billNo, 1, 1);// 更新为扣款成功
								// 更新用户记账情况记录
								db.updateChargeRec(billNo, valid_date, 1, msg);// 更新为扣款成功
							}

							// 更新用户状态
							g.updateUserStatus(10, "0", userId);
						}
					} else if (result == 1) {
						// 只更新有效期即可
						flag = db.UpdateUserVDate(userInfo.getColValue("user_id")
								.toString(), tran_code, reg_date, today, status,
								reg_jgm);
						if (flag == false) {// 有效期更新失败
							db.rollback();
							throw new MBException(1, "1802", "", conn);
						} else {
							// 更新本次交易中包含的上次未扣成功的记录
							db.deleteChargeBlack(userId);
							db.deleteChargeUse(userId);

							msg = "银行业务系统扣费成功";
							// 取出有效期
							db.updateMinDate(userId,mbNum,tran_code);
							valid_date = db.getValidDate(userId);
							if (money > 0.005) {// 分时或者不是零元
								// No bank call happened in this request, so the bill to mark is
								// the user's last one from getLastBillNo.
								billNo = db.getLastBillNo(userId);// 获取账单编号
								// 更新交易信息，额外信息，更新字段add_info
								db.updateTransInfo(billNo, 1, 1);// 更新为扣款成功
								// 更新用户记账情况记录
								db.updateChargeRec(billNo, valid_date, 1, msg);// 更新为扣款成功
							}

							// 更新用户状态
							g.updateUserStatus(10, "0", userId);
						}
					} else if (result == 2) {
						// For any other status flag, only index 10 is reset to '0'; no charge or
						// date change is made.
						g.updateUserStatus(10, "0", userId);
					} else if (result == 9) {// 中心可疑交易，后续通过主动查询来确认
						msg = "银行业务系统扣费超时";
						// The records are marked state 9 and index 10 of status stays '1', so
						// later requests are rejected with 1801 until the bank outcome is settled.
						db.updateTransInfo(billNo, 9);// 更新为交易未知
						// 更新用户记账情况记录
						db.updateChargeRec(billNo, valid_date, 9, msg);// 更新为交易未知
						// 用户的状态则在中心查询的时候进行处理
					} else {
						// Reached when every account failed: the last bill's transaction record is
						// deleted and its charge record set to state 0 with the combined message,
						// e.g. "扣款失败,用户[u1],中心连接失败".
						db.rollback();
						// 所有银行卡账户扣款都失败
						msg = "扣款失败,用户[" + userInfo.getColValue("user_id").toString() + "],"
								+ msg;

						// 删除插入的交易信息，更新用户记账情况记录
						db.deleteTransInfo(billNo);// 删除

						db.updateChargeRec(billNo, today, 0, msg);// 更新为扣款失败

						// 更新用户状态
						g.updateUserStatus(10, "0", userId);
					}
					// The final commit makes the status and record updates of whichever result
					// path ran durable.
					conn.commit();
				}else{
					
					LogUtil.log("==================如果是76开头的卡片==========================");

					String userId = "";// 用户id
					String sJgm = "";// 机构码
					String valid_date = "";// 更新的有效期
					String billNo = "";// 账单编号
					String acct = "";// 账号
					String actIdx = "0";// 账户序号
					String reg_date = "";// 注册日期
					String mbNum = "";// 手机号码
					String tran_code = "";// 扣费方式
					String old_jgm = "";// 旧机构码
					String reg_jgm = "";// 注册机构码
					double fftmoney = 0.00;// 会出现的费用(月)
					double money = 0.00;// 下次扣款金额
					boolean flag = false;
					int result = 0;// 0.交易成功，1.补丁，2.白名单扣款失败
					int connect = 0;// 0.交易成功，1.交易失败，2、3.连接超时，9.交易可疑，主动查询，确定交易状态
					int count = 0;// 记录数
					HashMap hm_charge = new HashMap();
					CustomRow crUser = null;
					CustomRow crAcct = null;
					BankUpMsg bank_up = null;
					BankDownMsg bank_down = null;
					ConnectToBank connectBank = null;
					// chargeNewDb replaces chargeDb here; every step from here to the commit
					// mirrors the "16" branch.
					chargeNewDb db = new chargeNewDb();
					conn.setAutoCommit(false);
					userId = user_id;
					String DiscountMonth=db.getDiscountMonth(userId);
					// 得到用户的信息
					sJgm = userInfo.getColValue("jgm").toString();
					reg_date = userInfo.getColValue("reg_date").toString();				
					reg_jgm = userInfo.getColValue("reg_jgm").toString();
					mbNum = userInfo.getColValue("mb_num").toString();
					// 获取扣费的情况（金额，类型等信息）
					if (status.charAt(10) == '1') {
						throw new MBException(1, "1801", "", conn);
					}
					hm_charge = db.AllInOne(userId, status, reg_date, today, sJgm,DiscountMonth);
					tran_code = hm_charge.get("tran_code").toString().trim();
					money = Double.parseDouble(hm_charge.get("money").toString()
							.trim());
					fftmoney = Double.parseDouble(hm_charge.get("fftmoney").toString()
							.trim());

					// 交易扣费部分
					if (status.charAt(10) == '0') {
						if (money > 0.005) {// 分时或者不是零元
							// 获取该用户下的所有账户信息
							List userAcctList = db.getUserAccountInfo(userId);

							// 没有设置扣费账户
							if (userAcctList == null || userAcctList.isEmpty()) {
								if (!status.substring(8, 9).equals("1")) {
									LogUtil.log("没有找到"
											+ userInfo.getColValue("user_id")
													.toString() + "对应的设置账户", "err");
									throw new MBException(1, "1079", "", conn);
								} else {
									userAcctList = db.getUserAccountInfo(db.getFSNum(userId));// 如果设置了分时账户，则需要判断是否有分时的白名单，如果有则进行扣款，没有的话就跳过
								}
							}

							result = 0;
							// 遍历所有银行账户，直至扣款成功
							for (int j = 0; j < userAcctList.size(); j++) {
								if (result == -1 || !billNo.equals("")) {// 若上次循环有异常，则本次循环需要回滚上次插入的数据：charge_trans_info
																			// charge_black_recored
									db.deleteTransInfo(billNo);// 删除
									db.deleteChargeRec(billNo);// 删除
									conn.commit();
								}
								// 获取账户信息
								crAcct = (CustomRow) userAcctList.get(j);
								billNo = g.getBillInfoID();// 账单编号
								conn.commit();

								// 组装数据，开始扣款
								bank_up = new BankUpMsg();
								bank_down = new BankDownMsg();
								connectBank = new ConnectToBank();
								acct = crAcct.getColValue("ACCOUNT").toString();
								actIdx = crAcct.getColValue("ACCT_IDX")
										.toString();
								bank_up.setString("_jym", String.valueOf(880600));
								bank_up.setString("PayAcct", acct);
								bank_up.setString("PayAcctName", SystemUtilEncoding.getGBK(crAcct
										.getColValue("ACCT_NAME").toString()));
								bank_up.setString("IdType", userInfo
										.getColValue("idcard_type").toString());
								bank_up.setString("IdNumber", userInfo
										.getColValue("idcard_num").toString());
								DecimalFormat df = new DecimalFormat("0.00");
								String num = df.format(money);
								bank_up.setString("SrvCharges", num);
								bank_up.setString("BillNo", billNo);
								bank_up.setString("MobileNo", userInfo
										.getColValue("mb_num").toString());
								bank_up.setString("RegJgm", reg_jgm);
								// The only bank message field that differs from the "16" branch is
								// rate, sent as "0.5" instead of "0".
								bank_up.setString("rate", "0.5");

								// 先插入交易数据，再到中心扣款
								msg = "";
								db.insertTransInfo(userInfo, acct, money,
										Integer.parseInt(actIdx), billNo, msg,
										today, 0, reg_jgm,fftmoney);

								// 更新用户状态，开始与中心连接，如果更新失败，本次交易结束
								g.updateUserStatus(10, "1", userId);
								conn.commit();

								// 开始扣款
								connect = connectBank.SendToBank(bank_up, bank_down);

								if (connect == 0) {// 扣款成功
									if (bank_down.getString("RespCode").equals(
											"0")) {
										msg = bank_down.getString("RespMsg");
										result = 0;
										break;
									} else {// 银行扣款失败
										msg = bank_down.getString("RespMsg");
										LogUtil.log("中心账务处理失败[" + msg + "]", "err");
										result = -1;
									}
								} else if (connect == 2 || connect == 3) {// 连接超时
									LogUtil.log("中心连接超时", "err");
									result = 9;
									break;
								} else {// 连接失败
									if (connect == 1) {// 连接失败
										db.rollback();
										msg = "中心连接失败";
										LogUtil.log(msg, "err");
										result = -1;
									} else {// 中心处理错误
										db.rollback();
										msg = "中心处理错误";
										LogUtil.log(msg, "auto");
										result = -1;
									}
								}
							}
						} else {
							msg = "交易成功";
							result = 0;
						}
					} else if (status.charAt(10) == '2') {
						result = 1;
					} else {
						result = 2;
					}

					// Result handling matches the "16" branch: 0 updates validity and marks bill
					// success, 1 retries validity only, 2 resets status, 9 marks the bill unknown,
					// and -1 records the failure.
					if (result == 0) {
						// 扣款成功
						// 更新用户有效期，出错的话要将之前的修改信息进行回滚
						flag = db.UpdateUserVDate(userInfo.getColValue("user_id")
								.toString(), tran_code, reg_date, today, status,
								reg_jgm);
						if (flag == false) {// 有效期更新失败
							db.rollback();
							g.updateUserStatus(10, "2", userId);// 状态修改：有效期更新失败
							msg = "银行已扣款，但主动更新有效期失败，请重新执行收取服务费或联系银行工作人员";
						} else {
							// 更新本次交易中包含的上次未扣成功的记录
							db.deleteChargeBlack(userId);
							db.deleteChargeUse(userId);
							conn.commit();

							msg = "银行业务系统扣费成功";

							// 取出有效期
							db.updateMinDate(userId,mbNum,tran_code);
							valid_date = db.getValidDate(userId);
							if (money > 0.005) {// 分时或者不是零元
								// 更新交易信息，额外信息，更新字段add_info
								db.updateTransInfo(billNo, 1, 1);// 更新为扣款成功
								// 更新用户记账情况记录
								db.updateChargeRec(billNo, valid_date, 1, msg);// 更新为扣款成功
							}

							// 更新用户状态
							g.updateUserStatus(10, "0", userId);
						}
					} else if (result == 1) {
						// 只更新有效期即可
						flag = db.UpdateUserVDate(userInfo.getColValue("user_id")
								.toString(), tran_code, reg_date, today, status,
								reg_jgm);
						if (flag == false) {// 有效期更新失败
							db.rollback();
							throw new MBException(1, "1802", "", conn);
						} else {
							// 更新本次交易中包含的上次未扣成功的记录
							db.deleteChargeBlack(userId);
							db.deleteChargeUse(userId);

							msg = "银行业务系统扣费成功";
							// 取出有效期
							db.updateMinDate(userId,mbNum,tran_code);
							valid_date = db.getValidDate(userId);
							if (money > 0.005) {// 分时或者不是零元
								billNo = db.getLastBillNo(userId);// 获取账单编号
								// 更新交易信息，额外信息，更新字段add_info
								db.updateTransInfo(billNo, 1, 1);// 更新为扣款成功
								// 更新用户记账情况记录
								db.updateChargeRec(billNo, valid_date, 1, msg);// 更新为扣款成功
							}

							// 更新用户状态
							g.updateUserStatus(10, "0", userId);
						}
					} else if (result == 2) {
						g.updateUserStatus(10, "0", userId);
					} else if (result == 9) {// 中心可疑交易，后续通过主动查询来确认
						msg = "银行业务系统扣费超时";
						db.updateTransInfo(billNo, 9);// 更新为交易未知
						// 更新用户记账情况记录
						db.updateChargeRec(billNo, valid_date, 9, msg);// 更新为交易未知
						// 用户的状态则在中心查询的时候进行处理
					} else {
						db.rollback();
						// 所有银行卡账户扣款都失败
						msg = "扣款失败,用户[" + userInfo.getColValue("user_id").toString() + "],"
								+ msg;

						// 删除插入的交易信息，更新用户记账情况记录
						db.deleteTransInfo(billNo);// 删除

						db.updateChargeRec(billNo, today, 0, msg);// 更新为扣款失败

						// 更新用户状态
						g.updateUserStatus(10, "0", userId);
					}
					conn.commit();
					
				}
			} else {// 易付通
				// No charge is made for these types; the message reports the bill number allocated
				// earlier and the amount, e.g. amount "26000" gives "交易金额260.0元。".
				msg = "缴费成功:账单号:" + bill_no + ";交易金额" + tran_amt + "元。";

			}

			/**************************** 应答字段项 ****************************/
			RecordItem item = new RecordItem();
			FieldItem field = new FieldItem();
			field.setFieldTag(tags.TAG_APPENDMSG);
			field.setFieldValue(msg);
			item.addFiledItem(field);
			down.addRecordItem(item);
			/**************************** 应答字段项 ****************************/
			return 0;

		} catch (MBException ex) {
			// Records added earlier are cleared so the error response holds only the exception's
			// code and message.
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
			// Any other exception is reported as response code 9 with the text looked up for error
			// code 9000.
			down.clearAllRecordItems();
			down.setRespCode(9);

			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ge.getErrMsgByCode("9000"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}

	}

	/**
	 * Manual runner: it builds a type 2 request with sample field values, runs execute, commits
	 * the connection and prints every field of the response.
	 */
	public static void main(String[] args) throws SQLException {
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk2212 test = new stk2212();

		up.setMobileNumber("13900000000");
		up.setMobileType(1);
		up.setTranCode("2212");
		up.setPk1("pk11111111111");

		// Auto-commit is turned off here as well, so nothing that execute leaves uncommitted takes
		// effect before the commit that follows it.
		test.conn.setAutoCommit(false);

		FieldItem item1 = new FieldItem();
		item1.setFieldTag(tags.TAG_BILLTYPE);
		item1.setFieldValue("2");

		FieldItem item2 = new FieldItem();
		item2.setFieldTag(tags.TAG_BILLAREANO);
		item2.setFieldValue("1");

		FieldItem item3 = new FieldItem();
		item3.setFieldTag(tags.TAG_PAYPWD);
		item3.setFieldValue("000000");

		FieldItem item4 = new FieldItem();
		item4.setFieldTag(tags.TAG_BILLCONTRACTNO);
		item4.setFieldValue("13900000000");

		FieldItem item5 = new FieldItem();
		item5.setFieldTag(tags.TAG_PAYACTIDX);
		item5.setFieldValue("1");

		FieldItem item6 = new FieldItem();
		item6.setFieldTag(tags.TAG_TRANAMT);
		// TAG_TRANAMT is given in fen, so "26000" stands for 260.00 yuan.
		item6.setFieldValue("26000");

		FieldItem item7 = new FieldItem();
		item7.setFieldTag(tags.TAG_SYSVERSION);
		item7.setFieldValue("4");

		up.addFiledItem(item1);
		up.addFiledItem(item2);
		up.addFiledItem(item3);
		up.addFiledItem(item4);
		up.addFiledItem(item5);
		up.addFiledItem(item6);
		up.addFiledItem(item7);

		test.execute(up, down);
		// Committing after execute persists whatever the run left uncommitted.
		test.conn.commit();

		// Prints tag, length and value of each field in each response record.
		Vector vc = down.getRecordItems();
		for (int i = 0; i < vc.size(); i++) {
			RecordItem ri = (RecordItem) vc.get(i);
			Vector vcx = ri.getFiledItems();
			for (int ix = 0; ix < vcx.size(); ix++) {
				FieldItem fi = (FieldItem) vcx.get(ix);
				System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");
				System.out
						.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
			}
		}

	}

}
