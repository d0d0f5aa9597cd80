/*
 * Tests the monthly report tasks for branch 150000 and the points tasks. The report case clears
 * that branch from source and output tables, creates five customers that differ in status string,
 * card prefix and registration month, then runs seven tasks in a fixed sequence, checking each
 * output row for the current month. The points case computes points for yesterday's transaction,
 * then exports a 40-day-old points row to a file and moves it to history.
 */
package com.solvetec.mbank.autoManager;

import static com.solvetec.mbank.autoManager.TaskData.*;
import static org.junit.Assert.*;

import com.solvetec.mbank.TestDb;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Test;

/**
 * 报表类定时任务(扬州分行 150000 只有本测试的客户), 积分的计算与导出。
 */
public class ReportTaskTest {

	@Test
	public void reportTablesOfBranch() throws Exception {
		// Source tables filter on reg_jgm and output tables on jgm. Clearing both means the branch
		// counts come only from this run's rows and not from leftovers of a previous run.
		for (String t : new String[] { "fuser_info", "fcharge_rec", "fcharge_fygkwsf", "fcharge_15mx" }) {
			TestDb.exec("delete from " + t + " where reg_jgm='150000'");
		}
		for (String t : new String[] { "fcharge_76tj", "fcharge_15fyg", "lessthan15month", "f_fkltj", "f_n15fygyear" }) {
			TestDb.exec("delete from " + t + " where jgm='150000'");
		}
		// 11 满15个月、按月缴费已到期、上月缴费30元的76卡; 12 四个月前的16卡; 13 已销户的86卡; 14 两个月前的86卡; 15 员工卡
		user(11, "150000", month(20), YESTERDAY, "0010010000000000", "76" + card(11));
		user(12, "150000", month(4), "2099-12-31", "0010000000000000", "16" + card(12));
		user(13, "150000", month(2), "2099-12-31", "1010000000000000", "86" + card(13));
		user(14, "150000", month(2), "2099-12-31", "0010000000000000", "86" + card(14));
		user(15, "150000", month(2), "2099-12-31", "0010100000000000", "86" + card(15));
		// Only customer 11 gets a fuser_info_bc row and an active 2310 function row valid until
		// yesterday.
		TestDb.exec("insert into fuser_info_bc (pk1,user_id,discount,value2) values ('" + userId(11) + "','" + userId(11) + "',1,0)");
		TestDb.exec("insert into ffunc_ctl (pk1,user_id,mb_num,tran_code,status,valid_date) values ('" + userId(11) + "','" + userId(11)
				+ "','" + mobile(11) + "','2310',1,'" + YESTERDAY + "')");
		// Customer 11's fee from last month: 30 paid, split 15 and 15, type '1', valid until
		// yesterday.
		TestDb.exec("insert into fcharge_rec (pk1,oper_date,user_id,mb_number,paymoney,fftpay,bankpay,valid_date,payresult,reg_jgm,type)"
				+ " values ('" + userId(11) + "','" + month(1) + "','" + userId(11) + "','" + mobile(11) + "',30,15,15,'" + YESTERDAY
				+ "',1,'150000','1')");

		run(new autoFygkwsf());
		// autoFygkwsf must produce one row for customer 11's mobile with item 2310 and amount
		// 3.00.
		assertEquals(mobile(11) + " 2310 3.00", row("concat(mb_num,' ',item,' ',paymoney)", "fcharge_fygkwsf", "reg_jgm"));
		run(new autoChargeMx());
		assertEquals(userId(11) + " 30.00 15.00 15.00 1 " + YESTERDAY,
				row("concat(user_id,' ',paymoney,' ',fftmoney,' ',bankmoney,' ',count_charge,' ',valid_date)", "fcharge_15mx", "reg_jgm"));
		run(new autoCharge15Fyg());
		// The 15fyg row expects counts 1 and 1, liksje 33.00, and the 30.00 fee split 15.00 bank
		// and 15.00 fft.
		assertEquals("1 1 33.00 30.00 15.00 15.00",
				row("concat(ljfkl,' ',wsffkl,' ',liksje,' ',paymoney,' ',bankpay,' ',fftpay)", "fcharge_15fyg", "jgm"));
		run(new auto76Content());
		assertEquals("1 30.00 15.00 15.00", row("concat(fkl,' ',paymoney,' ',fftmoney,' ',bank_money)", "fcharge_76tj", "jgm"));
		run(new autoFkl());
		// The single customer counted lands in m3month, and the other eleven month columns stay 0.
		assertEquals("1 0 0 0 0 0 0 0 0 0 0 0", row("concat_ws(' ',m3month,m4month,m5month,m6month,m7month,m8month,m9month,"
				+ "m10month,m11month,m12month,m13month,m14month)", "lessthan15month", "jgm"));
		run(new autoFkltj());
		// zfks 5 matches the five customers inserted above. The other counts split them by status
		// and registration age.
		assertEquals("5 1 1 0 1 1 1", row("concat_ws(' ',zfks,zxksl,zygksl,less15fygkmonth,more3less15fygkmonth,less15fygkyear,"
				+ "more15fygksl)", "f_fkltj", "jgm"));
		run(new autoN15fygYear());
		assertEquals("2 1 1 0", row("concat_ws(' ',ljfkl,ljxkl,less15,more15)", "f_n15fygyear", "jgm"));
	}

	/**
	 * Reads one value for branch 150000 and the first day of the current month. jgmCol is passed
	 * because the branch column is named differently across the report tables.
	 */
	private static String row(String cols, String table, String jgmCol) throws Exception {
		return TestDb.value("select " + cols + " from " + table + " where " + jgmCol + "='150000' and create_date='" + month(0) + "'");
	}

	@Test
	public void pointsOfYesterdayThenExported() throws Exception {
		user(21, "110000", "2024-01-01", "2099-12-31", "0010000000000000", card(21));
		TestDb.exec("insert into ftrans_info (pk1,bill_no,tran_date,tran_time,user_id,mb_num,tran_code,tran_amt,status) values ('"
				+ userId(21) + "','" + userId(21) + "','" + YESTERDAY + "','10:00:00','" + userId(21) + "','" + mobile(21) + "','3320',150,1)");
		// A 150 transaction on code 3320 is expected to earn 2 points, dated today in yyyyMMdd
		// form.
		run(new autoGetSolvetecPoint());
		String day = TODAY.replace("-", "");
		assertEquals(YESTERDAY + " 3320 150.00 2 " + day, TestDb.value("select concat_ws(' ',tran_date,tran_code,tran_amt,points,point_date)"
				+ " from fuser_points where bill_no='" + userId(21) + "'"));

		// 40天前的积分(超过 days=30)导出到 SolvetecPoint/<日期>[银行]Point.txt 并移入历史表
		String old = LocalDate.now().minusDays(40).toString().replace("-", "");
		TestDb.exec("insert into fuser_points values ('P" + userId(21) + "','2024-01-01','10:00:00','" + userId(21) + "','" + mobile(21)
				+ "','2210',1000,5,'" + old + "','10:00:00')");
		run(new autoExportSolvetecPoint());
		// The file is resolved under WORKDIR and named by today's date without dashes.
		String file = new String(Files.readAllBytes(new File(System.getProperty("WORKDIR"), "SolvetecPoint/" + day + "[示例银行]Point.txt")
				.toPath()), "UTF-8");
		// Each exported line is a sequence number, here 0001, followed by the row's columns joined
		// with '|'. The amount is written as 1000.0.
		assertTrue(file, file.contains("0001|P" + userId(21) + "|2024-01-01|10:00:00|" + userId(21) + "|" + mobile(21) + "|2210|1000.0|5|"
				+ old + "|10:00:00\n"));
		// The old row moved from fuser_points to fuser_points_hst, while yesterday's row stays in
		// fuser_points.
		assertEquals("1", TestDb.value("select count(*) from fuser_points_hst where bill_no='P" + userId(21) + "'"));
		assertEquals("0", TestDb.value("select count(*) from fuser_points where bill_no='P" + userId(21) + "'"));
		assertEquals("1", TestDb.value("select count(*) from fuser_points where bill_no='" + userId(21) + "'"));
	}
}
