/*
 * Appends log lines to per-type daily files. Each write is synchronized and opens, writes and
 * closes the file, so lines from different threads of this process never interleave. Each line
 * carries a millisecond timestamp and the thread name.
 */
package com.solvetec.platform.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志: 按类型(infos、err、auto...)每天一个文件, WORKDIR/logs/类型_yyyyMMdd.log;
 * 不带类型的日志写标准输出(管理进程据此监测心跳)。
 */
public class LogUtil {

	public static void log(String msg) {
		System.out.println(msg);
	}

	public static void log(String msg, String type) {
		write(type, msg);
	}

	public static void log(Exception e, String msg) {
		log(e, msg, "err");
	}

	public static void log(Exception e, String msg, String type) {
		StringWriter sw = new StringWriter();
		if (e != null) {
			e.printStackTrace(new PrintWriter(sw));
		}
		// A null exception logs just the message followed by an empty trace.
		write(type, msg + "\n" + sw);
	}

	public static void logError(Exception e, String msg, String type) {
		log(e, msg, type);
	}

	public static void logError(String msg, String type) {
		write(type, msg);
	}

	private static synchronized void write(String type, String msg) {
		Date now = new Date();
		File dir = new File(System.getProperty("WORKDIR", System.getProperty("user.dir")), "logs");
		// The directory is created again on any write that finds it missing.
		dir.mkdirs();
		// The name takes the current date, so logging moves to a new file at midnight without
		// keeping any other state.
		String file = type + "_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".log";
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, file), true), "UTF-8");
			w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " ["
					+ Thread.currentThread().getName() + "] " + msg + "\n");
			w.close();
		} catch (Exception ex) {
			// If the file cannot be written, the message goes to standard error instead.
			System.err.println(msg);
		}
	}
}
