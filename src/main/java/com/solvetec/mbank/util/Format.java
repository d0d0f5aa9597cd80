/*
 * Writes a number's absolute value in the base given by the alphabet's length, left-filled with
 * the alphabet's first character. For example, 5 with alphabet "01" and width 4 gives "0101".
 */
package com.solvetec.mbank.util;

/**
 * 数值按给定字符表进制转换(如64进制), 左补首字符至指定宽度。
 */
public class Format
{
	public static String convert(long value, int width, String alphabet)
	{
		int radix = alphabet.length();
		StringBuffer sb = new StringBuffer();
		long v = Math.abs(value);
		do
		{
			sb.insert(0, alphabet.charAt((int) (v % radix)));
			v = v / radix;
		}
		while (v > 0);
		while (sb.length() < width)
		{
			sb.insert(0, alphabet.charAt(0));
		}
		return sb.toString();
	}
}
