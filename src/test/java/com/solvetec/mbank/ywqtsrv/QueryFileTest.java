/*
 * Sends counter queries (992100 to 993000), the remittance result (992800), reconciliation files
 * (992900 and 993800) and notice-file registration (994100 to 994400) through the ywqt port for
 * one customer signed up per run. signUp picks a mobile, card and id number that are all unused
 * and builds head, the gyh, _jgm and MBNumber fields most queries start with. Rows that other
 * transactions would write are inserted directly in the same column layout, through trans() or
 * inline SQL. Replies are kept as raw strings, so a test can read fields through down() and also
 * check the order of repeated elements by substring.
 */
package com.solvetec.mbank.ywqtsrv;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.platform.config.SystemConfigUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Card;

/**
 * 柜面综合查询(992100-993000)、汇款结果通知(992800)、对账文件(992900/993800 写文件并 put_file.sh)、
 * 通知文件登记(994100-994400), 经业务前置端口; 其他交易产生的行由本测试按那些交易写入的样子准备。
 */
public class QueryFileTest {

	/**
	 * Set once in signUp and read by every test, which all work on this one customer.
	 */
	static String mobile, card, account, userId;

	static String head;

	@BeforeClass
	public static void signUp() throws Exception {
		TestProgram.start();
		// 每次运行取一个未用的号码(证件号随手机号末3位)
		int n = (int) (System.currentTimeMillis() / 1000 % 1000);
		do {
			n = (n + 1) % 1000;
			mobile = "13810100" + String.format("%03d", n);
			card = "81010" + String.format("%03d", n);
		} while (TestDb.value("select user_id from fuser_info where mb_num = '" + mobile + "' or mbs_num = '" + card
				+ "' or idcard_num = '" + TestCustomer.idNumber(mobile) + "'") != null);
		// The account shares the three-digit suffix, so for n 42 it is 6217001001000042.
		account = "6217001001000" + String.format("%03d", n);
		userId = TestCustomer.signUp(mobile, card, account, "2210", "6100");
		// Neither the gyh value 9999 nor the _jgm value 110000 can occur inside a mobile
		// 13810100nnn, so head.replace only changes the intended field.
		head = "<gyh>9999</gyh><_jgm>110000</_jgm><MBNumber>" + mobile + "</MBNumber>";
	}

	static String ywqt(String jym, String fields) throws Exception {
		// The first four characters of the reply are dropped before parsing, as in
		// PushJobsTest.ywqt.
		return TestProgram.ywqt("<SOLVETEC><_jym>" + jym + "</_jym>" + fields + "</SOLVETEC>").substring(4);
	}

	static ywqtDownMsg down(String reply) throws Exception {
		ywqtDownMsg down = new ywqtDownMsg();
		down.setValueByString(reply);
		return down;
	}

	static void assertOk(String reply) throws Exception {
		assertEquals(reply, "0", down(reply).getValueByKey("RespCode"));
	}

	/** 交易流水, 按 stkPubFunc.insertTransInfo 写的样子 */
	static void trans(String billNo, String date, String code) throws Exception {
		// Values are positional, so any change to ftrans_info's column list breaks this insert.
		TestDb.exec("insert into ftrans_info values('" + billNo + "','" + billNo + "','" + date + "','10:00:00','" + userId + "','"
				+ mobile + "','" + code + "',100.00,1,'" + account + "','张三',1,'','6222000000000001',0,'','李四','工商银行','',"
				+ "0.00,'',0,0,0,0.00,'','','','110000','','','')");
	}

	@Test
	public void customerAccountsAndFunctions() throws Exception {
		ywqtDownMsg d = down(ywqt("992100", head));
		assertEquals("0", d.getValueByKey("RespCode"));
		assertEquals(userId, d.getValueByKey("UserId"));
		assertEquals("张三", d.getValueByKey("UserName"));
		assertEquals(TestCustomer.idNumber(mobile), d.getValueByKey("IdNumber"));
		assertEquals(card, d.getValueByKey("SIMNumber"));
		assertEquals("110000", d.getValueByKey("RegJGM"));
		assertEquals("8888", d.getValueByKey("Khjl"));

		d = down(ywqt("992200", head));
		assertEquals(account, d.getValueByKey("Account"));
		assertEquals("1", d.getValueByKey("Acct_Idx"));

		String r = ywqt("992300", head);
		assertOk(r);
		assertEquals("3", down(r).getValueByKey("FuncNum"));
		// The substring check holds only when the 2210 record's code, status and limit elements
		// appear next to each other in this order.
		assertTrue(r, r.contains("<FuncCode>2210</FuncCode><FuncStatus>1</FuncStatus><FuncTranLimit>5000.00</FuncTranLimit>"));

		r = ywqt("992500", "<MBNumber>" + mobile + "</MBNumber>");
		assertOk(r);
		assertTrue(r, r.contains("<BillTypeNum>1</BillTypeNum><Status>1</Status><BillTypeName>电费</BillTypeName>"));
	}

	@Test
	public void transactionLog() throws Exception {
		trans("Q" + userId, "2025-01-02", "6100");
		// An empty TranDate gets error 2087 before any lookup is made.
		assertEquals("错误码[2087],交易日期不能为空", down(ywqt("992400", head + "<TranDate></TranDate>")).getValueByKey("RespMsg"));
		// The query date is sent as yyyyMMdd, while the row stores and returns 2025-01-02.
		String r = ywqt("992400", head + "<TranDate>20250102</TranDate>");
		assertEquals("1", down(r).getValueByKey("ftransNum"));
		assertTrue(r, r.contains("<BillNo>Q" + userId + "</BillNo><TranDate>2025-01-02</TranDate>"));
		assertTrue(r, r.contains("<TranType>6100</TranType><TranAMT>100.00</TranAMT><AcctIdx>1</AcctIdx><Account>" + account));
	}

	@Test
	public void lossRecordsFromTheCounter() throws Exception {
		for (String op : new String[] { "1", "2" }) {
			assertOk(ywqt("990300", "<gyh>9999</gyh><_jgm>110000</_jgm><UserId>" + userId + "</UserId><OperCode>" + op + "</OperCode>"));
		}
		String r = ywqt("992600", head + "<Type>1</Type><TranDate></TranDate>");
		assertEquals(r, "1", down(r).getValueByKey("listNum"));
		assertTrue(r, r.contains("<OldMbsNum>" + card + "</OldMbsNum><NewMbsNum></NewMbsNum><Type>1</Type>"));
		assertEquals("2", down(ywqt("992600", head + "<Type>0</Type><TranDate></TranDate>")).getValueByKey("listNum"));
	}

	@Test
	public void feeRecords() throws Exception {
		// 按 chargeDb 扣费记录的样子
		TestDb.exec("insert into fcharge_rec values('F" + userId + "','2025-01-03','08:00:00','" + userId + "','" + mobile
				+ "','0000000000000000','" + account + "',10.00,0.00,10.00,'2026-01-03',0,'','110000',0)");
		// OperDate 20250103 picks the row inserted above with date 2025-01-03.
		String r = ywqt("992700", head + "<OperDate>20250103</OperDate>");
		assertEquals(r, "1", down(r).getValueByKey("listNum"));
		assertTrue(r, r.contains("<UserAcct>" + account + "</UserAcct><PayMoney>10.00</PayMoney><ValidDate>2026-01-03</ValidDate>"));
	}

	@Test
	public void passwordChangeRecords() throws Exception {
		assertOk(ywqt("990800", "<gyh>9999</gyh><_jgm>110000</_jgm><UserId>" + userId + "</UserId><PassWord>123456</PassWord>"));
		// With every filter empty, the one password change just made is the only record.
		String r = ywqt("993000", head + "<PWDType></PWDType><OperType></OperType><TranDate></TranDate>");
		assertEquals(r, "1", down(r).getValueByKey("funNum"));
		assertTrue(r, r.contains("<OperJgm>110000</OperJgm><Gyh>9999</Gyh>"));
	}

	@Test
	public void remittanceResultUpdatesTransactionAndTellsCustomer() throws Exception {
		trans("R" + userId, "2025-01-04", "6100");
		// account has 16 characters, so substring(12) gives the last four: "0042" for account
		// 6217001001000042.
		String msg = "您尾号" + account.substring(12) + "的跨行汇款已入账";
		assertOk(ywqt("992800", "<BillNo>R" + userId + "</BillNo><MobileNo>" + mobile + "</MobileNo><Content>" + msg
				+ "</Content><Status>1</Status><_jgm>110000</_jgm>"));
		assertEquals("3", TestDb.value("select status from ftrans_info where bill_no = 'R" + userId + "'"));
		assertTrue(new Card(mobile, card).notes().contains(msg));
		// A bill number with no row gives error 2055 naming that number.
		assertEquals("错误码[2055],交易流水不存在[X" + userId + "]", down(ywqt("992800", "<BillNo>X" + userId + "</BillNo><MobileNo>"
				+ mobile + "</MobileNo><Content>x</Content><Status>1</Status><_jgm>110000</_jgm>")).getValueByKey("RespMsg"));
	}

	@Test
	public void queriesStayInTheTellersBranch() throws Exception {
		assertEquals("错误码[2077],机构码不存在[119999]",
				down(ywqt("992100", head.replace("110000", "119999"))).getValueByKey("RespMsg"));
		// 苏州分行的柜员看不到南京分行的客户
		assertEquals("错误码[2086],没有账户注册信息", down(ywqt("992100", head.replace("110000", "120000"))).getValueByKey("RespMsg"));
		// 992200 names the mobile in the same "no registration" error that 992100 gives without
		// it.
		assertEquals("错误码[2086],没有账户注册信息[" + mobile + "]", down(ywqt("992200", head.replace("110000", "120000"))).getValueByKey("RespMsg"));
	}

	@Test
	public void reconciliationFilesArePut() throws Exception {
		new File(System.getProperty("WORKDIR"), "udtfile").mkdirs();
		// 按 autoLoanCheck、autoInqBalance 写的样子
		TestDb.exec("insert into floan_check values('L" + userId + "','" + userId + "','" + mobile + "',1,'" + userId
				+ "',1000.00,'2025-01-05','','2025-01-05','',0,'贷款总额1000.00','110000')");
		TestDb.exec("insert into finq_balance values('B" + userId + "','" + userId + "','" + mobile + "',1,1,'" + account
				+ "',10000.00,'2025-01-05',0,'余额10000.00','2025-01-05','',0,0,'','110000')");
		// Each record is one pipe-separated line with a trailing "|" and a newline; empty fields
		// stay as adjacent separators.
		assertFile("992900", "8129", userId + "|" + mobile + "|||1000.00|2025-01-05||贷款总额1000.00|0|\n");
		assertFile("993800", "8138", userId + "|" + mobile + "|" + account + "|张三|2025-01-05|余额10000.00|0|\n");
		// A date with no rows gives error 2054 and no file name is checked.
		assertEquals("错误码[2054],没有对账记录", down(ywqt("992900", head + "<TranDate>20000101</TranDate>")).getValueByKey("RespMsg"));
	}

	static void assertFile(String jym, String gyh, String text) throws Exception {
		// gyh is set to the given value, and the file is named gyh + ".data", so 992900 and 993800
		// write separate files.
		ywqtDownMsg d = down(ywqt(jym, head.replace("9999", gyh) + "<TranDate>20250105</TranDate>"));
		assertEquals(d.getValueByKey("RespMsg"), gyh + ".data", d.getValueByKey("FileName"));
		assertEquals(text, read(new File(System.getProperty("WORKDIR"), "udtfile/" + gyh + ".data")));
		// put_file.sh 不等结果地运行, 把它送到 files/outbox
		File sent = new File(System.getProperty("WORKDIR"), "files/outbox/" + gyh + ".data");
		// The script runs without waiting, so the copy is polled up to 50 times at 100 ms, about
		// five seconds in all.
		for (int i = 0; i < 50 && !text.equals(read(sent)); i++) {
			Thread.sleep(100);
		}
		assertEquals(text, read(sent));
	}

	static String read(File f) throws Exception {
		// A missing file reads as "", so the polling loop compares instead of throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	@Test
	public void noticeFilesAreRegistered() throws Exception {
		String dir = SystemConfigUtil.getConfigValue("SystemConfig.project.filePath");
		String[] jyms = { "994100", "994200", "994300" };
		for (String jym : jyms) {
			// The name carries the jym and userId, so each transaction and each run registers a
			// distinct file.
			String name = "n" + jym + "_" + userId + ".txt";
			File f = new File(dir, name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), "1|110101199001011234|1000.00\n".getBytes("UTF-8"));
			String req = "<AcctDate>2025-01-06</AcctDate><FileName>" + name + "</FileName>";
			try {
				assertOk(ywqt(jym, req));
				// Registering the same name again is refused as already registered.
				assertEquals("错误码[2073],文件已经登记[" + name + "]", down(ywqt(jym, req)).getValueByKey("RespMsg"));
				// The date column is empty for 994100 and holds AcctDate for 994200 and 994300.
				assertEquals(jym.equals("994100") ? "" : "2025-01-06",
						TestDb.value("select date from fnotice_ctl where jym = '" + jym + "' and filename = '" + name + "' and status = 0"));
			} finally {
				TestDb.exec("delete from fnotice_ctl where filename = '" + name + "'");
				f.delete();
			}
			assertEquals("错误码[2074],文件不存在[" + name + "]", down(ywqt(jym, req)).getValueByKey("RespMsg"));
		}
	}

	@Test
	public void batchFeeResultSetsTheFlags() throws Exception {
		// The flag value, its remark and PLDZFlag are saved here and written back in finally.
		String pl = TestDb.value("select paravalue from fsys_para where paraname = 'PLFlag'");
		String plRemark = TestDb.value("select remark from fsys_para where paraname = 'PLFlag'");
		String dz = TestDb.value("select paravalue from fsys_para where paraname = 'PLDZFlag'");
		String name = "pl_" + userId + ".txt";
		File f = new File(SystemConfigUtil.getConfigValue("SystemConfig.project.pLRecvfilePath"), name);
		f.getParentFile().mkdirs();
		// An empty file is enough, because only its presence is checked.
		Files.write(f.toPath(), "".getBytes());
		try {
			// ContentCode 0 sets PLFlag to 1 with the file name as its remark and sets PLDZFlag to
			// 0.
			assertOk(ywqt("994400", "<FileName>" + name + "</FileName><content>ok</content><ContentCode>0</ContentCode>"));
			assertEquals("1", TestDb.value("select paravalue from fsys_para where paraname = 'PLFlag'"));
			assertEquals(name, TestDb.value("select remark from fsys_para where paraname = 'PLFlag'"));
			assertEquals("0", TestDb.value("select paravalue from fsys_para where paraname = 'PLDZFlag'"));
			// 银行处理失败, 或文件不在: 标志复位, 不处理
			assertEquals("错误码[2021],户名与客户名称不符", down(ywqt("994400", "<FileName>" + name
					+ "</FileName><content>fail</content><ContentCode>1</ContentCode>")).getValueByKey("RespMsg"));
			// After ContentCode 1, PLFlag goes back to 0 and PLDZFlag becomes 2.
			assertEquals("0", TestDb.value("select paravalue from fsys_para where paraname = 'PLFlag'"));
			assertEquals("2", TestDb.value("select paravalue from fsys_para where paraname = 'PLDZFlag'"));
			f.delete();
			assertEquals("错误码[2074],文件不存在[" + name + "]", down(ywqt("994400", "<FileName>" + name
					+ "</FileName><content>ok</content><ContentCode>0</ContentCode>")).getValueByKey("RespMsg"));
		} finally {
			f.delete();
			TestDb.exec("update fsys_para set paravalue = '" + pl + "', remark = '" + plRemark + "' where paraname = 'PLFlag'");
			TestDb.exec("update fsys_para set paravalue = '" + dz + "' where paraname = 'PLDZFlag'");
		}
	}
}
