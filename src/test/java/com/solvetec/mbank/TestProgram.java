/*
 * Starts the program inside the test JVM the way the start command does, then waits for its three
 * listening ports. start, stop and waitPort coordinate only by probing those ports. send and ywqt
 * frame one request over a new socket.
 */
package com.solvetec.mbank;

import com.solvetec.mbank.froadmain.froadmain;

import com.solvetec.platform.pubfunc.SocketManager;

import java.net.Socket;

/**
 * 测试用: 像 froadmain start 一样启动程序(一个JVM里一次), 等到监听端口可连。
 */
public class TestProgram {

	public static final int YWQT_PORT = 9001;

	public static final int SMS_PORT = 9002;

	public static final int BILL_PORT = 9003;

	public static synchronized void start() throws Exception {
		// A single 0.1 s probe decides whether the program is already listening. If it is not, a
		// stop run clears any start flag left by an earlier run before the start.
		if (!waitPort(YWQT_PORT, true, 1)) {
			// 上次运行留下的启动标志先清掉
			froadmain.main(new String[] { "stop" });
			froadmain.main(new String[] { "start" });
			// 测试结束时停下, 不留启动标志
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					froadmain.SpStop();
				}
			});
		}
		// Allows up to 100 probes of 0.1 s each, about 10 s, per port.
		for (int port : new int[] { YWQT_PORT, SMS_PORT, BILL_PORT }) {
			waitPort(port, true, 100);
		}
	}

	public static synchronized void stop() throws Exception {
		froadmain.main(new String[] { "stop" });
		for (int port : new int[] { YWQT_PORT, SMS_PORT, BILL_PORT }) {
			waitPort(port, false, 100);
		}
	}

	/**
	 * 等端口可连(open)或不可连, 最多 tries 次, 每次0.1秒
	 */
	public static boolean waitPort(int port, boolean open, int tries) throws InterruptedException {
		for (int i = 0; i < tries; i++) {
			try {
				// Opening and closing a connection is the whole probe; a refused connection
				// throws, which counts as closed. The sleep also runs after the last try.
				new Socket("127.0.0.1", port).close();
				if (open) {
					return true;
				}
			} catch (Exception e) {
				if (!open) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * 发一帧(长度头+报文), 读回对方关闭前发来的全部字节
	 */
	public static byte[] send(int port, String head, byte[] body) throws Exception {
		SocketManager s = new SocketManager("test", "127.0.0.1", port);
		try {
			// Reads that take longer than 30 s fail instead of hanging the test.
			s.getSocket().setSoTimeout(30000);
			s.send(head.getBytes());
			s.send(body);
			return s.read();
		} finally {
			s.freeSocket();
		}
	}

	/**
	 * 业务前台报文: 十六进制长度头(含长度头)
	 */
	public static String ywqt(String xml) throws Exception {
		byte[] body = xml.getBytes("UTF-8");
		// The header is the body length plus 4, in uppercase hex, zero-padded to four characters:
		// a 300-byte body gives 304, then "130", then "0130". Bodies over 65531 bytes produce five
		// hex digits, and substring then throws.
		String head = Integer.toHexString(body.length + 4).toUpperCase();
		return new String(send(YWQT_PORT, "0000".substring(head.length()) + head, body), "UTF-8");
	}
}
