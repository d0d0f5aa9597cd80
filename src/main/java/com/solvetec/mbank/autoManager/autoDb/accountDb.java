/*
 * Reconciles unchecked transaction rows in ftrans_info (chk_status = 0) with the business backend
 * and writes the outcome back. Callers count or page through pending rows for a set of transaction
 * codes, then pass each row with a result code to doAction. doAction updates ftrans_info and,
 * depending on tran_code and the row's status, related bill, charge, loan or push-down tables.
 * Single-statement updates go through UpdateData, and doAction returns its final update flag plus
 * a message. The Global helper is built from the same connection at construction and rewrites a
 * user status position for some codes.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;

import java.util.ArrayList;
import java.util.List;

public class accountDb extends BaseDatabase {
	/**
	 * Created once per instance from this object's connection; updateBillNoStatus and the 2210
	 * branch of doAction use it to set position 10 of a user's status.
	 */
	Global global = new Global(this.getConnection());

	/**
	 * 功能：统计未对账的交易流水数量
	 * 
	 * @param tranCode
	 * @return
	 * @throws Exception
	 */
	public int getTransInfoCT(String tranCode) throws Exception {

		int Count = 0;
		// tranCode is inserted unquoted inside IN (...), so the caller must pass it already
		// formatted as the contents of an SQL IN list; only rows not yet reconciled (chk_status =
		// 0) are counted.
		String strSql = "SELECT count(*) as c FROM ftrans_info " + "WHERE tran_code IN (" + tranCode + ") "
				+ "AND chk_status = 0 ";

		try {
			CustomRow cr = executeQueryByPK(strSql, this.getConnection());
			Count = Integer.parseInt(cr.getColValue("c").toString().trim());
		} catch (Exception e) {
			// Any failure, such as a query error, a missing row or a non-numeric value, yields 0,
			// so callers cannot tell an error from an empty result.
			Count = 0;
		}
		return Count;
	}

	/**
	 * 功能：获取未对账的交易流水
	 * 
	 * @param tranCode
	 * @param num
	 * @param bill_no
	 * @return
	 * @throws Exception
	 */
	public List getTransInfo(String tranCode, int num, String bill_no) throws Exception {
		List traninfo = null;
		String strSql = "";
		// bill_no must be non-null because equals is called on it. An empty value fetches from the
		// start; otherwise only rows with a larger bill_no are returned. Because results are
		// ordered by bill_no first, passing the last bill_no of one page continues with the next
		// page.
		if (bill_no.equals("")) {
			strSql = "SELECT * FROM ftrans_info " + "WHERE tran_code IN (" + tranCode + ") " + "AND chk_status = 0 "
					+ "ORDER BY bill_no,tran_code,tran_date,tran_time";
		} else {
			strSql = "SELECT * FROM ftrans_info " + "WHERE tran_code IN (" + tranCode + ") " + "AND chk_status = 0 "
					+ "AND bill_no > '" + escapeLiteral(bill_no) + "' " + "ORDER BY bill_no,tran_code,tran_date,tran_time";
		}
		try {
			// num is passed to executeQueryByList with the query. On failure null is returned, not
			// an empty list, so callers must check for null.
			traninfo = executeQueryByList(strSql, num, this.getConnection());
		} catch (Exception e) {
			traninfo = null;
		}

		return traninfo;
	}

	/**
	 * 功能：帐务对账之后返回交易流水的信息
	 * 
	 * @param result
	 *            对账结果，1: 查找流水成功 2: 查找流水成功但交易状态未知
	 * @param Traninfo
	 * @return
	 * @throws MBException
	 */
	public List doAction(int result, CustomRow Traninfo) throws MBException, Exception {
		String msg = "";
		String strSql = "";
		boolean flag = false;
		boolean chargeFlag = true;
		String chargeMsg = "";
		String billNo = Traninfo.getColValue("bill_no").toString();
		String corBillNo = Traninfo.getColValue("cor_billno").toString();
		String sStatus = Traninfo.getColValue("status").toString();
		String Code = Traninfo.getColValue("tran_code").toString();

		// Result 0 handling. If the row's status is 0 or 9, it becomes status 8 and is marked
		// checked; any other status is only marked checked. For code 8888, the fcharge_rec record
		// is also marked failed.
		if (result == 0) {
			// updateBillNoStatus runs with result 0, which sets user status position 10 to "0"
			// when the status is 0 or 9. A failure of the fcharge_rec update is kept in chargeFlag
			// and chargeMsg so it can be merged in after the other updates.
			if (Code.equals("8888")) {
				msg = updateBillNoStatus(Traninfo, msg, billNo, sStatus, result);
				strSql = " UPDATE fcharge_rec set payresult = 0 ,paynote = '"
						+ SystemUtilEncoding.toISO("银行业务系统扣费失败") + "' where pk1 = '" + escapeLiteral(billNo) + "'";
				flag = UpdateData(strSql);
				if (!flag) {
					chargeFlag = false;
					chargeMsg = ",更新服务费收费流水状态失败.";
				}
			}

			// 本地调账才处理
			if (sStatus.equals("0") || sStatus.equals("9")) {
				msg = "对账成功，(" + billNo + ")";
				strSql = "UPDATE ftrans_info SET status = 8, chk_status = 1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
				flag = UpdateData(strSql);
				if (!flag) {
					msg = new String(msg + ",更新账单状态失败.");
				} else {
					// These follow-up updates run only if the ftrans_info update succeeded. Codes
					// 9001/9002 match the platform bill by bill_no; codes 9003/9004 match it by
					// REFUND_BILL_NO.
					if (Code.equals("9001") || Code.equals("9002")) {
						strSql = "UPDATE FBILL_PLATF_INFO SET PAY_STATUS = 5  WHERE bill_no='" + escapeLiteral(billNo) + "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					} else if (Code.equals("9003") || Code.equals("9004")) {
						strSql = "UPDATE FBILL_PLATF_INFO SET PAY_STATUS = 7  WHERE REFUND_BILL_NO='" + escapeLiteral(billNo) + "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					} else if (Code.equals("3320") || Code.equals("9101")) {
						String Reserve1 = Traninfo.getColValue("Reserve1").toString().trim();
						// For codes 3320/9101, Reserve1 selects the push-down status: 1 gives 6
						// and 2 gives 10. The push-down row is found through cor_billno, not
						// bill_no.
						if (Reserve1.equals("1")) {
							strSql = "UPDATE fbill_push_down SET STATUS = 6  WHERE bill_no='" + escapeLiteral(corBillNo) + "'";
							flag = UpdateData(strSql);
							if (!flag) {
								msg = new String(msg + ",但更新fbill_push_down账单状态失败.");
							}
						} else if (Reserve1.equals("2")) {
							strSql = "UPDATE fbill_push_down SET STATUS = 10  WHERE bill_no='" + escapeLiteral(corBillNo) + "'";
							flag = UpdateData(strSql);
							if (!flag) {
								msg = new String(msg + ",但更新fbill_push_down账单状态失败.");
							}
						}
					}
				}
			} else {
				if (sStatus.equals("1")) {
					msg = new String("帐单(" + billNo + ")系统标志已支付，但业务后台未能找到对应账户流水，请核查");
				}
				// 非本地对账成功，更新帐单的chk_status状态，确保续对账的语句不重复处理
				strSql = "UPDATE ftrans_info SET chk_status = 1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
				flag = UpdateData(strSql);
				if (!flag) {
					msg = new String(msg + ",更新账单状态失败.");
				}
			}
			// flag holds only the latest ftrans_info-related update. It is ANDed with the charge
			// result, so for example a successful ftrans_info update with a failed fcharge_rec
			// update reports false.
			flag = flag && chargeFlag;
			msg = msg + chargeMsg;

		} else if (result == 1) {
			// Result 1 handling follows one pattern. A status other than 0/9 only sets chk_status
			// = 1. A status of 0/9 sets status = 1 and chk_status = 1, then applies the
			// code-specific update to the linked record. For 3320/9101, the first case also checks
			// the cor_billno row.
			if (Code.equals("3320") || Code.equals("9101")) {
				if (!sStatus.equals("0") && !sStatus.equals("9")) {
					msg = new String("(" + billNo + ")对账成功，chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "' or bill_no='"
							+ escapeLiteral(corBillNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
				} else {
					msg = new String("(" + billNo + ")对账成功，修改status=1,修改(" + corBillNo + ")chk_status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					} else {
						String Reserve1 = Traninfo.getColValue("Reserve1").toString().trim();
						if (Reserve1.equals("1")) {
							strSql = "UPDATE fbill_push_down SET STATUS = 5  WHERE bill_no='" + escapeLiteral(corBillNo) + "'";
							flag = UpdateData(strSql);
							if (!flag) {
								msg = new String(msg + ",但更新fbill_push_down账单状态失败.");
							}
						} else if (Reserve1.equals("2")) {
							// getFbillPushDown throws MBException if no push-down row exists,
							// which aborts doAction.
							CustomRow fbillPushDown = this.getFbillPushDown(corBillNo);
							String REFUND_NOTE = Traninfo.getColValue("tran_note").toString();
							double TRAN_AMT = Double.parseDouble((Traninfo.getColValue("TRAN_AMT").toString()));
							double REFUND_AMT = Double.parseDouble((fbillPushDown.getColValue("REFUND_AMT").toString()));
							int REFUND_TYPE = 1;//全额退款
							// The amounts are compared as exact doubles. For example, TRAN_AMT 30
							// with REFUND_AMT 20 gives type 2 and a stored refund of 50 via
							// Arith.add; equal amounts give type 1.
							if (TRAN_AMT != REFUND_AMT) {
								REFUND_TYPE = 2;//部分退款
							}
							flag = this.updateBillInfo(9, corBillNo, REFUND_TYPE, Arith.add(TRAN_AMT, REFUND_AMT, 2),
										REFUND_NOTE);
							// flag from updateBillInfo is replaced by this update's result before
							// it is checked.
							strSql = "UPDATE fbill_push_down SET STATUS = 9  WHERE bill_no='" + escapeLiteral(corBillNo) + "'";
							flag = UpdateData(strSql);
							if (!flag) {
								msg = new String(msg + ",但更新fbill_push_down账单状态失败.");
							}
						} else {
							// The counterpart row (cor_billno) is marked paid and checked, and its
							// cor_billno is pointed back at this bill, linking the pair both ways.
							strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 " + ",cor_billno='" + escapeLiteral(billNo)
									+ "' WHERE bill_no='" + escapeLiteral(corBillNo) + "'";
							flag = UpdateData(strSql);
							if (!flag) {
								msg = new String(msg + ",但更新账单状态失败.");
							}
						}
					}
				}
			} else if (Code.equals("5210")) {
				if (!sStatus.equals("0") && !sStatus.equals("9")) {
					msg = new String("(" + billNo + ")对账成功，chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}

				} else {
					msg = new String("(" + billNo + ")对账成功，修改status=1,修改(" + corBillNo + ")chk_status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					} else {
						/* 更新贷款记录状态 */
						strSql = "UPDATE floan_rec SET status = '1' || substr(status,2) WHERE bill_no='" + escapeLiteral(corBillNo)
								+ "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
				}
			} else if (Code.equals("6200")) {
				if (!sStatus.equals("0") && !sStatus.equals("9")) {
					msg = new String("(" + billNo + ")对账成功，chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "' or bill_no='"
							+ escapeLiteral(corBillNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
				} else {
					msg = new String("(" + billNo + ")对账成功，修改status=1,修改(" + corBillNo + ")chk_status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					} else {
						/* 关联账单 */
						strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 " + ",cor_billno='" + escapeLiteral(billNo)
								+ "' WHERE bill_no='" + escapeLiteral(corBillNo) + "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
				}
			}
			else if (Code.equals("8888")) {
				// With result 1, updateBillNoStatus sets user status position 10 to "2" for status
				// 0 or 9. chk_status is set for every status.
				msg = updateBillNoStatus(Traninfo, msg, billNo, sStatus, result);
				strSql = "UPDATE ftrans_info SET chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
				flag = UpdateData(strSql);
				if (!flag) {
					msg = new String(msg + ",但更新账单状态失败.");
				}

			} else if (Code.equals("9001") || Code.equals("9002")) {
				if (!sStatus.equals("0") && !sStatus.equals("9")) {
					msg = new String("(" + billNo + ")对账成功,修改chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
				} else {
					msg = new String("(" + billNo + ")对账成功，修改status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					} else {
						// A successful payment sets PAY_STATUS 4, while result 0 sets 5. The
						// 9003/9004 branch below uses 9, while result 0 sets 7.
						strSql = "UPDATE FBILL_PLATF_INFO SET PAY_STATUS = 4  WHERE bill_no='" + escapeLiteral(billNo) + "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
				}
			} else if (Code.equals("9003") || Code.equals("9004")) {
				if (!sStatus.equals("0") && !sStatus.equals("9")) {
					msg = new String("(" + billNo + ")对账成功,修改chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
				} else {
					msg = new String("(" + billNo + ")对账成功，修改status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					} else {
						strSql = "UPDATE FBILL_PLATF_INFO SET PAY_STATUS = 9  WHERE REFUND_BILL_NO='" + escapeLiteral(billNo) + "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
				}
			}
			/** 修改对应fbill_rec表的stauts首位状态为1 **/
			else if (Code.equals("2210")) {
				// 本地调账需要改写用户状态信息
				if (sStatus.equals("9")) {
					// The user status update runs only for status 9. Its message is then replaced
					// in the else branch below, because 9 also leads there.
					msg = new String("(" + billNo + ")对账成功，修改账单对应用户信息表status.char[10]=2.");
					String sUserId = Traninfo.getColValue("user_id").toString();
					global.updateUserStatus(10, "2", sUserId);
				}
				if (!sStatus.equals("0") && !sStatus.equals("9")) {
					msg = new String("(" + billNo + ")对账成功，chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
				} else {
					msg = new String("(" + billNo + ")对账成功，修改status=1,修改(" + corBillNo + ")chk_status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					} else {
						strSql = "UPDATE fbill_rec SET status = '1' || substr(status,2) WHERE bill_no='" + escapeLiteral(corBillNo)
								+ "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
				}
			} else {
				if (!sStatus.equals("0") && !sStatus.equals("9")) {
					msg = new String("(" + billNo + ")对账成功,修改chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					// In this fallback branch both paths share the failure check after the
					// if/else.
					flag = UpdateData(strSql);
				} else {
					msg = new String("(" + billNo + ")对账成功，修改status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 " + "WHERE bill_no='" + escapeLiteral(billNo) + "'";
					flag = UpdateData(strSql);
				}

				if (!flag) {
					msg = new String(msg + ",但更新账单状态失败.");
				}
			}
		}
		// 查到流水但交易状态未知
		else if (result == 2) {
			// No update is made for result 2 or other values, so flag stays false.
			msg = new String("(" + billNo + ")业务后台查找流水成功,但账单交易状态未知.");
		} else {
			msg = new String("(" + billNo + ")业务后台查找流水失败.");
		}

		// The list holds flag as the string "true" or "false" at index 0 and the message at index
		// 1.
		List lMsg = new ArrayList();
		lMsg.add(flag + "");
		lMsg.add(msg);
		return lMsg;
	}

	public String updateBillNoStatus(CustomRow Traninfo, String msg, String billNo, String sStatus, int result)
			throws MBException, Exception {
		// 本地调账需要改写用户状态信息
		if (sStatus.equals("9") || sStatus.equals("0")) {
			msg = new String("(" + billNo + ")对账成功，修改账单对应用户信息表status.char[10]=0.");
			String sUserId = Traninfo.getColValue("user_id").toString();
			if (result == 1) {
				msg = new String("(" + billNo + ")对账成功，修改账单对应用户信息表status.char[10]=2");
				global.updateUserStatus(10, "2", sUserId);
			} else {
				global.updateUserStatus(10, "0", sUserId);
			}
		}

		return msg;
	}

	/**
	 * 功能：与业务后台帐务更新数据
	 * 
	 * @param strSql
	 * 
	 * @return
	 */
	public boolean UpdateData(String strSql) {
		boolean flag = false;

		try {
			// Exceptions from executeSql are turned into false, so doAction sees a failed update
			// instead of an exception.
			flag = executeSql(strSql, this.getConnection());
		} catch (Exception e) {
			flag = false;
		}

		return flag;
	}

	/**
	 * 转义字符串常量中的单引号
	 */
	private static String escapeLiteral(String value) {
		// Doubles each single quote for use inside a quoted SQL literal, e.g. O'Neil becomes
		// O''Neil. A null is returned as null, and concatenation then inserts the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/*************************************************************************************
	 * 
	 * @param key
	 * @param value
	 * @throws Exception
	 *             更新fsys_para参数表的项目
	 */
	public void setSysParaByString(String key, String value) throws Exception {
		// The key is trimmed but the value is not. Here exceptions from executeSql propagate, and
		// a false result becomes MBException with code 5000.
		String sql = "update fsys_para set paravalue='" + escapeLiteral(value) + "' where paraname='" + escapeLiteral(key.trim()) + "'";
		boolean resultFlag = executeSql(sql, this.getConnection());
		if (!resultFlag) {
			throw new MBException(5, "5000", "", this.getConnection());
		}
	}
	
	/**
	 * 更新账单状态
	 * 
	 * @param status
	 * @param bill_no
	 * @param REFUND_TYPE
	 *            退款类型，1全额，2部分
	 * @param amt
	 *            金额
	 * @param REFUND_NOTE
	 *            退款说明
	 * @throws MBException
	 */
	public boolean updateBillInfo(int status, String bill_no,int REFUND_TYPE,double amt,String REFUND_NOTE) throws MBException, Exception {
		// status, REFUND_TYPE and amt are concatenated unquoted as numbers; amt uses Java's double
		// formatting, e.g. 50.0. Any exception is turned into false.
		String sql = "update FBILL_PUSH_DOWN set status = " + status +", REFUND_TYPE = "+REFUND_TYPE+" ,REFUND_AMT = "+amt+" ,REFUND_NOTE = '"+escapeLiteral(REFUND_NOTE)+"' where bill_no = '" + escapeLiteral(bill_no) + "'";
		try {
			return executeSql(sql, this.getConnection());
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * 根据bill_no获取账单信息
	 * 
	 * @param bill_no
	 * @throws MBException
	 */
	public CustomRow getFbillPushDown(String bill_no) throws Exception {
		String sql = "SELECT * FROM FBILL_PUSH_DOWN WHERE BILL_NO = '" + escapeLiteral(bill_no) + "'";
		// A missing bill is reported as MBException rather than returned as null, so callers can
		// use the row directly.
		CustomRow fbillPushDown = executeQueryByPK(sql, this.getConnection());
		if (fbillPushDown == null) {
			throw new MBException(5, "", "账单平台账单流水号不存在", this.getConnection());
		}
		return fbillPushDown;
	}

}
