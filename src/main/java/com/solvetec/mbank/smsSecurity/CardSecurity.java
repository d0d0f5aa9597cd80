/*
 * Provides the single and triple DES operations for phone-banking card messages, all working on
 * hexadecimal strings. A static block loads the system main key and the two signing keys once per
 * class load, RSA-decrypting configured ciphertexts with private key files. getUserKDC diversifies
 * the card number under the main key to get a card key. getSessionKDC then diversifies counter
 * plus random under that card key to get the session key. The MO, MAC and XOR methods use that
 * session key, and the shared crypt helper picks DES or two-key 3DES from the key length.
 */
package com.solvetec.mbank.smsSecurity;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.security.GenerateKeyRSA;
import com.solvetec.platform.security.RSAEncrypt;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 手机银行卡安全: 十六进制串上的DES/3DES运算(8字节密钥为DES, 16字节为双倍长3DES, CBC零向量)。
 * 卡片密钥 = 主密钥对卡号分散; 会话密钥 = 卡片密钥对 计数器+随机数 分散;
 * MO数据3DES加密并带MAC, MT数据与会话密钥异或并带MAC。
 */
public class CardSecurity {

	/** 系统主密钥(十六进制串的字节), 启动时解密得到 */
	public static byte[] mobileKey;

	/** 账单平台签名私钥(我方)与验签公钥(平台方), Base64 */
	public static String zfbsKey;

	public static String zfbgKey;

	static {
		// 不经 froadmain start 的进程(autoStart 的定时任务、TaskAction)也要用密钥: 照 start 的做法解密一次
		try {
			RSAEncrypt rsa = new RSAEncrypt();
			// The main-key ciphertext is hex in the config. The decrypted bytes are hex-encoded
			// again and the characters of that text are stored, so mobileKey holds hex text, not
			// raw key bytes.
			mobileKey = Tools.byteArrayToHexString(rsa.decrypt(key("keyname"), Tools.String2Hexbyte(
					SystemConfigUtil.getConfigValue("SystemConfig.System.mainkey")))).getBytes();
			// The signing keys are Base64 ciphertexts, and the decrypted bytes become the Base64
			// key text that zfbEncryption expects.
			zfbsKey = new String(rsa.decrypt(key("zfbskeyname"), Base64.decodeBase64(SystemConfigUtil.getConfigValue("SystemConfig.System.zfbskey").getBytes())));
			zfbgKey = new String(rsa.decrypt(key("zfbgkeyname"), Base64.decodeBase64(SystemConfigUtil.getConfigValue("SystemConfig.System.zfbgkey").getBytes())));
		} catch (Exception e) {
			// Any failure is only logged. Fields assigned before the failure keep their values,
			// and the ones after it stay null.
			LogUtil.log(e, "读取系统密钥失败", "err");
		}
	}

	private static java.security.interfaces.RSAPrivateKey key(String name) throws Exception {
		// The path is WORKDIR, a separator, then the file name configured under
		// SystemConfig.System plus the given name. Without WORKDIR, the user directory with a
		// trailing separator is used instead.
		return GenerateKeyRSA.getPrivateKeyByFileObject(System.getProperty("WORKDIR", System.getProperty("user.dir") + File.separator)
				+ File.separator + SystemConfigUtil.getConfigValue("SystemConfig.System." + name));
	}

	/**
	 * 加密(不足8字节倍数时按80 00..补齐)
	 */
	public String encryptForDesc(String key, String data) throws Exception {
		// Data must be hex. When its length is not a multiple of 16 hex digits (8 bytes), an 80
		// byte and then zeros are added up to the next block. For example, 10 digits plus "80"
		// make 12, which are filled to 16. Block-aligned input gets no padding at all.
		return crypt(Cipher.ENCRYPT_MODE, key, data.length() % 16 == 0 ? data : pad(data + "80"));
	}

	/**
	 * 解密
	 */
	public String dencryptForCbc(String key, String data) throws Exception {
		// Data must be whole 8-byte blocks because crypt uses NoPadding, and no padding is removed
		// here.
		return crypt(Cipher.DECRYPT_MODE, key, data);
	}

	/**
	 * 分散密钥: 3DES(key, data) + 3DES(key, data取反)
	 */
	public String getGeneKey(String key, String data) throws Exception {
		StringBuffer not = new StringBuffer();
		for (int i = 0; i < data.length(); i++) {
			// Each hex digit is inverted within its nibble. For example, "3A" becomes "C5", since
			// ~3 & 0xF is 12 (C) and ~A & 0xF is 5.
			not.append(Integer.toHexString(~Integer.parseInt(data.substring(i, i + 1), 16) & 0x0F));
		}
		// Both halves are encrypted under the same key. For 8-byte data this gives 32 hex digits,
		// a 16-byte key that crypt will then treat as double-length 3DES.
		return crypt(Cipher.ENCRYPT_MODE, key, data) + crypt(Cipher.ENCRYPT_MODE, key, not.toString().toUpperCase());
	}

	/**
	 * 卡片密钥: 主密钥对卡号(ASCII的十六进制, 取末8字节, 不足右补0)分散
	 */
	public String getUserKDC(String cardNo) throws Exception {
		// The card number's characters are hex-encoded via getBytes with the default charset. A
		// 19-digit number gives 38 hex digits, of which the last 16 are kept. A 6-character one
		// gives 12 digits, right-filled with zeros to 16.
		String d = Tools.byteArrayToHexString(cardNo.trim().getBytes());
		d = d.length() > 16 ? d.substring(d.length() - 16) : Tools.rigntFill(d, 16, "0");
		// mobileKey holds hex text, so turning it back into a String yields the hex key that crypt
		// expects.
		return getGeneKey(new String(mobileKey), d);
	}

	/**
	 * 会话密钥: 卡片密钥对 计数器(4字节)+随机数(4字节) 分散
	 */
	public String getSessionKDC(String cardSN, String counter, String rand) throws Exception {
		// counter and rand should total 16 hex digits so that the diversified data is exactly one
		// block.
		return getGeneKey(getUserKDC(cardSN), counter + rand);
	}

	/**
	 * MO数据加密(补齐同 encryptForDesc)
	 */
	public String encryptForMoData(String key, String data) throws Exception {
		return encryptForDesc(key, data);
	}

	/**
	 * MO数据解密, 去掉末尾的80 00..补位
	 */
	public String dencryptForMoData(String key, String data) throws Exception {
		String d = dencryptForCbc(key, data);
		// Finds the last "80" that starts on a byte boundary (even index), stepping left past
		// odd-index matches such as the one inside "0800".
		int i = d.lastIndexOf("80");
		while (i > 0 && i % 2 != 0) {
			i = d.lastIndexOf("80", i - 1);
		}
		// Padding is cut only if everything after that 80 is zeros and the 80 lies within the last
		// 8 bytes. For example, "1122338000000000" becomes "112233". Otherwise the plaintext is
		// returned whole.
		if (i >= 0 && d.substring(i + 2).replace("0", "").length() == 0 && d.length() - i <= 16) {
			d = d.substring(0, i);
		}
		return d;
	}

	/**
	 * 加密域(TAG>=0x80)解密, 明文为 长度(1字节)+值+补位, 由调用者按长度截取
	 */
	public String dencryptForDsc(String key, String data) throws Exception {
		return dencryptForCbc(key, data);
	}

	/**
	 * MAC: 对数据(80 00..补齐)做3DES-CBC, 取最后一块前4字节
	 */
	public String encryptMac(String key, String data) throws Exception {
		// Unlike encryptForDesc, 80 is always appended, so block-aligned data gains a whole extra
		// block: 16 hex digits become 18 and then 32.
		String d = pad(data + "80");
		String c = crypt(Cipher.ENCRYPT_MODE, key, d);
		// In CBC the last block depends on every earlier block. Its first 4 bytes are the hex
		// digits from 16 to 8 places before the end, giving an 8-digit MAC.
		return c.substring(c.length() - 16, c.length() - 8);
	}

	/**
	 * 校验MO的MAC: MAC(会话密钥, 计数器+随机数+数据)
	 */
	public boolean validateMac(String sessionKey, String counter, String rand, String mac, String data, String cardSN)
			throws Exception {
		// The MAC input is the counter and random placed before the data. The letter case of the
		// supplied mac does not matter.
		return encryptMac(sessionKey, counter + rand + data).equalsIgnoreCase(mac);
	}

	/**
	 * MT数据与会话密钥循环异或
	 */
	public String MtXOR(String key, String data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length(); i++) {
			// Key digits repeat cyclically. With key "A1B2", data digit 5 uses key digit 5 % 4 =
			// 1, which is "1". XOR per hex digit equals bytewise XOR, and applying it twice with
			// the same key restores the data.
			int k = Integer.parseInt(key.substring(i % key.length(), i % key.length() + 1), 16);
			sb.append(Integer.toHexString(Integer.parseInt(data.substring(i, i + 1), 16) ^ k));
		}
		return sb.toString().toUpperCase();
	}

	private static String pad(String data) {
		if (data.length() % 16 == 0) {
			return data;
		}
		// Right-fills with zeros to the next multiple of 16 hex digits. For example, length 18
		// becomes 18 + 16 - 2 = 32.
		return Tools.rigntFill(data, data.length() + 16 - data.length() % 16, "0");
	}

	private static String crypt(int mode, String key, String data) throws Exception {
		byte[] k = Tools.String2Hexbyte(key);
		Cipher cipher;
		// An 8-byte key selects single DES. Any other length is read as a double-length key K1K2.
		if (k.length == 8) {
			cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(k, "DES"), new IvParameterSpec(new byte[8]));
		} else {
			// The 24-byte 3DES key is laid out as K1 K2 K1 from the 16 given bytes.
			byte[] k3 = new byte[24];
			System.arraycopy(k, 0, k3, 0, 16);
			System.arraycopy(k, 0, k3, 16, 8);
			cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			// A zero IV and NoPadding make the output deterministic for a given key and data, and
			// they require whole 8-byte blocks.
			cipher.init(mode, new SecretKeySpec(k3, "DESede"), new IvParameterSpec(new byte[8]));
		}
		return Tools.byteArrayToHexString(cipher.doFinal(Tools.String2Hexbyte(data)));
	}
}
