package stubs;

import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.platform.pubfunc.SocketManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 替身: 账单平台的客户端一侧, 向程序的账单平台监听(mBank.froadqz.billqz 的端口)发一个平台命令; 不是真的平台。
 * 用法: BillPlatformClient 命令 [域=值 ...]
 *   命令如 支付/1请求支付 支付/3支付冲正 支付/4查询 账单/9已支付通知 账单/11支付失败通知 账单/15超时通知
 *   账单/16异常通知 账单/12支付已退款通知 账单/21请求支付 账单/22请求退款 账单/25交易查询;
 *   报文头 signMethod from to type id contentType keepliver contentCharset 有缺省值, 可用 域=值 改;
 *   其余的域是 content: 之后的内容, 域名末尾的冒号可省(如 金额=66.00)。值里不能有空格。
 * 报文用平台私钥签名(stubs/billplat.keys), 4位十进制长度头(不含长度头)发出;
 * 打印应答, 并用我方公钥验应答的签名。
 */
public class BillPlatformClient {

	static final String[] HEAD = { "signMethod", "from", "to", "type", "id", "contentType", "keepliver", "contentCharset" };

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("用法: BillPlatformClient 命令 [域=值 ...]");
			System.exit(2);
		}
		Map<String, String> head = new LinkedHashMap<String, String>();
		head.put("signMethod", "RSA");
		head.put("from", "10201<账单平台>");
		head.put("to", "10299<手机银行>");
		head.put("type", "request");
		head.put("id", String.valueOf(System.currentTimeMillis()));
		head.put("contentType", "keyvalue");
		head.put("keepliver", "null");
		head.put("contentCharset", "gb2312");
		Map<String, String> content = new LinkedHashMap<String, String>();
		content.put("命令:", args[0]);
		for (int i = 1; i < args.length; i++) {
			String k = args[i].substring(0, args[i].indexOf('='));
			String v = args[i].substring(args[i].indexOf('=') + 1);
			if (head.containsKey(k)) {
				head.put(k, v);
			} else {
				content.put(k.endsWith(":") ? k : k + ":", v);
			}
		}
		DownMsg msg = new DownMsg();
		for (Map.Entry<String, String> e : head.entrySet()) {
			msg.setValue(e.getKey(), e.getValue());
		}
		msg.setValue("content:", "");
		for (Map.Entry<String, String> e : content.entrySet()) {
			msg.setValue(e.getKey(), e.getValue());
		}
		Properties keys = BillPlatform.keys();
		String req = BillPlatform.sign(msg.toString(), keys.getProperty("platformPrivateKey"));

		SocketManager sm = new SocketManager("BillPlatformClient", "127.0.0.1", StubServer.cfgInt("mBank.froadqz.billqz.main[port]"));
		String reply;
		try {
			sm.send(StubServer.decFrame(req));
			byte[] resp = sm.read();
			reply = resp.length > 4 ? StubServer.body(resp) : "";
		} finally {
			sm.freeSocket();
		}
		System.out.println("发送:\n" + req);
		if (reply.equals("")) {
			System.out.println("无应答(程序关闭了连接, 例如验签失败)");
			System.exit(1);
		}
		System.out.println("应答:\n" + reply);
		boolean signed = BillPlatform.verify(reply, keys.getProperty("mbankPublicKey"));
		System.out.println("应答签名: " + (signed ? "正确" : "无签名或不正确"));
		System.exit(signed ? 0 : 1);
	}
}
