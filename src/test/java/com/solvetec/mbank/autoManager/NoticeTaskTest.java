package com.solvetec.mbank.autoManager;

import static com.solvetec.mbank.autoManager.TaskData.*;
import static org.junit.Assert.*;

import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.pubfunc.tags;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import stubs.Card;
import stubs.StandIns;

/**
 * 通知类定时任务: 994200/994300/994100 登记的文件入表, 再推到卡上(4510/4513/1900); 统计与线路监控短信; 口挂自动解挂。
 */
public class NoticeTaskTest {

	/** 像 ywqt99NN00 一样登记通知文件(project.filePath 下) */
	private static void notice(String jym, String date, String line) throws Exception {
		// The file is named by transaction code and RUN, so runs do not collide. The same name
		// serves as the fnotice_ctl key and file name, and the row starts at status 0 with the
		// given business date.
		String name = "notice" + jym + "_" + RUN + ".data";
		new File("files").mkdirs();
		Files.write(new File("files", name).toPath(), (line + "\n").getBytes("UTF-8"));
		TestDb.exec("insert into fnotice_ctl values ('" + name + "','" + jym + "','" + name + "','" + date + "','" + TODAY
				+ "','08:00:00','','',0)");
	}

	private static Card.Mt lastMt(int i) throws Exception {
		// Messages come back in order, so the last one is the newest push for that user; with
		// none, get throws.
		List<Card.Mt> mts = new Card(mobile(i), card(i)).mts();
		return mts.get(mts.size() - 1);
	}

	@Test
	public void balanceFileToFinqBalancePushedAs4510() throws Exception {
		user(1, "110000", "2024-01-01", "2099-12-31", "0010000000000000", card(1));
		// The balance notice is matched to this account row, which has acct_idx 1.
		TestDb.exec("insert into facct_reg (pk1,user_id,mb_num,account,acct_name,acct_idx,status) values ('" + account(1) + "','"
				+ userId(1) + "','" + mobile(1) + "','" + account(1) + "','测试1',1,1)");
		// The file line is mobile, account and balance, separated by '|'.
		notice("994200", "2025-06-30", mobile(1) + "|" + account(1) + "|1234.56");
		run(new autoInqBalance());
		String msg = "示例银行提醒您:您的主关联账户【" + account(1) + "】截至2025-06-30日的余额为【￥1234.56】请确认!";
		String sql = "select concat(balance,' ',acct_idx,' ',status,' ',inq_msg) from finq_balance where account='" + account(1) + "'";
		// The loaded row starts at status 0 with the full reminder text, and the notice control
		// row is marked 1.
		assertEquals("1234.56 1 0 " + msg, TestDb.value(sql));
		assertEquals("1", TestDb.value("select status from fnotice_ctl where jym='994200' and filename='notice994200_" + RUN + ".data'"));

		run(new autoSendBalance());
		// Sending moves the row to status 1 and pushes a 4510 with one record, whose date tag has
		// no hyphens, unlike the 4513 below.
		assertEquals("1234.56 1 1 " + msg, TestDb.value(sql));
		Card.Mt mt = lastMt(1);
		assertEquals("4510", mt.code);
		assertEquals(1, mt.records.size());
		assertEquals("20250630", mt.get(tags.TAG_DZRQ));
		assertEquals("1", mt.get(tags.TAG_PAYACTIDX));
		assertEquals(msg, mt.get(tags.TAG_APPENDMSG));
	}

	@Test
	public void loanCheckFileToFloanCheckPushedAs4513() throws Exception {
		user(2, "110000", "2024-01-01", "2099-12-31", "0010000000000000", card(2));
		// The loan line names the customer only by id number, with no mobile.
		notice("994300", "2025-06-30", "1|" + idNumber(2) + "|50000.00");
		run(new autoLoanCheck());
		String msg = "示例银行提醒您:截至2025-06-30日,您在我行的贷款总额为【￥50000.00】请确认!";
		String sql = "select concat(mb_num,' ',balance,' ',status,' ',memo) from floan_check where user_id='" + userId(2) + "'";
		assertEquals(mobile(2) + " 50000.00 0 " + msg, TestDb.value(sql));

		run(new autoSendLoanCheck());
		assertEquals(mobile(2) + " 50000.00 1 " + msg, TestDb.value(sql));
		Card.Mt mt = lastMt(2);
		assertEquals("4513", mt.code);
		// The 4513 keeps the hyphens in the date and carries the user id as its bill number.
		assertEquals("2025-06-30", mt.get(tags.TAG_DZRQ));
		assertEquals(userId(2), mt.get(tags.TAG_BILLNO));
		assertEquals(msg, mt.get(tags.TAG_APPENDMSG));
	}

	@Test
	public void loanReminderFileToFloanRemindPushedAs1900() throws Exception {
		user(3, "110000", "2024-01-01", "2099-12-31", "0010000000000000", card(3));
		// Fields in order: mobile, loan account, due date, principal, interest, a fixed 1 and the
		// id number.
		notice("994100", "2025-06-30", mobile(3) + "|" + account(3) + "|2025-07-20|1000.00|35.50|1|" + idNumber(3));
		run(new autoLoanNotice());
		String sql = "select concat(khh,' ',sjh,' ',dqrq,' ',bj,' ',lx,' ',zt) from floan_remind where dkzh='" + account(3) + "'";
		assertEquals(userId(3) + " " + mobile(3) + " 2025-07-20 1000.00 35.50 0", TestDb.value(sql));

		run(new autoSendLoanNotice());
		assertEquals(userId(3) + " " + mobile(3) + " 2025-07-20 1000.00 35.50 1", TestDb.value(sql));
		Card.Mt mt = lastMt(3);
		assertEquals("1900", mt.code);
		// The expected text is built from the last three characters of RUN followed by "03", plus
		// the due date, principal and interest.
		assertEquals("示例银行提醒您:你贷款账号尾号为" + RUN.substring(2) + "03将于2025-07-20到期,请尽快归还本金【￥1000.00】利息【￥35.50】请确认!",
				mt.get(tags.TAG_APPENDMSG));
	}

	@Test
	public void countAndLineMonitorSms() throws Exception {
		// Both parameters are saved before the test changes them.
		String count = TestDb.value("select paravalue from fsys_para where paraname='CountMobile'");
		String last = TestDb.value("select paravalue from fsys_para where paraname='LastSendCardInfo'");
		// Count notes go to mobile(4) and line-monitor notes to mobile(5); setting
		// LastSendCardInfo to yesterday makes the count task due.
		TestDb.exec("update fsys_para set paravalue='1," + mobile(4) + "' where paraname='CountMobile'");
		TestDb.exec("update fsys_para set paravalue='" + YESTERDAY + "' where paraname='LastSendCardInfo'");
		TestDb.exec("update fsys_para set paravalue='" + mobile(5) + "' where paraname='lmDestNumYd'");
		// A successful 100.00 transaction 3410 dated yesterday, so the transfer count and total
		// match the nonzero patterns.
		TestDb.exec("insert into ftrans_info (pk1,bill_no,tran_date,user_id,mb_num,tran_code,tran_amt,status) values ('" + userId(4)
				+ "','" + userId(4) + "','" + YESTERDAY + "','" + userId(4) + "','" + mobile(4) + "','3410',100.00,1)");
		try {
			run(new autoSendCountInfo());
			run(new AutoSendLineMonitorMsg());
		} finally {
			// CountMobile gets its saved value back, while lmDestNumYd is set to a fixed number
			// rather than its earlier value.
			TestDb.exec("update fsys_para set paravalue='" + count + "' where paraname='CountMobile'");
			TestDb.exec("update fsys_para set paravalue='13000000000' where paraname='lmDestNumYd'");
		}
		// The count task stamps LastSendCardInfo with today, and the saved value is written back
		// afterwards.
		assertEquals(TODAY, TestDb.value("select paravalue from fsys_para where paraname='LastSendCardInfo'"));
		TestDb.exec("update fsys_para set paravalue='" + last + "' where paraname='LastSendCardInfo'");
		List<String> notes = new Card(mobile(4), "").notes();
		// mobile(4) gets exactly two notes: transaction figures from yesterday to today, then card
		// open and close counts.
		assertEquals(2, notes.size());
		String day = TODAY.replace("-", "");
		assertTrue(notes.get(0), notes.get(0).matches("示例银行" + YESTERDAY.replace("-", "") + "至" + day
				+ ":查询交易\\d+笔;.*行内转账交易[1-9]\\d*笔;.*成功交易总额:[1-9][0-9.]*元"));
		assertTrue(notes.get(1), notes.get(1).matches("示例银行截止" + day + ":普通用户开卡\\d+张,销卡\\d+张;员工开卡\\d+张,销卡\\d+张;"));
		notes = new Card(mobile(5), "").notes();
		assertEquals(1, notes.size());
		// mobile(5) gets one line-monitor note with today's date and time.
		assertTrue(notes.get(0), notes.get(0).matches("示例银行,移动线路!\\|" + TODAY + "\\|\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void oralLossOlderThanSpokenLoseDaysReleased() throws Exception {
		// The status starts as "0110…", and the loss report is old.
		user(6, "110000", "2024-01-01", "2099-12-31", "0110000000000000", card(6));
		TestDb.exec("insert into frpt_lost_rec (pk1,user_id,mb_num,old_mbs_num,oper_type,oper_date,oper_time,oper_jgm,status) values ('"
				+ userId(6) + "','" + userId(6) + "','" + mobile(6) + "','" + card(6) + "',1,'2025-01-01','10:00:00','110000','0')");
		assertEquals("0", bank("882400", "Account", account(6), "MobileNo", mobile(6)).getString("RespCode"));
		run(new autoUnchainSpokenLose());
		// After release the status is "0010…", and a type-2 record is logged today with branch
		// 100000 and teller 9999.
		assertEquals("0010000000000000", TestDb.value("select status from fuser_info where user_id='" + userId(6) + "'"));
		assertEquals(mobile(6) + " " + card(6) + " 100000 9999", TestDb.value("select concat(mb_num,' ',old_mbs_num,' ',oper_jgm,' ',"
				+ "oper_gy1) from frpt_lost_rec where user_id='" + userId(6) + "' and oper_type=2 and oper_date='" + TODAY + "'"));
		// 银行已解除: 再解挂时银行答没有挂失的账户
		assertEquals("该手机号下没有口头挂失的账户", bank("882200", "mb_num", mobile(6), "operType", "2").getString("RespMsg"));
	}

	@Test
	public void oralLossReportedAgainStaysUntilItsOwnDaysPass() throws Exception {
		user(7, "110000", "2024-01-01", "2099-12-31", "0110000000000000", card(7));
		// One old report plus one filed today.
		for (String date : new String[] { "2025-01-01", TODAY }) {
			TestDb.exec("insert into frpt_lost_rec (pk1,user_id,mb_num,old_mbs_num,oper_type,oper_date,oper_time,oper_jgm,status) values ('"
					+ userId(7) + date + "','" + userId(7) + "','" + mobile(7) + "','" + card(7) + "',1,'" + date + "','10:00:00','110000','0')");
		}
		assertEquals("0", bank("882400", "Account", account(7), "MobileNo", mobile(7)).getString("RespCode"));
		run(new autoUnchainSpokenLose());
		// The status is unchanged and there is no release record, because the recent report holds
		// the card.
		assertEquals("0110000000000000", TestDb.value("select status from fuser_info where user_id='" + userId(7) + "'"));
		assertEquals("0", TestDb.value("select count(*) from frpt_lost_rec where user_id='" + userId(7) + "' and oper_type=2"));
	}

	private static BankDownMsg bank(String jym, String... kv) throws Exception {
		StandIns.start();
		BankUpMsg up = new BankUpMsg();
		up.setString("_jym", jym);
		for (int i = 0; i < kv.length; i += 2) {
			up.setString(kv[i], kv[i + 1]);
		}
		BankDownMsg down = new BankDownMsg();
		assertEquals(0, new ConnectToBank().SendToBank(up, down));
		return down;
	}
}
