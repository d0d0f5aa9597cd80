/*
 * Optionally re-decodes strings between character sets, using two settings read once when the
 * class loads. changeFlag must equal "yes", ignoring case, for any conversion, and changeEncode
 * names the charset. When the flag is off or the input is null, both methods return their argument
 * unchanged.
 */
package com.solvetec.mbank.util;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.UnsupportedEncodingException;

public class SystemUtilEncoding {

	private static String changeFlag = SystemConfigUtil.getConfigValue("SystemConfig.project.changeFlag");
	private static String changeEncode = SystemConfigUtil.getConfigValue("SystemConfig.project.changeEncode");
	
	public static String toISO(String str) {
		String result = str;
		if ("yes".equalsIgnoreCase(changeFlag) && str != null) {
			try {
				// Encodes with the platform default charset and decodes those bytes as
				// changeEncode.
				result = new String(str.getBytes(), changeEncode);
			} catch (UnsupportedEncodingException e) {
				LogUtil.log("字符编码转换为"+changeEncode+"失败");
				LogUtil.log(e, e.getMessage(), "err");
			}
		}
		return result;
	}

	public static String getGBK(String str) {
		String result = str;
		if ("yes".equalsIgnoreCase(changeFlag) && str != null) {
			try {
				// Reverse direction: encodes with changeEncode and decodes as GBK; on an
				// unsupported charset the input is returned after logging.
				result = new String(str.getBytes(changeEncode), "gbk");
			} catch (UnsupportedEncodingException e) {
				LogUtil.log("字符编码转换为gbk失败");
				LogUtil.log(e, e.getMessage(), "err");
			}
		}
		return result;
	}
}
