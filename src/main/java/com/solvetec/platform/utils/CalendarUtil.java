/*
 * Converts between date strings and epoch milliseconds in the default time zone, with a new
 * SimpleDateFormat on every call. Parsing is strict, and a failed parse is logged and yields 0.
 * The add and compare helpers then treat that 0 as the epoch instant.
 */
package com.solvetec.platform.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具: 日期以字符串保存, 按给定格式换算。
 */
public class CalendarUtil {

	/**
	 * 将毫秒数按格式输出
	 */
	public static String getDate_d(Long time, String format) {
		return new SimpleDateFormat(format).format(new Date(time.longValue()));
	}

	/**
	 * 将日期字符串按格式解析为毫秒数, 格式不符时为0
	 */
	public static long getDate(String date, String format) {
		try {
			return parse(date, format).getTime();
		} catch (ParseException e) {
			LogUtil.log(e, "日期[" + date + "]不符合格式[" + format + "]", "err");
			return 0;
		}
	}

	/**
	 * yyyyMMdd 日期的毫秒数(sendCountInfoDb 传入 yyyy-MM-dd, 去掉横线)
	 */
	public static long getLong_d(String date) {
		// Removing hyphens lets yyyy-MM-dd input match the yyyyMMdd pattern.
		return getDate(date.replace("-", ""), "yyyyMMdd");
	}

	public static String formatDateByFormat(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	public static String addDate(String date, String format, int days) {
		return add(date, format, Calendar.DATE, days);
	}

	public static String addMonth(String date, int months, String format) {
		return add(date, format, Calendar.MONTH, months);
	}

	/**
	 * 比较两个日期: d1早于d2为-1, 相同为0, 晚于为1
	 */
	public static int compareDate(String d1, String d2, String format) {
		long l1 = getDate(d1, format);
		long l2 = getDate(d2, format);
		// Two unparsable dates both become 0 and so compare as equal.
		return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
	}

	private static String add(String date, String format, int field, int n) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getDate(date, format));
		// Calendar clamps at month ends, so adding one month to the 31st of a month followed by a
		// 30-day month gives the 30th.
		c.add(field, n);
		return new SimpleDateFormat(format).format(c.getTime());
	}

	private static Date parse(String date, String format) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		sdf.setLenient(false);
		return sdf.parse(date.trim());
	}
}
