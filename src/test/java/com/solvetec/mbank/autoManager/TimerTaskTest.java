/*
 * Starts the scheduled task group from a reduced config and stops it again. SystemConfig.xml is
 * copied into a temporary working directory, and its autoTask section is replaced by main plus two
 * tasks due four seconds later. WORKDIR is then pointed there and the config reloaded. The test
 * expects autoAddBc to add the customer's fuser_info_bc row after its time, autoCheckData
 * (start="n") to leave the old row alone, and autoStop to end the autoAddBc thread. The finally
 * block restores WORKDIR and reloads, so later tests see the original config.
 */
package com.solvetec.mbank.autoManager;

import static com.solvetec.mbank.autoManager.FeeTaskTest.*;
import static org.junit.Assert.*;

import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.froadmain.froadmain;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.CalendarUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * froadmain autoStart / autoStop: 以只列两个任务的配置(autoAddBc 运行, autoCheckData 不运行, 同一时刻)启动定时任务组。
 */
public class TimerTaskTest {

	/**
	 * Looks through all live threads for an exact name; the test relies on task threads being
	 * named by their config tag. Returns null if none is alive.
	 */
	static Thread thread(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name) && t.isAlive()) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void autoStartRunsATaskAtItsTimeSkipsOneMarkedNotToRunAndAutoStopEndsThem() throws Exception {
		FeeTaskTest.start();
		String userId = customer('0', MONTHLY, TODAY, TODAY, 1, false);
		String suspicious = "B14" + RUN + "t";
		ReconcileTaskTest.trans(suspicious, day(-60), '0', "3410", "5.00", 9, 0, "");

		String workdir = System.getProperty("WORKDIR");
		// The time four seconds from now, in HH:mm:ss, lets the check straight after autoStart
		// expect no row yet.
		String at = CalendarUtil.getDate_d(System.currentTimeMillis() + 4000, "HH:mm:ss");
		File dir = Files.createTempDirectory("mbank").toFile();
		new File(dir, "config").mkdir();
		String xml = new String(Files.readAllBytes(new File(workdir, "config/SystemConfig.xml").toPath()), "UTF-8");
		// (?s) lets .* cross line breaks. Because the match is greedy, it runs from the first
		// <autoTask> to the last </autoTask>.
		xml = xml.replaceFirst("(?s)<autoTask>.*</autoTask>", "<autoTask><main start=\"y\" action=\"task\">com.solvetec.platform.base.BaseAction</main>"
				+ "<autoAddBc start=\"y\" time=\"" + at + "\">com.solvetec.mbank.autoManager.autoAddBc</autoAddBc>"
				+ "<autoCheckData start=\"n\" time=\"" + at + "\">com.solvetec.mbank.autoManager.autoCheckData</autoCheckData></autoTask>");
		Files.write(new File(dir, "config/SystemConfig.xml").toPath(), xml.getBytes("UTF-8"));
		// 运行中的监听照旧看到启动标志
		Files.copy(new File(workdir, "config/RunControl.txt").toPath(), new File(dir, "config/RunControl.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("WORKDIR", dir.getPath() + File.separator);
		SystemConfigUtil.LoadSystemConfig();
		try {
			froadmain.main(new String[] { "autoStart" });
			String bc = "select count(*) from fuser_info_bc where user_id = '" + userId + "'";
			assertEquals("not before its time", "0", TestDb.value(bc));
			// Polls for up to 100 × 200 ms, which is 20 seconds.
			for (int i = 0; i < 100 && TestDb.value(bc).equals("0"); i++) {
				Thread.sleep(200);
			}
			assertEquals("1", TestDb.value(bc));
			assertNotNull(thread("autoAddBc"));
			assertNull(thread("autoCheckData"));
			// The 60-day status 9 row still has chk_status 0, which shows autoCheckData did not
			// run.
			assertEquals("9|0", ReconcileTaskTest.trans(suspicious, "ftrans_info"));

			froadmain.main(new String[] { "autoStop" });
			// Waits up to 50 × 100 ms, which is 5 seconds, for the thread to end.
			for (int i = 0; i < 50 && thread("autoAddBc") != null; i++) {
				Thread.sleep(100);
			}
			assertNull(thread("autoAddBc"));
		} finally {
			System.setProperty("WORKDIR", workdir);
			SystemConfigUtil.LoadSystemConfig();
		}
	}
}
