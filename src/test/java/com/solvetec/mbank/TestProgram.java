package com.solvetec.mbank;

import com.solvetec.mbank.froadmain.froadmain;

import java.net.Socket;

/**
 * 测试用: 像 froadmain start 一样启动程序(一个JVM里一次), 等到监听端口可连。
 */
public class TestProgram {

	public static final int YWQT_PORT = 9001;

	public static final int SMS_PORT = 9002;

	public static final int BILL_PORT = 9003;

	public static synchronized void start() throws Exception {
		if (!froadmain.isRun()) {
			froadmain.main(new String[] { "start" });
		}
		for (int port : new int[] { YWQT_PORT, SMS_PORT, BILL_PORT }) {
			waitPort(port, true);
		}
	}

	public static synchronized void stop() throws Exception {
		froadmain.main(new String[] { "stop" });
		for (int port : new int[] { YWQT_PORT, SMS_PORT, BILL_PORT }) {
			waitPort(port, false);
		}
	}

	/**
	 * 等端口可连(open)或不可连, 最多10秒
	 */
	public static boolean waitPort(int port, boolean open) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try {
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
}
