/*
 * Runs each housekeeping task once through TaskData.run and checks the rows, log text and files it
 * leaves. Customers come from TaskData.user with per-test numbers 31 to 35. count reads how many
 * rows a table holds for one of them.
 */
package com.solvetec.mbank.autoManager;

import static com.solvetec.mbank.autoManager.TaskData.*;
import static org.junit.Assert.*;

import com.solvetec.mbank.TestDb;
import com.solvetec.platform.database.custom.CustomRow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * 清理类定时任务: 密码错误记录、解约客户的行、运行信息、卡片类型措辞, 以及运行外部脚本的三个任务。
 */
public class HousekeepingTaskTest {

	private static String count(String table, int user) throws Exception {
		return TestDb.value("select count(*) from " + table + " where user_id='" + userId(user) + "'");
	}

	@Test
	public void passwordErrorsClearedAsMMAutoUnLockSays() throws Exception {
		// One password-error row is written for 31 and three for 32.
		user(31, "110000", "2024-01-01", "2099-12-31", "0010000000000000", card(31));
		user(32, "110000", "2024-01-01", "2099-12-31", "0010000000000000", card(32));
		for (int n : new int[] { 31, 32, 32, 32 }) {
			TestDb.exec("insert into fpwd_wrg_rec (pk1,user_id,mb_num,pwd_type,oper_date) values ('" + userId(n) + "','" + userId(n)
					+ "','" + mobile(n) + "',1,'" + YESTERDAY + "')");
		}
		// 不自动解锁时只清未达上限(MMWRGCNT 3)的
		TestDb.exec("update fsys_para set paravalue='0' where paraname='MMAutoUnLock'");
		// The finally block sets MMAutoUnLock to 1 whatever its earlier value, so later runs have
		// auto-unlock on.
		try {
			run(new autoClearData());
		} finally {
			TestDb.exec("update fsys_para set paravalue='1' where paraname='MMAutoUnLock'");
		}
		assertEquals("0", count("fpwd_wrg_rec", 31));
		assertEquals("3", count("fpwd_wrg_rec", 32));
		// With auto-unlock on, the second run also clears the user who reached three errors.
		run(new autoClearData());
		assertEquals("0", count("fpwd_wrg_rec", 32));
	}

	@Test
	public void terminatedCustomersFunctionsAndFailedFeeRowsCleared() throws Exception {
		// The two status strings differ only in the first character; 33 also gets a journal row
		// with status 8, and 34 one with status 1.
		user(33, "110000", "2024-01-01", "2099-12-31", "1010000000000000", card(33));
		user(34, "110000", "2024-01-01", "2099-12-31", "0010000000000000", card(34));
		for (int n : new int[] { 33, 34 }) {
			TestDb.exec("insert into ffunc_ctl (pk1,user_id,tran_code,status) values ('" + userId(n) + "','" + userId(n) + "','2310',1)");
			TestDb.exec("insert into ftrans_info (pk1,bill_no,tran_date,user_id,tran_code,status) values ('" + userId(n) + "','"
					+ userId(n) + "','" + YESTERDAY + "','" + userId(n) + "','8888'," + (n == 33 ? 8 : 1) + ")");
		}
		// Only 33's function and journal rows are removed; 34's rows stay.
		run(new autoClearInfo());
		assertEquals("0", count("ffunc_ctl", 33));
		assertEquals("1", count("ffunc_ctl", 34));
		assertEquals("0", count("ftrans_info", 33));
		assertEquals("1", count("ftrans_info", 34));
	}

	@Test
	public void runFiguresLogged() throws Exception {
		run(new AutoPrintInfo());
		// The task writes to WORKDIR/logs/infos_yyyyMMdd.log, and (?s) lets .* cross line breaks.
		String log = new String(Files.readAllBytes(Paths.get(System.getProperty("WORKDIR"), "logs", "infos_" + TODAY.replace("-", "")
				+ ".log")), "UTF-8");
		assertTrue(log.matches("(?s).*应用最大内存：\\d+MB.*操作系统=.*线程总数=\\d+个.*"));
	}

	@Test
	public void cardTypeWordingSwapped() throws Exception {
		for (String w : new String[] { "员工卡", "非员工卡" }) {
			// One row is written for each wording; after the task each memo must hold the other
			// wording.
			TestDb.exec("insert into finfo_chg_rec (pk1,user_id,memo) values ('" + userId(35) + w + "','" + userId(35) + "','原卡片类型" + w + "')");
		}
		run(new autoUpadeCIR());
		assertEquals("原卡片类型非员工卡", TestDb.value("select memo from finfo_chg_rec where pk1='" + userId(35) + "员工卡'"));
		assertEquals("原卡片类型员工卡", TestDb.value("select memo from finfo_chg_rec where pk1='" + userId(35) + "非员工卡'"));
	}

	@Test
	public void bankTableReplacedFromUpdateFile() throws Exception {
		StringBuffer file = new StringBuffer("4015" + RUN + "0001|扬州测试银行|1500|150\n");
		// The update file lists the new bank plus every existing row in the table's column order,
		// so replacing the table from the file grows it by exactly one.
		for (CustomRow r : TestDb.rows("select concat_ws('|',cnapsno,banknm,ccpcid,ccpcno) from fpmbankinf")) {
			file.append(r.getColValue(1)).append('\n');
		}
		String before = TestDb.value("select count(*) from fpmbankinf");
		Path f = Paths.get("files", "bankinfo.txt");
		Files.createDirectories(f.getParent());
		Files.write(f, file.toString().getBytes("UTF-8"));
		try {
			run(new autoUpdateBankInfo());
			assertEquals(Integer.parseInt(before) + 1 + "", TestDb.value("select count(*) from fpmbankinf"));
			assertEquals("扬州测试银行", TestDb.value("select banknm from fpmbankinf where cnapsno='4015" + RUN + "0001'"));
		} finally {
			TestDb.exec("delete from fpmbankinf where cnapsno='4015" + RUN + "0001'");
			Files.delete(f);
		}
	}

	@Test
	public void scriptsRunBySujuxiafaAndRiZhiClear() throws Exception {
		File data = new File("udtfile", "xiafa" + RUN + ".data");
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), "0001|xiafa\n".getBytes());
		File log = new File("logs", "old" + RUN + ".log");
		Files.write(log.toPath(), "old\n".getBytes());
		// The log is dated 40 days back so that autoRiZhiClear moves it.
		log.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		// README: autoRiZhiClear 的 ../shell/logmove.sh 链到 stubs/bin
		File link = new File("../shell/logmove.sh");
		// The link is created only when missing and removed afterwards together with its parent
		// directory; File.delete removes that directory only if it is empty.
		boolean made = !link.exists();
		if (made) {
			link.getParentFile().mkdirs();
			Files.createSymbolicLink(link.toPath(), new File("stubs/bin/logmove.sh").getAbsoluteFile().toPath());
		}
		try {
			run(new autoSujuxiafa());
			run(new autoRiZhiClear());
			File sent = new File("files/outbox", data.getName());
			File moved = new File("logs/old", log.getName());
			// Polls up to 100 times at 0.1 s for both results to appear after the tasks return.
			for (int i = 0; i < 100 && !(sent.exists() && moved.exists()); i++) {
				Thread.sleep(100);
			}
			assertTrue(sent.exists());
			// The data file must be in files/outbox under the same name, and the old log moved
			// into logs/old.
			assertTrue(moved.exists() && !log.exists());
			sent.delete();
			moved.delete();
		} finally {
			data.delete();
			if (made) {
				link.delete();
				link.getParentFile().delete();
			}
		}
	}
}
