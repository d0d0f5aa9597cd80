package stubs;

import com.solvetec.mbank.bankfunc.zfbEncryption;
import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * 替身: 账单平台(10201<账单平台>)的服务端, 供 bill.ConnectToBill 调用; 不是真的平台。客户端见 BillPlatformClient。
 * 地址端口: mBank.billConfig.SocketIP / SocketPort。密钥: stubs/billplat.keys(平台签名私钥, 验我方签名的公钥)。
 * 收: 4位长度头(BillDataChangeType 0 十进制不含长度头, 1 十六进制含) + 签名的 "key value" 行;
 * 用我方公钥验签(签名内容为去掉 "sign ..." 一行的报文), 答三个命令:
 * - 账单/1创建: 新的 账单流水号:(创建方流水: 重复时拒绝);
 * - 支付宝/查询费率: 业务类型 13204/14204, 费率规则编号 1(费率1.5%, 手续费另付, 规则 ...004)或 2(费率1%, 本金内扣, 规则 ...005),
 *   答 费率:(手续费) 费率描述:(手续费金额x|总额:x|费率:x|类型:x|本金:x) 费率规则:;
 * - 账单/24交易确认: 记下确认(同一请求流水号只确认一次)。
 * 拒绝或验签失败时 操作结果: 1 + 错误描述:。应答用平台私钥签名, 长度头同请求, 然后关闭连接。
 */
public class BillPlatform extends StubServer {

	private final Set<String> bills = new HashSet<String>();

	private final Set<String> confirms = new HashSet<String>();

	private int seq = 0;

	private final Properties keys = keys();

	public BillPlatform() throws Exception {
		super("BillPlatform", cfg("mBank.billConfig.SocketIP"), cfgInt("mBank.billConfig.SocketPort"));
	}

	protected void serve(SocketManager sm) throws Exception {
		boolean hex = cfgInt("project.BillDataChangeType") == 1;
		String req = body(sm.read(hex ? 2 : 1));
		UpMsg up = new UpMsg();
		up.setValueByString(req);
		DownMsg down = new DownMsg();
		down.setValue("signMethod", "RSA");
		down.setValue("from", value(up, "to"));
		down.setValue("to", value(up, "from"));
		down.setValue("type", "response");
		down.setValue("id", value(up, "id"));
		down.setValue("contentType", "keyvalue");
		down.setValue("keepliver", "null");
		down.setValue("contentCharset", "gb2312");
		down.setValue("content:", "");
		down.setValue("回应:", value(up, "命令:"));
		try {
			if (!verify(req, keys.getProperty("mbankPublicKey"))) {
				throw new Exception("验证签名失败");
			}
			synchronized (this) {
				answer(up, down);
			}
		} catch (Exception e) {
			down.setValue("操作结果:", "1");
			down.setValue("错误描述:", e.getMessage());
		}
		String reply = sign(down.toString(), keys.getProperty("platformPrivateKey"));
		LogUtil.log("账单平台替身收到[" + req + "]应答[" + reply + "]", "stubs");
		sm.send(hex ? hexFrame(reply) : decFrame(reply));
	}

	private void answer(UpMsg up, DownMsg down) throws Exception {
		String cmd = value(up, "命令:");
		if (cmd.equals("账单/1创建")) {
			amount(value(up, "金额:"));
			if (value(up, "创建方流水:").equals("") || !bills.add(value(up, "创建方流水:"))) {
				throw new Exception("创建方流水为空或重复");
			}
			ok(down);
			down.setValue("账单流水号:", "P" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", ++seq));
		} else if (cmd.equals("支付宝/查询费率")) {
			String type = value(up, "业务类型:");
			if (!type.equals("13204") && !type.equals("14204")) {
				throw new Exception("业务类型[" + type + "]错误");
			}
			String rule = value(up, "费率规则编号:");
			if (!rule.equals("1") && !rule.equals("2")) {
				throw new Exception("费率规则编号[" + rule + "]不存在");
			}
			BigDecimal amt = amount(value(up, "金额:"));
			BigDecimal rate = new BigDecimal(rule.equals("1") ? "0.015" : "0.010");
			BigDecimal fee = amt.multiply(rate).setScale(2, RoundingMode.HALF_UP);
			BigDecimal total = rule.equals("1") ? amt.add(fee) : amt;
			ok(down);
			down.setValue("费率:", fee.toPlainString());
			down.setValue("费率描述:", "手续费金额" + fee.toPlainString() + "|总额:" + total.toPlainString() + "|费率:"
					+ rate.toPlainString() + "|类型:" + rule + "|本金:" + amt.toPlainString());
			down.setValue("费率规则:", "000" + type + "001" + (rule.equals("1") ? "004" : "005"));
		} else if (cmd.equals("账单/24交易确认")) {
			if (value(up, "请求流水号:").equals("") || value(up, "关联流水号:").equals("")) {
				throw new Exception("请求流水号或关联流水号为空");
			}
			if (!confirms.add(value(up, "请求流水号:"))) {
				throw new Exception("交易[" + value(up, "请求流水号:") + "]已确认");
			}
			record("bill_platform.txt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " 交易确认 请求流水号 "
					+ value(up, "请求流水号:") + " 关联流水号 " + value(up, "关联流水号:") + " 操作结果 " + value(up, "操作结果:") + " "
					+ value(up, "错误描述:") + "\n");
			ok(down);
		} else {
			throw new Exception("不支持的命令[" + cmd + "]");
		}
	}

	private static void ok(DownMsg down) {
		down.setValue("操作结果:", "0");
		down.setValue("错误描述:", "成功");
	}

	private static BigDecimal amount(String s) throws Exception {
		try {
			BigDecimal m = new BigDecimal(s).setScale(2, RoundingMode.HALF_UP);
			if (m.signum() > 0) {
				return m;
			}
		} catch (NumberFormatException e) {
		}
		throw new Exception("金额[" + s + "]错误");
	}

	static String value(UpMsg up, String key) {
		String s = up.getValueByKey(key);
		return s == null ? "" : s;
	}

	/**
	 * 签名: 对报文签名, 在 from 一行前插入 "sign 签名"
	 */
	public static String sign(String text, String privateKey) throws Exception {
		String sign = zfbEncryption.signPrivateKey(text, privateKey);
		return new StringBuffer(text).insert(text.indexOf("from"), "sign " + sign + "\n").toString();
	}

	/**
	 * 验签: 签名内容为去掉 "sign ..." 一行(从第2位起找 sign, 到 from 为止)的报文
	 */
	public static boolean verify(String text, String publicKey) throws Exception {
		int i = text.indexOf("sign", 2);
		int j = text.indexOf("from");
		if (i < 0 || j < i) {
			return false;
		}
		UpMsg m = new UpMsg();
		m.setValueByString(text);
		String content = new StringBuffer(text).delete(i, j).toString();
		return zfbEncryption.verifyPublicKey(content, value(m, "sign"), publicKey);
	}

	/**
	 * stubs/billplat.keys: platformPrivateKey, mbankPublicKey
	 */
	public static Properties keys() throws Exception {
		Properties p = new Properties();
		Reader r = new InputStreamReader(new FileInputStream(new File(
				System.getProperty("WORKDIR", System.getProperty("user.dir")), "stubs/billplat.keys")), "UTF-8");
		try {
			p.load(r);
		} finally {
			r.close();
		}
		return p;
	}
}
