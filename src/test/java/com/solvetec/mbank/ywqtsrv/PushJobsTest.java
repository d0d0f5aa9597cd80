/*
 * Pushes parameter messages (GlobalMT) from the management side to a registered card and checks
 * that the SMS-gateway card stub receives exactly one new MT with the expected code and tag. The
 * class also supplies the shared helpers RUN, customer(), userId() and ywqt(), which
 * ManagementJobsTest imports. signUp creates the class's card once; push() reads that card's MT
 * list, sends the request, and compares the list afterwards. pushToAllCardsOfABranch checks that
 * an "*" push reaches a customer registered under jgm 811000 and not the class's card.
 */
package com.solvetec.mbank.ywqtsrv;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;

/**
 * 管理台下推(GlobalMT): 经业务前置端口推到一张卡或某机构下全部(*)卡, 短信网关替身收到的卡片MT。
 */
public class PushJobsTest {

	/** 本次运行的后缀(秒), 手机号 13811+RUN+序号, 卡号 811+RUN后3位+序号 */
	static final String RUN = String.format("%04d", System.currentTimeMillis() / 1000 % 10000);

	/**
	 * Shared by every test in the class; the tests assume its MT list only grows between reads.
	 */
	private static Card card;

	@BeforeClass
	public static void signUp() throws Exception {
		card = customer("10");
	}

	/**
	 * 签约并注册一个客户(南京分行), 先注销以前运行留下的同证件号、同卡号的客户
	 */
	static Card customer(String n) throws Exception {
		// With RUN "4821" and n "10", mobile is "13811482110" and the card is "81182110"; because
		// RUN repeats every 10000 seconds, earlier runs can leave customers with the same numbers.
		String mobile = "13811" + RUN + n;
		String cardNo = "811" + RUN.substring(1) + n;
		TestProgram.start();
		// Earlier customers with the same id number, card or mobile, limited to mobiles starting
		// 13811, get '1' as the first status character, so userId(), which wants '0', no longer
		// finds them.
		TestDb.exec("update fuser_info set status = concat('1', substr(status, 2)) where mb_num like '13811%' and (idcard_num = '"
				+ TestCustomer.idNumber(mobile) + "' or mbs_num = '" + cardNo + "' or mb_num = '" + mobile + "')");
		return TestCustomer.registered(mobile, cardNo, "621700110" + RUN + n + "0", "2310", "3410");
	}

	/**
	 * Finds the active row for the card's mobile: the first status character must be '0'.
	 */
	static String userId(Card c) throws Exception {
		return TestDb.value("select user_id from fuser_info where mb_num = '" + c.mobile + "' and substr(status, 1, 1) = '0'");
	}

	/**
	 * 发一个业务前置请求(域名, 值 交替), 返回应答
	 */
	static ywqtDownMsg ywqt(String... kv) throws Exception {
		StringBuffer xml = new StringBuffer("<SOLVETEC>");
		// kv holds field names and values in turns, so it must have an even length; an odd count
		// makes kv[i + 1] throw.
		for (int i = 0; i < kv.length; i += 2) {
			xml.append("<" + kv[i] + ">" + kv[i + 1] + "</" + kv[i] + ">");
		}
		ywqtDownMsg down = new ywqtDownMsg();
		// The first four characters of the reply are dropped before parsing, the same cut
		// QueryFileTest.ywqt makes.
		down.setValueByString(TestProgram.ywqt(xml + "</SOLVETEC>").substring(4));
		return down;
	}

	/**
	 * 推到本类客户的卡, 应答成功且卡上恰多了一条该交易码的MT
	 */
	private Card.Mt push(String jym, String code) throws Exception {
		// The MT count is taken before the request, so the MT this push adds sits at index n.
		int n = card.mts().size();
		ywqtDownMsg down = ywqt("_jym", jym, "mb_num", card.mobile, "mb_type", "1", "jgm", "110000", "vmode", "2");
		assertEquals(down.getValueByKey("RespMsg"), "0", down.getValueByKey("RespCode"));
		List<Card.Mt> mts = card.mts();
		// Exactly one new MT is expected; a second MT or none fails here, before the code is
		// compared.
		assertEquals(n + 1, mts.size());
		assertEquals(code, mts.get(n).code);
		return mts.get(n);
	}

	@Test
	public void billTypes981300() throws Exception {
		assertNotNull(push("981300", "1300").get(tags.TAG_BILLTYPE));
	}

	@Test
	public void bankTypes981310() throws Exception {
		assertNotNull(push("981310", "1310").get(tags.TAG_HBNUM));
	}

	@Test
	public void menuNameOnlyToEShieldUsers981400() throws Exception {
		// With the twelfth status character still '0', the request is refused with the message
		// checked here.
		ywqtDownMsg down = ywqt("_jym", "981400", "mb_num", card.mobile, "mb_type", "1", "jgm", "110000");
		assertEquals("普通贴膜卡用户无法使用主菜单名字更新功能!", down.getValueByKey("RespMsg"));
		// The template keeps characters 1 to 11 and from 13 onward and puts the given flag at
		// position 12.
		String status = "concat(substr(status, 1, 11), '%s', substr(status, 13))";
		TestDb.exec("update fuser_info set status = " + String.format(status, "1") + " where user_id = '" + userId(card) + "'");
		try {
			assertEquals("手机银行", push("981400", "1716").get(tags.TAG_MENUNAME));
		} finally {
			// The flag is set back to '0' in finally, not to a saved earlier value.
			TestDb.exec("update fuser_info set status = " + String.format(status, "0") + " where user_id = '" + userId(card) + "'");
		}
	}

	@Test
	public void mainMenu981500() throws Exception {
		// Compared in upper case, so the check works whatever hex case the tag value uses.
		assertEquals("FFFF", push("981500", "1500").get(tags.TAG_MENU).toUpperCase());
	}

	@Test
	public void accessNumbers981600() throws Exception {
		assertEquals("10657000001", push("981600", "1600").get(tags.TAG_NEW_YIDONG));
	}

	@Test
	public void transferOutTypes981711() throws Exception {
		assertNotNull(push("981711", "1711").get(tags.TAG_RMPTYPE));
	}

	@Test
	public void transferInTypes981712() throws Exception {
		assertNotNull(push("981712", "1712").get(tags.TAG_RMPTYPE1));
	}

	@Test
	public void otherParameters981713() throws Exception {
		assertEquals("3", push("981713", "1713").get(tags.TAG_QTCSGX));
	}

	@Test
	public void payeeMobileTypes981714() throws Exception {
		assertNotNull(push("981714", "1714").get(tags.TAG_MBTYPE));
	}

	@Test
	public void channelErrorCount981715() throws Exception {
		assertNotNull(push("981715", "1715").get(tags.TAG_ERROR_COUNT));
	}

	@Test
	public void customerServiceNumber987100() throws Exception {
		assertEquals("95555", push("987100", "7100").get(tags.TAG_CCTEL));
	}

	@Test
	public void verifyMode660003() throws Exception {
		assertEquals("2", push("660003", "1718").get(tags.TAG_MODE));
	}

	@Test
	public void pushToAllCardsOfABranch() throws Exception {
		// 一个自己的客户放在自己的机构码下, 推全部(*)只到该机构的卡
		Card own = customer("11");
		// Only the new customer gets reg_jgm 811000, so it is the one card the "*" push for jgm
		// 811000 should reach.
		TestDb.exec("update fuser_info set reg_jgm = '811000' where user_id = '" + userId(own) + "'");
		int n = card.mts().size();
		ywqtDownMsg down = ywqt("_jym", "981713", "mb_num", "*", "mb_type", "1", "jgm", "811000");
		assertEquals(down.getValueByKey("RespMsg"), "0", down.getValueByKey("RespCode"));
		List<Card.Mt> mts = own.mts();
		assertEquals("1713", mts.get(mts.size() - 1).code);
		// The class's card must have the same MT count as before the broadcast.
		assertEquals(n, card.mts().size());
	}
}
