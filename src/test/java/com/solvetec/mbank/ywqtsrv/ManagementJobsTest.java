/*
 * Sends management-console transactions (980100 to 982000) through PushJobsTest's ywqt helper to a
 * program started once for the class, then checks each reply and its side effects under WORKDIR
 * and in the database. The run suffix RUN and the customer(), userId() and ywqt() helpers come
 * from PushJobsTest, so card and mobile numbers here follow the same per-run scheme. Tests that
 * change fsys_para rows save the old value first and write it back in a finally block, so a
 * failing assertion does not leave the parameter changed.
 */
package com.solvetec.mbank.ywqtsrv;

import static com.solvetec.mbank.ywqtsrv.PushJobsTest.RUN;
import static com.solvetec.mbank.ywqtsrv.PushJobsTest.customer;
import static com.solvetec.mbank.ywqtsrv.PushJobsTest.userId;
import static com.solvetec.mbank.ywqtsrv.PushJobsTest.ywqt;
import static org.junit.Assert.*;

import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.smsSecurity.CardSecurity;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.platform.pubfunc.Tools;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;

/**
 * 管理台交易: 备份、进程监控、重启(外部脚本替身)、卡片密钥文件、注销卡片、群发短信、日志查看。
 */
public class ManagementJobsTest {

	/**
	 * Every file path in this class is resolved under this directory; if the property is unset,
	 * new File(null, path) falls back to a path relative to the current directory.
	 */
	private static final String WORKDIR = System.getProperty("WORKDIR");

	@BeforeClass
	public static void start() throws Exception {
		TestProgram.start();
	}

	/**
	 * Passes only when RespCode is "0"; RespMsg becomes the assertion message, so a failure shows
	 * the server's own text.
	 */
	private static void assertOk(ywqtDownMsg down) {
		assertEquals(down.getValueByKey("RespMsg"), "0", down.getValueByKey("RespCode"));
	}

	/**
	 * Files.readAllLines decodes as UTF-8 and throws if the file is missing, so a missing log
	 * fails the test at this point.
	 */
	private static List<String> lines(String path) throws Exception {
		return Files.readAllLines(new File(WORKDIR, path).toPath());
	}

	@Test
	public void backup980100() throws Exception {
		File dir = new File(WORKDIR, "backup");
		// The entries are counted before the request; dir.list() is only called when the directory
		// exists.
		int n = dir.exists() ? dir.list().length : 0;
		ywqtDownMsg down = ywqt("_jym", "980100");
		assertOk(down);
		assertEquals("数据库已备份至backup目录。", down.getValueByKey("RespMsg"));
		// Exactly one new entry is expected, so any other file written into backup during the call
		// makes this fail.
		assertEquals(n + 1, dir.list().length);
	}

	@Test
	public void processMonitor980200() throws Exception {
		ywqtDownMsg down = ywqt("_jym", "980200");
		assertOk(down);
		List<String> log = lines("logs/O/process.log");
		assertTrue(down.getValueByKey("RespMsg").startsWith(log.get(0) + "<br>"));
		assertTrue(log.get(0).endsWith("手机银行前置进程:"));
		assertEquals(log.size(), down.getValueByKey("RespMsg").split("<br>").length);
	}

	@Test
	public void restartLeavesAProgramThatIsNotFroadmainStart980400() throws Exception {
		// reStart.sh 只重启 froadmain start 进程; 这里程序在测试的 JVM 中, 脚本不动它
		ywqtDownMsg down = ywqt("_jym", "980400");
		// The reply is a failure because the program runs inside the test JVM, which the script
		// leaves alone.
		assertEquals("系统重启失败!", down.getValueByKey("RespMsg"));
		List<String> log = lines("logs/reStart.log");
		assertTrue(log.get(log.size() - 1).endsWith("上的不是 froadmain start 进程, 不重启"));
		// A second successful 980200 shows the program still answers after the restart attempt.
		assertOk(ywqt("_jym", "980200"));
	}

	@Test
	public void cardKeyFile980500() throws Exception {
		new File(WORKDIR, "CardKeyFile").mkdirs();
		String begin = "811" + RUN.substring(1) + "50", end = "811" + RUN.substring(1) + "52", gene = "0123456789ABCDEF";
		assertOk(ywqt("_jym", "980500", "beginnum", begin, "endnum", end, "gene", gene));
		// The file name joins today's date as yyyyMMdd, "-", begin, "~", end and ".out".
		List<String> file = lines("CardKeyFile/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + begin + "~" + end + ".out");
		assertEquals(3, file.size());
		// The third line belongs to the end card; its space-separated fields are the hex of the
		// card number's characters (w[0]) and the key ciphertext (w[2]).
		String[] w = file.get(2).split(" ");
		assertEquals(Tools.byteArrayToHexString(end.getBytes()), w[0]);
		// 卡片密钥密文用保护密钥(经分散因子解出)解开, 即卡片替身所用的卡片密钥
		CardSecurity cs = new CardSecurity();
		// The protection key is rebuilt from gene, encrypted with the fixed value, then
		// CBC-decrypted with the ProtectKey parameter from fsys_para.
		String protect = cs.dencryptForCbc(cs.encryptForDesc(gene, "1122334455667788"),
				TestDb.value("select paravalue from fsys_para where paraname = 'ProtectKey'"));
		// 44 hex characters are compared: "10" (2) plus "8000000000" (10) leaves 32 for
		// getUserKDC(end).
		assertEquals("10" + cs.getUserKDC(end) + "8000000000", cs.dencryptForCbc(protect, w[2]).substring(0, 44));
	}

	@Test
	public void deregisterCard981800() throws Exception {
		Card card = customer("21");
		// With RUN "4821", reset is "13811482122", the mobile set in ResetCardMobileNum as
		// "1,<reset>" for this call only.
		String user = userId(card), reset = "13811" + RUN + "22";
		String para = TestDb.value("select paravalue from fsys_para where paraname = 'ResetCardMobileNum'");
		TestDb.exec("update fsys_para set paravalue = '1," + reset + "' where paraname = 'ResetCardMobileNum'");
		try {
			assertOk(ywqt("_jym", "981800", "mbs_num", card.cardNo));
		} finally {
			TestDb.exec("update fsys_para set paravalue = '" + para + "' where paraname = 'ResetCardMobileNum'");
		}
		// status is read as a fixed-position string; only its third and seventh characters are
		// asserted.
		String status = TestDb.value("select status from fuser_info where user_id = '" + user + "' and mb_num = '" + card.mobile + "'");
		assertEquals("0", status.substring(2, 3));
		assertEquals("1", status.substring(6, 7));
		// Deregistration leaves no fuser_cnt rows for the user.
		assertEquals("0", TestDb.value("select count(*) from fuser_cnt where user_id = '" + user + "'"));
		// 注销MT发往注销专用手机, 其记录带上该卡号, 用该卡的密钥解开
		assertEquals(card.cardNo, TestDb.value("select mbs_num from fuser_info where mb_num = '" + reset + "'"));
		List<Card.Mt> mts = new Card(reset, card.cardNo).mts();
		assertEquals("1800", mts.get(mts.size() - 1).code);
	}

	@Test
	public void bulkSmsByFlag981900() throws Exception {
		// Each mode appends its flag digit to the text, so each check finds that mode's own
		// message from this run.
		String text = "群发" + RUN + "-";
		// 0: 机构下已注册的客户(自己的客户放在自己的机构码下)
		Card card = customer("20");
		// Moving the customer to jgm 811000 puts it in the set that flag 0 with jgm 811000 sends
		// to.
		TestDb.exec("update fuser_info set jgm = '811000' where user_id = '" + userId(card) + "'");
		assertOk(ywqt("_jym", "981900", "flag", "0", "mbType", "1", "jgm", "811000", "content", text + 0));
		assertTrue(card.notes().contains(text + 0));
		// 1: 列出的号码
		assertOk(ywqt("_jym", "981900", "flag", "1", "mbType", "1", "mbNums", "13811990001,13811990002", "content", text + 1));
		assertTrue(new Card("13811990002", "").notes().contains(text + 1));
		// 2: 导入的号码表
		TestDb.exec("insert into fm_mbnum values ('13811990003', 1)");
		try {
			assertOk(ywqt("_jym", "981900", "flag", "2", "content", text + 2));
		} finally {
			TestDb.exec("delete from fm_mbnum where mb_num = '13811990003'");
		}
		assertTrue(new Card("13811990003", "").notes().contains(text + 2));
		// 3: 号段 + 序号区间
		assertOk(ywqt("_jym", "981900", "flag", "3", "mbType", "1", "mobileNumber", "1381199", "mbXuHao", "0004,0005",
				"content", text + 3));
		// flag 3 joins prefix "1381199" with each listed serial: "0004" gives 13811990004 and
		// "0005" gives 13811990005.
		assertTrue(new Card("13811990004", "").notes().contains(text + 3));
		assertTrue(new Card("13811990005", "").notes().contains(text + 3));
		// After the batches BatchFlag must read "0".
		assertEquals("0", TestDb.value("select paravalue from fsys_para where paraname = 'BatchFlag'"));
	}

	@Test
	public void logViewer982000() throws Exception {
		// With RUN "4821", date is "20994821", an eight-digit date-shaped key for log files that
		// belong only to this run.
		String date = "2099" + RUN;
		new File(WORKDIR, "logs/T").mkdirs();
		new File(WORKDIR, "logs/G").mkdirs();
		Files.write(new File(WORKDIR, "logs/T/T_" + date + "_err_idx.txt").toPath(), "交易<1>失败\n\n交易2失败\n".getBytes("GB2312"));
		ywqtDownMsg down = ywqt("_jym", "982000", "logPlatform", "1", "Type", "0", "Date", date);
		assertOk(down);
		assertEquals("@交易《1》失败@交易2失败", down.getValueByKey("ErrorMsg"));
		// 详细日志: 自 Start 处读到 [end]-[PK]
		String pk = date + "01";
		String before = "[end]-[" + date + "00]\n";
		Files.write(new File(WORKDIR, "logs/G/缴费_" + date + "_info.txt").toPath(),
				(before + "[begin]-[" + pk + "]\n应答超时\n[end]-[" + pk + "]\n后一笔\n").getBytes("GB2312"));
		down = ywqt("_jym", "982000", "logPlatform", "2", "Type", "1", "PK", pk, "fileTitle", "缴费", "Start", "" + before.length());
		assertOk(down);
		// Reading starts at the begin marker and stops after the matching end marker, with lines
		// joined by "|@|", so the following "后一笔" line is excluded.
		assertEquals("[begin]-[" + pk + "]|@|应答超时|@|[end]-[" + pk + "]|@|", down.getValueByKey("ErrorMsg"));
		down = ywqt("_jym", "982000", "logPlatform", "1", "Type", "0", "Date", "20990101");
		// A date with no index file gives a "不存在" message naming the file.
		assertEquals("日志文件[T-20990101-err-idx.txt]不存在", down.getValueByKey("RespMsg"));
	}
}
