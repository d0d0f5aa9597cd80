/*
 * Drives external-channel transactions through the ywqt helper shared with PushJobsTest, then
 * checks the replies, the database rows and the MTs the registered card receives. signUp registers
 * one card for the whole class before any test runs. bind, auth and check assemble the request
 * fields for 660001, 660002, 881900 and 882000. Every test reuses that card, so bill numbers and
 * message texts get the RUN suffix plus a per-test digit to stay distinct from earlier runs and
 * from each other.
 */
package com.solvetec.mbank.ywqtsrv;

import static com.solvetec.mbank.ywqtsrv.PushJobsTest.RUN;
import static com.solvetec.mbank.ywqtsrv.PushJobsTest.customer;
import static com.solvetec.mbank.ywqtsrv.PushJobsTest.userId;
import static com.solvetec.mbank.ywqtsrv.PushJobsTest.ywqt;
import static org.junit.Assert.*;

import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.flowControl.FlowControlUtil;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;

/**
 * 外部渠道: 外部交易认证绑定(660001)与申请(660002, 推到卡), 签约手机号校验(881900)与短信(882000)的渠道流量控制。
 */
public class ChannelJobsTest {

	/**
	 * Shared by every test and set once in signUp.
	 */
	private static Card card;

	/**
	 * user is the customer's user id and id the identity number TestCustomer derives from the
	 * card's mobile; requests send both and the SQL checks match on them.
	 */
	private static String user, id;

	@BeforeClass
	public static void signUp() throws Exception {
		card = customer("30");
		user = userId(card);
		id = TestCustomer.idNumber(card.mobile);
	}

	/**
	 * TRANTYPE 1 binds and 2 unbinds, as bindAndUnbind660001 shows through bind_status following
	 * the type sent.
	 */
	private static ywqtDownMsg bind(String chan, String type) throws Exception {
		return ywqt("_jym", "660001", "AUTHMOBILE", card.mobile, "TRANCHAN", chan, "TRANTYPE", type, "USERNAME", "张三",
				"IDTYPE", "1", "IDNUMBER", id, "COREUSERID", "C" + RUN);
	}

	private static ywqtDownMsg auth(String billNo) throws Exception {
		// Always sends channel 2, so a test must bind on channel 2 first for the request to reach
		// the card.
		return ywqt("_jym", "660002", "BILLNO", billNo, "USER_ID", user, "TRANAMT", "12.50", "TRANDESC", "网上商城购物", "TRANCHAN", "2");
	}

	private static ywqtDownMsg check(String jym, String chan, String mobile) throws Exception {
		// Msg carries RUN so the 882000 test can tell its own 1900 MT from older ones on the same
		// card.
		return ywqt("_jym", jym, "IdType", "1", "IdNumber", id, "MBNumber", mobile, "ChannelFalg", chan, "MsgType", "1",
				"Msg", "验证码" + RUN);
	}

	@Test
	public void bindAndUnbind660001() throws Exception {
		// The steps bind, unbind, unbind again and rebind walk this row through 1, 2, a refusal
		// and back to 1.
		String bound = "select bind_status from fbind_record where user_id = '" + user + "' and channelscode = '1'";
		ywqtDownMsg down = bind("1", "1");
		assertEquals("交易成功", down.getValueByKey("RespMsg"));
		assertEquals(user, down.getValueByKey("USER_ID"));
		assertEquals("1", TestDb.value(bound));
		assertEquals("交易成功", bind("1", "2").getValueByKey("RespMsg"));
		assertEquals("2", TestDb.value(bound));
		// A second unbind is refused because the row already holds 2.
		assertEquals("认证手机号未绑定", bind("1", "2").getValueByKey("RespMsg"));
		assertEquals("交易成功", bind("1", "1").getValueByKey("RespMsg"));
		assertEquals("1", TestDb.value(bound));
	}

	@Test
	public void authRequestPushedToCard660002() throws Exception {
		// Each test binds for itself instead of relying on another test having run first.
		assertEquals("0", bind("2", "1").getValueByKey("RespCode"));
		ywqtDownMsg down = auth("E" + RUN + "1");
		assertEquals("认证请求成功", down.getValueByKey("RespMsg"));
		// Only the row with tran_result 1 is read, and its internal bill number must be the one
		// pushed in the 7630 MT.
		String inner = TestDb.value("select inn_bill_no from f_extauth_trans where ext_bill_no = 'E" + RUN + "1' and tran_result = 1");
		List<Card.Mt> mts = card.mts();
		// The newest MT is the last element of the list.
		Card.Mt mt = mts.get(mts.size() - 1);
		assertEquals("7630", mt.code);
		assertEquals(inner, mt.get(tags.TAG_BILLNO));
		assertEquals("网上商城购物", mt.get(tags.TAG_APPENDMSG));
	}

	@Test
	public void sameExternalBillIsRequestedAtMostAuthnumTimes() throws Exception {
		assertEquals("0", bind("2", "1").getValueByKey("RespCode"));
		String bill = "E" + RUN + "2";
		assertEquals("0", auth(bill).getValueByKey("RespCode"));
		assertEquals("0", auth(bill).getValueByKey("RespCode"));
		// After two identical requests the row still shows receive_number 1.
		assertEquals("1", TestDb.value("select receive_number from f_extauth_trans where ext_bill_no = '" + bill + "'"));
		// AUTHNUM(5) 次之后不再下发
		TestDb.exec("update f_extauth_trans set receive_number = 5 where ext_bill_no = '" + bill + "'");
		// Recording the MT count lets the refused request be shown to push nothing to the card.
		int n = card.mts().size();
		assertEquals("同一笔认证请求交易已超出限定次数!", auth(bill).getValueByKey("RespMsg"));
		assertEquals(n, card.mts().size());
	}

	@Test
	public void signedMobileCheck881900() throws Exception {
		assertEquals("交易成功!", check("881900", "1", card.mobile).getValueByKey("RespMsg"));
		ywqtDownMsg down = check("881900", "1", "13811000000");
		assertEquals("345003", down.getValueByKey("RespCode"));
		assertEquals(card.mobile, down.getValueByKey("MBNumber"));
	}

	@Test
	public void smsThroughQueue882000() throws Exception {
		assertEquals("交易成功", check("882000", "1", card.mobile).getValueByKey("RespMsg"));
		// 消息队列的处理线程稍后下发 1900
		List<Card.Mt> mts = card.mts();
		// Polls at most 50 times at 100 ms, about five seconds, until the last MT carries this
		// run's text; if it never arrives the asserts below fail.
		for (int i = 0; i < 50 && !("验证码" + RUN).equals(mts.get(mts.size() - 1).get(tags.TAG_APPENDMSG)); i++) {
			Thread.sleep(100);
			mts = card.mts();
		}
		Card.Mt mt = mts.get(mts.size() - 1);
		assertEquals("1900", mt.code);
		assertEquals("验证码" + RUN, mt.get(tags.TAG_APPENDMSG));
	}

	@Test
	public void fullChannelAnswersBusy() throws Exception {
		List<Object> held = new ArrayList<Object>();
		// Takes queue ids for channel 2 until getQueueId returns null, which leaves the channel
		// full.
		for (Object o; (o = FlowControlUtil.control.getQueueId("2")) != null;) {
			held.add(o);
		}
		try {
			ywqtDownMsg down = check("881900", "2", card.mobile);
			assertEquals("9999", down.getValueByKey("RespCode"));
			assertEquals("系统繁忙", down.getValueByKey("RespMsg"));
			// 882000 answers busy with a trailing exclamation mark, unlike 881900.
			assertEquals("系统繁忙!", check("882000", "2", card.mobile).getValueByKey("RespMsg"));
			// Channel 1 keeps working while channel 2 is full.
			assertEquals("0", check("881900", "1", card.mobile).getValueByKey("RespCode"));
		} finally {
			// Releasing in finally keeps a failed assert from leaving channel 2 exhausted for
			// later tests.
			for (Object o : held) {
				FlowControlUtil.control.releaseQueueId("2", o);
			}
		}
		// Once the ids are released, channel 2 serves requests again.
		assertEquals("0", check("881900", "2", card.mobile).getValueByKey("RespCode"));
	}
}
