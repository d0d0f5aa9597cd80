/*
 * Drives upstream SMS messages into the running program through the Card helper, and checks each
 * refusal rule by what reaches the phone and the database. A corrupted MAC gets a plain SMS and no
 * ftrans_log row, and a replayed counter is logged but not answered. An unregistered mobile gets a
 * plain SMS, an old send time gets an MT with respCode 1, and a mobile already held by TranControl
 * gets an in-progress answer. A raw socket message without content is acked with stat 1, and XML
 * is fed through smsResp_Test on a local socket. All tests share one card, so each counts notes or
 * MTs before sending and waits for growth past that count.
 */
package com.solvetec.mbank.froadqz;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stksrv.CardServiceTest;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.pubfunc.Tools;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;

/**
 * 短信上行的路径(smsResp → parseSms.parseUpSms → stk处理类 → SendToCard)的规则: MAC不符、计数器不增、
 * 未注册手机、超时、同一手机交易正在处理、缺域应答 stat 1; 以及模拟器响应类 smsResp_Test(明文XML, ParseSmsTest)。
 */
public class SmsPathTest {

	static Card card;

	@BeforeClass
	public static void setUp() throws Exception {
		// Created once for the class and shared by every test, so tests compare message counts
		// before and after instead of assuming an empty inbox.
		card = CardServiceTest.customer(true, "2310", "7300");
	}

	static String now() {
		// Send time as MMddHHmmss with no year; messageOlderThanOverTimeIsRefused builds its
		// back-dated time in the same format.
		return new SimpleDateFormat("MMddHHmmss").format(new Date());
	}

	/**
	 * 等到手机的短信(MT或普通短信)多于 before 条, 返回全部
	 */
	static List<?> await(Card c, boolean mt, int before) throws Exception {
		// Polls 300 times at 100 ms, about 30 seconds, and returns as soon as the list grows past
		// before. Callers then read get(before), the first new message.
		for (int i = 0; i < 300; i++) {
			List<?> list = mt ? c.mts() : c.notes();
			if (list.size() > before) {
				return list;
			}
			Thread.sleep(100);
		}
		fail("30秒内没有新短信");
		return null;
	}

	@Test
	public void macThatDoesNotVerifyGetsAnSmsAndNoHandler() throws Exception {
		String content = card.content("2310", tags.TAG_PAYACTIDX, "1");
		// MAC 在 UDL VER 计数器 随机数 之后
		String mac = content.substring(20, 28);
		// Flips the first hex digit of the MAC (0 becomes 1, anything else becomes 0), so the MAC
		// no longer verifies while the length and every other byte stay the same. For example, a
		// MAC starting 7A becomes 0A.
		content = content.substring(0, 20) + (mac.startsWith("0") ? "1" : "0") + mac.substring(1) + content.substring(28);
		int notes = card.notes().size(), mts = card.mts().size();
		// stat 0 only acknowledges receipt; the refusal arrives afterwards as a plain SMS.
		assertTrue(card.sendContent(content, now()).contains("stat 0"));
		assertEquals("示例银行提醒您：您签约时绑定的手机银行卡卡号可能有误，请到签约机构核实", await(card, false, notes).get(notes));
		// No handler ran: there is no ftrans_log row for this message's respPk, and the next line
		// checks that no MT was sent.
		assertNull(TestDb.value("select pk1 from ftrans_log where pk1='" + card.respPk + "'"));
		assertEquals(mts, card.mts().size());
	}

	@Test
	public void counterNotAboveTheStoredOneIsRefused() throws Exception {
		String content = card.content("2310", tags.TAG_PAYACTIDX, "1");
		int mts = card.mts().size();
		// The first send is accepted. Waiting for its MT makes sure the stored counter has
		// advanced before the identical message is sent again.
		card.sendContent(content, now());
		await(card, true, mts);
		// 同一条MO再来一次: 记了上行日志, 不应答
		card.sendContent(content, now());
		String replay = card.respPk;
		// Waits up to 30 s for the replay's ftrans_log row, which shows it was logged even though
		// it is never answered.
		for (int i = 0; i < 300 && TestDb.value("select pk1 from ftrans_log where pk1='" + replay + "'") == null; i++) {
			Thread.sleep(100);
		}
		// 同一手机串行处理: 下一条的应答到了, 重放的那条已处理完
		assertEquals(0, card.call("1713").respCode);
		// Exactly two new MTs: one for the first 2310 and one for the 1713 call, none for the
		// replay.
		assertEquals(mts + 2, card.mts().size());
	}

	@Test
	public void unregisteredMobileGetsTheSms() throws Exception {
		Card stranger = new Card("13809999999", "80999999");
		int notes = stranger.notes().size();
		stranger.send("2310", tags.TAG_PAYACTIDX, "1");
		assertEquals("手机号[13809999999]未注册示例支付手机银行卡或已解约", await(stranger, false, notes).get(notes));
		assertNull(TestDb.value("select pk1 from ftrans_log where pk1='" + stranger.respPk + "'"));
	}

	@Test
	public void messageOlderThanOverTimeIsRefused() throws Exception {
		// Requires overtime checking to be on. overTime1 is taken as minutes, and one extra minute
		// puts the send time past it; for example, overTime1 5 gives a time 6 minutes (360000 ms)
		// ago.
		assertEquals("yes", SystemConfigUtil.getConfigValue("SystemConfig.System.checkOverTime"));
		int minutes = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.System.overTime1")) + 1;
		int mts = card.mts().size();
		card.sendContent(card.content("2310", tags.TAG_PAYACTIDX, "1"), new SimpleDateFormat("MMddHHmmss").format(new Date(System.currentTimeMillis() - minutes * 60000L)));
		Card.Mt mt = (Card.Mt) await(card, true, mts).get(mts);
		assertEquals("2310", mt.code);
		assertEquals(1, mt.respCode);
		assertEquals("交易超时，为了您的资金安全，本次交易不给予受理!", mt.get(tags.TAG_APPENDMSG));
	}

	@Test
	public void secondMessageWhileOneIsInProgressIsRefused() throws Exception {
		// 另一台前置正在处理这个手机的交易
		assertEquals(1, new TranControl().checkIsSame(card.mobile));
		Card.Mt mt = card.call("2310", tags.TAG_PAYACTIDX, "1");
		assertEquals(1, mt.respCode);
		assertEquals("交易正在处理，请稍后!", mt.get(tags.TAG_APPENDMSG));
		// 应答后登记已清除
		assertNull(TestDb.value("select mb_num from fuser_trans_record where mb_num='" + card.mobile + "'"));
	}

	@Test
	public void missingFieldIsAckedWithStat1() throws Exception {
		// Key-value lines carrying every field except content.
		byte[] b = ("mobile " + card.mobile + "\nmobiletype 1\nmsg_fmt 1\nsendTime " + now() + "\nRespPk M" + System.currentTimeMillis() + "\n").getBytes();
		SocketManager sm = new SocketManager("test", "127.0.0.1", TestProgram.SMS_PORT);
		try {
			// The length prefix counts its own 4 bytes plus the body.
			sm.send(Tools.int2byte(b.length + 4));
			sm.send(b);
			byte[] r = sm.read(0);
			SmsDownMsg ack = new SmsDownMsg();
			// Skips the reply's 4-byte length prefix before parsing the key-value pairs.
			ack.setValueByString(new String(r, 4, r.length - 4));
			assertEquals("1", ack.getValueByKey("stat"));
			assertEquals("获取content域错！！！", ack.getValueByKey("errmsg"));
		} finally {
			sm.freeSocket();
		}
	}

	@Test
	public void xmlSimulatorRunsTheHandlerAndAnswersOnTheSocket() throws Exception {
		String xml = "<SOLVETEC><pk1>X" + System.currentTimeMillis() + "</pk1><mobile>" + card.mobile
				+ "</mobile><mobiletype>1</mobiletype><trancode>2310</trancode><tag28>1</tag28></SOLVETEC>";
		// Port 0 picks a free port. The client connects and sends first; the bytes wait in the
		// socket until accept hands the connection to the handler.
		ServerSocket server = new ServerSocket(0);
		SocketManager client = new SocketManager("test", "127.0.0.1", server.getLocalPort());
		try {
			// A 4-digit hex length, zero padded, counting the XML bytes plus the 4 prefix
			// characters; for example, 200 bytes of XML gives 204, written 00cc.
			String head = Integer.toHexString(xml.getBytes().length + 4);
			client.send(("0000".substring(head.length()) + head + xml).getBytes());
			// 监听端对每个连接所做的, 响应类换成 smsResp_Test
			new SocketManager("froadqz.smsqz", server.accept(), smsResp_Test.class.getName()).StartSocket();
			String reply = new String(client.read(), "UTF-8");
			// The reply's own hex prefix must equal its total UTF-8 byte length, prefix included.
			assertEquals(reply.getBytes("UTF-8").length, Integer.parseInt(reply.substring(0, 4), 16));
			// startsWith at offset 4 skips the length prefix; only the text up to the balance
			// amount is fixed.
			assertTrue(reply, reply.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOLVETEC><mobile>" + card.mobile
					+ "</mobile><trancode>2310</trancode><RespCode>0</RespCode><LIST><tag30>主关联账户账号:[**0"
					+ card.mobile.substring(6) + "]户名:张三余额(元):", 4));
		} finally {
			client.freeSocket();
			server.close();
		}
	}
}
