/*
 * Signs and verifies message text with SHA1withRSA. Both methods encode the text as UTF-8 and
 * decode the Base64 key after trimming it, and the signature travels as Base64. One side signs
 * with its PKCS#8 private key, and the other side verifies with the matching X.509 public key.
 */
package com.solvetec.mbank.bankfunc;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 账单平台报文签名(signMethod RSA): SHA1withRSA, 签名为Base64;
 * 私钥为Base64的PKCS#8, 公钥为Base64的X.509。
 */
public class zfbEncryption {

	/**
	 * 用私钥对报文签名
	 */
	public static String signPrivateKey(String content, String privateKey) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, IOException {
		// A bad key, algorithm or encoding surfaces as one of the declared checked exceptions,
		// never as a partial result.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey.trim()))));
		signature.update(content.getBytes("UTF-8"));
		return Base64.encodeBase64String(signature.sign());
	}

	/**
	 * 用公钥验证报文签名
	 */
	public static boolean verifyPublicKey(String content, String sign, String publicKey) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, IOException {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decodeBase64(publicKey.trim()))));
		signature.update(content.getBytes("UTF-8"));
		// Trimming drops surrounding whitespace, such as a trailing newline, before decoding. A
		// signature that does not match gives false, while a malformed key throws instead.
		return signature.verify(Base64.decodeBase64(sign.trim()));
	}
}
