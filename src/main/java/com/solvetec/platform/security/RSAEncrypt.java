/*
 * Decrypts RSA ciphertext with a private key, block by block.
 */
package com.solvetec.platform.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

/**
 * RSA解密(PKCS#1填充): 用私钥解开配置中的密钥密文, 长密文按密钥长度分段解密。
 */
public class RSAEncrypt {

	public byte[] decrypt(RSAPrivateKey privateKey, byte[] data) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			// The block size is the modulus length in bytes, 128 for a 1024-bit key. Each chunk of
			// that size is decrypted on its own, and the plaintexts are joined.
			int block = (privateKey.getModulus().bitLength() + 7) / 8;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += block) {
				out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
			}
			return out.toByteArray();
		} catch (IOException e) {
			// I/O errors pass through unchanged. Crypto errors are wrapped in IOException with the
			// cause kept.
			throw e;
		} catch (Exception e) {
			throw new IOException("RSA解密失败[" + e.getMessage() + "]", e);
		}
	}
}
