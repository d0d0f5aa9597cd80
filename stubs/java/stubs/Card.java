package stubs;

import com.solvetec.mbank.froadqz.SmsUpMsg;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.smsSecurity.CardSecurity;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.pubfunc.Tools;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身: 手机上的SIM卡(卡片是设备, 这里不是真的卡), 用 CardSecurity 按 parseSms 的格式收发加密短信。
 * 上行MO: UDL VER 计数器 随机数 MAC 加密数据(交易码+TLV; TAG>=0x80 的域另用会话密钥加密, 明文为 长度+值),
 * 经短信网关的上行端(mobile mobiletype msg_fmt 1 sendTime RespPk content, 4字节二进制长度头)送到程序的短信端口;
 * 下行MT: 从短信网关替身的记录(logs/sms_gateway.txt)取出, 验MAC、异或解密, 解成 交易码、响应码、记录(TLV)。
 * 卡片密钥由主密钥(CardSecurity 从配置解出)对签约时的卡号分散。
 * 用法: Card 手机号 卡号 交易码 [TAG=值 ...]      TAG 为十六进制(如 1C=1, 8B=123456 为加密域), 打印应答MT
 */
public class Card {

	public final String mobile;

	public final String cardNo;

	public int mobiletype = 1;

	/** 最近一次上行的 RespPk */
	public String respPk;

	private static long lastCounter;

	private static int seq;

	private final CardSecurity security = new CardSecurity();

	public Card(String mobile, String cardNo) {
		this.mobile = mobile;
		this.cardNo = cardNo;
	}

	/**
	 * 下行MT解开后的内容
	 */
	public static class Mt {

		public String code;

		public int respCode;

		public List<Map<Integer, String>> records = new ArrayList<Map<Integer, String>>();

		/** 第一个含该TAG的记录中的值, 没有时为null */
		public String get(int tag) {
			for (Map<Integer, String> r : records) {
				if (r.containsKey(tag)) {
					return r.get(tag);
				}
			}
			return null;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer("交易码 " + code + " 响应码 " + respCode);
			for (Map<Integer, String> r : records) {
				sb.append("\n记录");
				for (Map.Entry<Integer, String> e : r.entrySet()) {
					sb.append(String.format(" 0x%02X=", e.getKey())).append(e.getValue());
				}
			}
			return sb.toString();
		}
	}

	/**
	 * 组MO的content: tlv 为 TAG(Integer), 值(String) 交替
	 */
	public String content(String code, Object... tlv) throws Exception {
		String counter = Tools.LeftFill(Long.toHexString(nextCounter()), 8, "0").toUpperCase();
		String rand = Tools.LeftFill(String.valueOf((int) (Math.random() * 100000000)), 8, "0");
		String key = security.getSessionKDC(cardNo, counter, rand);
		StringBuffer data = new StringBuffer(code);
		for (int i = 0; i < tlv.length; i += 2) {
			int tag = (Integer) tlv[i];
			String v = encode(tag & 0x7F, (String) tlv[i + 1]);
			if (tag >= 0x80) {
				v = security.encryptForDesc(key, hex2(v.length() / 2) + v);
			}
			data.append(hex2(tag)).append(hex2(v.length() / 2)).append(v);
		}
		// 卡片总是补位(80 00.. 到8字节的倍数, 恰为整块时也补一块), 前置解密后去掉; 不补时以 80 00 结尾的数据会被当作补位截掉
		data.append("80");
		String enc = security.encryptForMoData(key, Tools.rigntFill(data.toString(), (data.length() + 15) / 16 * 16, "0"));
		String mac = security.encryptMac(key, counter + rand + enc);
		return hex2(13 + enc.length() / 2) + "01" + counter + rand + mac + enc;
	}

	/**
	 * 经短信网关上行端把MO送到程序的短信端口, 返回网关收到的应答(stat ...)
	 */
	public String send(String code, Object... tlv) throws Exception {
		return sendContent(content(code, tlv), new SimpleDateFormat("MMddHHmmss").format(new Date()));
	}

	public String sendContent(String content, String sendTime) throws Exception {
		synchronized (Card.class) {
			respPk = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + Tools.LeftFill(String.valueOf(++seq % 1000), 3, "0");
		}
		SmsUpMsg up = new SmsUpMsg();
		up.setValue("mobile", mobile);
		up.setValue("mobiletype", String.valueOf(mobiletype));
		up.setValue("msg_fmt", "1");
		up.setValue("sendTime", sendTime);
		up.setValue("RespPk", respPk);
		up.setValue("content", content);
		byte[] b = up.toString().getBytes();
		SocketManager sm = new SocketManager("Card", "127.0.0.1", StubServer.cfgInt("mBank.froadqz.smsqz.main[port]"));
		try {
			sm.send(Tools.int2byte(b.length + 4));
			sm.send(b);
			return StubServer.body(sm.read(0));
		} finally {
			sm.freeSocket();
		}
	}

	/**
	 * 发MO并等应答MT(同一 RespPk), 最多30秒, 没有时为null
	 */
	public Mt call(String code, Object... tlv) throws Exception {
		send(code, tlv);
		for (int i = 0; i < 300; i++) {
			for (String[] sms : recorded()) {
				if (sms[1].equals("1") && sms[2].equals(respPk)) {
					return decode(sms);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * 网关替身记下的发给本机的卡片MT(含推送), 按时间先后
	 */
	public List<Mt> mts() throws Exception {
		List<Mt> list = new ArrayList<Mt>();
		for (String[] sms : recorded()) {
			if (sms[1].equals("1")) {
				list.add(decode(sms));
			}
		}
		return list;
	}

	/**
	 * 网关替身记下的发给本机的普通短信(msg_fmt 0)正文
	 */
	public List<String> notes() throws Exception {
		List<String> list = new ArrayList<String>();
		for (String[] sms : recorded()) {
			if (sms[1].equals("0")) {
				list.add(sms[3]);
			}
		}
		return list;
	}

	/**
	 * 解一条MT: 各段为 TAR LEN SESSIONID 总段数 段号 [首段: 计数器 随机数 MAC] 数据
	 */
	Mt decode(String[] sms) throws Exception {
		String tar = Tools.byteArrayToHexString(StubServer.cfg("mBank.mt.tar").getBytes());
		String counter = sms[3].substring(tar.length() + 8, tar.length() + 16);
		String rand = sms[3].substring(tar.length() + 16, tar.length() + 24);
		String mac = sms[3].substring(tar.length() + 24, tar.length() + 32);
		StringBuffer data = new StringBuffer(sms[3].substring(tar.length() + 32));
		for (int i = 4; i < sms.length; i++) {
			data.append(sms[i].substring(tar.length() + 8));
		}
		String key = security.getSessionKDC(cardNo, counter, rand);
		if (!security.encryptMac(key, data.toString()).equals(mac)) {
			throw new Exception("MT的MAC不对: " + sms[3]);
		}
		String d = security.MtXOR(key, data.toString());
		Mt mt = new Mt();
		mt.code = d.substring(0, 4);
		mt.respCode = Integer.parseInt(d.substring(4, 6), 16);
		int k = mt.code.equals("1400") ? 6 : 8;
		while (k < d.length()) {
			int end = k + 2 + Integer.parseInt(d.substring(k, k + 2), 16) * 2;
			Map<Integer, String> r = new LinkedHashMap<Integer, String>();
			for (k += 2; k < end;) {
				int tag = Integer.parseInt(d.substring(k, k + 2), 16);
				int len = Integer.parseInt(d.substring(k + 2, k + 4), 16) * 2;
				r.put(tag, decodeValue(tag, d.substring(k + 4, k + 4 + len)));
				k += 4 + len;
			}
			mt.records.add(r);
		}
		return mt;
	}

	/**
	 * 网关替身记录中发给本机的短信: {日期时间, msg_fmt, RespPk, msg1, msg2 ...}
	 */
	private List<String[]> recorded() throws Exception {
		File f = new File(System.getProperty("WORKDIR", System.getProperty("user.dir")), "logs/sms_gateway.txt");
		List<String[]> list = new ArrayList<String[]>();
		if (!f.exists()) {
			return list;
		}
		List<String> sms = null;
		for (String line : new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\n")) {
			if (line.startsWith("\tmsg")) {
				if (sms != null) {
					sms.add(line.substring(line.indexOf(' ') + 1));
				}
				continue;
			}
			if (sms != null) {
				list.add(sms.toArray(new String[0]));
			}
			sms = null;
			String[] w = line.split(" ");
			if (w.length > 10 && w[3].equals(mobile)) {
				sms = new ArrayList<String>();
				sms.add(w[0] + " " + w[1]);
				sms.add(w[7]);
				sms.add(w.length > 11 ? w[11] : "");
			}
		}
		if (sms != null) {
			list.add(sms.toArray(new String[0]));
		}
		return list;
	}

	/**
	 * 按TAG类型把可读值转为十六进制(同 parseDownSms 组MT)
	 */
	private static String encode(int tag, String value) throws Exception {
		String v;
		switch (tags.getTagType(tag)) {
		case 1:
		case 6:
			v = Tools.byteArrayToHexString(value.getBytes("UnicodeBigUnmarked"));
			break;
		case 2:
			v = Long.toHexString(Long.parseLong(value)).toUpperCase();
			break;
		case 4:
			v = Tools.byteArrayToHexString(value.getBytes());
			break;
		default:
			v = value.length() % 2 == 0 ? value : tags.getTagType(tag) == 5 ? value + "F" : "0" + value;
		}
		if (tag == tags.TAG_GATACCOUNT || tag == tags.TAG_ACCOUNT || tag == tags.TAG_PAYACCOUNT) {
			v = v.replace('-', 'D').replace('*', 'A');
		}
		return v.length() % 2 == 0 ? v : "0" + v;
	}

	/**
	 * 按TAG类型把MT中的十六进制值还原(parseDownSms 的逆过程)
	 */
	private static String decodeValue(int tag, String v) throws Exception {
		if (tag == tags.TAG_GATACCOUNT || tag == tags.TAG_ACCOUNT || tag == tags.TAG_PAYACCOUNT) {
			v = v.replace('D', '-').replace('A', '*');
		}
		switch (tags.getTagType(tag)) {
		case 6:
			v = v.substring(2);
		case 1:
			return new String(Tools.String2Hexbyte(v), "UnicodeBigUnmarked");
		case 2:
			return String.valueOf(Long.parseLong(v, 16));
		case 4:
			return new String(Tools.String2Hexbyte(v));
		case 5:
			return v.endsWith("F") ? v.substring(0, v.length() - 1) : v;
		default:
			return v;
		}
	}

	private static String hex2(int n) {
		return Tools.LeftFill(Integer.toHexString(n).toUpperCase(), 2, "0");
	}

	/**
	 * 卡片计数器: 递增(起点取时间, 每秒4个, 以便重复运行时仍大于前置记下的值; 前置按int解析)
	 */
	private static synchronized long nextCounter() {
		lastCounter = Math.max(lastCounter + 1, (System.currentTimeMillis() - 1577836800000L) / 250);
		return lastCounter;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("用法: Card 手机号 卡号 交易码 [TAG=值 ...]");
			System.exit(2);
		}
		Object[] tlv = new Object[(args.length - 3) * 2];
		for (int i = 3; i < args.length; i++) {
			tlv[(i - 3) * 2] = Integer.parseInt(args[i].substring(0, args[i].indexOf('=')), 16);
			tlv[(i - 3) * 2 + 1] = args[i].substring(args[i].indexOf('=') + 1);
		}
		Card card = new Card(args[0], args[1]);
		Mt mt = card.call(args[2], tlv);
		System.out.println(mt == null ? "(30秒内无应答MT, 看 logs/sms_gateway.txt 与 logs/infos_*.log)" : mt.toString());
		for (String note : card.notes()) {
			System.out.println("短信: " + note);
		}
		System.exit(mt == null ? 1 : 0);
	}
}
