/*
 * Wraps one socket, either opened to an ip and port or accepted by a listener. On the listener
 * side, StartSocket loads the configured SocketResp class and reads exactly one length-prefixed
 * frame in that class's format. It passes the frame to Resp, then always calls finallys and closes
 * the socket. Replies go out through send. read() without a type instead collects everything until
 * the peer closes.
 */
package com.solvetec.platform.pubfunc;

import com.solvetec.platform.base.SocketResp;
import com.solvetec.platform.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * 一条socket连接: 客户端主动连接, 或监听端收到的连接(由响应类处理一帧报文)。
 * 报文长度头(4字节)类型: 0 二进制(高位在前,含长度头); 1 十进制字符(不含长度头); 2 十六进制字符(含长度头)。
 */
public class SocketManager {

	private String socketName;
	private Socket socket;
	private String respClass;
	private String userName = "";

	public SocketManager(String name, String ip, int port) throws IOException {
		this.socketName = name;
		this.socket = new Socket(ip, port);
	}

	public SocketManager(String name, Socket socket, String respClass) {
		this.socketName = name;
		this.socket = socket;
		this.respClass = respClass;
	}

	/**
	 * 读一帧报文, 交给配置的响应类处理
	 */
	public void StartSocket() {
		SocketResp resp = null;
		try {
			// A new handler instance is created for every connection, so it needs a public
			// no-argument constructor and keeps no state between connections.
			resp = (SocketResp) Class.forName(respClass).newInstance();
			resp.setSocket(this);
			byte[] frame = read(resp.getType());
			resp.Resp(frame);
		} catch (Exception e) {
			LogUtil.log(e, socketName + "处理报文异常[" + e.getMessage() + "]", "err");
		} finally {
			if (resp != null) {
				resp.finallys();
			}
			// Closing here means the connection serves one frame only. freeSocket skips an already
			// closed socket, so a later call does nothing more.
			freeSocket();
		}
	}

	public void send(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
	}

	/**
	 * 读到对方关闭连接为止
	 */
	public byte[] read() throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Blocks until the peer closes its output, because no read timeout is set here.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * 按长度头读一帧, 返回含长度头的整帧
	 */
	public byte[] read(int type) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] head = new byte[4];
		in.readFully(head);
		int len;
		if (type == 0) {
			// Type 0 is a big-endian 32-bit length that counts the 4 header bytes, so 00 00 00 0A
			// gives a 6-byte body.
			len = ((head[0] & 0xFF) << 24 | (head[1] & 0xFF) << 16 | (head[2] & 0xFF) << 8 | (head[3] & 0xFF)) - 4;
		} else if (type == 1) {
			// Type 1 is ASCII decimal that counts only the body, so "0012" gives 12. A non-numeric
			// header throws NumberFormatException.
			len = Integer.parseInt(new String(head).trim());
		} else {
			// Type 2 is hex that includes the header, so "001C" gives 28 - 4 = 24.
			len = Integer.parseInt(new String(head).trim(), 16) - 4;
		}
		// A length below 4 for types 0 and 2, or a negative value for type 1, is rejected before
		// the buffer is allocated.
		if (len < 0) {
			throw new EOFException("报文长度头错误[" + new String(head) + "]");
		}
		// The header is kept in the returned frame, so handlers parse with the same offsets in
		// every format.
		byte[] frame = new byte[len + 4];
		System.arraycopy(head, 0, frame, 0, 4);
		// readFully throws EOFException if the peer closes before all the body bytes arrive.
		in.readFully(frame, 4, len);
		return frame;
	}

	public void freeSocket() {
		try {
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		} catch (IOException e) {
			LogUtil.log(e, e.getMessage(), "err");
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public String getSocketName() {
		return socketName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setThreadName(String threadName) {
		Thread.currentThread().setName(threadName);
	}
}
