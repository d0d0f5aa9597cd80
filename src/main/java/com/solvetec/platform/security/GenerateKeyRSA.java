/*
 * Reads a private key stored with Java serialization and casts it. A file holding another type
 * fails with ClassCastException, and the stream is closed either way.
 */
package com.solvetec.platform.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.interfaces.RSAPrivateKey;

/**
 * 读取序列化保存的RSA私钥文件。
 */
public class GenerateKeyRSA {

	public static RSAPrivateKey getPrivateKeyByFileObject(String file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (RSAPrivateKey) in.readObject();
		} finally {
			in.close();
		}
	}
}
