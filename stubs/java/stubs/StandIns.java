package stubs;

/**
 * 启动全部外部系统替身(在程序旁边运行, 不是真的外部系统), 地址端口取自 config/SystemConfig.xml:
 * 银行核心 BankCore(mBank.bankConfig), App 平台与微信平台 AuthPlatform(mBank.appConfig / wechatConfig),
 * 账单平台 BillPlatform(mBank.billConfig), 短信网关 SmsGateway(mBank.froadqz.smsqz.smsIP/smsPort)。
 * main 启动后一直运行(Ctrl-C 结束); 测试在自己的 JVM 里调用 start(), 重复调用无妨。
 */
public class StandIns {

	public static BankCore bank;

	public static AuthPlatform app;

	public static AuthPlatform wechat;

	public static BillPlatform bill;

	public static SmsGateway sms;

	public static synchronized void start() throws Exception {
		if (bank != null) {
			return;
		}
		BankCore b = new BankCore();
		app = new AuthPlatform("appConfig");
		wechat = new AuthPlatform("wechatConfig");
		bill = new BillPlatform();
		sms = new SmsGateway();
		bank = b;
		for (StubServer s : new StubServer[] { bank, app, wechat, bill, sms }) {
			s.start();
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("银行核心 " + StubServer.cfg("mBank.bankConfig.SocketPort") + ", App平台 "
				+ StubServer.cfg("mBank.appConfig.SocketPort") + ", 微信平台 " + StubServer.cfg("mBank.wechatConfig.SocketPort")
				+ ", 账单平台 " + StubServer.cfg("mBank.billConfig.SocketPort") + ", 短信网关 "
				+ StubServer.cfg("mBank.froadqz.smsqz.smsPort") + " 已启动");
		while (true) {
			Thread.sleep(Long.MAX_VALUE);
		}
	}
}
