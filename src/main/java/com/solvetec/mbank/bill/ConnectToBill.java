/*
 * Sends one signed request to the bill platform over a socket and fills the reply object from the
 * answer, returning a status code instead of throwing for socket or parse failures. The request
 * text is signed with a private key, and a "sign" line is put in front of the "from" field. It is
 * then framed with a 4-character length header whose format is chosen by configuration, and sent.
 * The reply loses its 4-byte header, is parsed into downmsg, and its signature is checked with a
 * public key over the text without its sign line. The socket is closed in finally on every path.
 */
package com.solvetec.mbank.bill;

import com.solvetec.mbank.bankfunc.zfbEncryption;
import com.solvetec.mbank.smsSecurity.CardSecurity;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.LogUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 
 * @描述 	：连接账单平台
 */
public class ConnectToBill {
	/**
	 * @函数功能说明 给账单平台发送接口处理
	 * @param 
	 *        flag
	 *        0----成功
	 *        1----连接失败
	 *        2----超时
	 *        3----读写错误
	 *        4----其他错误
	 * @throws Exception
	 */
	public int SendToBill(BillUpMsg upmsg, BillDownMsg downmsg) throws Exception {
		int flag = 0;
		// Only delegates to the socket path, so the status codes listed above come straight from
		// SendToBillBySocket.
		flag = SendToBillBySocket(upmsg, downmsg);
		return flag;
	}

	/**
	 * @description：用socket发送请求
	 * @throws Exception
	 */
	private int SendToBillBySocket(BillUpMsg upmsg, BillDownMsg downMsg) throws Exception {
		LogUtil.log("SendToBillBySocket======>");
		int flag = 0;
		String value = "";
		value = upmsg.getValues();
		// 私钥签名数据
		StringBuffer content = new StringBuffer(value);
		String privateKey = CardSecurity.zfbsKey;
		// The signature covers the text as it was before the sign line is inserted, so the
		// receiver must remove that line before it verifies.
		String sign = zfbEncryption.signPrivateKey(value, privateKey);
		String insertContent = "sign " + sign + "\n";
		int j = value.indexOf("from");
		// Puts "sign <value>\n" just before the first "from", so the line sits in the body and not
		// at its end.
		value = content.insert(j, insertContent).toString();
		
		SocketManager socket = null;
		/** 发起socket连接账单平台 */
		String ip = SystemConfigUtil.getConfigValue("SystemConfig.mBank.billConfig.SocketIP").trim();
		
		int port = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.mBank.billConfig.SocketPort").trim());
		

		try {
			socket = new SocketManager("ConnectToBill", ip, port);
			// The read timeout is in milliseconds; if it expires, the read throws
			// SocketTimeoutException and the method returns 2.
			int iTimeOut = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ConnectToBillTimeOut").trim());
			socket.getSocket().setSoTimeout(iTimeOut);
			/** 发送给对方的数据按4位前置添加 */
			int DataChangeType = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.BillDataChangeType").trim());
			if (DataChangeType == 1) {
				LogUtil.log("DataChangeType1======>");
				int length = value.getBytes().length;
				byte[] data = new byte[length + 4];
				// Header is the total length including its own 4 bytes, in upper-case hex: a
				// 100-byte body gives 104, "68", padded to "0068".
				String len = Integer.toHexString(length + 4).toUpperCase();
				len = Tools.LeftFill(len, 4, "0");
				System.arraycopy(len.getBytes(), 0, data, 0, 4);
				System.arraycopy(value.getBytes(), 0, data, 4, length);
				socket.send(data);
				LogUtil.log("业务前置发送给银行信息[" + new String(data) + "]", "infos");
			} else if (DataChangeType == 0) {
				LogUtil.log("DataChangeType0======>");
				int length = value.getBytes().length;
				byte[] data = new byte[length + 4];
				// 直接发送
				String sendhead = length + "";
				sendhead = Tools.LeftFill(sendhead, 4, "0");
				System.arraycopy(sendhead.getBytes(), 0, data, 0, 4);
				System.arraycopy(value.getBytes(), 0, data, 4, length);
				socket.send(data);
				LogUtil.log("业务前置发送给账单平台信息[" + new String(data) + "]", "infos");
			} else {
				// Any other configured type ends up in the generic catch below and returns 4
				// before anything is sent.
				throw new Exception("请在配置文件里面定义解析的数据类型");
			}

			/** 从对方接收信息 */
			byte[] resp = socket.read();
			LogUtil.log("业务前置收到账单平台的响应信息[" + new String(resp) + "]", "infos");
			// Drops the first 4 bytes, taken as the reply's length header; only the rest is parsed
			// and verified.
			byte[] r = new byte[resp.length - 4];
			System.arraycopy(resp, 4, r, 0, resp.length - 4);
			/** 将受到的数据转化为格式化数据 */
			try {
				downMsg.setValueByString(new String(r));
				// 验签
				String data = new String(r);
				StringBuffer b = new StringBuffer(data);
				// Starts the search at index 2 so it finds the sign line and not the start of the
				// text. Everything from "sign" up to "from" is deleted, leaving the same text the
				// peer signed.
				int begin = data.indexOf("sign", 2);
				int end = data.indexOf("from");
				String content2 = b.delete(begin, end).toString();
				String sign2 = downMsg.getString("sign");
				String publicKey = CardSecurity.zfbgKey;
				boolean yanqian = zfbEncryption.verifyPublicKey(content2, sign2, publicKey);
				if (!yanqian) {
					throw new Exception("验证签名失败");
				}
			} catch (Exception ex) {
				LogUtil.log(ex, "解析报文异常[" + ex.getMessage() + "]", "err");
				// Parse errors and a failed signature check are logged and reported as 4, and no
				// exception reaches the caller.
				flag = 4;
			}
		} catch (SocketException se) {
			flag = 1;
		} catch (SocketTimeoutException ste) {
			flag = 2;
		} catch (IOException ioe) {
			flag = 3;
		} catch (Exception e) {
			flag = 4;
		} finally {
			// Closes the socket only when it was opened and is still open, so a failure while
			// connecting does not cause a second exception here.
			if (socket != null && socket.getSocket() != null && (!socket.getSocket().isClosed())) {
				socket.getSocket().close();
			}
		}
		return flag;
	}
}
