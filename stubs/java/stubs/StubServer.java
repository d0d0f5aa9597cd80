package stubs;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 替身公用部分(不是外部系统本身): 在配置的地址端口上监听, 每个连接一个线程,
 * 交给 serve 处理一帧报文, 应答后关闭连接; 以及长度头、配置、记录文件的小工具。
 */
public abstract class StubServer extends Thread {

	protected final String name;

	private final ServerSocket server;

	protected StubServer(String name, String ip, int port) throws IOException {
		super(name);
		this.name = name;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, port));
		setDaemon(true);
	}

	public void run() {
		while (true) {
			final Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				LogUtil.log(e, name + "监听结束[" + e.getMessage() + "]", "stubs");
				return;
			}
			Thread t = new Thread(name) {
				public void run() {
					SocketManager sm = new SocketManager(name, s, null);
					try {
						serve(sm);
					} catch (Exception e) {
						LogUtil.log(e, name + "处理报文异常[" + e.getMessage() + "]", "stubs");
					} finally {
						sm.freeSocket();
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * 处理一个连接: 读一帧, 应答
	 */
	protected abstract void serve(SocketManager sm) throws Exception;

	static String cfg(String key) {
		return SystemConfigUtil.getConfigValue("SystemConfig." + key);
	}

	static int cfgInt(String key) {
		return Integer.parseInt(cfg(key).trim());
	}

	/**
	 * 报文体(去掉4字节长度头)
	 */
	static String body(byte[] frame) {
		return new String(frame, 4, frame.length - 4);
	}

	/**
	 * 4位十六进制长度头(含长度头) + 报文
	 */
	static byte[] hexFrame(String text) {
		return frame(Integer.toHexString(text.getBytes().length + 4).toUpperCase(), text);
	}

	/**
	 * 4位十进制长度头(不含长度头) + 报文
	 */
	static byte[] decFrame(String text) {
		return frame(String.valueOf(text.getBytes().length), text);
	}

	private static byte[] frame(String head, String text) {
		byte[] b = text.getBytes();
		byte[] data = new byte[b.length + 4];
		System.arraycopy(Tools.LeftFill(head, 4, "0").getBytes(), 0, data, 0, 4);
		System.arraycopy(b, 0, data, 4, b.length);
		return data;
	}

	/**
	 * 追加到 WORKDIR/logs/file, 供人查看
	 */
	static synchronized void record(String file, String text) {
		File dir = new File(System.getProperty("WORKDIR", System.getProperty("user.dir")), "logs");
		dir.mkdirs();
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, file), true), "UTF-8");
			w.write(text);
			w.close();
		} catch (IOException e) {
			LogUtil.log(e, "写" + file + "失败", "stubs");
		}
	}
}
