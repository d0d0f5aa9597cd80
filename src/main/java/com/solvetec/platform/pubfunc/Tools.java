/*
 * Stateless string and byte helpers: padding, SQL quote doubling, hex conversion in both
 * directions and a big-endian four-byte length header.
 */
package com.solvetec.platform.pubfunc;

/**
 * 公共工具: 补位、SQL 转义、十六进制转换、二进制长度头。
 */
public class Tools {

	/**
	 * 左补位至len位(超长不截)
	 */
	public static String LeftFill(String s, int len, String fill) {
		StringBuffer sb = new StringBuffer();
		// Appends fill once per missing character, so LeftFill("7", 3, "0") gives "007"; a fill of
		// several characters makes the result longer than len.
		for (int i = s.length(); i < len; i++) {
			sb.append(fill);
		}
		return sb.append(s).toString();
	}

	/**
	 * 右补位至len位(超长不截)
	 */
	public static String rigntFill(String s, int len, String fill) {
		StringBuffer sb = new StringBuffer(s);
		for (int i = s.length(); i < len; i++) {
			sb.append(fill);
		}
		return sb.toString();
	}

	/**
	 * SQL 字符串常量中的单引号转义(null 原样返回)
	 */
	public static String escapeSql(Object value) {
		// Doubles each single quote, so a value with one quote becomes valid inside a SQL string
		// literal.
		return value == null ? null : value.toString().replace("'", "''");
	}

	public static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0x0F undoes the sign extension of negative bytes: (byte)0xFF gives
			// "FF", and {0x0A, (byte)0xFF} gives "0AFF".
			sb.append(Character.forDigit((b[i] >> 4) & 0x0F, 16)).append(Character.forDigit(b[i] & 0x0F, 16));
		}
		return sb.toString().toUpperCase();
	}

	public static byte[] String2Hexbyte(String hex) {
		// Two characters make one byte; an odd trailing character is ignored, and a non-hex pair
		// throws NumberFormatException.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * 4字节二进制长度头(高位在前)
	 */
	public static byte[] int2byte(int i) {
		// The most significant byte comes first, so 260 becomes {0, 0, 1, 4}.
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}
}
