/*
 * Exercises payment and transfer card transactions through two CardCustomer objects created once
 * for the class. authorizer is written into the payer's cor_userid, which is where wire
 * applications go. remit() builds the 3510 field list and appends any extra fields. billNo()
 * asserts a zero respCode before returning the bill number, so it also serves as a success check.
 * Money checks compare balances before and after with assertMoved. The last test points the bank
 * port at sockets it opens itself, and resets the configuration in finally.
 */
package com.solvetec.mbank.stksrv;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestConfig;
import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.utils.CalendarUtil;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;

/**
 * 卡片上的缴费与转账(stk2121 2122 2211 2212, 3510 3520, 3110 3111 3112), 以及它们共用的规则: 限额、未开通的功能、
 * 重复交易、支付密码、银行拒绝与银行不应答。
 */
public class CardPayTest {

	/**
	 * Dashed form, used in SQL date columns; 3112 sends it with the dashes removed.
	 */
	static final String TODAY = CalendarUtil.getDate_d(System.currentTimeMillis(), "yyyy-MM-dd");

	static CardCustomer payer, authorizer;

	@BeforeClass
	public static void signUp() throws Exception {
		payer = new CardCustomer('1', "2310", "3410", "2210", "6100", "6110", "6120", "6130", "6200", "6300");
		authorizer = new CardCustomer('2', "2310", "6200", "2210");
		// 电汇申请的授权人: 补充信息的 cor_userid, 如对公签约(993200)所写
		TestDb.exec("update fuser_info_bc set cor_userid = '" + authorizer.userId + "' where user_id = '" + payer.userId + "'");
	}

	/**
	 * 汇款转账 3510: 版本 1, 汇转种类, 金额(分), 第一关联账户, 支付密码, 其余域
	 */
	static Card.Mt remit(CardCustomer c, String kind, String fen, String pwd, Object... more) throws Exception {
		// The fixed part has six tag/value pairs, which is 12 elements. copyOf pads the array with
		// nulls to make room, and arraycopy then fills in more. For example, three extra pairs
		// give 18 elements, so more must also come as pairs.
		Object[] tlv = Arrays.copyOf(new Object[] { tags.TAG_SYSVERSION, "1", tags.TAG_RMPTYPE, kind, tags.TAG_TRANAMT, fen, tags.TAG_PAYACTIDX, "1", tags.TAG_ZFZH, c.account, 0x80 | tags.TAG_PAYPWD, pwd }, 12 + more.length);
		System.arraycopy(more, 0, tlv, 12, more.length);
		return c.call("3510", tlv);
	}

	/**
	 * 以银行端口改为 port 的配置运行
	 */
	static void bankAt(int port) throws Exception {
		// Overrides SocketPort; callers undo the change with TestConfig.reset().
		TestConfig.set("SocketPort", String.valueOf(port));
	}

	static String billNo(Card.Mt mt) {
		// A non-zero respCode fails the test, and the whole message is shown in the failure text.
		assertEquals(mt.toString(), 0, mt.respCode);
		return mt.get(tags.TAG_BILLNO);
	}

	static void assertMoved(BigDecimal before, String amount, BigDecimal after) {
		// The amount is signed: before 100.00 with "-3.00" expects 97.00. BigDecimal.equals also
		// compares scale, so 97.0 would not match 97.00.
		assertEquals(before.add(new BigDecimal(amount)), after);
	}

	@Test
	public void unpaidBills2121() throws Exception {
		Card.Mt mt = payer.call("2121", tags.TAG_BILLTYPE, "1", tags.TAG_BILLAREANO, "1", tags.TAG_BILLCONTRACTNO, "1000000001", tags.TAG_SYSVERSION, "1");
		assertEquals(0, mt.respCode);
		// Two bill records are returned. PAYYE 8650 is in fen and is stored as bill_amt 86.50,
		// with status 0.
		assertEquals(2, mt.records.size());
		assertEquals("8650", mt.get(tags.TAG_PAYYE));
		assertEquals("1000000001 86.50 0", TestDb.value("select concat_ws(' ', bill_id, bill_amt, status) from fbill_rec where bill_no = '" + mt.get(tags.TAG_BILLNO) + "'"));
	}

	@Test
	public void alipayFee2122ThenBill2211() throws Exception {
		// The contract number includes RUN, and the amount 10000 is in fen.
		Card.Mt mt = payer.call("2122", tags.TAG_BILLTYPE, "1", tags.TAG_BILLAREANO, "1", tags.TAG_BILLCONTRACTNO, "2026" + CardCustomer.RUN, tags.TAG_PAYACTIDX, "1", tags.TAG_TRANAMT, "10000", tags.TAG_SYSVERSION, "1");
		String bill = billNo(mt);
		assertTrue(mt.get(tags.TAG_APPENDMSG), mt.get(tags.TAG_APPENDMSG).endsWith("如果交易成功将收取手续费：1.50"));
		// pay_status stays 0 until 2211 pays the bill. The row also carries 100.00, the 1.5 fee
		// and the payer's account.
		assertEquals("0 1.5000 100.00 1.5 " + payer.account, TestDb.value("select concat_ws(' ', pay_status, rates, pay_date, pay_time, reserve2) from fbill_platf_info where bill_no = '" + bill + "'"));
		// 别人的账单不受理, 支付密码错误也不受理
		assertTrue(authorizer.msg(100, "2211", tags.TAG_BILLNO, bill, 0x80 | tags.TAG_PAYPWD, "123456").contains("数据库无此流水"));
		assertTrue(payer.msg(1, "2211", tags.TAG_BILLNO, bill, 0x80 | tags.TAG_PAYPWD, "999999").contains("错误码[1048]"));
		assertTrue(payer.msg(0, "2211", tags.TAG_BILLNO, bill, 0x80 | tags.TAG_PAYPWD, "123456").contains("处理账单号" + bill));
		// After payment, pay_status is 1 and platfbill_no is P followed by digits.
		assertTrue(TestDb.value("select concat_ws(' ', pay_status, platfbill_no) from fbill_platf_info where bill_no = '" + bill + "'").matches("1 P\\d+"));
	}

	@Test
	public void ownServiceFee2212() throws Exception {
		// 按月收费(status[5] 1), 签约已三个月, 有效期到今天: 缴一个月 3.00
		TestDb.exec("update fuser_info set reg_date = '" + CalendarUtil.addMonth(TODAY, -3, "yyyy-MM-dd") + "' where user_id = '" + authorizer.userId + "'");
		Connection conn = DBConnection.getConnection();
		try {
			// The status update runs on its own connection, which is closed in finally.
			new Global(conn).updateUserStatus(5, "1", authorizer.userId);
		} finally {
			DBConnection.closeConnection(conn);
		}
		BigDecimal before = authorizer.balance();
		// An amount of 300 fen is the 3.00 monthly fee.
		assertEquals("银行业务系统扣费成功", authorizer.msg(0, "2212", tags.TAG_BILLTYPE, "2", tags.TAG_BILLAREANO, "1", tags.TAG_BILLCONTRACTNO, "1", tags.TAG_PAYACTIDX, "1", tags.TAG_TRANAMT, "300", 0x80 | tags.TAG_PAYPWD, "123456", tags.TAG_SYSVERSION, "1"));
		assertMoved(before, "-3.00", authorizer.balance());
		// Paying moves validity one month past TODAY, both in the charge record and on the user.
		String next = CalendarUtil.addMonth(TODAY, 1, "yyyy-MM-dd");
		assertEquals("3.00 1 " + next, TestDb.value("select concat_ws(' ', paymoney, payresult, valid_date) from fcharge_rec where user_id = '" + authorizer.userId + "'"));
		assertEquals(next, TestDb.value("select valid_date from fuser_info where user_id = '" + authorizer.userId + "'"));
	}

	@Test
	public void remittances3510() throws Exception {
		// The RUN suffix gives these target accounts fresh balances in each run.
		String payee = "6217001299" + CardCustomer.RUN + "1", card = "6217001298" + CardCustomer.RUN + "1";
		BigDecimal from = payer.balance(), to = TestCustomer.balance(payee), repaid = TestCustomer.balance(card);
		// 1 行内快捷汇款(880400)
		String bill = billNo(remit(payer, "1", "12345", "123456", tags.TAG_GATACCOUNT, payee, tags.TAG_GATACTNAME, "李四", tags.TAG_NOTE, "房租"));
		// Kind 1 is journalled as 3410, with cor_info holding the payee account.
		assertEquals("3410 123.45 1 " + payee, payer.trans("tran_code, tran_amt, status, cor_info", "bill_no = '" + bill + "'"));
		// 2 跨行汇款, 3 加急汇款(881500, 手续费 2.00)
		bill = billNo(remit(payer, "2", "20000", "123456", tags.TAG_GATACCOUNT, "6222000011112222", tags.TAG_GATACTNAME, "王五", tags.TAG_GATBANK, "工商银行南京分行", tags.TAG_RMTPURPOSE, "货款"));
		assertEquals("6100 200.00 1 2.00", payer.trans("tran_code, tran_amt, status, charge", "bill_no = '" + bill + "'"));
		Card.Mt mt = remit(payer, "3", "30000", "123456", tags.TAG_GATACCOUNT, "6222000011113333", tags.TAG_GATACTNAME, "赵六", tags.TAG_BANKID, "102301000019", tags.TAG_RMTPURPOSE, "货款");
		// billNo(mt) inside the message check also asserts that the call succeeded.
		assertTrue(mt.get(tags.TAG_APPENDMSG), mt.get(tags.TAG_APPENDMSG).startsWith("银行已受理!账单号:" + billNo(mt)));
		assertEquals("6110 300.00 1 102301000019", payer.trans("tran_code, tran_amt, status, cor_bank", "bill_no = '" + mt.get(tags.TAG_BILLNO) + "'"));
		// 4 信用卡还款(881600)
		mt = remit(payer, "4", "40000", "123456", tags.TAG_GATACCOUNT, card, tags.TAG_GATACTNAME, "张三");
		assertEquals("信用卡还款银行交易成功!账单号:" + billNo(mt), mt.get(tags.TAG_APPENDMSG));
		// The four amounts add up to 1023.45, and the expected debit is 4.00 more than that.
		assertMoved(from, "-1027.45", payer.balance());
		assertMoved(to, "123.45", TestCustomer.balance(payee));
		assertMoved(repaid, "400.00", TestCustomer.balance(card));
	}

	@Test
	public void wireApplication3510ListedBy3111And3112AuthorisedBy3110() throws Exception {
		String payee = "6217001296" + CardCustomer.RUN + "1";
		BigDecimal from = payer.balance(), to = TestCustomer.balance(payee);
		// 5 电汇申请: 不上银行, 等授权人授权
		String bill = billNo(remit(payer, "5", "50000", "123456", tags.TAG_GATACCOUNT, payee, tags.TAG_GATACTNAME, "孙七", tags.TAG_BANKID, "102301000019", tags.TAG_RMTPURPOSE, "设备款", tags.TAG_PAYNO, "88001", tags.TAG_BILLPWD, "654321"));
		// The application stays at status 0, with cor_userid naming the authorizer, until it is
		// authorised.
		assertEquals("6130 500.00 0 " + authorizer.userId, payer.trans("tran_code, tran_amt, status, cor_userid", "bill_no = '" + bill + "'"));
		assertTrue(authorizer.card.notes().toString().contains("发了一条电汇申请等待您处理,账单号:" + bill));
		// Both 3111 (by mobile) and 3112 (by today's date in yyyyMMdd form) must list the
		// application as their first record.
		for (Card.Mt mt : new Card.Mt[] { payer.call("3111", tags.TAG_MOBILENO, payer.mobile), payer.call("3112", tags.TAG_BEGDATE, TODAY.replace("-", ""), tags.TAG_ENDDATE, TODAY.replace("-", "")) }) {
			assertEquals(0, mt.respCode);
			assertEquals("50000 " + payee + " 孙七", mt.records.get(0).get(tags.TAG_TRANAMT) + " " + mt.records.get(0).get(tags.TAG_GATACCOUNT) + " " + mt.records.get(0).get(tags.TAG_GATACTNAME));
		}
		assertEquals("账单[" + bill + "]授权支付交易成功!", authorizer.msg(0, "3110", tags.TAG_BILLNO, bill, 0x80 | tags.TAG_PAYPWD, "123456", tags.TAG_ACCREDIT, "1"));
		// The authorizer's 6200 row points back to the application through cor_billno.
		String auth = authorizer.trans("bill_no", "tran_code = '6200' and cor_billno = '" + bill + "'");
		// The application is now status 1 and points to the authorisation row, so the two rows are
		// linked both ways.
		assertEquals("1 " + auth, payer.trans("status, cor_billno", "bill_no = '" + bill + "'"));
		assertEquals("1 " + payee, authorizer.trans("status, cor_info", "bill_no = '" + auth + "'"));
		assertEquals("张三 孙七 102301000019", authorizer.trans("acct_name, cor_name, cor_bank", "bill_no = '" + auth + "'"));
		assertMoved(from, "-500.00", payer.balance());
		assertMoved(to, "500.00", TestCustomer.balance(payee));
		assertTrue(payer.card.notes().toString().contains("的电汇申请记录(账单号[" + bill + "])已由对方授权支付"));
	}

	@Test
	public void securitiesToBank3520() throws Exception {
		BigDecimal before = payer.balance();
		String m = payer.msg(0, "3520", tags.TAG_SYSVERSION, "1", tags.TAG_RMPTYPE1, "1", 0x80 | tags.TAG_AACPWD, "123456", tags.TAG_TRANAMT, "100000", tags.TAG_NOTE, "转回", tags.TAG_PAYACTIDX, "1", tags.TAG_ZFZH, payer.account);
		// The bill number is cut between 账单号: and the first comma, so no comma may come before it
		// in the reply.
		String bill = m.substring(m.indexOf("账单号:") + 4, m.indexOf(','));
		// 100000 fen is 1000.00, and the payer's balance rises by that amount.
		assertEquals("6300 1000.00 1", payer.trans("tran_code, tran_amt, status", "bill_no = '" + bill + "'"));
		assertMoved(before, "1000.00", payer.balance());
	}

	@Test
	public void repeatedCardRepayment6120() throws Exception {
		// A target account of its own, so earlier repayments in the run do not count as repeats.
		Object[] to = { tags.TAG_GATACCOUNT, "6217001295" + CardCustomer.RUN + "1", tags.TAG_GATACTNAME, "李四" };
		billNo(remit(payer, "4", "1212", "123456", to));
		assertTrue(remit(payer, "4", "1212", "123456", to).get(tags.TAG_APPENDMSG).contains("错误码[1041]"));
		// The first attempt is status 1 and the repeat is status 5, listed in status order.
		assertEquals("1 5", payer.trans("group_concat(status order by status separator ' ')", "tran_code = '6120' and tran_amt = 12.12"));
	}

	@Test
	public void limitsFunctionsRepeatsPasswordsAndBankFailures() throws Exception {
		String payee = "6217001297" + CardCustomer.RUN + "1";
		Object[] to = { tags.TAG_GATACCOUNT, payee, tags.TAG_GATACTNAME, "李四" };
		// 6000.00 in a single remittance is refused with 1035.
		assertTrue(remit(payer, "1", "600000", "123456", to).get(tags.TAG_APPENDMSG).contains("错误码[1035]"));
		// 日累计限额 100 元时汇 200 元
		TestDb.exec("update ffunc_ctl set day_limit = 100.00 where user_id = '" + payer.userId + "' and tran_code = '6120'");
		assertTrue(remit(payer, "4", "20000", "123456", to).get(tags.TAG_APPENDMSG).contains("错误码[1036]"));
		// Restores the daily limit so the later remittances in this test are not refused for it.
		TestDb.exec("update ffunc_ctl set day_limit = 20000.00 where user_id = '" + payer.userId + "' and tran_code = '6120'");
		// The authorizer tries kind 2, which was journalled as 6100 for the payer, and is refused
		// with 1016.
		assertTrue(remit(authorizer, "2", "1000", "123456", tags.TAG_GATACCOUNT, payee, tags.TAG_GATACTNAME, "李四", tags.TAG_GATBANK, "工商银行", tags.TAG_RMTPURPOSE, "货款").get(tags.TAG_APPENDMSG).contains("错误码[1016]"));
		// 同一笔在 CheckTransTime 小时内再发: 记为状态 5
		billNo(remit(payer, "1", "1111", "123456", to));
		assertTrue(remit(payer, "1", "1111", "123456", to).get(tags.TAG_APPENDMSG).contains("错误码[1041]"));
		assertEquals("1 5", payer.trans("group_concat(status order by status separator ' ')", "tran_code = '3410' and tran_amt = 11.11"));
		// 支付密码错: 记一次, 密码对时清掉
		Card.Mt mt = remit(payer, "1", "2222", "654321", to);
		assertEquals(1, mt.respCode);
		assertEquals("错误码[1048],支付密码错误[您已输入错误1次,上限3次!]", mt.get(tags.TAG_APPENDMSG));
		// One wrong-password record exists after the failure, and the correct password on the next
		// call clears it.
		assertEquals("1", TestDb.value("select count(*) from fpwd_wrg_rec where user_id = '" + payer.userId + "'"));
		billNo(remit(payer, "1", "2222", "123456", to));
		assertEquals("0", TestDb.value("select count(*) from fpwd_wrg_rec where user_id = '" + payer.userId + "'"));
		// 银行拒绝: 4000 带银行的 RespMsg, 流水状态 8
		mt = payer.call("3520", tags.TAG_SYSVERSION, "1", tags.TAG_RMPTYPE1, "1", 0x80 | tags.TAG_AACPWD, "111111", tags.TAG_TRANAMT, "7700", tags.TAG_NOTE, "", tags.TAG_PAYACTIDX, "1", tags.TAG_ZFZH, payer.account);
		assertEquals(4, mt.respCode);
		assertEquals("错误码[4000],银行处理失败[证券账户密码错误]", mt.get(tags.TAG_APPENDMSG));
		assertEquals("8", payer.trans("status", "tran_code = '6300' and tran_amt = 77.00"));
		// 银行收下报文不应答就断开(转账 3000, 流水留在状态 9; 查询 3001), 连不上(3002, 状态 8)
		ServerSocket silent = new ServerSocket(0);
		// Binding and then closing the socket leaves a port with nothing listening on it.
		ServerSocket gone = new ServerSocket(0);
		gone.close();
		// Loops until accept throws after silent is closed in finally. The exception is swallowed,
		// which ends the thread.
		new Thread() {
			public void run() {
				try {
					while (true) {
						silent.accept().close();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		try {
			bankAt(silent.getLocalPort());
			mt = remit(payer, "1", "3333", "123456", to);
			assertEquals(3, mt.respCode);
			assertTrue(mt.get(tags.TAG_APPENDMSG), mt.get(tags.TAG_APPENDMSG).contains("错误码[3000]"));
			assertEquals("9", payer.trans("status", "tran_code = '3410' and tran_amt = 33.33"));
			// A 2310 query against the silent port gets respCode 3 with error 3001.
			assertTrue(payer.msg(3, "2310", tags.TAG_PAYACTIDX, "1").contains("错误码[3001]"));
			bankAt(gone.getLocalPort());
			assertTrue(remit(payer, "1", "4444", "123456", to).get(tags.TAG_APPENDMSG).contains("错误码[3002]"));
			assertEquals("8", payer.trans("status", "tran_code = '3410' and tran_amt = 44.44"));
		} finally {
			// The configuration is reset before the socket is closed, so later tests use the
			// normal bank port again.
			TestConfig.reset();
			silent.close();
		}
	}
}
