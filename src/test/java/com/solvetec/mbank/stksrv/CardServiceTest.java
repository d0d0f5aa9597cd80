/*
 * Tests the card self-service transactions end to end. Each test sends an MO through the Card stub
 * with call, then checks the reply MT, the rows read back through TestDb and the notes the stub
 * received. The shared card is registered once in setUp and gets two bank accounts through a
 * 990600 request. Tests that change a customer's state create a fresh customer with customer,
 * which takes the next mobile number after the highest one already in fuser_info. The status
 * column is a fixed-position string, and the tests read single characters of it by index.
 */
package com.solvetec.mbank.stksrv;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.platform.database.connection.DBConnection;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;

/**
 * 卡片的自助服务交易(1xxx、2000、7100、7300): 卡片替身把加密MO送到程序的短信端口, 解开应答MT,
 * 核对应答、写入的行和替身收到的内容; 然后是支付密码错误计数锁定、手机银行冻结两条规则。
 */
public class CardServiceTest {

	/** 已注册、绑两个账户的客户, 不改其状态的交易共用 */
	static Card card;

	@BeforeClass
	public static void setUp() throws Exception {
		// Two of the tests below change this card: 1102 sets status position 7, and 7300 reports
		// the backup account lost at the bank.
		card = customer(true, "2310", "7300");
		// The last five digits of the mobile number, so 13809000001 gives "00001"; they build the
		// main account 62170009000 + n and the backup account 62170009100 + n.
		String n = card.mobile.substring(6);
		// The 990600 request binds both accounts under account holder 张三; only RespCode 0 is
		// asserted here, and the binding itself is checked by the 1700 test.
		assertTrue(TestProgram.ywqt("<SOLVETEC><_jym>990600</_jym><UserId>" + uid(card) + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm>"
				+ "<AcctType01>1</AcctType01><PayAccount01>62170009000" + n + "</PayAccount01><PayActName01>张三</PayActName01>"
				+ "<AcctType02>1</AcctType02><PayAccount02>62170009100" + n + "</PayAccount02><PayActName02>张三</PayActName02></SOLVETEC>")
				.contains("<RespCode>0</RespCode>"));
	}

	/**
	 * 号段内的下一个客户(手机 13809+6位, 卡号 809+手机末5位, 账号 62170009000+手机末5位), 签约, register 时再注册卡片(1100)
	 */
	public static Card customer(boolean register, String... funcs) throws Exception {
		TestProgram.start();
		// The highest mobile already used in the 13809 range decides the next one, so customers
		// from earlier runs still count.
		String max = TestDb.value("select max(mb_num) from fuser_info where mb_num like '13809%'");
		// With no rows the first number is 13809000001; otherwise max + 1, so 13809000007 becomes
		// 13809000008.
		String mobile = max == null ? "13809000001" : String.valueOf(Long.parseLong(max) + 1);
		// n is the last five digits, so the card number is 809 + n, for example 80900008.
		String n = mobile.substring(6);
		if (register) {
			return TestCustomer.registered(mobile, "809" + n, "62170009000" + n, funcs);
		}
		TestCustomer.signUp(mobile, "809" + n, "62170009000" + n, funcs);
		// A customer who is only signed up gets a bare Card with the same mobile and card number,
		// so the test can send 1100 itself.
		return new Card(mobile, "809" + n);
	}

	static String uid(Card c) throws Exception {
		return TestDb.value("select user_id from fuser_info where mb_num='" + c.mobile + "'");
	}

	static String status(Card c) throws Exception {
		return TestDb.value("select status from fuser_info where mb_num='" + c.mobile + "'");
	}

	/**
	 * 发MO等应答MT: 交易码原样返回, 上行已记入 ftrans_log
	 */
	public static Card.Mt call(Card c, String code, Object... tlv) throws Exception {
		// c.call sends the MO and returns the decoded reply MT, or null when no reply comes.
		Card.Mt mt = c.call(code, tlv);
		assertNotNull(code + " 没有应答MT", mt);
		assertEquals(code, mt.code);
		// c.respPk is the log key of this exchange; the logged transaction code must match the one
		// that was sent.
		assertEquals(code, TestDb.value("select tran_code from ftrans_log where pk1='" + c.respPk + "'"));
		return mt;
	}

	static String para(String name) throws Exception {
		return TestDb.value("select paravalue from fsys_para where paraname='" + name + "'");
	}

	@Test
	public void stk1100RegistersTheCardAndPushesMenuAndAccounts() throws Exception {
		Card c = customer(false, "2310", "7300");
		// The first four status characters change from 0000 before registration to 0010 after it.
		assertEquals("0000", status(c).substring(0, 4));
		Card.Mt mt = call(c, "1100", tags.TAG_SIMSERIAL, c.cardNo);
		assertEquals(0, mt.respCode);
		assertEquals("手机银行卡注册成功，请按“确认”键修改登录密码", mt.get(tags.TAG_APPENDMSG));
		assertEquals("0010", status(c).substring(0, 4));
		// After the 1100 reply the card also receives pushes in a fixed order: the 1500 menu
		// first, then the 1700 account list.
		assertEquals("1500", c.mts().get(0).code);
		// MENU0 is stored as a binary string and sent as uppercase hex, so "1111" becomes 15 and
		// then "F".
		assertEquals(Integer.toHexString(Integer.parseInt(para("MENU0"), 2)).toUpperCase(), c.mts().get(0).get(tags.TAG_MENU));
		assertEquals("1700", c.mts().get(1).code);
		assertEquals("62170009000" + c.mobile.substring(6), c.mts().get(1).get(tags.TAG_ACCOUNT));
	}

	@Test
	public void stk1102VerifiesBothAccountsAtTheBank() throws Exception {
		// Password values go under their tag ORed with 0x80; both bank passwords are 123456.
		Card.Mt mt = call(card, "1102", tags.TAG_IDNUMBER, TestCustomer.idNumber(card.mobile), 0x80 | tags.TAG_ONEBANKPWD, "123456", 0x80 | tags.TAG_TWOBANKPWD, "123456");
		assertEquals(mt.toString(), 0, mt.respCode);
		assertEquals("账户密码验证成功，请及时修改支付密码!", mt.get(tags.TAG_APPENDMSG));
		// One passed verification row for each bound account, dated today, gives the count of 2.
		assertEquals("2", TestDb.value("select count(*) from facct_verify where mb_num='" + card.mobile + "' and result=1 and v_date='"
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "'"));
		assertEquals('2', status(card).charAt(7));
	}

	@Test
	public void stk1200ChangesThePaymentPassword() throws Exception {
		Card c = customer(true, "2310", "7300");
		Card.Mt mt = call(c, "1200", 0x80 | tags.TAG_OLDPAYPWD, "123456", 0x80 | tags.TAG_NEWPAYPWD, "135790");
		assertEquals("支付密码修改成功!", mt.get(tags.TAG_APPENDMSG));
		// The stored payment password is compared with Global.getUserPayPwd of the new password
		// and the user id, so the same password gives a different value for each user.
		assertEquals(Global.getUserPayPwd("135790", uid(c)), TestDb.value("select pay_pwd from fuser_info where mb_num='" + c.mobile + "'"));
		assertEquals('1', status(c).charAt(3));
		assertEquals("1", TestDb.value("select count(*) from fpwd_chg_rec where user_id='" + uid(c) + "'"));
	}

	@Test
	public void stk1300ListsBillTypes() throws Exception {
		Card.Mt mt = call(card, "1300", tags.TAG_SYSVERSION, "0");
		assertEquals(0, mt.respCode);
		// Record index 1 is compared with the first active bill type of branch 110000 when sorted
		// by bill type.
		assertEquals(TestDb.value("select bill_name from fbill_type where jgm='110000' and status=1 order by bill_type"), mt.records.get(1).get(tags.TAG_BILLNAME));
	}

	@Test
	public void stk1310ListsBankTypes() throws Exception {
		Card.Mt mt = call(card, "1310");
		assertEquals(0, mt.respCode);
		assertEquals("工商银行", mt.get(tags.TAG_HBNAME));
	}

	@Test
	public void stk1500SendsTheMainMenu() throws Exception {
		Card.Mt mt = call(card, "1500");
		assertEquals(Integer.toHexString(Integer.parseInt(para("MENU0"), 2)).toUpperCase(), mt.get(tags.TAG_MENU));
	}

	@Test
	public void stk1610OpensAFunction() throws Exception {
		Card.Mt mt = call(card, "1610", tags.TAG_FUNCCODE, "3410", tags.TAG_FUNCNAME, "行内汇款", tags.TAG_FUNCSTATUS, "1", 0x80 | tags.TAG_PAYPWD, "123456", tags.TAG_TRANLIMIT, "300000", tags.TAG_DAYLIMIT, "1000000");
		assertEquals(mt.toString(), 0, mt.respCode);
		assertEquals("开通行内汇款功能处理成功", mt.get(tags.TAG_APPENDMSG));
		// The limits are sent in units of 1/100, so 300000 is stored as 3000.00 and 1000000 as
		// 10000.00.
		assertEquals("1 3000.00 10000.00", TestDb.value("select concat(status,' ',tran_limit,' ',day_limit) from ffunc_ctl where user_id='"
				+ uid(card) + "' and tran_code='3410'"));
	}

	@Test
	public void stk1620ChoosesTheFeeMode() throws Exception {
		Card c = customer(true, "2310", "7300");
		// 按笔收费的客户(签约时免费, 在此改状态第6位)
		TestDb.exec("update fuser_info set status=concat(substr(status,1,5),'3',substr(status,7)) where mb_num='" + c.mobile + "'");
		// After the direct status update, updateUserInfoDac is called with its own connection,
		// which is closed in finally even if the call fails.
		Connection conn = DBConnection.getConnection();
		try {
			new Global(conn).updateUserInfoDac(uid(c));
		} finally {
			DBConnection.closeConnection(conn);
		}
		Card.Mt mt = call(c, "1620", tags.TAG_PAYCHARGENO, "1");
		assertEquals(mt.toString(), 0, mt.respCode);
		assertEquals("设置缴服务费方式：按月收费成功", mt.get(tags.TAG_APPENDMSG));
		// Fee mode 1 (monthly) goes into status position 5, the validity date becomes today, and
		// one type-1 change record is written.
		assertEquals('1', status(c).charAt(5));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), TestDb.value("select valid_date from fuser_info where mb_num='" + c.mobile + "'"));
		assertEquals("1", TestDb.value("select count(*) from finfo_chg_rec where user_id='" + uid(c) + "' and type=1"));
	}

	@Test
	public void stk1630TellsTheFeeMode() throws Exception {
		// 签约时免费(第6位为0), 没有收费方式可说
		assertEquals("您目前缴纳服务费方式是[", call(card, "1630").get(tags.TAG_APPENDMSG));
	}

	@Test
	public void stk1640SendsThreeExplanationSms() throws Exception {
		// The shared card keeps the notes of earlier tests, so only the notes added after this
		// point are checked.
		int before = card.notes().size();
		Card.Mt mt = call(card, "1640");
		assertEquals("系统将以普通短信的形式发送收费模式的详情介绍，请稍后到您手机的收件箱查阅", mt.get(tags.TAG_APPENDMSG));
		assertEquals(before + 3, card.notes().size());
		// The third of the three new notes is the text of parameter charge3.
		assertEquals(para("charge3"), card.notes().get(before + 2));
	}

	@Test
	public void stk1650ListsTheFunctions() throws Exception {
		Card.Mt mt = call(card, "1650");
		assertEquals("1100", mt.records.get(0).get(tags.TAG_FUNCCODE));
		assertEquals(TestDb.value("select cnname from ffunc_type where tran_code='1100'"), mt.records.get(0).get(tags.TAG_FUNCNAME));
	}

	@Test
	public void stk1700ListsTheLinkedAccounts() throws Exception {
		Card.Mt mt = call(card, "1700");
		// Exactly the two accounts bound in setUp are returned, in the order they were bound.
		assertEquals(2, mt.records.size());
		assertEquals("62170009000" + card.mobile.substring(6), mt.records.get(0).get(tags.TAG_ACCOUNT));
		assertEquals("62170009100" + card.mobile.substring(6), mt.records.get(1).get(tags.TAG_ACCOUNT));
		assertEquals("张三", mt.records.get(1).get(tags.TAG_ACTNAME));
	}

	@Test
	public void stk1711ListsTransferOutTypes() throws Exception {
		assertEquals("行内快捷汇款", call(card, "1711", tags.TAG_SYSVERSION, "0").records.get(1).get(tags.TAG_RMPNAME));
	}

	@Test
	public void stk1712ListsTransferInTypes() throws Exception {
		assertEquals("证券转银行", call(card, "1712", tags.TAG_SYSVERSION, "0").records.get(1).get(tags.TAG_RMPNAME1));
	}

	@Test
	public void stk1713SendsOtherParameters() throws Exception {
		assertEquals(para("MMWRGCNT"), call(card, "1713").get(tags.TAG_QTCSGX));
	}

	@Test
	public void stk1714ListsPayeeMobileTypes() throws Exception {
		Card.Mt mt = call(card, "1714");
		assertEquals(TestDb.value("select count(*) from fm_dic where type='mbType' and flag='1'"), String.valueOf(mt.records.size()));
		assertEquals("中国移动", mt.get(tags.TAG_MBNAME));
	}

	@Test
	public void stk1800ResetsTheCard() throws Exception {
		Card c = customer(true, "2310", "7300");
		// A registered card has one fuser_cnt row; the reset removes it.
		assertEquals("1", TestDb.value("select count(*) from fuser_cnt where mb_num='" + c.mobile + "'"));
		Card.Mt mt = call(c, "1800", tags.TAG_SIMSERIAL, c.cardNo);
		assertEquals("恢复出厂设置成功!", mt.get(tags.TAG_APPENDMSG));
		// The reset sets status position 2 to 0 and position 6 to 1.
		assertEquals("0", status(c).substring(2, 3));
		assertEquals("1", status(c).substring(6, 7));
		assertEquals("0", TestDb.value("select count(*) from fuser_cnt where mb_num='" + c.mobile + "'"));
	}

	@Test
	public void stk1901SendsTheServiceVerificationCode() throws Exception {
		assertEquals("您在示例客服平台的验证码是:" + TestDb.value("select auth_code from fuser_info_bc where user_id='" + uid(card) + "'")
				+ "，欢迎使用示例客服平台。", call(card, "1901").get(tags.TAG_APPENDMSG));
	}

	@Test
	public void stk2000NotifiesThePayee() throws Exception {
		// The bill number is B + mobile + the last digits of the clock modulo 100000, so each run
		// inserts a different ftrans_info row.
		String bill = "B" + card.mobile + System.currentTimeMillis() % 100000;
		TestDb.exec("insert into ftrans_info (pk1,bill_no,user_id,mb_num,tran_code,cor_info) values ('" + bill + "','" + bill + "','"
				+ uid(card) + "','" + card.mobile + "','3410','6217000988887777')");
		Card payee = new Card("13809999998", "80999998");
		int before = payee.notes().size();
		Card.Mt mt = call(card, "2000", tags.TAG_BILLNO, bill, tags.TAG_GATMPNUM, payee.mobile, tags.TAG_MBTYPE, "1");
		assertEquals(mt.toString(), 0, mt.respCode);
		assertEquals("短信通知已发送！", mt.get(tags.TAG_APPENDMSG));
		// The note carries the payer's name and mobile, today's date as yyyyMMdd, and the last
		// four digits of cor_info 6217000988887777.
		assertEquals("张三(" + card.mobile + ")在" + new SimpleDateFormat("yyyyMMdd").format(new Date())
				+ "转账到您尾号为7777的账户，请查询余额确认是否到账。", payee.notes().get(before));
		// 别人的流水不受理
		TestDb.exec("update ftrans_info set user_id = 'X' where bill_no = '" + bill + "'");
		// Once user_id no longer matches the caller, the reply text contains error 1033.
		assertTrue(call(card, "2000", tags.TAG_BILLNO, bill, tags.TAG_GATMPNUM, payee.mobile, tags.TAG_MBTYPE, "1").get(tags.TAG_APPENDMSG).contains("1033"));
	}

	@Test
	public void stk7100SendsServiceNumbers() throws Exception {
		Card.Mt mt = call(card, "7100");
		assertEquals(para("KFTEL"), mt.get(tags.TAG_CCTEL));
		assertEquals(para("FFTKFTEL"), mt.get(tags.TAG_FFTCCTEL));
	}

	@Test
	public void stk7300ReportsTheAccountLostAtTheBank() throws Exception {
		String acct = "62170009100" + card.mobile.substring(6);
		// Account index 2 is the backup account 62170009100 + n that setUp bound.
		Card.Mt mt = call(card, "7300", tags.TAG_PAYACTIDX, "2", 0x80 | tags.TAG_PAYPWD, "123456");
		assertEquals("备用支付账户[" + acct + "]口挂成功!", mt.get(tags.TAG_APPENDMSG));
		assertEquals("1", TestDb.value("select count(*) from facct_lost_rec where mb_num='" + card.mobile + "' and account='" + acct + "'"));
		// 银行已记下挂失, 再挂失时拒绝
		mt = call(card, "7300", tags.TAG_PAYACTIDX, "2", 0x80 | tags.TAG_PAYPWD, "123456");
		// The second report on the same account returns respCode 4, and the bank's reason is
		// appended to the message.
		assertEquals(4, mt.respCode);
		assertTrue(mt.get(tags.TAG_APPENDMSG), mt.get(tags.TAG_APPENDMSG).endsWith("[账户已挂失]"));
	}

	@Test
	public void wrongPaymentPasswordIsCountedThenLocked() throws Exception {
		Card c = customer(true, "2310", "7300");
		// Each wrong password raises the count shown in the message; with MMWRGCNT 3 the messages
		// show 1, 2 and 3 out of 3.
		for (int i = 1; i <= Integer.parseInt(para("MMWRGCNT")); i++) {
			Card.Mt mt = call(c, "7300", tags.TAG_PAYACTIDX, "1", 0x80 | tags.TAG_PAYPWD, "999999");
			assertEquals("口挂失败错误码[1048],支付密码错误[您已输入错误" + i + "次,上限" + para("MMWRGCNT") + "次!]", mt.get(tags.TAG_APPENDMSG));
		}
		// Every wrong attempt leaves one active row in fpwd_wrg_rec.
		assertEquals(para("MMWRGCNT"), TestDb.value("select count(*) from fpwd_wrg_rec where user_id='" + uid(c) + "' and status=1"));
		// 已达上限, 正确的密码也不受理
		Card.Mt mt = call(c, "7300", tags.TAG_PAYACTIDX, "1", 0x80 | tags.TAG_PAYPWD, "123456");
		// Once the limit is reached even the correct password gets error 1047, and no lost-account
		// row is written.
		assertTrue(mt.get(tags.TAG_APPENDMSG), mt.get(tags.TAG_APPENDMSG).startsWith("口挂失败错误码[1047]"));
		assertEquals("0", TestDb.value("select count(*) from facct_lost_rec where mb_num='" + c.mobile + "'"));
	}

	@Test
	public void frozenCardIsRefused() throws Exception {
		Card c = customer(true, "2310", "7300");
		// The 980300 request freezes mobile banking for this user; a later 2310 query is refused
		// with respCode 1 and error 1002.
		assertTrue(TestProgram.ywqt("<SOLVETEC><_jym>980300</_jym><UserId>" + uid(c) + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm></SOLVETEC>")
				.contains("<RespCode>0</RespCode>"));
		Card.Mt mt = call(c, "2310", tags.TAG_PAYACTIDX, "1");
		assertEquals(1, mt.respCode);
		assertEquals("查询失败错误码[1002],手机银行已冻结(口头挂失)", mt.get(tags.TAG_APPENDMSG));
	}
}
