/*
 * Exercises the card's balance, history, account-detail, confirmation, bank-number and loan
 * transactions for one customer created once before all tests. Each test sends an MO through
 * CardCustomer: msg returns the reply text, call returns a parsed MT, and record picks from that
 * MT the record whose given tag holds a given value. Results are checked against reply text, rows
 * read through TestDb or trans, and bank balances. The tests share the customer and may run in any
 * order, so balances are compared as before/after differences and lookups are keyed by a bill or
 * loan number made in the same test.
 */
package com.solvetec.mbank.stksrv;

import static com.solvetec.mbank.stksrv.CardCustomer.record;
import static org.junit.Assert.*;

import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.platform.utils.CalendarUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;
import stubs.StandIns;

/**
 * 卡片上的余额、对账与明细(stk2310, 4110 即 4111/4112/4113, 4511 4512 4514 4516)和贷款(stk5110 5210 5211 5212 5221 5222)。
 */
public class CardQueryTest {

	/**
	 * Formatted as yyyyMMdd and sent as both begin and end date, so the date-range queries cover
	 * only today.
	 */
	static final String TODAY = CalendarUtil.getDate_d(System.currentTimeMillis(), "yyyyMMdd");

	static CardCustomer c;

	@BeforeClass
	public static void signUp() throws Exception {
		c = new CardCustomer('3', "2310", "5110", "5210");
	}

	/**
	 * 贷款发放 5110(本金为分, 一年后到期), 返回账单号
	 */
	static String lend(String fen) throws Exception {
		// The principal is in fen, so "100000" lends 1000.00 yuan; the due date goes in ISO form
		// with dashes. The leading 0 is the value passed to msg for a normal reply, while the
		// error cases below pass 1.
		String m = c.msg(0, "5110", tags.TAG_PAYACTIDX, "1", tags.TAG_PRINCIPAL, fen, tags.TAG_DUEDATE, LocalDate.now().plusYears(1).toString(), 0x80 | tags.TAG_PAYPWD, "123456");
		// The bill number is the text between "账单号:" (four characters, hence +4) and the first '!'
		// after it: a reply "...账单号:ABC!..." gives "ABC".
		return m.substring(m.indexOf("账单号:") + 4, m.indexOf('!', m.indexOf("账单号:")));
	}

	@Test
	public void balance2310() throws Exception {
		String m = c.msg(0, "2310", tags.TAG_PAYACTIDX, "1");
		// The expected text ends with a newline, so a longer balance that merely starts with the
		// same digits cannot match.
		assertTrue(m, m.contains("户名:张三\n余额(元):" + c.balance().toPlainString() + "\n"));
	}

	@Test
	public void history4111To4113AndDetail4512() throws Exception {
		String bill = lend("100000");
		// The same loan is found three ways: 4111 by today's date range, 4112 by amount and 4113
		// by trade type 6; each lookup keys on the new bill number, so older loans of this
		// customer do not matter.
		assertEquals("6", record(c.call("4111", tags.TAG_PAYACTIDX, "1", tags.TAG_BEGDATE, TODAY, tags.TAG_ENDDATE, TODAY), tags.TAG_BILLNO, bill).get(tags.TAG_TRANTYPE));
		assertEquals("100000", record(c.call("4112", tags.TAG_PAYACTIDX, "1", tags.TAG_TRANAMT, "100000"), tags.TAG_BILLNO, bill).get(tags.TAG_PRINCIPAL));
		record(c.call("4113", tags.TAG_PAYACTIDX, "1", tags.TAG_TRANTYPE, "6"), tags.TAG_BILLNO, bill);
		// 银行的账户明细: 放款入账
		Card.Mt mt = c.call("4512", tags.TAG_PAYACTIDX, "1", tags.TAG_BEGDATE, TODAY, tags.TAG_ENDDATE, TODAY, tags.TAG_JESX, "1000000", tags.TAG_JEXX, "0");
		// The 100000 fen loan credit lies between the two amount values 0 and 1000000 sent above,
		// and is reported as income.
		assertEquals("收入", record(mt, tags.TAG_TRANAMT, "100000").get(tags.TAG_JYZY));
		// 银行柜面放款三十万元入账: 明细金额为 30000000 分
		BankUpMsg up = new BankUpMsg();
		// The bank message carries the amount in yuan with two decimals, a due date without
		// dashes, and the customer's ID and account.
		up.setString("_jym", "880800");
		// The RUN suffix keeps this bill number distinct between runs.
		up.setString("BillNo", "4512" + CardCustomer.RUN);
		up.setString("Amount", "300000.00");
		up.setString("EndDate", LocalDate.now().plusYears(1).toString().replace("-", ""));
		up.setString("IdType", "1");
		up.setString("IdNumber", TestCustomer.idNumber(c.mobile));
		up.setString("AcptAcct", c.account);
		assertEquals(0, new ConnectToBank().SendToBank(up, new BankDownMsg()));
		// Both amount values are 30000000, so only a detail of exactly 300000.00 yuan can match.
		mt = c.call("4512", tags.TAG_PAYACTIDX, "1", tags.TAG_BEGDATE, TODAY, tags.TAG_ENDDATE, TODAY, tags.TAG_JESX, "30000000", tags.TAG_JEXX, "30000000");
		assertEquals("收入", record(mt, tags.TAG_TRANAMT, "30000000").get(tags.TAG_JYZY));
	}

	@Test
	public void confirmations4511And4514() throws Exception {
		String day = LocalDate.now().minusDays(1).toString(), loan = "9812" + CardCustomer.RUN + "3";
		// 余额对账与贷款对账通知, 如 autoInqBalance / autoLoanCheck 所写且已发出
		TestDb.exec("insert into finq_balance values ('" + c.userId + "','" + c.userId + "','" + c.mobile + "',1,1,'" + c.account + "',10000.00,'" + day
				+ "',0,'','" + day + "','',1,0,'','110000')");
		TestDb.exec("insert into floan_check values ('" + c.userId + "','" + c.userId + "','" + c.mobile + "',1,'" + loan + "',50000.00,'" + day
				+ "','','" + day + "','',1,'','110000')");
		// DZZT 3 is refused with 1083; DZZT 1 then succeeds and sets status 2 and result 1, after
		// which a second confirmation is refused with 1085.
		assertTrue(c.msg(1, "4511", tags.TAG_PAYACTIDX, "1", tags.TAG_DZRQ, day, tags.TAG_DZZT, "3").contains("错误码[1083]"));
		assertEquals("余额对账确认成功！", c.msg(0, "4511", tags.TAG_PAYACTIDX, "1", tags.TAG_DZRQ, day, tags.TAG_DZZT, "1"));
		assertEquals("2 1", TestDb.value("select concat_ws(' ', status, result) from finq_balance where pk1 = '" + c.userId + "'"));
		assertTrue(c.msg(1, "4511", tags.TAG_PAYACTIDX, "1", tags.TAG_DZRQ, day, tags.TAG_DZZT, "1").contains("错误码[1085]"));
		// DZZT 2 sets the floan_check status to 3; repeating it is refused with 1088.
		assertEquals("贷款对账确认成功！", c.msg(0, "4514", tags.TAG_CREACCOUNT, loan, tags.TAG_DZRQ, day, tags.TAG_DZZT, "2"));
		assertEquals("3", TestDb.value("select status from floan_check where pk1 = '" + c.userId + "'"));
		assertTrue(c.msg(1, "4514", tags.TAG_CREACCOUNT, loan, tags.TAG_DZRQ, day, tags.TAG_DZZT, "2").contains("错误码[1088]"));
	}

	@Test
	public void bankNumber4516() throws Exception {
		assertEquals("行号:102301000019\n行名:中国工商银行南京分行营业部",
				c.msg(0, "4516", tags.TAG_PRONAME, "江苏", tags.TAG_CITYNAME, "南京", tags.TAG_REGIONNAME, "", tags.TAG_HBNUM, "255", tags.TAG_ZHNAME, "南京分行营业部", tags.TAG_BANKNAME, "中国工商银行"));
		// 按 1310 下发的行别编号查
		assertEquals("行号:105301000011\n行名:中国建设银行南京分行营业部",
				c.msg(0, "4516", tags.TAG_PRONAME, "江苏", tags.TAG_CITYNAME, "南京", tags.TAG_REGIONNAME, "", tags.TAG_HBNUM, "5", tags.TAG_HBNAME, "建设银行", tags.TAG_ZHNAME, "南京分行营业部"));
	}

	@Test
	public void loans5110And5211And5221And5222() throws Exception {
		// lend("300000") fen must raise the balance by exactly 3000.00 yuan.
		BigDecimal before = c.balance();
		String bill = lend("300000");
		String due = LocalDate.now().plusYears(1).toString();
		assertEquals("5110 3000.00 1 " + due, c.trans("tran_code, tran_amt, status, cor_date", "bill_no = '" + bill + "'"));
		assertEquals(before.add(new BigDecimal("3000.00")), c.balance());
		Map<Integer, String> loan = record(c.call("5221", tags.TAG_BEGDATE, TODAY, tags.TAG_ENDDATE, TODAY), tags.TAG_PRINCIPAL, "300000");
		// The open and due dates come back as yyyyMMdd, so the ISO due date loses its dashes
		// before comparing.
		assertEquals(TODAY + " " + due.replace("-", "") + " 张三", loan.get(tags.TAG_OPENDATE) + " " + loan.get(tags.TAG_DUEDATE) + " " + loan.get(tags.TAG_DKHM));
		record(c.call("5211"), tags.TAG_CREACCOUNT, loan.get(tags.TAG_CREACCOUNT));
		// 按金额: 本金不少于上送的金额(分)
		record(c.call("5222", tags.TAG_PRINCIPAL, "300000"), tags.TAG_CREACCOUNT, loan.get(tags.TAG_CREACCOUNT));
		// No loan has a principal of 100000000 fen or more, so 5222 finds nothing.
		assertEquals("无贷款信息记录!", c.msg(1, "5222", tags.TAG_PRINCIPAL, "100000000"));
	}

	@Test
	public void interest5212AndRepayment5210() throws Exception {
		// 银行里一笔九十天前发放的贷款, 还款账户是本客户的账户: 应还利息 20000 x 6% x 90 / 360 = 300.00
		String loan = "9812" + CardCustomer.RUN + "3";
		// The loan started 90 days ago and ends in 275, spanning 365 days, and is repaid from this
		// customer's account.
		StandIns.bank.addLoan("1/" + TestCustomer.idNumber(c.mobile), loan, "张三", c.account, "20000.00", LocalDate.now().minusDays(90), LocalDate.now().plusDays(275));
		Map<Integer, String> trial = record(c.call("5212", tags.TAG_CREACCOUNT, loan), tags.TAG_CREACCOUNT, loan);
		// DKLX is in fen: 300.00 yuan of interest shows as 30000.
		assertEquals("30000 张三", trial.get(tags.TAG_DKLX) + " " + trial.get(tags.TAG_DKHM));
		BigDecimal before = c.balance();
		String m = c.msg(0, "5210", tags.TAG_CREACCOUNT, loan, tags.TAG_DKHM, "张三", tags.TAG_DKLX, "10000", 0x80 | tags.TAG_PAYPWD, "123456");
		// In this reply the bill number ends where "还息金额" begins rather than at '!'.
		String bill = m.substring(m.indexOf("账单号:") + 4, m.indexOf("还息金额"));
		// DKLX 10000 fen is the 100.00 yuan taken from the balance; the repayment row stores the
		// loan number in account.
		assertEquals("5210 100.00 1 " + loan, c.trans("tran_code, tran_amt, status, account", "bill_no = '" + bill + "'"));
		assertEquals(before.subtract(new BigDecimal("100.00")), c.balance());
		// After paying 10000 of 30000 fen, the trial shows 20000 fen still due.
		assertEquals("20000", c.call("5212", tags.TAG_CREACCOUNT, loan).get(tags.TAG_DKLX));
	}
}
