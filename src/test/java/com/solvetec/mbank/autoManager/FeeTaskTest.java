/*
 * Runs the service-fee background tasks one at a time against a test database and a simulated bank
 * core, then checks the rows they leave behind. Each test first builds its own customers with
 * customer(), which inserts user, supplementary, account and function rows and then calls
 * Global.updateUserInfoDac. Customer numbers include RUN, so repeated runs do not reuse keys.
 * run() loads a TaskAction by class name, starts it and waits for it. The assertions then read the
 * charge, journal, blacklist and user tables through TestDb, and read balances through bank().
 * Whether a customer is due depends only on the registration and validity dates passed in, taken
 * relative to TODAY.
 */
package com.solvetec.mbank.autoManager;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.utils.CalendarUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BankCore;
import stubs.StandIns;

/**
 * 服务费任务: autoCharge, autoChargePl + autoPlRecv, autoChargeYG, autoAddBc(像 froadmain TaskAction 一样各运行一次)。
 * 客户按签约(ywqt990100)写的样子自建, 到期与否由各自的日期决定。
 */
public class FeeTaskTest {

	/** 本次运行的号码段(5位), 每个客户再加1位 */
	static final String RUN = String.format("%05d", System.currentTimeMillis() / 1000 % 100000);

	/**
	 * The dashed yyyy-MM-dd form is the same one written into the reg and valid date columns;
	 * day() and month() shift from this value.
	 */
	static final String TODAY = CalendarUtil.getDate_d(System.currentTimeMillis(), "yyyy-MM-dd");

	/**
	 * Sixteen-character status with only index 5 set. The charge tests expect a customer's status
	 * to be back at exactly this value after a charge or a refusal.
	 */
	static final String MONTHLY = "0000010000000000";

	/**
	 * Runs once for the class. StandIns is started before the program under test, and every test
	 * shares both.
	 */
	@BeforeClass
	public static void start() throws Exception {
		StandIns.start();
		TestProgram.start();
	}

	/**
	 * 像 froadmain TaskAction <类> 一样运行一次, 等它结束
	 */
	static void run(String task) throws Exception {
		// The task name must be a class in com.solvetec.mbank.autoManager with a no-argument
		// constructor; otherwise forName or newInstance throws and the test fails.
		TaskAction t = (TaskAction) Class.forName("com.solvetec.mbank.autoManager." + task).newInstance();
		t.setLevel(1);
		t.start();
		// The wait is capped at 120000 ms. join does not stop a task that runs longer, so the
		// assertions after it could then see partial results.
		t.join(120000);
	}

	/**
	 * For example, day(-1) is yesterday, which the tests use as an already lapsed validity date.
	 */
	static String day(int days) {
		return CalendarUtil.addDate(TODAY, "yyyy-MM-dd", days);
	}

	/**
	 * For example, month(TODAY, -2) gives a registration date two months back, which is old enough
	 * to be charged. month(TODAY, 1) is the validity date the tests expect after a charge.
	 */
	static String month(String date, int months) {
		return CalendarUtil.addMonth(date, months, "yyyy-MM-dd");
	}

	/**
	 * The number is 13814, then the five-digit RUN, then n. With RUN 01234 and n '1' this gives
	 * 13814012341; a two-character n such as "11" makes it one digit longer.
	 */
	static String mobile(Object n) {
		return "13814" + RUN + n;
	}

	/**
	 * The account is the prefix, RUN, the customer suffix n and the index. For example, n '3' and
	 * idx 2 end in "32". drain() and the balance queries rebuild the same number from the same
	 * arguments.
	 */
	static String account(Object n, int idx) {
		return "621700140" + RUN + n + idx;
	}

	/**
	 * 客户 14<RUN>n: 注册日 reg, 功能 2310 与 9999 有效至 valid, accounts 个账户; bc 为 false 时不写补充信息
	 */
	static String customer(Object n, String status, String reg, String valid, int accounts, boolean bc) throws Exception {
		// The user id also serves as the key of the user and supplementary rows and as the prefix
		// of the account and function keys, so each n may be used only once per run.
		String userId = "14" + RUN + n;
		// Positional insert, so the values must follow the column order of fuser_info. The ID
		// number is 13 fixed digits, plus four digits of RUN, plus n, which makes 18 for a
		// one-character n.
		TestDb.exec("insert into fuser_info values ('" + userId + "','" + userId + "','测试十四','110000','1','3201021994010" + RUN.substring(1)
				+ n + "','" + mobile(n) + "',1,'16" + RUN + n + "','','110000','" + reg + "','" + valid + "','','','0','" + status + "',0,1,'DAC')");
		// With bc false the customer has no fuser_info_bc row, which is the state autoAddBc is
		// tested on.
		if (bc) {
			TestDb.exec("insert into fuser_info_bc values ('" + userId + "','" + userId + "','测试十四','" + mobile(n) + "','"
					+ Global.getUserVerifyID(mobile(n)) + "',1.0,'0001','',0,0,'9999','',0.00,2,' ')");
		}
		// accounts may be 0, which leaves the customer with no facct_reg rows; the linked-number
		// test relies on this. acct_idx starts at 1.
		for (int i = 1; i <= accounts; i++) {
			TestDb.exec("insert into facct_reg(pk1,user_id,mb_num,acct_jgm,account,acct_name,alias,acct_type,acct_idx,status,reg_jgm,dac) values ('"
					+ userId + i + "','" + userId + "','" + mobile(n) + "','110000','" + account(n, i) + "','测试十四','',1," + i + ",1,'110000','DAC')");
		}
		// Functions 2310 and 9999 both receive the valid date. That is why the charge tests expect
		// exactly 2 ffunc_ctl rows at the new date.
		for (String code : new String[] { "2310", "9999" }) {
			TestDb.exec("insert into ffunc_ctl values ('" + userId + code + "','" + userId + "','" + mobile(n) + "','" + code + "',1,5000,20000,'"
					+ valid + "')");
		}
		// The DAC update comes after every insert for this user. The connection is closed in
		// finally, even if the update throws.
		Connection conn = DBConnection.getConnection();
		try {
			new Global(conn).updateUserInfoDac(userId);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return userId;
	}

	/**
	 * Fields are name/value pairs in order, so an odd count throws on the last name. A non-zero
	 * send result fails the test before the reply is used.
	 */
	static BankDownMsg bank(String... fields) throws Exception {
		BankUpMsg up = new BankUpMsg();
		for (int i = 0; i < fields.length; i += 2) {
			up.setString(fields[i], fields[i + 1]);
		}
		BankDownMsg down = new BankDownMsg();
		assertEquals(0, new ConnectToBank().SendToBank(up, down));
		return down;
	}

	/**
	 * 把账户余额全部转走, 此后扣费被银行以余额不足拒绝
	 */
	static void drain(String acct) throws Exception {
		// Transaction 880400 moves the full BankCore.OPENING amount to another account, so this
		// only empties an account that still holds its opening balance. The BillNo is derived from
		// the account so that each drain gets its own bill.
		bank("_jym", "880400", "PayAcct", acct, "AcptAcct", "6217001499999999", "TranAmt", BankCore.OPENING.toPlainString(), "BillNo",
				"D14" + acct);
	}

	/**
	 * col is pasted into the SQL text, so it must be a plain column name or expression.
	 */
	static String user(String userId, String col) throws Exception {
		return TestDb.value("select " + col + " from fuser_info where user_id = '" + userId + "'");
	}

	@Test
	public void autoChargeDebitsDueCustomersAndMovesTheirFunctionsOn() throws Exception {
		// Due customer: registered two months ago, valid until yesterday, with one account.
		String due = customer('1', MONTHLY, month(TODAY, -2), day(-1), 1, true);
		// 注册不满一月的免费, 只延长到注册满一月
		String fresh = customer('2', MONTHLY, day(-5), day(-5), 1, true);
		run("autoCharge");

		// A successful charge moves validity to one month after TODAY.
		String next = month(TODAY, 1);
		// The charge record holds 3.00 split into 1.50 and 1.50, payresult 1, the new validity
		// date and the debited account.
		assertEquals("3.00|1.50|1.50|1|" + next + "|" + account('1', 1), TestDb.value(
				"select concat(paymoney,'|',fftpay,'|',bankpay,'|',payresult,'|',valid_date,'|',user_acct) from fcharge_rec where user_id = '" + due + "'"));
		assertEquals("8888|3.00|1|1", TestDb.value("select concat(tran_code,'|',tran_amt,'|',status,'|',chk_status) from ftrans_info where user_id = '" + due + "'"));
		assertEquals(next, user(due, "valid_date"));
		assertEquals(MONTHLY, user(due, "status"));
		assertEquals("2", TestDb.value("select count(*) from ffunc_ctl where user_id = '" + due + "' and valid_date = '" + next + "'"));
		// The balance must have dropped by exactly 3.00 from the opening amount. The account is
		// queried with bank transaction 880300.
		assertEquals(BankCore.OPENING.subtract(new java.math.BigDecimal("3.00")).toPlainString(),
				bank("_jym", "880300", "Account", account('1', 1)).getString("Balance"));

		// Example: a customer registered five days ago now has validity day(-5) plus one month,
		// and no charge record exists.
		assertEquals(month(day(-5), 1), user(fresh, "valid_date"));
		assertEquals("0", TestDb.value("select count(*) from fcharge_rec where user_id = '" + fresh + "'"));
	}

	@Test
	public void autoChargeBlacklistsACustomerWhoseEveryAccountIsRefusedMaxBlackCountTimes() throws Exception {
		// Both accounts are emptied, so the bank refuses the debit on every account.
		String userId = customer('3', MONTHLY, month(TODAY, -2), day(-1), 2, true);
		drain(account('3', 1));
		drain(account('3', 2));
		// The loop follows whatever MAX_BlackCount the test database holds; a value of 0 would
		// skip the loop entirely.
		int max = Integer.parseInt(TestDb.value("select paravalue from fsys_para where paraname = 'MAX_BlackCount'"));
		// Each run adds one refusal. oper_time counts the refusals and matches the number of
		// failed charge records with a 余额不足 note.
		for (int i = 1; i <= max; i++) {
			run("autoCharge");
			assertEquals(String.valueOf(i), TestDb.value("select oper_time from fcharge_black where user_id = '" + userId + "'"));
			assertEquals(String.valueOf(i), TestDb.value("select count(*) from fcharge_rec where payresult = 0 and paynote like '%余额不足%' and user_id = '"
					+ userId + "'"));
			// 一天只记一次: 当作下一天再扣
			TestDb.exec("update fcharge_black set oper_date = '" + day(-1) + "' where user_id = '" + userId + "'");
		}
		// One run past the maximum: the counter stays at max and oper_date stays yesterday, so no
		// new attempt is recorded. There are no journal rows, and the validity date and status are
		// unchanged.
		run("autoCharge");
		assertEquals(max + "|" + day(-1), TestDb.value("select concat(oper_time,'|',oper_date) from fcharge_black where user_id = '" + userId + "'"));
		assertEquals(String.valueOf(max), TestDb.value("select count(*) from fcharge_rec where user_id = '" + userId + "'"));
		assertEquals("0", TestDb.value("select count(*) from ftrans_info where user_id = '" + userId + "'"));
		assertEquals(day(-1), user(userId, "valid_date"));
		assertEquals(MONTHLY, user(userId, "status"));
	}

	@Test
	public void aCustomerChargedFromALinkedNumberWithoutAccountsIsNotMovedOnUnpaid() throws Exception {
		// 状态第9位为1: 可从附属号码的账户扣费; 附属号码(fuser_info_bc.cor_userid)也没有账户
		String linked = "0000010010000000";
		// n has two characters here, so these ids and numbers are one digit longer than those of
		// single-character customers. Zero accounts are created.
		String userId = customer("11", linked, month(TODAY, -2), day(-1), 0, true);
		String userNew = customer("12", linked, month(TODAY, -2), day(-1), 0, true);
		TestDb.exec("update fuser_info_bc set cor_userid = user_id where user_id in ('" + userId + "','" + userNew + "')");
		// autoChargenNew 只收卡号76开头的客户
		TestDb.exec("update fuser_info set mbs_num = '76" + RUN + "12' where user_id = '" + userNew + "'");
		// mbs_num is changed after customer() has run, so the DAC update is repeated for this
		// user.
		Connection conn = DBConnection.getConnection();
		try {
			new Global(conn).updateUserInfoDac(userNew);
		} finally {
			DBConnection.closeConnection(conn);
		}
		// Both tasks run over both customers, and neither customer may be moved on.
		run("autoCharge");
		run("autoChargenNew");
		for (String id : new String[] { userId, userNew }) {
			// Validity stays at yesterday and the status stays unchanged, and no function row has
			// a date after TODAY.
			assertEquals(day(-1) + "|" + linked, TestDb.value("select concat(valid_date,'|',status) from fuser_info where user_id = '" + id + "'"));
			assertEquals("0", TestDb.value("select count(*) from ffunc_ctl where user_id = '" + id + "' and valid_date > '" + TODAY + "'"));
		}
	}

	@Test
	public void autoChargeJournalsTheDebitOfACustomerWhoseNameHasAQuote() throws Exception {
		String userId = customer("13", MONTHLY, month(TODAY, -2), day(-1), 1, true);
		// The doubled quote in the SQL stores the name O'Neil. The task must then copy it into
		// ftrans_info.acct_name intact.
		TestDb.exec("update fuser_info set user_name = 'O''Neil' where user_id = '" + userId + "'");
		run("autoCharge");
		assertEquals("8888|3.00|1|1|O'Neil", TestDb.value(
				"select concat(tran_code,'|',tran_amt,'|',status,'|',chk_status,'|',acct_name) from ftrans_info where user_id = '" + userId + "'"));
		assertEquals(month(TODAY, 1), user(userId, "valid_date"));
	}

	@Test
	public void autoChargePlSendsTheBatchFileAndAutoPlRecvSettlesTheBanksResult() throws Exception {
		// The batch task writes to files/plsend and reads from files/plrecv, both relative to the
		// working directory.
		new File("files/plsend").mkdirs();
		new File("files/plrecv").mkdirs();
		// PLDZFlag is saved here and written back at the end of the test, because autoPlRecv
		// changes it.
		String pldz = TestDb.value("select paravalue from fsys_para where paraname = 'PLDZFlag'");
		String paid = customer('4', MONTHLY, month(TODAY, -2), day(-1), 1, true);
		String refused = customer('5', MONTHLY, month(TODAY, -2), day(-1), 1, true);
		// This customer's account is emptied so the bank refuses the batch debit.
		drain(account('5', 1));
		run("autoChargePl");

		String file = TODAY + "zhu.data";
		// The pending 8888 journal row (status 0) gives the bill number that must appear in the
		// batch line.
		String bill = TestDb.value("select bill_no from ftrans_info where tran_code = '8888' and status = 0 and user_id = '" + paid + "'");
		String sent = new String(Files.readAllBytes(new File("files/plsend/" + file).toPath()), "UTF-8");
		// The batch amount is in fen, so the 3.00 charge appears as 300.
		assertTrue(sent, sent.contains("|" + account('4', 1) + "|测试十四|300|" + bill + "|" + paid + "|110000"));
		assertEquals(sent, new String(Files.readAllBytes(new File("files/outbox/" + file).toPath()), "UTF-8"));
		// After autoChargePl, status index 10 is 1. After autoPlRecv, the paid customer's status
		// is back to MONTHLY.
		assertEquals('1', user(paid, "status").charAt(10));
		assertEquals("0", TestDb.value("select payresult from fcharge_rec where pk1 = '" + bill + "'"));

		// 银行处理完毕, 以 994400 通知结果文件
		String reply = TestProgram.ywqt("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOLVETEC><_jym>994400</_jym><FileName>" + file
				+ "</FileName><content>ok</content><ContentCode>0</ContentCode></SOLVETEC>");
		assertTrue(reply, reply.contains("<RespCode>0</RespCode>"));
		// 拒绝的返回信息带撇号
		Path result = new File("files/plrecv/" + file).toPath();
		// Reading and writing as ISO-8859-1 maps each byte to one char and back, so the UTF-8 text
		// survives unchanged. The regex appends the note to the end of the refused customer's
		// line, because . does not match a newline.
		Files.write(result, new String(Files.readAllBytes(result), "ISO-8859-1").replaceAll("(\\|" + refused + "\\|.*)", "$1 (account's limit)").getBytes("ISO-8859-1"));
		run("autoPlRecv");

		String next = month(TODAY, 1);
		// The paid customer gets payresult 1 and a validity date one month on. The refused
		// customer gets one blacklist entry with the quoted note and no journal row.
		assertEquals("1|" + next, TestDb.value("select concat(payresult,'|',valid_date) from fcharge_rec where pk1 = '" + bill + "'"));
		assertEquals("1|1", TestDb.value("select concat(status,'|',chk_status) from ftrans_info where bill_no = '" + bill + "'"));
		assertEquals(next, user(paid, "valid_date"));
		assertEquals(MONTHLY, user(paid, "status"));
		assertEquals("1", TestDb.value("select oper_time from fcharge_black where user_id = '" + refused + "'"));
		assertTrue(TestDb.value("select paynote from fcharge_black where user_id = '" + refused + "'").endsWith(" (account's limit)"));
		assertEquals("0", TestDb.value("select count(*) from ftrans_info where user_id = '" + refused + "'"));
		assertEquals(MONTHLY, user(refused, "status"));
		// A single query reads both flags: PLFlag must be 0 and PLDZFlag must be 1 after
		// autoPlRecv.
		assertEquals("0|1", TestDb.value("select concat(paravalue,'|',(select paravalue from fsys_para where paraname = 'PLDZFlag')) from fsys_para where paraname = 'PLFlag'"));
		TestDb.exec("update fsys_para set paravalue = '" + pldz + "' where paraname = 'PLDZFlag'");
	}

	@Test
	public void autoChargeYGMovesEmployeeCardsOnWithoutDebit() throws Exception {
		// A status with indexes 4 and 5 set is used for the employee-card customer.
		String userId = customer('6', "0000110000000000", month(TODAY, -2), day(-1), 1, true);
		run("autoChargeYG");
		assertEquals(month(TODAY, 1), user(userId, "valid_date"));
		assertEquals("2", TestDb.value("select count(*) from ffunc_ctl where user_id = '" + userId + "' and valid_date = '" + month(TODAY, 1) + "'"));
		assertEquals("0", TestDb.value("select count(*) from fcharge_rec where user_id = '" + userId + "'"));
		// The balance is still exactly the opening amount, so no debit was made.
		assertEquals(BankCore.OPENING.toPlainString(), bank("_jym", "880300", "Account", account('6', 1)).getString("Balance"));
	}

	@Test
	public void autoAddBcAddsTheMissingSupplementaryRow() throws Exception {
		// Built without a supplementary row, with registration and validity both set to today.
		String userId = customer('7', MONTHLY, TODAY, TODAY, 1, false);
		run("autoAddBc");
		// The added row must carry the mobile number, the same verify id that customer() writes
		// itself, and value2 9999.
		assertEquals(mobile('7') + "|" + Global.getUserVerifyID(mobile('7')) + "|1.0000|9999", TestDb.value(
				"select concat(mb_num,'|',auth_code,'|',discount,'|',value2) from fuser_info_bc where user_id = '" + userId + "'"));
	}
}
