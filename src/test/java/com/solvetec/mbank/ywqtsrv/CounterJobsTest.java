/*
 * Sends counter transactions as XML wrapped in a SOLVETEC element to the front port that
 * TestProgram starts, with StandIns running. Each test checks the reply, the rows left in
 * fuser_info and the related tables, and the MTs or notes that reach a registered card. next hands
 * out three-digit numbers, and every test builds its own mobile, card and account numbers from
 * them. signed, customer and corporate build ready customers from those numbers, while
 * corporateFields, funcs, xor and signUp assemble request bodies. row reads a single value back
 * from SQL for the assertions.
 */
package com.solvetec.mbank.ywqtsrv;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestConfig;
import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.SoftHsmAPI;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;
import stubs.StandIns;

/**
 * 柜面签约与客户维护(990100 ... 993500, 980300): 每个交易经业务前置端口走一遍, 核对应答、写下的行和推到卡上的MT;
 * 再是各交易所依的校验(重复签约、交易码不符、客户不存在/已解约/冻结/挂失)。
 * 号段: 手机 13808000nnn, 卡号 80800nnn, 账户 6217000800000nnn, 对公客户名与证件含 08。
 */
public class CounterJobsTest {

	/**
	 * -1 means the value has not yet been read from the database; the first call to next sets it.
	 */
	private static int seq = -1;

	@BeforeClass
	public static void start() throws Exception {
		// Both must be running before any request is sent; @BeforeClass runs this once for the
		// class.
		TestProgram.start();
		StandIns.start();
	}

	/** 本次运行的下一个号(接着库里已有的, 不重置数据库重跑也不相撞) */
	static synchronized String next() throws Exception {
		// Only 000 to 999 fit; seq 1000 would give four digits and break the fixed-length mobile,
		// card and account numbers.
		assertTrue("号段 13808000nnn 用完, 先 bash db/start.sh --reset", seq < 1000);
		if (seq < 0) {
			// substr(mb_num, 9, 3) takes the last three digits of 13808000nnn, so if 13808000041
			// is the highest, seq starts at 42. With no such row, max is null, coalesce gives 0
			// and seq starts at 1. Zero padding keeps the string max equal to the numeric max.
			seq = Integer.parseInt(TestDb.value("select coalesce(max(substr(mb_num, 9, 3)), 0) from fuser_info where mb_num like '13808000%'")) + 1;
		}
		// Padded to three digits, so 7 becomes "007". The method is synchronized, so the read and
		// increment of seq happen together and no number is handed out twice.
		return String.format("%03d", seq++);
	}

	static ywqtDownMsg ywqt(String fields) throws Exception {
		ywqtDownMsg down = new ywqtDownMsg();
		// The first four characters of the raw reply are dropped before the rest is parsed by
		// setValueByString.
		down.setValueByString(TestProgram.ywqt("<SOLVETEC>" + fields + "</SOLVETEC>").substring(4));
		return down;
	}

	static void assertOk(ywqtDownMsg down) {
		// RespMsg is passed as the assertion message, so a failure shows the server's refusal
		// text.
		assertEquals(down.getValueByKey("RespMsg"), "0", down.getValueByKey("RespCode"));
	}

	static void refused(String text, ywqtDownMsg down) {
		// Matching on a prefix lets the expected text leave out anything the server appends after
		// it.
		assertTrue(down.getValueByKey("RespMsg"), down.getValueByKey("RespMsg").startsWith(text));
	}

	static String row(String sql) throws Exception {
		return TestDb.value(sql);
	}

	static String uid(String mobile) throws Exception {
		// Only rows whose first status character is 0 count, so a terminated or never-created
		// customer gives null, as the refused sign-up test asserts.
		return row("select user_id from fuser_info where mb_num = '" + mobile + "' and substr(status, 1, 1) = '0'");
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** 柜面上送的支付密码: ZPK 下的 PIN block(990700 以 SoftHsmAPI 解开) */
	static String pinBlock(String pin) throws Exception {
		// Encrypts the PIN under the ZPK stored in fsys_para, using a twelve-zero account field.
		return new SoftHsmAPI().UnionEncryptPin(row("select paravalue from fsys_para where paraname = 'ZPK'"), pin, "000000000000");
	}

	/** 个人客户: 签约(2310, 3410), 返回手机号 */
	static String signed() throws Exception {
		// One n feeds all three numbers: 042 gives mobile 13808000042, card 80800042 and account
		// 6217000800000042.
		String n = next();
		TestCustomer.signUp("13808000" + n, "80800" + n, "6217000800000" + n, "2310", "3410");
		return "13808000" + n;
	}

	/** 个人客户: 签约(2310, 3410)并注册卡片 */
	static Card customer() throws Exception {
		String n = next();
		return TestCustomer.registered("13808000" + n, "80800" + n, "6217000800000" + n, "2310", "3410");
	}

	/** 对公客户: 标准卡(6200开) 和 挂在它下面的授权卡(3220、6130开, 一个账户), 返回两者的手机号 */
	static String[] corporate() throws Exception {
		// The standard customer is signed first because the authorised card's request names it in
		// CardNumber with CardType 2.
		String std = "13808000" + next(), auth = "13808000" + next();
		assertOk(ywqt(corporateFields(std, "1", "") + funcs("5000", "6200", "1", "3220", "0", "6130", "0")));
		// For auth 13808000043 the account is 62170008 followed by 08000043, giving
		// 6217000808000043.
		assertOk(ywqt(corporateFields(auth, "2", std) + funcs("5000", "6200", "0", "3220", "1", "6130", "1") + "<AcctType01>2</AcctType01><PayAccount01>"
				+ "62170008" + auth.substring(3) + "</PayAccount01><PayActName01>测试08公司</PayActName01><PayActAlias01>基本户08</PayActAlias01>"));
		return new String[] { std, auth };
	}

	static String corporateFields(String mobile, String cardType, String cardNumber) {
		// SIMNumber is 808 plus the last five digits of the mobile, so 13808000043 gives 80800043,
		// the same form as the personal cards. IdNumber is ORG plus the mobile, which makes each
		// corporate id unique. The password is sent through xor.
		return "<_jym>993100</_jym><gyh>9999</gyh><_jgm>110000</_jgm><UserName>测试08公司</UserName><IdType>2</IdType><IdNumber>ORG" + mobile
				+ "</IdNumber><MBType>1</MBType><MBNumber>" + mobile + "</MBNumber><SIMNumber>808" + mobile.substring(6) + "</SIMNumber><Address>南京08"
				+ "</Address><CardType>" + cardType + "</CardType><CardNumber>" + cardNumber + "</CardNumber><Emp>0</Emp><Discount>1</Discount>"
				+ "<Khjl>0808</Khjl><PassWord>" + xor("123456") + "</PassWord><PayKind>0</PayKind><Deposit>0</Deposit>";
	}

	/** 对公功能 FuncCode01..03: 功能码、状态 交替; 开通的单笔限额 limit, 日限额 20000 */
	static String funcs(String limit, String... codeStatus) {
		// codeStatus must hold six items, a code then its status for each of three functions;
		// fewer items throw ArrayIndexOutOfBoundsException. With limit 5000 and
		// 6200,1,3220,0,6130,0, function 6200 opens at 5000 and 20000 and the other two get 0 and
		// 0.
		StringBuffer f = new StringBuffer();
		for (int i = 1; i <= 3; i++) {
			// For function i, item 2i-2 is the code and item 2i-1 the status; i = 2 reads items 2
			// and 3.
			boolean open = codeStatus[i * 2 - 1].equals("1");
			f.append("<FuncCode0" + i + ">" + codeStatus[i * 2 - 2] + "</FuncCode0" + i + "><FuncStatus0" + i + ">" + codeStatus[i * 2 - 1] + "</FuncStatus0"
					+ i + "><FuncTranLimit0" + i + ">" + (open ? limit : "0") + "</FuncTranLimit0" + i + "><FuncDayLimit0" + i + ">" + (open ? "20000" : "0")
					+ "</FuncDayLimit0" + i + ">");
		}
		return f.toString();
	}

	/** 前台对对公签约支付密码的异或(Global.encodeStr 的逆) */
	static String xor(String pwd) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pwd.length(); i++) {
			// Each character is XORed with the key character at i mod 9, so the key repeats for
			// passwords longer than nine. Applying the method twice returns the input.
			sb.append((char) (pwd.charAt(i) ^ "ufgovfssr".charAt(i % 9)));
		}
		return sb.toString();
	}

	/** 个人签约请求(990100, 两个功能), 证件号可另给 */
	static ywqtDownMsg signUp(String mobile, String card, String idNumber) throws Exception {
		return signUp(mobile, card, idNumber, "张三");
	}

	/** 同上, 客户姓名(即主账户户名)另给 */
	static ywqtDownMsg signUp(String mobile, String card, String idNumber, String name) throws Exception {
		// One LIST entry is built for 2310 and copied with the code changed to 3410, so both
		// functions open with a 5000 single limit and a 20000 day limit.
		String list = "<LIST><FuncCode>2310</FuncCode><FuncStatus>1</FuncStatus><FuncTranLimit>5000</FuncTranLimit><FuncDayLimit>20000</FuncDayLimit></LIST>";
		// PayAccount01 comes from the card's last three digits: card 80800042 gives
		// 6217000800000042, the account signed() would use for the same n.
		return ywqt("<_jym>990100</_jym><gyh>9999</gyh><_jgm>110000</_jgm><UserName>" + name + "</UserName><IdType>1</IdType><IdNumber>" + idNumber
				+ "</IdNumber><MBType>1</MBType><MBNumber>" + mobile + "</MBNumber><SIMNumber>" + card + "</SIMNumber><Address>南京</Address><Emp>0</Emp>"
				+ "<PassWord>123456</PassWord><PayKind>0</PayKind><Discount>1</Discount><MobileJgm>110000</MobileJgm><Khjl>8888</Khjl><Deposit>0</Deposit>"
				+ "<Charge>0</Charge><AcctType01>1</AcctType01><PayAccount01>6217000800000" + card.substring(5) + "</PayAccount01><PayActName01>" + name
				+ "</PayActName01>" + list + list.replace("2310", "3410"));
	}

	@Test
	public void signUpWritesCustomerAccountAndFunctions() throws Exception {
		String n = next(), m = "13808000" + n;
		// TestCustomer.signUp returns the new user's id.
		String uid = TestCustomer.signUp(m, "80800" + n, "6217000800000" + n, "2310", "3410");
		// A freshly signed customer has a status of sixteen zeros and a valid_date of today.
		assertEquals(m + " 80800" + n + " 110000 0000000000000000 " + today(),
				row("select concat_ws(' ', mb_num, mbs_num, reg_jgm, status, valid_date) from fuser_info where user_id = '" + uid + "'"));
		assertEquals(Global.getUserPayPwd("123456", uid), row("select pay_pwd from fuser_info where user_id = '" + uid + "'"));
		assertEquals("8888 1.0000 9999", row("select concat_ws(' ', khjl, discount, oper_gy) from fuser_info_bc where user_id = '" + uid + "'"));
		assertEquals("6217000800000" + n + " 1 1", row("select concat_ws(' ', account, acct_idx, status) from facct_reg where user_id = '" + uid + "'"));
		// Besides the two requested functions, a 9999 row with zero limits is written. Ordering by
		// tran_code keeps the concatenated string stable.
		assertEquals("2310:1:5000.00:20000.00,3410:1:5000.00:20000.00,9999:1:0.00:0.00", row("select group_concat(concat_ws(':', tran_code, status, "
				+ "tran_limit, day_limit) order by tran_code) from ffunc_ctl where user_id = '" + uid + "'"));
		// Every change record, including the one for 9999, has type 2.
		assertEquals("2310:2,3410:2,9999:2", row("select group_concat(concat(tran_code, ':', type) order by tran_code) from ffunc_chg_rec where user_id = '" + uid + "'"));
	}

	@Test
	public void signUpNameWithApostrophe() throws Exception {
		// 姓名带撇号(如外籍客户): 客户、补充信息和账户照原样写下
		String n = next(), m = "13808000" + n;
		ywqtDownMsg down = signUp(m, "80800" + n, TestCustomer.idNumber(m), "D'Souza");
		assertOk(down);
		String uid = down.getValueByKey("UserId");
		assertEquals("D'Souza D'Souza D'Souza", row("select concat_ws(' ', a.user_name, b.user_name, c.acct_name) from fuser_info a, fuser_info_bc b, "
				+ "facct_reg c where a.user_id = '" + uid + "' and b.user_id = a.user_id and c.user_id = a.user_id"));
	}

	@Test
	public void branchFunctionsAndCustomerQueries() throws Exception {
		String m = signed(), uid = uid(m);
		ywqtDownMsg down = ywqt("<_jym>990101</_jym><_jgm>110000</_jgm>");
		assertOk(down);
		Vector list = down.getVector("LIST");
		// RecNum must agree with the number of LIST entries actually returned.
		assertEquals(down.getValueByKey("RecNum"), String.valueOf(list.size()));
		assertEquals("2000 短信通知", ((subNode) list.lastElement()).getString("FuncCode") + " " + ((subNode) list.lastElement()).getString("FuncName"));

		down = ywqt("<_jym>990201</_jym><_jgm>110000</_jgm><MBNumber>" + m + "</MBNumber>");
		assertOk(down);
		// SIMNumber is rebuilt from the mobile's last three digits, so 13808000042 gives 80800042.
		assertEquals(uid + " 张三 " + TestCustomer.idNumber(m) + " 80800" + m.substring(8) + " 8888", down.getValueByKey("UserId") + " " + down.getValueByKey("UserName")
				+ " " + down.getValueByKey("IdNumber") + " " + down.getValueByKey("SIMNumber") + " " + down.getValueByKey("Khjl"));

		down = ywqt("<_jym>990501</_jym><_jgm>110000</_jgm><MBNumber>" + m + "</MBNumber>");
		assertOk(down);
		subNode first = (subNode) down.getVector("LIST").get(0);
		assertEquals("2310 1 5000.00", first.getString("FuncCode") + " " + first.getString("FuncStatus") + " " + first.getString("FuncTranLimit"));

		down = ywqt("<_jym>990601</_jym><_jgm>110000</_jgm><MBNumber>" + m + "</MBNumber>");
		assertOk(down);
		assertEquals(uid + " 6217000800000" + m.substring(8) + " 张三", down.getValueByKey("UserId") + " " + down.getValueByKey("PayAccount01")
				+ " " + down.getValueByKey("PayActName01"));
	}

	@Test
	public void changeFunctionsOneOrSeveral() throws Exception {
		String uid = uid(signed());
		String head = "<_jym>990500</_jym><UserId>" + uid + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm>";
		// The first request closes 3410 alone; the second reopens 2310 with new limits and opens
		// 2000 in the same request.
		assertOk(ywqt(head + "<FuncNum>1</FuncNum><LIST><FuncCode>3410</FuncCode><FuncStatus>0</FuncStatus><FuncTranLimit>0</FuncTranLimit>"
				+ "<FuncDayLimit>0</FuncDayLimit></LIST>"));
		assertOk(ywqt(head + "<FuncNum>2</FuncNum><LIST><FuncCode>2310</FuncCode><FuncStatus>1</FuncStatus><FuncTranLimit>3000</FuncTranLimit>"
				+ "<FuncDayLimit>10000</FuncDayLimit></LIST><LIST><FuncCode>2000</FuncCode><FuncStatus>1</FuncStatus></LIST>"));
		assertEquals("2310:1:3000.00:10000.00,3410:0:0.00:0.00,9999:1:0.00:0.00", row("select group_concat(concat_ws(':', tran_code, status, "
				+ "tran_limit, day_limit) order by tran_code) from ffunc_ctl where user_id = '" + uid + "'"));
		// Opening 2000 sets the tenth status character to 1 and adds no ffunc_ctl row, as the
		// three-row result above shows.
		assertEquals("1", row("select substr(status, 10, 1) from fuser_info where user_id = '" + uid + "'"));
		assertEquals("2", row("select type from ffunc_chg_rec where user_id = '" + uid + "' and tran_code = '3410' and status = 0"));
		assertEquals("2", row("select type from ffunc_chg_rec where user_id = '" + uid + "' and tran_code = '2310' and tran_limit = 3000"));
	}

	@Test
	public void rebindAccountsPushesAccountList() throws Exception {
		Card card = customer();
		// The new accounts share the card's last three digits but differ in the digit before them,
		// so they cannot clash with the signing account 6217000800000nnn.
		String uid = uid(card.mobile), a1 = "6217000800001" + card.cardNo.substring(5), a2 = "6217000800002" + card.cardNo.substring(5);
		assertOk(ywqt("<_jym>990600</_jym><UserId>" + uid + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm><AcctType01>1</AcctType01><PayAccount01>" + a1
				+ "</PayAccount01><PayActName01>张三</PayActName01><AcctType02>1</AcctType02><PayAccount02>" + a2 + "</PayAccount02><PayActName02>张三</PayActName02>"));
		// Only the two new accounts remain, numbered 1 and 2 in request order; the signing account
		// is no longer listed.
		assertEquals(a1 + ":1," + a2 + ":2", row("select group_concat(concat(account, ':', acct_idx) order by acct_idx) from facct_reg where user_id = '" + uid + "'"));
		assertEquals("2", row("select count(*) from facct_chg_rec where user_id = '" + uid + "' and account in ('" + a1 + "', '" + a2 + "')"));
		List<Card.Mt> mts = card.mts();
		Card.Mt mt = mts.get(mts.size() - 1);
		assertEquals("1700", mt.code);
		// The 1700 MT carries the accounts as records in the same order.
		assertEquals(a1 + " " + a2, mt.records.get(0).get(tags.TAG_ACCOUNT) + " " + mt.records.get(1).get(tags.TAG_ACCOUNT));
	}

	@Test
	public void resetPayAndLoginPasswords() throws Exception {
		Card card = customer();
		String uid = uid(card.mobile);
		// The new PIN travels encrypted; the stored pay_pwd must equal Global.getUserPayPwd of the
		// clear PIN and the user id.
		String block = pinBlock("246813");
		assertOk(ywqt("<_jym>990700</_jym><UserId>" + uid + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm><PassWord>" + block + "</PassWord>"));
		assertEquals(Global.getUserPayPwd("246813", uid), row("select pay_pwd from fuser_info where user_id = '" + uid + "'"));
		// 990700 confirms through a note on the card, checked by its ending.
		assertTrue(card.notes().get(card.notes().size() - 1).endsWith("您的手机银行卡支付密码重置成功!"));
		assertOk(ywqt("<_jym>990800</_jym><UserId>" + uid + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm>"));
		List<Card.Mt> mts = card.mts();
		// 990800 pushes a 1400 MT with response code 0.
		assertEquals("1400 0", mts.get(mts.size() - 1).code + " " + mts.get(mts.size() - 1).respCode);
		// The two resets leave two records, pwd_type 1 and 2, both with oper_type 2.
		assertEquals("1:2,2:2", row("select group_concat(concat(pwd_type, ':', oper_type) order by pwd_type) from fpwd_chg_rec where user_id = '" + uid + "'"));
	}

	@Test
	public void changeCustomerDataMovesTheMobile() throws Exception {
		// The new mobile comes from next, so no other customer holds it.
		String old = signed(), uid = uid(old), m = "13808000" + next();
		assertOk(ywqt("<_jym>991100</_jym><MBNumber>" + m + "</MBNumber><MBType>1</MBType><UserId>" + uid + "</UserId><Address>上海</Address><Emp>0</Emp>"
				+ "<PayKind>0</PayKind><gyh>9999</gyh><Discount>0.8</Discount><khjl>7777</khjl><_jgm>110000</_jgm><DiscountMonth>3</DiscountMonth>"));
		assertEquals(m + " 上海", row("select concat_ws(' ', mb_num, address) from fuser_info where user_id = '" + uid + "'"));
		assertEquals(m + " 0.8000 7777 3", row("select concat_ws(' ', mb_num, discount, khjl, value2) from fuser_info_bc where user_id = '" + uid + "'"));
		// Grouping by distinct mb_num returns only the new number, so every function and account
		// row moved and none stayed on the old one.
		assertEquals(m, row("select group_concat(distinct mb_num) from ffunc_ctl where user_id = '" + uid + "'"));
		assertEquals(m, row("select group_concat(distinct mb_num) from facct_reg where user_id = '" + uid + "'"));
		// memo keeps the old mobile, the sign-up discount of 1.0 and the sign-up manager 8888.
		assertEquals(old + " " + m + " 原手机号" + old + ";原收费比例1.0;原客户经理8888;",
				row("select concat_ws(' ', old_mbnum, new_mbnum, memo) from finfo_chg_rec where user_id = '" + uid + "'"));
	}

	@Test
	public void lossReleaseAndNewCard() throws Exception {
		// card is an unused number from next, kept for the card replacement at the end.
		String uid = uid(signed()), card = "80800" + next();
		String head = "<UserId>" + uid + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm>";
		// The second status character goes to 1 after 980300, back to 0 after OperCode 2 and to 2
		// after OperCode 3.
		assertOk(ywqt("<_jym>980300</_jym>" + head));
		assertEquals("1", row("select substr(status, 2, 1) from fuser_info where user_id = '" + uid + "'"));
		assertOk(ywqt("<_jym>990300</_jym><OperCode>2</OperCode>" + head));
		assertEquals("0", row("select substr(status, 2, 1) from fuser_info where user_id = '" + uid + "'"));
		assertOk(ywqt("<_jym>990300</_jym><OperCode>3</OperCode>" + head));
		assertEquals("2", row("select substr(status, 2, 1) from fuser_info where user_id = '" + uid + "'"));
		// Replacing the card stores the new card number, resets the whole status to zeros and
		// records the charge and deposit sent.
		assertOk(ywqt("<_jym>990400</_jym><OperType>1</OperType><SIMNumber>" + card + "</SIMNumber><Charge>10</Charge><Deposit>20</Deposit>" + head));
		assertEquals(card + " 0000000000000000", row("select concat_ws(' ', mbs_num, status) from fuser_info where user_id = '" + uid + "'"));
		assertEquals("20.00 10.00", row("select concat_ws(' ', deposit, charge) from fuser_info_bc where user_id = '" + uid + "'"));
		// The five steps leave five records, ordered by oper_type 1 to 5; only oper_type 3 carries
		// the new card number.
		assertEquals("1:1:,2:0:,3:0:" + card + ",4:1:,5:0:", row("select group_concat(concat_ws(':', oper_type, status, new_mbs_num) order by oper_type) "
				+ "from frpt_lost_rec where user_id = '" + uid + "'"));
	}

	@Test
	public void terminatePushesFactoryReset() throws Exception {
		Card card = customer();
		String uid = uid(card.mobile);
		// Termination sets the first status character to 1, writes today's close_date and sets
		// every function and account row to 0.
		assertOk(ywqt("<_jym>990200</_jym><UserId>" + uid + "</UserId><_jgm>110000</_jgm><DepositFlag>1</DepositFlag>"));
		assertEquals("1 " + today(), row("select concat_ws(' ', substr(status, 1, 1), close_date) from fuser_info where user_id = '" + uid + "'"));
		assertEquals("0", row("select group_concat(distinct status) from ffunc_ctl where user_id = '" + uid + "'"));
		assertEquals("0", row("select group_concat(distinct status) from facct_reg where user_id = '" + uid + "'"));
		List<Card.Mt> mts = card.mts();
		// The card receives an 1800 MT whose text reports a factory reset.
		assertEquals("1800 恢复出厂设置成功!", mts.get(mts.size() - 1).code + " " + mts.get(mts.size() - 1).get(tags.TAG_APPENDMSG));
	}

	@Test
	public void corporateSignUpStandardAndAuthorisedCards() throws Exception {
		String[] c = corporate();
		String std = uid(c[0]), auth = uid(c[1]);
		// The ninth status character follows the CardType sent: 1 for the standard card and 2 for
		// the authorised one.
		assertEquals("1 2", row("select concat_ws(' ', substr(a.status, 9, 1), substr(b.status, 9, 1)) from fuser_info a, fuser_info b "
				+ "where a.user_id = '" + std + "' and b.user_id = '" + auth + "'"));
		assertEquals(std, row("select cor_userid from fuser_info_bc where user_id = '" + auth + "'"));
		assertEquals("3220:0,6130:0,6200:1", row("select group_concat(concat(tran_code, ':', status) order by tran_code) from ffunc_ctl where user_id = '" + std + "'"));
		assertEquals("3220:1,6130:1,6200:0", row("select group_concat(concat(tran_code, ':', status) order by tran_code) from ffunc_ctl where user_id = '" + auth + "'"));
		// sum over a comparison counts matching rows: three type-2 change records per customer,
		// one for each function in funcs.
		assertEquals("3 3", row("select concat_ws(' ', sum(user_id = '" + std + "'), sum(user_id = '" + auth + "')) from ffunc_chg_rec where type = 2"));
		// The authorised card gets five account slots; the four unused ones hold account 0.
		assertEquals("62170008" + c[1].substring(3) + ":基本户08,0:未设置,0:未设置,0:未设置,0:未设置", row("select group_concat(concat(account, ':', alias) "
				+ "order by acct_idx) from facct_reg where user_id = '" + auth + "'"));
	}

	@Test
	public void corporateChangeData() throws Exception {
		String[] c = corporate();
		String auth = uid(c[1]), m = "13808000" + next();
		ywqtDownMsg down = ywqt("<_jym>993200</_jym><MBNumber>" + m + "</MBNumber><MBType>1</MBType><UserId>" + auth + "</UserId><Address>上海08</Address>"
				+ "<Emp>0</Emp><PayKind>0</PayKind><gyh>9999</gyh><Discount>0.9</Discount><khjl>0808</khjl><_jgm>110000</_jgm><CardType>2</CardType>"
				+ "<CardNumber>" + c[0] + "</CardNumber>");
		assertOk(down);
		// The reply asks for the function and account transactions to follow. Until they run,
		// every function is closed and a change record with tran_code '*' is written.
		assertEquals("交易成功,请做对公功能设定交易和对公账户绑定交易完成客户资料修改", down.getValueByKey("RespMsg"));
		assertEquals(m + " 上海08", row("select concat_ws(' ', mb_num, address) from fuser_info where user_id = '" + auth + "'"));
		assertEquals(c[1] + " " + m, row("select concat_ws(' ', old_mbnum, new_mbnum) from fmb_chg_rec where user_id = '" + auth + "'"));
		assertEquals("0 2", row("select concat_ws(' ', status, type) from ffunc_chg_rec where user_id = '" + auth + "' and tran_code = '*'"));
		assertEquals("0", row("select group_concat(distinct status) from ffunc_ctl where user_id = '" + auth + "'"));
	}

	@Test
	public void corporateFunctionsAndAccounts() throws Exception {
		// For m 13808000043, the first account is 6217000808000043 and a2 is 621700089 followed by
		// 0800043, giving 6217000890800043, so the two differ.
		String m = corporate()[1], auth = uid(m), a2 = "621700089" + m.substring(4);
		String head = "<UserId>" + auth + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm>";
		// Only 3220 opens, at 3000; the other two get zero limits.
		assertOk(ywqt("<_jym>993400</_jym>" + head + funcs("3000", "6200", "0", "3220", "1", "6130", "0")));
		assertEquals("3220:1:3000.00:20000.00,6130:0:0.00:0.00,6200:0:0.00:0.00", row("select group_concat(concat_ws(':', tran_code, status, tran_limit, "
				+ "day_limit) order by tran_code) from ffunc_ctl where user_id = '" + auth + "'"));
		assertOk(ywqt("<_jym>993500</_jym>" + head + "<AcctType01>2</AcctType01><PayAccount01>62170008" + m.substring(3) + "</PayAccount01><PayActName01>"
				+ "测试08公司</PayActName01><PayActAlias01>基本户08</PayActAlias01><PayAccount02>" + a2 + "</PayAccount02><PayActName02>测试08公司"
				+ "</PayActName02><PayActAlias02>一般户08</PayActAlias02>"));
		// Slot 2 takes the new account with its alias, and exactly one account change record is
		// written for it.
		assertEquals(a2 + " 一般户08", row("select concat_ws(' ', account, alias) from facct_reg where user_id = '" + auth + "' and acct_idx = 2"));
		assertEquals("1", row("select count(*) from facct_chg_rec where user_id = '" + auth + "' and account = '" + a2 + "'"));
	}

	@Test
	public void corporateNamesWithApostrophe() throws Exception {
		// The pair is built by hand rather than through corporate() so the authorised card's name,
		// address and alias can carry apostrophes.
		String std = "13808000" + next(), auth = "13808000" + next(), acct = "62170008" + auth.substring(3);
		assertOk(ywqt(corporateFields(std, "1", "") + funcs("5000", "6200", "1", "3220", "0", "6130", "0")));
		assertOk(ywqt(corporateFields(auth, "2", std).replace("测试08公司", "O'Neill 08").replace("南京08", "St John's Road 08") + funcs("5000", "6200", "0",
				"3220", "1", "6130", "1") + "<AcctType01>2</AcctType01><PayAccount01>" + acct + "</PayAccount01><PayActName01>O'Neill 08</PayActName01>"
				+ "<PayActAlias01>O'Neill's 08</PayActAlias01>"));
		String uid = uid(auth);
		assertEquals("O'Neill 08|St John's Road 08|O'Neill 08", row("select concat_ws('|', a.user_name, a.address, b.user_name) from fuser_info a, "
				+ "fuser_info_bc b where a.user_id = '" + uid + "' and b.user_id = a.user_id"));
		assertEquals("O'Neill 08:O'Neill's 08", row("select concat(acct_name, ':', alias) from facct_reg where user_id = '" + uid + "' and acct_idx = 1"));
		// A second 993500 replaces the alias of slot 1 in place.
		assertOk(ywqt("<_jym>993500</_jym><UserId>" + uid + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm><AcctType01>2</AcctType01><PayAccount01>" + acct
				+ "</PayAccount01><PayActName01>O'Neill 08</PayActName01><PayActAlias01>O'Neill's main 08</PayActAlias01>"));
		assertEquals("O'Neill's main 08", row("select alias from facct_reg where user_id = '" + uid + "' and acct_idx = 1"));
	}

	@Test
	public void corporateCloseAuthorisedCardFirst() throws Exception {
		String[] c = corporate();
		String std = uid(c[0]), auth = uid(c[1]);
		// The standard card is refused while its authorised card still has bound corporate
		// accounts; once the authorised card is closed, it goes through.
		refused("错误码[2069],尚有绑定的对公账户", ywqt("<_jym>993300</_jym><UserId>" + std + "</UserId><_jgm>110000</_jgm>"));
		assertOk(ywqt("<_jym>993300</_jym><UserId>" + auth + "</UserId><_jgm>110000</_jgm>"));
		assertOk(ywqt("<_jym>993300</_jym><UserId>" + std + "</UserId><_jgm>110000</_jgm>"));
		assertEquals("1 1", row("select concat_ws(' ', substr(a.status, 1, 1), substr(b.status, 1, 1)) from fuser_info a, fuser_info b "
				+ "where a.user_id = '" + std + "' and b.user_id = '" + auth + "'"));
		// Closing the authorised card sets all of its account rows to status 0.
		assertEquals("0", row("select group_concat(distinct status) from facct_reg where user_id = '" + auth + "'"));
	}

	@Test
	public void eShieldSignUp() throws Exception {
		String n = next(), m = "13808000" + n;
		// 995100 uses upper-case field names, unlike the other transactions here.
		ywqtDownMsg down = ywqt("<_jym>995100</_jym><GYH>9999</GYH><_JGM>110000</_JGM><USERNAME>李四</USERNAME><IDTYPE>1</IDTYPE><IDNUMBER>"
				+ TestCustomer.idNumber(m) + "</IDNUMBER><MBTYPE>1</MBTYPE><MBNUMBER>" + m + "</MBNUMBER><SIMNUMBER>80800" + n + "</SIMNUMBER>"
				+ "<ADDRESS>南京</ADDRESS><PAYPWD>123456</PAYPWD><KHJL>8888</KHJL>");
		assertOk(down);
		String uid = down.getValueByKey("UserId");
		// The e-shield customer gets its own status pattern and a far validity date, an fuser_auth
		// row with all three values 1, only the 9999 function and a discount of 0.
		assertEquals("0000000001010000 2099-12-31", row("select concat_ws(' ', status, valid_date) from fuser_info where user_id = '" + uid + "'"));
		assertEquals("1 1 1", row("select concat_ws(' ', user_type, status, channelflag) from fuser_auth where user_id = '" + uid + "'"));
		assertEquals("9999:1", row("select group_concat(concat(tran_code, ':', status)) from ffunc_ctl where user_id = '" + uid + "'"));
		assertEquals("0.0000", row("select discount from fuser_info_bc where user_id = '" + uid + "'"));
		// e盾客户不能在柜面重置支付密码
		String block = pinBlock("246813");
		refused("星河e盾用户无法使用此功能!", ywqt("<_jym>990700</_jym><UserId>" + uid + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm><PassWord>" + block + "</PassWord>"));
	}

	@Test
	public void signUpRefusedForTakenMobileIdOrCardAndWrongCode() throws Exception {
		String n = next(), m = "13808000" + n;
		TestCustomer.signUp(m, "80800" + n, "6217000800000" + n, "2310", "3410");
		String other = next();
		// Each refusal changes one thing from a valid request: a reused mobile, a reused id
		// number, a card already registered, and a seven-digit card.
		refused("错误码[2004],手机号不可重复", signUp(m, "80800" + other, TestCustomer.idNumber("13808000" + other)));
		refused("错误码[2003],证件号不可重复", signUp("13808000" + other, "80800" + other, TestCustomer.idNumber(m)));
		refused("错误码[2006],手机银行卡号已被注册", signUp("13808000" + other, "80800" + n, TestCustomer.idNumber("13808000" + other)));
		refused("错误码[2005],手机银行卡号长度错误", signUp("13808000" + other, "8080" + other, TestCustomer.idNumber("13808000" + other)));
		// None of the refused requests left a customer behind under the other mobile.
		assertNull(uid("13808000" + other));
		// 配置把交易码指到别的交易类时, 类按自己的交易码拒绝
		TestConfig.set("ywqt990201", "com.solvetec.mbank.ywqtsrv.ywqt990601");
		try {
			refused("错误码[2032],接口交易码错误", ywqt("<_jym>990201</_jym><_jgm>110000</_jgm><MBNumber>" + m + "</MBNumber>"));
		} finally {
			TestConfig.reset();
		}
	}

	@Test
	public void changeJobsCheckCustomerState() throws Exception {
		String uid = uid(signed());
		String head = "<UserId>" + uid + "</UserId><gyh>9999</gyh><_jgm>110000</_jgm>";
		String funcs = "<_jym>990500</_jym><FuncNum>1</FuncNum><LIST><FuncCode>2000</FuncCode><FuncStatus>1</FuncStatus></LIST>";
		// UserId 0 matches no customer, and the real customer is refused from branch 120000.
		refused("错误码[2036],手机银行网点无权访问该客户", ywqt(funcs + "<UserId>0</UserId><gyh>9999</gyh><_jgm>110000</_jgm>"));
		refused("错误码[2035],本机构无权操作该客户", ywqt(funcs + head.replace("110000", "120000")));
		refused("错误码[2024],客户未挂失,不能解挂", ywqt("<_jym>990300</_jym><OperCode>2</OperCode>" + head));
		refused("错误码[2034],操作类型错误", ywqt("<_jym>990300</_jym><OperCode>5</OperCode>" + head));
		// After OperCode 1, function changes are refused with 2038, a repeated OperCode 1 with
		// 2025 and a card change with 2041.
		assertOk(ywqt("<_jym>990300</_jym><OperCode>1</OperCode>" + head));
		refused("错误码[2038],客户已冻结", ywqt(funcs + head));
		refused("错误码[2025],客户已口头挂失", ywqt("<_jym>990300</_jym><OperCode>1</OperCode>" + head));
		refused("错误码[2041],客户未挂失,不能换卡", ywqt("<_jym>990400</_jym><OperType>1</OperType><SIMNumber>80800" + next() + "</SIMNumber><Charge>0</Charge><Deposit>0</Deposit>" + head));
		// OperCode 2 and then 3 lead to 990800 being refused with 2039. OperCode 4 then allows
		// termination, after which function changes, a second termination and OperCode 1 all get
		// 2022.
		assertOk(ywqt("<_jym>990300</_jym><OperCode>2</OperCode>" + head));
		assertOk(ywqt("<_jym>990300</_jym><OperCode>3</OperCode>" + head));
		refused("错误码[2039],客户已挂失", ywqt("<_jym>990800</_jym>" + head));
		assertOk(ywqt("<_jym>990300</_jym><OperCode>4</OperCode>" + head));
		assertOk(ywqt("<_jym>990200</_jym><DepositFlag>1</DepositFlag>" + head));
		refused("错误码[2022],客户已解约", ywqt(funcs + head));
		refused("错误码[2022],客户已解约", ywqt("<_jym>990200</_jym><DepositFlag>1</DepositFlag>" + head));
		refused("错误码[2022],客户已解约", ywqt("<_jym>990300</_jym><OperCode>1</OperCode>" + head));
	}
}
