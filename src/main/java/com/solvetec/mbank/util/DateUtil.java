/*
 * Computes day differences and subtracts hours on date strings, through millisecond values from
 * CalendarUtil.
 */
package com.solvetec.mbank.util;

import com.solvetec.platform.utils.CalendarUtil;

/**
 * 日期计算
 */
public class DateUtil
{
	/**
	 * 两个日期(yyyy-MM-dd)相差的天数: d2 - d1
	 */
	public static long getDateDiff(String d1, String d2)
	{
		// Dividing by the 86,400,000 ms in a day truncates toward zero, so partial days are
		// dropped, and a d2 earlier than d1 gives a negative count.
		return (CalendarUtil.getDate(d2, "yyyy-MM-dd") - CalendarUtil.getDate(d1, "yyyy-MM-dd")) / (24L * 60 * 60 * 1000);
	}

	/**
	 * 日期减去若干小时
	 */
	public static String getDateBySubHours(String date, int hours, String format)
	{
		// The 60L makes the product long, so large hour counts do not overflow int.
		return CalendarUtil.getDate_d(new Long(CalendarUtil.getDate(date, format) - hours * 60L * 60 * 1000), format);
	}
}
