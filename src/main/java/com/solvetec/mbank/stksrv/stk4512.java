/*
 * Handles an account-detail query for a mobile banking user. execute checks the request's
 * transaction code and the user's standing, turns the account index into an account number, and
 * validates the date range and amount bounds. It then sends the query to the bank and turns each
 * returned row into a record on the reply. Every failure is caught in one place, where rows
 * already added are dropped and a single error record is returned instead. main is a console
 * harness that builds a sample request, runs execute inside a manual transaction and prints each
 * reply field.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk4512db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Vector;

public class stk4512 extends istkface {

	/**
	 * Returns 0 on success and -1 on failure. The caller reads the outcome from down, whose
	 * response code starts at 0, becomes 1 when the bank reports no rows, and takes the
	 * exception's code, or 9, on failure.
	 */
	public int execute(upMsg up, DownMsg down) {
		final String JYM = "4512";
		stkPubFunc pubfunc = new stkPubFunc(conn);
		stk4512db stkdb = new stk4512db(conn);
		CustomRow userInfo = null;
		String acctIdx = "";
		String account = "";
		String begin_date = "";
		String end_date = "";
		long lBegDate = 0;
		long lEndDate = 0;
		int iMaxRow = 0;
		// Upper and lower amount bounds in currency units. The request carries them in cents, and
		// they are divided by 100 to two decimals, so "10050" becomes 100.5.
		double jesx = 0;
		double jexx = 0;

		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);

		// The header of down is filled from up before the try block, so even an error reply
		// carries the mobile number, mobile type and transaction code.
		final String strMobile = up.getMobileNumber();
		final int intMobileType = up.getMobileType();
		final String strUpTranCode = up.getTranCode();
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);

		try {

			// Rejects the request before any lookup when its transaction code is not 4512.
			pubfunc.checkJYM(strUpTranCode, JYM);

			userInfo = pubfunc.getUserInfo(strMobile);

			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();

			// 支付卡号序号
			acctIdx = up.getFieldItem(tags.TAG_PAYACTIDX, "支付帐号序号")
					.getFieldValue();
			// The client sends only an index, which is resolved to the real account number among
			// this user's accounts.
			account = stkdb.getAccount(acctIdx, user_id);
			// 起始日期
			begin_date = up.getFieldItem(tags.TAG_BEGDATE, "起始日期")
					.getFieldValue();
			// 结束日期
			end_date = up.getFieldItem(tags.TAG_ENDDATE, "结束日期").getFieldValue();
			// 金额上限
			jesx = Arith.div(Double.parseDouble(up.getFieldItem(tags.TAG_JESX,
					"金额上限").getFieldValue()), 100, 2);
			// 金额下限
			jexx = Arith.div(Double.parseDouble(up.getFieldItem(tags.TAG_JEXX,
					"金额下限").getFieldValue()), 100, 2);
			//检查stauts
			pubfunc.checkstatus2(status);
			// 检查有效期
			pubfunc.checkValidDate(status, user_id, "");
			// 用户dac检查
			pubfunc.checkUserInfoDac(user_id);
			// 检测平台是否开放此功能
			pubfunc.checkSysIsOpenFfuncCode("4512");
			// 检查当前发卡机构是否开放此功能码
			pubfunc.checkJgmIsOpenFfuncCode("4512", sJgm);
			// 检测银行功能是否允许
			pubfunc.checkIsBankOff("4512", sJgm);
			// 检测该用户是否被管理员禁用
			pubfunc.checkIsUserOff(user_id, "4512", sJgm);
			// 检查是否禁用异常交易
			pubfunc.checkIsProhibitTran(strMobile, sJgm);

			// 结束日期不得早于起始日期
			lBegDate = Long.parseLong(begin_date);
			// yyyyMMdd dates keep calendar order when read as numbers. With begin 20090321 and end
			// 20090326, end is not smaller, so the check passes.
			lEndDate = Long.parseLong(end_date);
			if (lEndDate < lBegDate) {
				throw new MBException(1, "1081", "", conn);
			}
			// 查询区间不得超过31天
			String strTemp = CalendarUtil.addDate(begin_date, "yyyyMMdd", 31);
			// The query window is capped at 31 days after begin_date. With begin 20090321, the
			// limit date is 31 days later, and an end_date past it is rejected with 1082.
			if (CalendarUtil.compareDate(strTemp, end_date, "yyyyMMdd") < 0) {
				throw new MBException(1, "1082", "", conn);
			}

			// 金额上限 大于 金额下限
			if (jexx > jesx) {
				// Equal bounds are allowed; only a lower bound above the upper bound fails.
				throw new MBException(1, "1087", "", conn);
			}

			String sAcctName = stkdb.getAcctName(user_id, account);
			// Grouping is turned off so 1234.5 is sent as "1234.5" rather than with a thousands
			// separator.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(false);

			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
			ConnectToBank connectBank = new ConnectToBank();
			// The underscores are only Java digit separators, so the string sent has none.
			bank_up.setString("_jym", String.valueOf(88_14_00));
			bank_up.setString("Account", account);
			bank_up.setString("AcctName", sAcctName);
			bank_up.setString("BegDate", begin_date);
			bank_up.setString("EndDate", end_date);
			bank_up.setString("UpperLimit", nf.format(jesx));
			bank_up.setString("DownLimit", nf.format(jexx));
			bank_up.setString("RegJgm", sJgm);

			// The transport result is checked first. The bank's own RespCode is then checked, and
			// any value other than "0" becomes error 4000 carrying the bank's message.
			pubfunc.checkBankRespStatus(connectBank.SendToBank(bank_up,
					bank_down));

			if (!bank_down.getString("RespCode").equals("0")) {
				String respMsg = bank_down.getString("RespMsg", "响应信息");
				throw new MBException(4, "4000", respMsg, conn);
			}

			int iRecNum = bank_down.getInt("RecNum");
			// Upper limit on how many rows the multi-row branch copies into the reply.
			iMaxRow = g.getSysParaByint("MAX_QUERY_RECORDS");

			subNode snGetUpMsg = null; 
			String sCreditAcct = "";
			String sAmount = "";
			String sLoanflag = ""; 
			String sInterest = "";
			String sTranDate = ""; 
			String sTranTime = "";

			// An empty result is not a failure. The response code is 1 with an explanatory
			// message, and execute still returns 0.
			if (iRecNum == 0) {
				down.setRespCode(1);
				RecordItem item = new RecordItem();
				FieldItem fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_APPENDMSG);
				fitem.setFieldValue("无账户明细信息!");
				item.addFiledItem(fitem);
				down.addRecordItem(item);
			} else {
				// LIST is accepted either as a single subNode or as a Vector of them. Any other
				// type aborts with 1098.
				Object obj = bank_down.getMsg().get("LIST");
				subNode snGetUpMsg0 = null;

				if (obj instanceof subNode) {
					// In the single-node branch, only the count is passed for checking.
					pubfunc.checkBankRecNum(iRecNum);

					snGetUpMsg0 = (subNode) obj;

					sCreditAcct = snGetUpMsg0.getString("CreditAcct");
					sAmount = snGetUpMsg0.getString("Amount");
					sLoanflag = snGetUpMsg0.getString("Loanflag");
					sInterest = snGetUpMsg0.getString("Interest");
					sTranDate = snGetUpMsg0.getString("TranDate");
					sTranTime = snGetUpMsg0.getString("TranTime");
					// Converts the bank's amount to whole cents. "-12.34" becomes "-1234", and the
					// sign is kept for the direction test below.
					sAmount = String.format("%.0f", Arith.mul(Double
							.parseDouble(sAmount), 100, 0));

					// 负金额时收支方向取反
					if ("0001".equals(sLoanflag)) {
						// Flag 0001 maps to expense and 0002 maps to income, with the direction
						// reversed when the amount is negative. So 0001 with -1234 is reported as
						// income.
						sLoanflag = "支出";
						if (Double.parseDouble(sAmount) < 0) {
							sLoanflag = "收入";
						}
					} else if("0002".equals(sLoanflag)) {
						sLoanflag = "收入";
						if (Double.parseDouble(sAmount) < 0) {
							sLoanflag = "支出";
						}
					} else {
						// An unknown flag aborts the whole query instead of skipping the row.
						throw new MBException(1, "1110", "", conn);
					}

					// Interest is scaled to cents in the same way and sent under TAG_PAYYE.
					sInterest = String.format("%.0f", Arith.mul(Double
							.parseDouble(sInterest), 100, 0));

					RecordItem item = new RecordItem();

					FieldItem fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_ZFZH);
					fitem.setFieldValue(sCreditAcct);
					item.addFiledItem(fitem);
					fitem = null;

					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_TRANAMT);
					// The minus sign is stripped because the direction field now carries it.
					// "-1234" is sent as "1234".
					fitem.setFieldValue(sAmount.replaceAll("-", ""));
					item.addFiledItem(fitem);
					fitem = null;

					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_JYZY);
					fitem.setFieldValue(sLoanflag);
					item.addFiledItem(fitem);
					fitem = null;

					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_PAYYE);
					fitem.setFieldValue(sInterest);
					item.addFiledItem(fitem);
					fitem = null;

					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_TRANDATE);
					// The date is sent without separators, so "2009-03-21" becomes "20090321".
					fitem.setFieldValue(sTranDate.replaceAll("-", ""));
					item.addFiledItem(fitem);
					fitem = null;

					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_TRANTIME);
					// The time is sent without colons, so "10:15:30" becomes "101530".
					fitem.setFieldValue(sTranTime.replaceAll(":", ""));
					item.addFiledItem(fitem);
					fitem = null;

					down.addRecordItem(item);
				} else if (obj instanceof Vector) {
					// Here the count check also receives the list itself.
					pubfunc.checkBankRecNum(iRecNum, obj);
					// Copies at most iRecNum rows and stops early once iMaxRow rows are added. If
					// MAX_QUERY_RECORDS is 0, no rows are copied.
					for (int i = 0; (i < iRecNum) && (i != iMaxRow); i++) {
						// Each element is cast to subNode, and the list is fetched again from
						// bank_down on every pass.
						snGetUpMsg = (subNode) bank_down.getVector("LIST")
								.get(i);

						sCreditAcct = snGetUpMsg.getString("CreditAcct");
						sAmount = snGetUpMsg.getString("Amount");
						sLoanflag = snGetUpMsg.getString("Loanflag");
						sInterest = snGetUpMsg.getString("Interest");
						sTranDate = snGetUpMsg.getString("TranDate");
						sTranTime = snGetUpMsg.getString("TranTime");

						sAmount = String.format("%.0f", Arith.mul(Double
								.parseDouble(sAmount), 100, 0));

						// Same direction mapping and sign handling as the single-row branch.
						if ("0001".equals(sLoanflag)) {
							sLoanflag = "支出";
							if (Double.parseDouble(sAmount) < 0) {
								sLoanflag = "收入";
							}
						} else if("0002".equals(sLoanflag)) {
							sLoanflag = "收入";
							if (Double.parseDouble(sAmount) < 0) {
								sLoanflag = "支出";
							}
						} else {
							throw new MBException(1, "1110", "", conn);
						}
						
						sInterest = String.format("%.0f", Arith.mul(Double
								.parseDouble(sInterest), 100, 0));

						RecordItem item = new RecordItem();

						FieldItem fitem = new FieldItem();
						fitem.setFieldTag(tags.TAG_ZFZH);
						fitem.setFieldValue(sCreditAcct);
						item.addFiledItem(fitem);
						fitem = null;

						fitem = new FieldItem();
						fitem.setFieldTag(tags.TAG_TRANAMT);
						fitem.setFieldValue(sAmount.replaceAll("-", ""));
						item.addFiledItem(fitem);
						fitem = null;

						fitem = new FieldItem();
						fitem.setFieldTag(tags.TAG_JYZY);
						fitem.setFieldValue(sLoanflag);
						item.addFiledItem(fitem);
						fitem = null;

						fitem = new FieldItem();
						fitem.setFieldTag(tags.TAG_PAYYE);
						fitem.setFieldValue(sInterest);
						item.addFiledItem(fitem);
						fitem = null;

						fitem = new FieldItem();
						fitem.setFieldTag(tags.TAG_TRANDATE);
						fitem.setFieldValue(sTranDate.replaceAll("-", ""));
						item.addFiledItem(fitem);
						fitem = null;

						fitem = new FieldItem();
						fitem.setFieldTag(tags.TAG_TRANTIME);
						fitem.setFieldValue(sTranTime.replaceAll(":", ""));
						item.addFiledItem(fitem);
						fitem = null;

						down.addRecordItem(item);
						item = null;
					}
				}else {
					throw new MBException(1, "1098", "", conn);
				}
				
				
			}
			
			
		} catch (MBException ex) {
			// Drops any rows added before the failure, so the reply holds only the error record.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" + ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			// The -1 tells the caller to rely on the response code already set on down.
			return -1;
		} catch (Exception e) {
			// Any other exception, including a number that fails to parse, is reported with code 9
			// and the text of error 9001.
			down.clearAllRecordItems();

			down.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" + ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);

			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
		return 0;
	}

	/**
	 * Test harness. The amounts "100" and "10" become bounds of 1.00 and 0.10. Auto-commit is
	 * turned off and a commit follows execute, so work done through conn during the call is
	 * committed together.
	 */
	public static void main(String[] args) throws SQLException {
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk4512 test = new stk4512();

		up.setMobileNumber("13000000001");
		up.setMobileType(1);
		up.setTranCode("4512");
		FieldItem item = new FieldItem();

		item.setFieldTag(tags.TAG_PAYACTIDX);
		item.setFieldValue("1");
		up.addFiledItem(item);

		item = new FieldItem();
		item.setFieldTag(tags.TAG_BEGDATE);
		item.setFieldValue("20090321");
		up.addFiledItem(item);

		item = new FieldItem();
		item.setFieldTag(tags.TAG_ENDDATE);
		item.setFieldValue("20090326");
		up.addFiledItem(item);

		item = new FieldItem();
		item.setFieldTag(tags.TAG_JESX);
		item.setFieldValue("100");
		up.addFiledItem(item);

		item = new FieldItem();
		item.setFieldTag(tags.TAG_JEXX);
		item.setFieldValue("10");
		up.addFiledItem(item);

		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();
		Vector vc = down.getRecordItems();
		for (int i = 0; i < vc.size(); i++) {
			RecordItem rItem = (RecordItem) vc.get(i);
			Vector vr = rItem.getFiledItems();
			System.out.println("=================");
			String simgleTlv = "";
			for (int j = 0; j < vr.size(); j++) {
				FieldItem fi = (FieldItem) vr.get(j);
				System.out.println("信息体字段TAG=>[0x"
						+ Integer.toHexString(fi.getFieldTag()) + "]");
				System.err.println(tags.getTagType(item.getFieldTag()));
				System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
			}
		}
	}
}
