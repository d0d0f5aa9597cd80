/*
 * Lets a test run against a copy of the configuration with one element's text replaced. set writes
 * the edited copy to a temporary WORKDIR and reloads SystemConfigUtil. reset points WORKDIR back
 * to the value captured when the class loaded, then reloads again.
 */
package com.solvetec.mbank;

import com.solvetec.platform.config.SystemConfigUtil;

import java.io.File;
import java.nio.file.Files;

/**
 * 测试用: 以改了一个配置项的配置副本运行(启动标志一并带过去, 运行中的监听照旧), 结束后恢复。
 */
public class TestConfig {

	private static final String WORKDIR = System.getProperty("WORKDIR");

	public static void set(String element, String value) throws Exception {
		File dir = Files.createTempDirectory("mbank").toFile();
		new File(dir, "config").mkdir();
		String xml = new String(Files.readAllBytes(new File(WORKDIR, "config/SystemConfig.xml").toPath()), "UTF-8");
		// Replaces the text of only the first element with that name anywhere in the file; that
		// element must hold plain text with no nested tags.
		xml = xml.replaceFirst("<" + element + ">[^<]*</", "<" + element + ">" + value + "</");
		Files.write(new File(dir, "config/SystemConfig.xml").toPath(), xml.getBytes("UTF-8"));
		File run = new File(WORKDIR, "config/RunControl.txt");
		if (run.exists()) {
			Files.copy(run.toPath(), new File(dir, "config/RunControl.txt").toPath());
		}
		// SystemConfigUtil reads WORKDIR when it loads, so the reload right after this line makes
		// the copy take effect.
		System.setProperty("WORKDIR", dir.getPath() + File.separator);
		SystemConfigUtil.LoadSystemConfig();
	}

	public static void reset() {
		System.setProperty("WORKDIR", WORKDIR);
		SystemConfigUtil.LoadSystemConfig();
	}
}
