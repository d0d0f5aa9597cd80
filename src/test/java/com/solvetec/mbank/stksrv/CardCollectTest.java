/*
 * Drives card transactions for collection requests, pushed bills and channel orders through two
 * CardCustomer objects created once for the class. ask() raises a 3220 request from payee to payer
 * and returns its bill number. The tests then list, pay or refuse that bill, or check it in the
 * journal. Channel orders are created by sending XML requests through TestProgram.ywqt. Their
 * inner bill numbers are read from f_extauth_trans before any card call uses them, and
 * authorisation results are checked in StandIns.app.pushes.
 */
package com.solvetec.mbank.stksrv;

import static com.solvetec.mbank.stksrv.CardCustomer.record;
import static org.junit.Assert.*;

import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.platform.utils.CalendarUtil;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;
import stubs.StandIns;

/**
 * 卡片上的收款申请与付款(stk3220 3321 3320 3330, 含平台下推的账单)和渠道订单(stk7630-7636, 3320 确认渠道订单):
 * 渠道订单由前端的绑定(ywqt660001)与认证请求(ywqt660002)生成, 授权结果推给 App 平台替身。
 */
public class CardCollectTest {

	/**
	 * Compact yyyyMMdd form, used as the 7634 begin and end dates.
	 */
	static final String TODAY = CalendarUtil.getDate_d(System.currentTimeMillis(), "yyyyMMdd");

	/**
	 * Shared by all tests in the class, so balances are compared with values read at the start of
	 * each test, never with fixed amounts.
	 */
	static CardCustomer payee, payer;

	@BeforeClass
	public static void signUp() throws Exception {
		payee = new CardCustomer('4', "2310", "3220");
		payer = new CardCustomer('5', "2310", "3320");
	}

	static String ask(String fen, String reason) throws Exception {
		// The amount is in fen, so 8800 becomes 88.00. The bill number is cut from the reply
		// between 账单号: (4 characters long) and ,付款方, so a change in that reply wording breaks
		// every caller.
		String m = payee.msg(0, "3220", tags.TAG_TRANAMT, fen, tags.TAG_PAYMPNUM, payer.mobile, tags.TAG_REASON, reason);
		return m.substring(m.indexOf("账单号:") + 4, m.indexOf(",付款方"));
	}

	@Test
	public void collectionAsked3220Listed3321Paid3320Refused3330() throws Exception {
		// Balances are read before the request so the later checks are relative.
		BigDecimal in = payee.balance(), out = payer.balance();
		String bill = ask("8800", "聚餐费");
		// The request row starts at status 0 and becomes 1 when paid or 2 when refused, with the
		// payer as counterparty.
		assertEquals("3220 88.00 0 " + payer.userId, payee.trans("tran_code, tran_amt, status, cor_userid", "bill_no = '" + bill + "'"));
		assertTrue(payer.card.notes().toString().contains("发了一条收款申请等待您处理,金额:88.0;账单号:" + bill));
		// 只有付款方能付或拒绝
		assertTrue(payee.msg(1, "3320", tags.TAG_BILLNO, bill, tags.TAG_PAYACTIDX, "1", 0x80 | tags.TAG_PAYPWD, "123456").contains("错误码[1063]"));
		assertTrue(payee.msg(1, "3330", tags.TAG_BILLNO, bill, tags.TAG_REJECT, "不认识").contains("错误码[1063]"));
		// record() picks the 3321 record carrying this bill number, so other open requests in the
		// list do not matter.
		Map<Integer, String> r = record(payer.call("3321"), tags.TAG_BILLNO, bill);
		assertEquals("8800 " + payee.mobile + " 聚餐费", r.get(tags.TAG_TRANAMT) + " " + r.get(tags.TAG_GATMPNUM) + " " + r.get(tags.TAG_REASON));
		assertTrue(payer.msg(0, "3320", tags.TAG_BILLNO, bill, tags.TAG_PAYACTIDX, "1", 0x80 | tags.TAG_PAYPWD, "123456").startsWith("付款确认交易成功!收款手机号:" + payee.mobile + ";交易金额:88.0"));
		assertEquals("1", payee.trans("status", "bill_no = '" + bill + "'"));
		// The payer's 3320 journal row is linked to the request through cor_billno.
		assertEquals("3320 1", payer.trans("tran_code, status", "cor_billno = '" + bill + "'"));
		assertEquals(in.add(new BigDecimal("88.00")), payee.balance());
		assertEquals(out.subtract(new BigDecimal("88.00")), payer.balance());
		// 拒绝付款: 申请置 2, 之后不能再付
		bill = ask("6600", "书费");
		assertEquals("拒绝付款成功!收款方手机号:" + payee.mobile + ";收款申请账单号:" + bill, payer.msg(0, "3330", tags.TAG_BILLNO, bill, tags.TAG_REJECT, "不认识"));
		assertEquals("2", payee.trans("status", "bill_no = '" + bill + "'"));
		assertEquals("3330 不认识", payer.trans("tran_code, tran_note", "cor_billno = '" + bill + "'"));
		// A refused request can no longer be paid and answers with 1065.
		assertTrue(payer.msg(1, "3320", tags.TAG_BILLNO, bill, tags.TAG_PAYACTIDX, "1", 0x80 | tags.TAG_PAYPWD, "123456").contains("错误码[1065]"));
	}

	@Test
	public void collectionReasonWithApostrophe3220() throws Exception {
		String bill = ask("1200", "Tom's lunch");
		assertEquals("3220 Tom's lunch", payee.trans("tran_code, tran_note", "bill_no = '" + bill + "'"));
		// The Java literal \\ is one backslash, so the stored note is 1\2 of Tom's lunch, and both
		// the quote and the backslash must survive.
		bill = ask("1300", "1\\2 of Tom's lunch");
		assertEquals("3220 1\\2 of Tom's lunch", payee.trans("tran_code, tran_note", "bill_no = '" + bill + "'"));
	}

	@Test
	public void pushedBillPaid3320() throws Exception {
		// 账单平台下推的账单, 如 ywqt970600(账单/21请求支付)所写并已推给卡片
		String bill = "99" + CardCustomer.RUN + "5", payNo = "Z" + CardCustomer.RUN + "5";
		// The row is inserted directly and addressed to the payer by mobile and user id, with
		// status 1 and amount 25.50. tran_date uses the dashed format, unlike TODAY in this class.
		TestDb.exec("insert into fbill_push_down (pk1,bill_no,pay_no,creator,payermbnum,user_id,user_name,payee,publicacct,publicacctname,clientacct,"
				+ "clientacctname,currency_type,tran_amt,bill_note,bill_pay_date,bill_pay_valid_date,tran_date,tran_time,refund_type,refund_amt,refund_note,"
				+ "status,reg_jgm) values ('" + bill + "','" + bill + "','" + payNo + "','15203商户','" + payer.mobile + "','" + payer.userId
				+ "','张三','15203320000000000000001<示例商户>','320000000000000001','示例商户','','','人民币',25.50,'商城订单','','','"
				+ CalendarUtil.getDate_d(System.currentTimeMillis(), "yyyy-MM-dd") + "','00:00:00',0,0,'',1,'110000')");
		Map<Integer, String> r = record(payer.call("3321"), tags.TAG_BILLNO, bill);
		// The 3321 list shows the amount in fen (2550) and the merchant name.
		assertEquals("2550 示例商户", r.get(tags.TAG_TRANAMT) + " " + r.get(tags.TAG_GAINERNAME));
		BigDecimal out = payer.balance();
		assertEquals("账单下推交易成功,交易金额:25.5;账单流水号:" + bill, payer.msg(0, "3320", tags.TAG_BILLNO, bill, tags.TAG_PAYACTIDX, "1", 0x80 | tags.TAG_PAYPWD, "123456"));
		assertEquals(out.subtract(new BigDecimal("25.50")), payer.balance());
		String no = payer.trans("bill_no", "tran_code = '3320' and cor_billno = '" + bill + "'");
		// The payer's 3320 row has status 1, and cor_info holds the pushed bill's publicacct.
		assertEquals("1 320000000000000001", payer.trans("status, cor_info", "bill_no = '" + no + "'"));
		assertEquals("5", TestDb.value("select status from fbill_push_down where bill_no = '" + bill + "'"));
		// 交易确认(账单/24交易确认)到了账单平台
		String confirms = new String(Files.readAllBytes(new File(System.getProperty("WORKDIR"), "logs/bill_platform.txt").toPath()), "UTF-8");
		assertTrue(confirms.contains("请求流水号 " + no + " 关联流水号 " + payNo + " 操作结果 0"));
	}

	@Test
	public void channelOrdersListed7630To7636Confirmed7631Cancelled7632PaidBy3320() throws Exception {
		// Binds the payer's mobile through 660001, using an ID number from TestCustomer and core
		// user id C+RUN. The authorisation requests in the loop below follow this binding.
		assertTrue(TestProgram.ywqt("<SOLVETEC><_jym>660001</_jym><AUTHMOBILE>" + payer.mobile + "</AUTHMOBILE><TRANCHAN>2</TRANCHAN><TRANTYPE>1</TRANTYPE>"
				+ "<USERNAME>张三</USERNAME><IDTYPE>1</IDTYPE><IDNUMBER>" + TestCustomer.idNumber(payer.mobile) + "</IDNUMBER><COREUSERID>C"
				+ CardCustomer.RUN + "</COREUSERID></SOLVETEC>").contains("<RespCode>0</RespCode>"));
		String[] amt = { "12.34", "20.00", "30.00" }, desc = { "商城购物", "外卖", "话费" }, order = new String[3];
		for (int i = 0; i < 3; i++) {
			// External numbers E+RUN+0 to E+RUN+2 let each order be found again both in
			// f_extauth_trans and in the pushes.
			String ext = "E" + CardCustomer.RUN + i;
			assertTrue(TestProgram.ywqt("<SOLVETEC><_jym>660002</_jym><BILLNO>" + ext + "</BILLNO><USER_ID>" + payer.userId + "</USER_ID><TRANAMT>"
					+ amt[i] + "</TRANAMT><TRANDESC>" + desc[i] + "</TRANDESC><TRANCHAN>2</TRANCHAN></SOLVETEC>").contains("<RespCode>0</RespCode>"));
			order[i] = TestDb.value("select inn_bill_no from f_extauth_trans where ext_bill_no = '" + ext + "'");
		}
		// All three orders are listed for the payer.
		assertEquals(3, payer.call("7630").records.size());
		// 别人的渠道订单: 查不到, 不能确认、取消或付
		assertTrue(payee.msg(1, "7633", tags.TAG_BILLNO, order[1]).contains("错误码[2054]"));
		assertTrue(payee.msg(1, "7631", tags.TAG_CHANNEL, "2", tags.TAG_BILLNO, order[0], 0x80 | tags.TAG_PAYPWD, "123456").contains("无该渠道账单号认证信息"));
		assertTrue(payee.msg(1, "7632", tags.TAG_CHANNEL, "2", tags.TAG_BILLNO, order[1]).contains("无该渠道账单号认证信息"));
		assertTrue(payee.msg(1, "3320", tags.TAG_BILLNO, order[2], tags.TAG_PAYACTIDX, "1", 0x80 | tags.TAG_PAYPWD, "123456").contains("错误码[1063]"));
		Map<Integer, String> r = record(payer.call("7633", tags.TAG_BILLNO, order[1]), tags.TAG_BILLNO, order[1]);
		assertEquals("2 外卖", r.get(tags.TAG_CHANNEL) + " " + r.get(tags.TAG_APPENDMSG));
		assertEquals(3, payer.call("7634", tags.TAG_BEGDATE, TODAY, tags.TAG_ENDDATE, TODAY).records.size());
		// The amount filter 30 must return order[2], whose amount is 30.00.
		record(payer.call("7635", tags.TAG_TRANAMT, "30"), tags.TAG_BILLNO, order[2]);
		assertEquals(1, payer.call("7636").records.size());
		// 确认(支付密码)推 03, 取消推 04, 3320 付渠道订单推 03
		assertEquals("响应三方渠道认证信息成功", payer.msg(0, "7631", tags.TAG_CHANNEL, "2", tags.TAG_BILLNO, order[0], 0x80 | tags.TAG_PAYPWD, "123456"));
		assertEquals("响应三方渠道认证信息成功", payer.msg(0, "7632", tags.TAG_CHANNEL, "2", tags.TAG_BILLNO, order[1]));
		assertEquals("授权结果已接收", payer.msg(0, "3320", tags.TAG_BILLNO, order[2], tags.TAG_PAYACTIDX, "1", 0x80 | tags.TAG_PAYPWD, "123456"));
		for (int i = 0; i < 3; i++) {
			// i == 1 is the cancelled order, so it expects push state 04 and autoflag 4. The
			// others expect 03 and 3; for example, "03".substring(1) gives "3". noticeflag is 1
			// for every order.
			String state = i == 1 ? "04" : "03";
			assertTrue(StandIns.app.pushes.toString().contains("BILLNO=E" + CardCustomer.RUN + i + ", TRANS_ID=MB00360003, TRANCHAN=2, AUTHSTATE=" + state));
			assertEquals(state.substring(1) + " 1", TestDb.value("select concat_ws(' ', autoflag, noticeflag) from f_extauth_trans where inn_bill_no = '" + order[i] + "'"));
		}
		// After all three orders are handled, 7630 answers with 2054.
		assertTrue(payer.msg(1, "7630").contains("错误码[2054]"));
	}
}
