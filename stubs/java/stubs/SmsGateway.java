package stubs;

import com.solvetec.mbank.froadqz.SmsUpMsg;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身: 短信网关的下行(MT)端, 供 smsSecurity.parseSms.SendSms 调用; 不是真的网关, 短信不会发出。
 * 地址端口: mBank.froadqz.smsqz.smsIP / smsPort。
 * 收: 4字节二进制长度头(高位在前, 含长度头) + "key value" 行(mobile mobiletype msg_fmt msglevel count RespPk msg1..msgN);
 * 每条都记下(内存 received, 以及 logs/sms_gateway.txt), 答 "stat 0"(同样的二进制长度头), 然后关闭连接。
 */
public class SmsGateway extends StubServer {

	/** 收到的短信, 每条为 mobile mobiletype msg_fmt msglevel RespPk msg1..msgN -> 值(普通短信即原文) */
	public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public SmsGateway() throws Exception {
		super("SmsGateway", cfg("mBank.froadqz.smsqz.smsIP"), cfgInt("mBank.froadqz.smsqz.smsPort"));
	}

	protected void serve(SocketManager sm) throws Exception {
		String req = body(sm.read(0));
		SmsUpMsg up = new SmsUpMsg();
		up.setValueByString(req);
		Map<String, String> sms = new LinkedHashMap<String, String>();
		for (String k : new String[] { "mobile", "mobiletype", "msg_fmt", "msglevel", "RespPk" }) {
			sms.put(k, value(up, k));
		}
		int count = Integer.parseInt(value(up, "count"));
		StringBuffer text = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			sms.put("msg" + i, value(up, "msg" + i));
			text.append("\tmsg").append(i).append(' ').append(value(up, "msg" + i)).append('\n');
		}
		received.add(sms);
		record("sms_gateway.txt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " mobile "
				+ sms.get("mobile") + " mobiletype " + sms.get("mobiletype") + " msg_fmt " + sms.get("msg_fmt")
				+ " msglevel " + sms.get("msglevel") + " RespPk " + sms.get("RespPk") + "\n" + text);
		LogUtil.log("短信网关替身收到[" + req + "]", "stubs");
		String reply = "stat 0\n";
		byte[] b = reply.getBytes();
		sm.send(Tools.int2byte(b.length + 4));
		sm.send(b);
	}

	private static String value(SmsUpMsg up, String key) {
		String v = up.getValueByKey(key);
		return v == null ? "" : v;
	}
}
