/*
 * Holds two unrelated pieces: a thread whose run loop sleeps forever in 100 ms steps, and a main
 * method that signs a sample request message and prints it with a sign line added. main never
 * starts the thread.
 */
package com.solvetec.mbank.test;

import com.solvetec.mbank.bankfunc.zfbEncryption;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

public class test extends Thread
{
	@Override
	public void run() 
	{
		super.run();
		// Interrupts are logged and the loop goes on, so interrupting this thread does not end it.
		while(true)
		{
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				LogUtil.log(e,e.getMessage(),"err");
			}
		}
	}

	public static void main(String[] args) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, IOException 
	{
		String repmsg = "signMethod RSA\n" + "from 1121113800000000<testuser名下账户6200000000000000000000>\n" + 
				"to 10201<账单平台>\n" + "type request\n" + "id 2010122020000009\n" + "contentType keyvalue\n" + "contentCharset gb2312\n"
				+ "content: \n" + "命令: 账单/1创建\n" + "创建方流水: 2010122020000009\n" + "授权: 连接授权\n" + "创建人: 1121113800000000<testuser名下账户6200000000000000000000>\n" +
				"支付人: 1121113800000000<testuser名下账户6200000000000000000000>\n" + "收款人: 1420413800000000<支付宝支付>\n" + "附加参数: phone=13800000000\n" + "账单类型: 普通账单\n" + "币种: 人民币\n" +
				"金额: 66.0\n" + "说明: 购买充值码:13800000000\n" + "有效期: 2010-12-20|16:45:02\n";
		StringBuffer content = new StringBuffer(repmsg);
		String privateKey = SystemConfigUtil.getConfigValue("SystemConfig.System.zfbskey");
		// The signature covers the message without its own sign line, because repmsg is signed
		// before the insert.
		String sign = zfbEncryption.signPrivateKey(repmsg,privateKey);
		sign = "sign " + sign + "\n";
		// 将签名行插入到"from"行之前
		int j = repmsg.indexOf("from");
		// indexOf runs on the unsigned text, which matches the buffer's contents, so the index is
		// valid; the first "from" starts the second line.
		String d = content.insert(j,sign).toString();
		repmsg = d;
		System.err.println(repmsg);
	}
}
