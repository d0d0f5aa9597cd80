/*
 * Tests four reconciliation and archiving tasks against the test database. Each case inserts
 * transaction, fee or platform rows with the static helpers, runs a task by name through
 * FeeTaskTest's run, then reads the rows back as "status|chk_status" strings. Every key embeds
 * RUN, so rows from earlier runs stay apart. In the first case autoCharge runs after autoAccount
 * and expects the state autoAccount left, so the two runs must keep that order.
 */
package com.solvetec.mbank.autoManager;

import static com.solvetec.mbank.autoManager.FeeTaskTest.*;
import static org.junit.Assert.*;

import com.solvetec.mbank.TestDb;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

/**
 * 对账与数据转移任务: autoAccount, autoRefund, autoCheckData, autoMoveData。
 */
public class ReconcileTaskTest {

	@BeforeClass
	public static void start() throws Exception {
		// Delegates to FeeTaskTest.start, because the helpers imported from that class (customer,
		// bank, run, mobile, account) are used on the same setup.
		FeeTaskTest.start();
	}

	/**
	 * 交易流水, 各列按程序写入的样子
	 */
	static void trans(String billNo, String date, char n, String code, String amt, int status, int chk, String corBillNo) throws Exception {
		// Every ftrans_info column is filled by position in the table's column order. amt, status
		// and chk go in unquoted as numbers, and corBillNo fills the column the autoRefund case
		// uses to link a transaction to its platform bill.
		TestDb.exec("insert into ftrans_info values ('" + billNo + "','" + billNo + "','" + date + "','10:00:00','14" + RUN + n + "','" + mobile(n)
				+ "','" + code + "'," + amt + ",1,'" + account(n, 1) + "','测试十四'," + status + ",'" + corBillNo + "','',0,'','','','',0,'',"
				+ chk + ",0,0,0.00,'','','','110000','','','')");
	}

	/**
	 * Gives null when no row has that bill_no, which the archive tests use to check that a row
	 * left a table or never reached it.
	 */
	static String trans(String billNo, String table) throws Exception {
		return TestDb.value("select concat(status,'|',chk_status) from " + table + " where bill_no = '" + billNo + "'");
	}

	@Test
	public void autoAccountSettlesUnknownTransactionsByTheBanksJournalAndAutoChargeFinishesTheFee() throws Exception {
		// 扣服务费时银行已扣款但应答丢失(超时): 流水状态9, 用户 status[10]=1
		String userId = customer('8', "0000010000100000", month(TODAY, -2), day(-1), 1, true);
		String fee = "B14" + RUN + "8f";
		String transfer = "B14" + RUN + "8t";
		bank("_jym", "880600", "PayAcct", account('8', 1), "SrvCharges", "3.00", "BillNo", fee);
		// The fee row starts with status 9 and chk_status 0, and the bank(...) call above gave the
		// same bill number a bank-side entry. The transfer added below gets no such entry.
		trans(fee, TODAY, '8', "8888", "3.00", 9, 0, "");
		TestDb.exec("insert into fcharge_rec values ('" + fee + "','" + TODAY + "','10:00:00','" + userId + "','" + mobile('8')
				+ "','0000010000100000','" + account('8', 1) + "',3.00,1.50,1.50,'" + TODAY + "',9,'','110000',0)");
		trans(transfer, TODAY, '8', "3410", "5.00", 0, 0, "");
		run("autoAccount");
		// autoAccount leaves the fee at status 9 but sets chk_status 1, and character 10 of the
		// user's status string must become '2'.
		assertEquals("9|1", trans(fee, "ftrans_info"));
		assertEquals('2', user(userId, "status").charAt(10));
		// 银行查无此流水: 失败
		assertEquals("8|1", trans(transfer, "ftrans_info"));

		// autoCharge must then finish the fee: the transaction goes to "1|1", and fcharge_rec gets
		// payresult 1 and valid_date month(TODAY, 1), the same date the user row gets. Status
		// character 10 returns to '0'.
		run("autoCharge");
		assertEquals("1|1", trans(fee, "ftrans_info"));
		assertEquals("1|" + month(TODAY, 1), TestDb.value("select concat(payresult,'|',valid_date) from fcharge_rec where pk1 = '" + fee + "'"));
		assertEquals(month(TODAY, 1), user(userId, "valid_date"));
		assertEquals('0', user(userId, "status").charAt(10));
	}

	@Test
	public void autoRefundConfirmsPendingPushedBillPaymentsWithThePlatformAndTellsTheCustomer() throws Exception {
		String platf = "P14" + RUN;
		String bill = "B14" + RUN + "9r";
		// Platform row starts at pay_status 12 with pay_bill_no Q14+RUN. The transaction below
		// carries platf as corBillNo, which ties the two rows together.
		TestDb.exec("insert into fbill_platf_info (pk1, bill_no, platfbill_no, pay_bill_no, initiator, pay_status, tran_amt) values ('" + platf + "','"
				+ platf + "','" + platf + "','Q14" + RUN + "',2,12,20.00)");
		trans(bill, TODAY, '9', "3320", "20.00", 1, 1, platf);
		// A confirmation must take pay_status from 12 to 6, log a line naming both bill numbers
		// with result 0, and send the customer "成功".
		run("autoRefund");
		assertEquals("6", TestDb.value("select pay_status from fbill_platf_info where platfbill_no = '" + platf + "'"));
		String confirms = new String(Files.readAllBytes(new File("logs/bill_platform.txt").toPath()), "UTF-8");
		assertTrue(confirms, confirms.contains("请求流水号 " + bill + " 关联流水号 Q14" + RUN + " 操作结果 0"));
		assertEquals("成功", lastSms(mobile('9')));

		// 平台拒绝(已确认过): 状态7, 短信为平台的错误描述
		TestDb.exec("update fbill_platf_info set pay_status = 12 where platfbill_no = '" + platf + "'");
		// pay_status was reset to 12 so that autoRefund picks the same row up a second time.
		run("autoRefund");
		assertEquals("7", TestDb.value("select pay_status from fbill_platf_info where platfbill_no = '" + platf + "'"));
		assertEquals("交易[" + bill + "]已确认", lastSms(mobile('9')));
	}

	/**
	 * Keeps msg1 of the last matching entry, so the newest SMS to that mobile wins; returns null
	 * if none arrived. The received list is locked while it is iterated, so appends from other
	 * threads cannot interleave.
	 */
	static String lastSms(String mobile) {
		String text = null;
		synchronized (StandIns.sms.received) {
			for (Map<String, String> m : StandIns.sms.received) {
				if (m.get("mobile").equals(mobile)) {
					text = m.get("msg1");
				}
			}
		}
		return text;
	}

	@Test
	public void autoCheckDataMovesOldUnreconciledTransactionsOnce() throws Exception {
		String old = "B14" + RUN + "c1";
		String recent = "B14" + RUN + "c2";
		// Both rows have status 9. One is 60 days old and one is 10 days old, so only the first
		// falls past the task's age limit.
		trans(old, day(-60), '9', "3410", "5.00", 9, 0, "");
		trans(recent, day(-10), '9', "3410", "5.00", 9, 0, "");
		run("autoCheckData");
		// The second run checks that the move happens once. The old row must appear in
		// ftrans_info_chk exactly once, as "0|1", and the source row must move to chk_status 2,
		// while the 10-day row stays "9|0" and is never copied.
		run("autoCheckData");
		assertEquals("0|1", trans(old, "ftrans_info_chk"));
		assertEquals("1", TestDb.value("select count(*) from ftrans_info_chk where bill_no = '" + old + "'"));
		assertEquals("9|2", trans(old, "ftrans_info"));
		assertEquals("9|0", trans(recent, "ftrans_info"));
		assertNull(trans(recent, "ftrans_info_chk"));
	}

	@Test
	public void autoMoveDataArchivesRowsPastTheirDays() throws Exception {
		String gone = "B14" + RUN + "m1";
		String kept = "B14" + RUN + "m2";
		// Both rows are settled ("1|1"). The 400-day row must move to ftrans_info_hst and the
		// 300-day row must stay, so the cutoff lies between those ages.
		trans(gone, day(-400), '9', "3410", "5.00", 1, 1, "");
		trans(kept, day(-300), '9', "3410", "5.00", 1, 1, "");
		TestDb.exec("insert into fcharge_rec values ('" + gone + "','" + day(-400) + "','10:00:00','14" + RUN + "9','" + mobile('9')
				+ "','0000010000000000','" + account('9', 1) + "',3.00,1.50,1.50,'" + day(-370) + "',1,'','110000',0)");
		run("autoMoveData");
		assertNull(trans(gone, "ftrans_info"));
		assertEquals("1|1", trans(gone, "ftrans_info_hst"));
		assertEquals("1|1", trans(kept, "ftrans_info"));
		assertNull(trans(kept, "ftrans_info_hst"));
		// Counts in the live and history fee tables joined as "0|1": the fee row was moved, not
		// copied.
		assertEquals("0|1", TestDb.value("select concat((select count(*) from fcharge_rec where pk1 = '" + gone
				+ "'),'|',(select count(*) from fcharge_rec_hst where pk1 = '" + gone + "'))"));
	}
}
