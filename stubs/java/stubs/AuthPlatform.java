package stubs;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身: App 平台(mBank.appConfig)与微信平台(mBank.wechatConfig), 供 ConnectToAppPlat / ConnectToWechatPlat
 * 推送渠道订单授权结果(stk3320/3330/7631/7632)。不是真的平台。
 * 收: 4位长度头(DataChangeType 1 十六进制含长度头, 0 十进制不含) + XML(BILLNO TRANS_ID TRANCHAN AUTHSTATE CHANNEL);
 * 记下推送(内存, 以及 logs/app_platform.txt 或 logs/wechat_platform.txt), 答 RespCode 0;
 * 没有 BILLNO 时答 RespCode 1 + RespMsg。应答为4位十六进制长度头(含) + XML, 然后关闭连接。
 */
public class AuthPlatform extends StubServer {

	static final String[] FIELDS = { "BILLNO", "TRANS_ID", "TRANCHAN", "AUTHSTATE", "CHANNEL" };

	/** 收到的推送, 每条为 域名->值 */
	public final List<Map<String, String>> pushes = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final String file;

	/**
	 * @param key appConfig 或 wechatConfig
	 */
	public AuthPlatform(String key) throws Exception {
		super(key.equals("appConfig") ? "AppPlatform" : "WechatPlatform", cfg("mBank." + key + ".SocketIP"),
				cfgInt("mBank." + key + ".SocketPort"));
		file = key.equals("appConfig") ? "app_platform.txt" : "wechat_platform.txt";
	}

	protected void serve(SocketManager sm) throws Exception {
		String req = body(sm.read(cfgInt("project.DataChangeType") == 1 ? 2 : 1));
		BankUpMsg up = new BankUpMsg();
		up.setValueByXml(req);
		Map<String, String> push = new LinkedHashMap<String, String>();
		for (String k : FIELDS) {
			push.put(k, BankCore.field(up, k));
		}
		BankDownMsg down = new BankDownMsg();
		if (push.get("BILLNO").equals("")) {
			down.setString("RespCode", "1");
			down.setString("RespMsg", "缺少订单号BILLNO");
		} else {
			pushes.add(push);
			record(file, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + push + "\n");
			down.setString("RespCode", "0");
			down.setString("RespMsg", "授权结果已接收");
		}
		String reply = down.getValueByxml();
		LogUtil.log(name + "收到[" + req + "]应答[" + reply + "]", "stubs");
		sm.send(hexFrame(reply));
	}
}
