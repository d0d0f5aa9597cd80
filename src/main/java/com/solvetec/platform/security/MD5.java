package com.solvetec.platform.security;

import java.security.MessageDigest;

import com.solvetec.platform.pubfunc.Tools;

/**
 * MD5摘要, 结果为32位大写十六进制串。
 */
public class MD5 {

	public String getMD5ofStr(String s) {
		try {
			// Hashes the string's UTF-8 bytes into a 16-byte digest. Any checked error becomes
			// IllegalStateException.
			return Tools.byteArrayToHexString(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
