/*
 * Data access for refunds of pushed-down bills: it reads bill rows from FBILL_PUSH_DOWN and
 * transaction rows from FTRANS_INFO, checks the running refund total against the paid amount, and
 * writes status and refund fields back. updateTransStatusForPush ties these together. From the
 * bank outcome code it updates the transaction row through updateTranStatus and the bill row
 * through updateBillInfo, commits, and then either returns 1 or throws MBException. SQL is built
 * by concatenation: text values pass through sqlText, and status strings pass through sqlNumber.
 * Each update method throws MBException code 5 when executeSql returns false.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ywqt970900db extends BaseDatabase {

	public ywqt970900db(Connection myconn) {
		super(myconn);
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, for example
	 * O'Neil becomes O''Neil. Null comes back as null, and concatenation then writes the four
	 * letters null.
	 */
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Parses as a long and prints it back, so spaces and leading zeros go: " 08 " becomes "8".
	 * Null input or non-numeric input throws before any SQL is built.
	 */
	private static String sqlNumber(String value) {
		return String.valueOf(Long.parseLong(value.trim()));
	}

	/**
	 * 查询用户已设置的账户, 账号对应账户序号, 另存最后一个账户名称
	 * 
	 * @param user_id
	 * @return HashMap
	 * @throws Exception
	 */
	public HashMap getUserAccount(String user_id) throws Exception,
			MBException {
		// Rows come back ordered by acct_idx, so the name kept after the loop belongs to the row
		// with the highest index. Rows whose acct_name equals the ISO-converted literal are left
		// out.
		String sql = "select * from facct_reg where  user_id = '" + sqlText(user_id)
				+ "'" + " and acct_name!='"
				+ SystemUtilEncoding.toISO("未设置") + "'"
				+ " order by acct_idx";
		List list = executeQueryByList(sql, getConnection());
		// Only a null list counts as failure. An empty list gives a map holding just acct_name
		// mapped to an empty string.
		if (list == null) {
			throw new MBException(1, "1007", "", getConnection());
		}

		LogUtil.log("sql======" + sql);
		HashMap acctMap = new HashMap();
		String acct_name = "";
		// Each account maps to its acct_idx. If an account appears twice, the later row's index
		// wins, and acct_name is overwritten on every pass.
		for (int i = 0; i < list.size(); i++) {
			CustomRow custom = (CustomRow) list.get(i);
			String account = custom.getColValue("account").toString();
			String acctIdx = custom.getColValue("ACCT_IDX").toString();
			acctMap.put(account, acctIdx);
			// Converted with getGBK on the way out, the counterpart of the toISO conversion used
			// when writing text.
			acct_name = SystemUtilEncoding.getGBK(custom.getColValue(
					"ACCT_NAME").toString());
		}
		acctMap.put("acct_name", acct_name);
		return acctMap;
	}

	public CustomRow getFbillPushDown(String bill_no) throws Exception {
		String sql = "SELECT * FROM FBILL_PUSH_DOWN WHERE BILL_NO = '"
				+ sqlText(bill_no) + "'";
		// A missing bill throws MBException code 5 with a fixed message, so callers never receive
		// null.
		CustomRow fbillPushDown = executeQueryByPK(sql, getConnection());
		if (fbillPushDown == null)
			throw new MBException(5, "",
					"\u8d26\u5355\u5e73\u53f0\u8d26\u5355\u6d41\u6c34\u53f7\u4e0d\u5b58\u5728",
					getConnection());
		return fbillPushDown;
	}

	public CustomRow getFtransInfo(String bill_no) throws Exception {

		// Matches only rows with STATUS 1 and tran_code 3320 for this cor_billno. Anything else
		// throws rather than returning null.
		String sql = "SELECT * FROM  FTRANS_INFO WHERE  cor_billno = '"
				+ sqlText(bill_no) + "'" + " AND STATUS =1 and tran_code = '"
				+ "3320" + "'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if (cr == null) {
			throw new MBException(5, "",
					"\u524d\u7f6e\u4ea4\u6613\u6d41\u6c34\u65e0\u6b64\u4ea4\u6613\u6216\u72b6\u6001\u4e0d\u660e,\u65e0\u6cd5\u9000\u6b3e",
					getConnection());
		}
		return cr;
	}

	public void updateFbillbf(String bill_no, Double tran_amt)
			throws Exception, MBException {
		// Sets refund type 2 and adds tran_amt onto the stored REFUND_AMT instead of replacing it.
		// For example, 30.00 already refunded plus 20.00 stores 50.00, with status 9.
		String sql = "update FBILL_PUSH_DOWN set REFUND_TYPE = "
				+ 2 + " ,REFUND_AMT = REFUND_AMT+"
				+ tran_amt + ", status = " + 9
				+ " where BILL_NO = '" + sqlText(bill_no) + "'";
		boolean result = executeSql(sql, getConnection());
		if (!result)
			throw new MBException(5, "5000", "", getConnection());
	}

	public void updateFbillqe(String bill_no, Double tran_amt)
			throws Exception, MBException {
		// Unlike updateFbillbf, this replaces REFUND_AMT outright and sets refund type 1.
		String sql = "update FBILL_PUSH_DOWN set REFUND_TYPE = "
				+ 1 + " ,REFUND_AMT = " + tran_amt
				+ ", status = " + 9
				+ " where BILL_NO = '" + sqlText(bill_no) + "'";
		boolean result = executeSql(sql, getConnection());
		if (!result)
			throw new MBException(5, "5000", "", getConnection());
	}

	public void updateBillInfo(int status, String bill_no) throws MBException,
			Exception {
		// Touches only status and leaves the refund columns as they are.
		String sql = "update FBILL_PUSH_DOWN set status = " + status
				+ " where bill_no = '" + sqlText(bill_no) + "'";
		boolean result = executeSql(sql, getConnection());
		if (!result)
			throw new MBException(5, "5000", "", getConnection());
	}

	public void updateBillInfo(int status, String bill_no, int REFUND_TYPE,
			double amt, String REFUND_NOTE) throws MBException, Exception {
		// Overwrites status, refund type, amount and note in one statement. The note is quoted
		// through sqlText like bill_no.
		String sql = "update FBILL_PUSH_DOWN set status = " + status
				+ ", REFUND_TYPE = " + REFUND_TYPE + " ,REFUND_AMT = " + amt
				+ " ," + "REFUND_NOTE = '"
				+ sqlText(REFUND_NOTE) + "' where bill_no = " + "'" + sqlText(bill_no) + "'";
		boolean result = executeSql(sql, getConnection());
		if (!result)
			throw new MBException(5, "5000", "", getConnection());
	}

	/**
	 * 计算累计退款金额, 超过支付金额时报错
	 * 
	 * @param fbill_push_down
	 * @param Rrefund_amt
	 * @param Rrefund_type_s2int
	 * @return 已退金额加本次退款金额
	 */
	public double checkRrefundAmt(CustomRow fbill_push_down, double Rrefund_amt,
			int Rrefund_type_s2int) throws Exception {
		// 已退金额 + 本次退款金额不能大于支付金额
		Object refund_amt = fbill_push_down.getColValue("refund_amt");
		Object tran_amt = fbill_push_down.getColValue("tran_amt");
		double refund_amt_s2double = 0, tran_am_s2double = 0;
		// A missing or empty column counts as 0, so a bill never refunded before starts from 0.
		if (refund_amt != null && !"".equals(refund_amt))
			refund_amt_s2double = Double.parseDouble(refund_amt.toString());
		if (tran_amt != null && !"".equals(tran_amt))
			tran_am_s2double = Double.parseDouble(tran_amt.toString());
		// Example: 30 already refunded plus a request of 70 against a tran_amt of 100 gives 100.
		// Equal is allowed and returned, but a request of 80 gives 110, which throws.
		double amt = Arith.add(refund_amt_s2double, Rrefund_amt, 2);
		if (amt > tran_am_s2double)
			throw new MBException(1, "",
					"\u9000\u6b3e\u603b\u91d1\u989d\u4e0d\u80fd\u591a\u4e8e\u652f\u4ed8\u91d1\u989d",
					getConnection());
		return amt;
	}

	private CustomRow getTransInfo(String bill_no) {
		// Returns the row for this bill_no with chk_status 0. Any exception, including a failed
		// query, yields null instead of propagating.
		String sql = "SELECT * FROM ftrans_info WHERE  chk_status = 0 AND bill_no = '"
				+ sqlText(bill_no) + "'";
		try {
			CustomRow cr = executeQueryByPK(sql, getConnection());
			return cr;
		} catch (Exception e) {
			return null;
		}
	}

	public int updateTransStatusForPush(String trans_bill_no,
			BankDownMsg bank_down, int iToBank, String PushDownBillNo,
			int REFUND_TYPE, double amt, String REFUND_NOTE) throws Exception,
			MBException, SQLException {
		int flag = 0;
		// iToBank 0 means a bank reply exists, and RespCode "0" is the only success. That branch
		// sets the transaction to status 1, chk_status 1, sets the bill to status 9 with its
		// refund fields, and returns 1.
		if (iToBank == 0) {
			// 检查银行返回是否为成功
			if (!bank_down.getString("RespCode").equals(
					"0")) {
				// 交易记录状态为失败
				updateTranStatus(trans_bill_no,
						"8", "1");
				// 平台退款信息状态为失败
				updateBillInfo(10, PushDownBillNo);
				// Commit comes before the throw so the failure statuses persist even though the
				// caller receives an exception.
				commit();
				flag = 2;
				throw new MBException(3, "4000", "", getConnection());
			} else {
				// 交易记录状态为成功
				updateTranStatus(trans_bill_no, "1",
						"1");
				// The note is converted with toISO before storage, matching the GBK conversion
				// used on reads.
				updateBillInfo(9,
						PushDownBillNo, REFUND_TYPE, amt, SystemUtilEncoding
								.toISO(REFUND_NOTE));
				commit();
				flag = 1;
				return flag;
			}
		}
		// iToBank 1 writes the same failure statuses as a rejected reply but throws 3002.
		if (iToBank == 1) {
			// 交易记录状态为失败
			updateTranStatus(trans_bill_no, "8",
					"1");
			// 平台退款信息状态为失败
			updateBillInfo(10, PushDownBillNo);
			commit();
			flag = 3;
			throw new MBException(3, "3002", "", getConnection());
		}
		// 结果不明, 状态置为未知
		if ((iToBank == 2)
				|| (iToBank == 3)) {
			// The two-argument overload leaves chk_status untouched. Status 9 on the transaction
			// and 11 on the bill mark the outcome as unknown before throwing 9999 with 3000.
			updateTranStatus(trans_bill_no, "9");
			updateBillInfo(11, PushDownBillNo);
			commit();
			flag = 4;
			throw new MBException(9999, "3000", "", getConnection());
		}
		// 客户端未知错误
		updateTranStatus(trans_bill_no, "9");
		updateBillInfo(11, PushDownBillNo);
		commit();
		flag = 4;
		throw new MBException(9999, "9000", "", getConnection());

	}

	public void updateTranStatus(String bill_no, String status, String chk_status)
			throws Exception, MBException {
		// Both values go through sqlNumber, so they must parse as longs and are written unquoted;
		// "08" is stored as 8.
		String sql = "update ftrans_info set status = " + sqlNumber(status)
				+ ",chk_status = " + sqlNumber(chk_status) + " where bill_no = '"
				+ sqlText(bill_no) + "'";
		boolean result = executeSql(sql, getConnection());
		if (!result)
			throw new MBException(5, "5000", "", getConnection());
	}

	public void updateTranStatus(String bill_no, String status)
			throws Exception, MBException {
		String sql = "update ftrans_info set status = " + sqlNumber(status)
				+ " where bill_no = '" + sqlText(bill_no) + "'";
		boolean result = executeSql(sql, getConnection());
		if (!result)
			throw new MBException(5, "5000", "", getConnection());
	}

}
