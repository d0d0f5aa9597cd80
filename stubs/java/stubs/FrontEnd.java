package stubs;

import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.platform.pubfunc.SocketManager;

import java.io.File;
import java.nio.file.Files;

/**
 * 替身: 前端(柜面/管理台/渠道), 向程序的业务前置监听(mBank.froadqz.ywqtqz 的端口)发一个 ywqt 请求并打印应答; 不是真的前端。
 * 用法: FrontEnd 域=值 ...      如 FrontEnd _jym=980200
 *       FrontEnd -f 请求文件    文件内容原样作报文体(如 <?xml ...?><SOLVETEC><_jym>980200</_jym></SOLVETEC>)
 * 按 project.parseType 组报文(1 为 XML), 4位十六进制长度头(含长度头)发出, 读到对方关闭为止。
 */
public class FrontEnd {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("用法: FrontEnd 域=值 ... | FrontEnd -f 请求文件");
			System.exit(2);
		}
		String req;
		if (args[0].equals("-f")) {
			req = new String(Files.readAllBytes(new File(args[1]).toPath())).trim();
		} else {
			ywqtUpMsg up = new ywqtUpMsg();
			for (String a : args) {
				up.setValue(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
			}
			req = up.toString();
		}
		SocketManager sm = new SocketManager("FrontEnd", "127.0.0.1", StubServer.cfgInt("mBank.froadqz.ywqtqz.main[port]"));
		byte[] resp;
		try {
			sm.send(StubServer.hexFrame(req));
			resp = sm.read();
		} finally {
			sm.freeSocket();
		}
		System.out.println("发送:\n" + req);
		System.out.println("应答:\n" + (resp.length > 4 ? StubServer.body(resp) : "(无应答)"));
		System.exit(resp.length > 4 ? 0 : 1);
	}
}
