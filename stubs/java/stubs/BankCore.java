package stubs;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 替身: 银行核心系统(中间业务平台), 供 bankfunc.ConnectToBank(connectMode 2)调用; 不是真的银行, 只是内存里的一个小账本。
 * 地址端口: mBank.bankConfig.SocketIP / SocketPort。
 * 报文: 请求为4位长度头(DataChangeType 1 十六进制含长度头, 0 十进制不含) + XML(首域 _jym);
 * 应答为4位十六进制长度头(含长度头) + XML, RespCode 0 成功, 拒绝时 RespCode 1 + RespMsg; 应答后关闭连接。
 * 账本:
 * - 账户: 第一次见到的账号即开户, 开户余额 -Dstubs.bank.opening(默认 10000.00), 密码(881300; 882100 的证券账户同此) -Dstubs.bank.password(默认 123456);
 *   PreBanlance 为上日终余额, 口头挂失(882400)后可用余额为0且不能付款。
 * - 转账 880400/881600/881700/882100 付款户减、收款户加; 跨行汇款 881500 只减付款户, 另收手续费 2.00 元;
 *   882100 未送证券账号(PayAcct)时从证件名下的证券资金账户 ZQ+证件类型+证件号 转出;
 *   服务费 880600 与批量服务费 882600(files/outbox 下 FTS 送来的文件, 金额为分; 结果文件写到 files/plrecv)只减付款户。
 *   余额不足、已挂失、流水号重复时拒绝。每笔(成功或失败)按 BillNo 记流水, 880700 据此答 TranFlag:
 *   1 成功, 0 失败或查无此流水(调用方 autoAccount 把 0 当作"查不到此交易流水"); 金额与流水不符时拒绝。
 * - 881300 核对密码; 881400 答账户在 BegDate~EndDate、金额在 DownLimit~UpperLimit 的明细(Interest 为交易后余额);
 *   882400 口头挂失, 882200(operType 2)解除该手机号挂失的账户。
 * - 贷款: 持有两笔(证件 1/110101199001011234, 张三, 还款账户 6217000000000000001), 以及 880800 发放的贷款
 *   (放款到 AcptAcct); 年利率 6%, 按实际天数/360 计息, 扣除已还利息, 不计复利。882500 答应还利息, 881000 从还款账户
 *   扣利息(不得超过应还利息); 880900 答证件名下贷款, 881100 取发放日在 BegDate~EndDate 的, 881200 取本金不少于 Amount 元的。
 *   同一 JVM 里可用 addLoan 另加一笔(如测试要一笔已计息的贷款)。
 * - 欠费账单(880100): 缴费用户 1000000001(张三)有上两个月的账单各一笔; 其他用户号拒绝。
 */
public class BankCore extends StubServer {

	public static final BigDecimal OPENING = money(System.getProperty("stubs.bank.opening", "10000.00"));

	static final String PASSWORD = System.getProperty("stubs.bank.password", "123456");

	static final BigDecimal RATE = new BigDecimal("0.06");

	static final BigDecimal REMIT_FEE = new BigDecimal("2.00");

	static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

	private final Map<String, Acct> accounts = new HashMap<String, Acct>();

	private final Map<String, Journal> journal = new HashMap<String, Journal>();

	private final List<Loan> loans = new ArrayList<Loan>();

	private int seq = 0;

	static class Refused extends Exception {
		Refused(String msg) {
			super(msg);
		}
	}

	static class Acct {
		String no;
		BigDecimal bal;
		BigDecimal pre;
		LocalDate day;
		String reg;
		String lostMobile;
		List<String[]> detail = new ArrayList<String[]>();
	}

	static class Journal {
		BigDecimal amt;
		boolean ok;
	}

	static class Loan {
		String id;
		String acct;
		String name;
		String settle;
		BigDecimal amount;
		BigDecimal paid = BigDecimal.ZERO.setScale(2);
		LocalDate reg;
		LocalDate due;
	}

	public BankCore() throws Exception {
		super("BankCore", cfg("mBank.bankConfig.SocketIP"), cfgInt("mBank.bankConfig.SocketPort"));
		LocalDate today = LocalDate.now();
		addLoan("1/110101199001011234", "900000000000001", "张三", "6217000000000000001", "100000.00", today.minusDays(90), today.plusDays(275));
		addLoan("1/110101199001011234", "900000000000002", "张三", "6217000000000000001", "50000.00", today.minusDays(30), today.plusDays(335));
	}

	public synchronized Loan addLoan(String id, String acct, String name, String settle, String amount, LocalDate reg, LocalDate due) {
		Loan l = new Loan();
		l.id = id;
		l.acct = acct;
		l.name = name;
		l.settle = settle;
		l.amount = money(amount);
		l.reg = reg;
		l.due = due;
		loans.add(l);
		return l;
	}

	protected void serve(SocketManager sm) throws Exception {
		String req = body(sm.read(cfgInt("project.DataChangeType") == 1 ? 2 : 1));
		BankUpMsg up = new BankUpMsg();
		up.setValueByXml(req);
		// 同名域重复出现(stk1102 第二次 881300 沿用了第一次的报文)时 setValueByXml 把它们并进一个共用的 Vector, 按原文各取一值
		for (Element e : DocumentHelper.parseText(req.trim()).getRootElement().elements()) {
			if (e.elements().isEmpty()) {
				up.setString(e.getName(), e.getTextTrim());
			}
		}
		BankDownMsg down = new BankDownMsg();
		down.setString("RespCode", "0");
		try {
			synchronized (this) {
				answer(field(up, "_jym"), up, down);
			}
			if (down.getString("RespMsg") == null) {
				down.setString("RespMsg", "交易成功");
			}
		} catch (Refused r) {
			down = new BankDownMsg();
			down.setString("RespCode", "1");
			down.setString("RespMsg", r.getMessage());
		}
		String reply = down.getValueByxml();
		LogUtil.log("银行替身收到[" + req + "]应答[" + reply + "]", "stubs");
		sm.send(hexFrame(reply));
	}

	private void answer(String jym, BankUpMsg up, BankDownMsg d) throws Refused {
		if (jym.equals("880100")) {
			unpaidBills(field(up, "CustId"), d);
		} else if (jym.equals("880300")) {
			Acct a = acct(field(up, "Account"));
			d.setString("Balance", a.bal.toPlainString());
			d.setString("ValidBalance", a.lostMobile == null ? a.bal.toPlainString() : "0.00");
			d.setString("PreBanlance", a.pre.toPlainString());
			d.setString("AccountStat", a.lostMobile == null ? "00" : "01");
			d.setString("RegDate", a.reg);
		} else if (jym.equals("880400") || jym.equals("881600")) {
			Acct acpt = acct(field(up, "AcptAcct"));
			pay(field(up, "BillNo"), acct(field(up, "PayAcct")), amount(field(up, "TranAmt")), acpt, acpt.no, null);
			d.setString("Charge", "0.00");
		} else if (jym.equals("881500")) {
			pay(field(up, "BillNo"), acct(field(up, "PayAcct")), amount(field(up, "TranAmt")), null, field(up, "AcptAcct"), REMIT_FEE);
			d.setString("Charge", REMIT_FEE.toPlainString());
		} else if (jym.equals("881700")) {
			BigDecimal amt = amount(field(up, "TranAmt"));
			if (amt.compareTo(amount(field(up, "PayLimitAmt"))) > 0) {
				throw new Refused("交易金额超过支付限额");
			}
			Acct acpt = acct(field(up, "AcptAcct"));
			pay(field(up, "BillNo"), acct(field(up, "PayAcct")), amt, acpt, acpt.no, null);
		} else if (jym.equals("882100")) {
			if (!PASSWORD.equals(field(up, "PayAcctPwd"))) {
				throw new Refused("证券账户密码错误");
			}
			Acct acpt = acct(field(up, "AcptAcct"));
			String sec = field(up, "PayAcct").equals("") ? "ZQ" + field(up, "IdType") + field(up, "IdNumber") : field(up, "PayAcct");
			pay(field(up, "BillNo"), acct(sec), amount(field(up, "TranAmt")), acpt, acpt.no, null);
			d.setString("Charge", "0.00");
		} else if (jym.equals("880600")) {
			pay(field(up, "BillNo"), acct(field(up, "PayAcct")), amount(field(up, "SrvCharges")), null, "", null);
		} else if (jym.equals("880700")) {
			Journal j = journal.get(field(up, "BillNo"));
			if (j != null && j.amt.compareTo(amount(field(up, "TranAmt"))) != 0) {
				throw new Refused("交易金额与流水不符");
			}
			d.setString("TranFlag", j != null && j.ok ? "1" : "0");
		} else if (jym.equals("880800")) {
			lend(up);
		} else if (jym.equals("880900") || jym.equals("881100") || jym.equals("881200")) {
			loanList(jym, up, d);
		} else if (jym.equals("881000")) {
			Loan l = loan(field(up, "CreditAcct"));
			BigDecimal amt = amount(field(up, "Interest"));
			if (amt.compareTo(interest(l)) > 0) {
				throw new Refused("还息金额超过应还利息" + interest(l).toPlainString() + "元");
			}
			Acct settle = acct(l.settle);
			pay(field(up, "BillNo"), settle, amt, null, l.acct, null);
			l.paid = l.paid.add(amt);
		} else if (jym.equals("882500")) {
			d.setString("Interest", interest(loan(field(up, "CreditAcct"))).toPlainString());
		} else if (jym.equals("881300")) {
			acct(field(up, "Account"));
			if (!PASSWORD.equals(field(up, "AcctPwd"))) {
				throw new Refused("账户密码错误");
			}
		} else if (jym.equals("881400")) {
			detail(up, d);
		} else if (jym.equals("882400")) {
			Acct a = acct(field(up, "Account"));
			if (a.lostMobile != null) {
				throw new Refused("账户已挂失");
			}
			a.lostMobile = field(up, "MobileNo");
		} else if (jym.equals("882200")) {
			if (!field(up, "operType").equals("2")) {
				throw new Refused("操作类型错误");
			}
			int n = 0;
			for (Acct a : accounts.values()) {
				if (field(up, "mb_num").equals(a.lostMobile)) {
					a.lostMobile = null;
					n++;
				}
			}
			if (n == 0) {
				throw new Refused("该手机号下没有口头挂失的账户");
			}
		} else if (jym.equals("882600")) {
			batchFee(field(up, "FileName"), field(up, "Num"), d);
		} else {
			throw new Refused("不支持的交易码[" + jym + "]");
		}
	}

	/**
	 * 付款: 付款户(null 为银行自有资金, 如放款)减 amt 及手续费, 收款户(null 为他行或银行收入)加 amt;
	 * other 为对方账号。按 BillNo 记流水, 失败的也记。
	 */
	private void pay(String billNo, Acct from, BigDecimal amt, Acct to, String other, BigDecimal fee) throws Refused {
		if (billNo.equals("")) {
			throw new Refused("流水号不能为空");
		}
		if (journal.containsKey(billNo)) {
			throw new Refused("流水号重复");
		}
		Journal j = new Journal();
		j.amt = amt;
		journal.put(billNo, j);
		if (from != null) {
			if (from.lostMobile != null) {
				throw new Refused("付款账户已挂失");
			}
			if (from.bal.compareTo(amt.add(fee == null ? BigDecimal.ZERO : fee)) < 0) {
				throw new Refused("余额不足");
			}
			move(from, amt.negate(), other);
			if (fee != null) {
				move(from, fee.negate(), "");
			}
		}
		if (to != null) {
			move(to, amt, from == null ? other : from.no);
		}
		j.ok = true;
	}

	private void move(Acct a, BigDecimal amt, String other) {
		a.bal = a.bal.add(amt);
		a.detail.add(new String[] { LocalDate.now().format(DAY), LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")),
				other, amt.abs().toPlainString(), amt.signum() < 0 ? "0001" : "0002", a.bal.toPlainString() });
	}

	/**
	 * 取账户, 第一次见到即开户
	 */
	private Acct acct(String no) throws Refused {
		if (no.equals("")) {
			throw new Refused("账号不能为空");
		}
		LocalDate today = LocalDate.now();
		Acct a = accounts.get(no);
		if (a == null) {
			a = new Acct();
			a.no = no;
			a.bal = OPENING;
			a.pre = OPENING;
			a.day = today;
			a.reg = today.format(DAY);
			accounts.put(no, a);
		}
		if (!a.day.equals(today)) {
			a.pre = a.bal;
			a.day = today;
		}
		return a;
	}

	private void unpaidBills(String custId, BankDownMsg d) throws Refused {
		if (!custId.equals("1000000001")) {
			throw new Refused("无此缴费用户");
		}
		d.setString("CustId", custId);
		d.setString("UserId", "U" + custId);
		d.setString("CustName", "张三");
		d.setString("CustType", "1");
		d.setString("BillNum", "2");
		d.setString("BillNo", "Q" + LocalDate.now().format(DAY) + (++seq));
		Vector list = new Vector();
		String[] amts = { "86.50", "92.30" };
		for (int i = 0; i < 2; i++) {
			LocalDate beg = LocalDate.now().withDayOfMonth(1).minusMonths(2 - i);
			subNode s = new subNode();
			s.setString("BillDate", beg.format(DateTimeFormatter.ofPattern("yyyyMM")));
			s.setString("BillAmt", amts[i]);
			s.setString("BillBegDate", beg.format(DAY));
			s.setString("BillEndDate", beg.plusMonths(1).minusDays(1).format(DAY));
			list.add(s);
		}
		d.setVector("LIST", list);
	}

	private void lend(BankUpMsg up) throws Refused {
		BigDecimal amt = amount(field(up, "Amount"));
		LocalDate due;
		try {
			due = LocalDate.parse(field(up, "EndDate"), DAY);
		} catch (Exception e) {
			throw new Refused("贷款到期日错误");
		}
		if (!due.isAfter(LocalDate.now())) {
			throw new Refused("贷款到期日错误");
		}
		if (field(up, "IdNumber").equals("")) {
			throw new Refused("证件号码不能为空");
		}
		Acct to = acct(field(up, "AcptAcct"));
		String no = "9" + LocalDate.now().format(DAY) + String.format("%06d", ++seq);
		pay(field(up, "BillNo"), null, amt, to, no, null);
		addLoan(field(up, "IdType") + "/" + field(up, "IdNumber"), no, field(up, "AcptAcctName"), to.no, amt.toPlainString(), LocalDate.now(), due);
	}

	private void loanList(String jym, BankUpMsg up, BankDownMsg d) throws Refused {
		String id = field(up, "IdType") + "/" + field(up, "IdNumber");
		BigDecimal least = jym.equals("881200") ? amount(field(up, "Amount")) : null;
		Vector list = new Vector();
		for (Loan l : loans) {
			if (!l.id.equals(id)) {
				continue;
			}
			if (jym.equals("881100") && (l.reg.format(DAY).compareTo(field(up, "BegDate")) < 0 || l.reg.format(DAY).compareTo(field(up, "EndDate")) > 0)) {
				continue;
			}
			if (least != null && l.amount.compareTo(least) < 0) {
				continue;
			}
			subNode s = new subNode();
			s.setString("CreditAcct", l.acct);
			s.setString("CreditName", l.name);
			if (!jym.equals("880900")) {
				s.setString("Amount", l.amount.toPlainString());
				s.setString("Interest", interest(l).toPlainString());
				s.setString("Compound", "0.00");
				s.setString("RegDate", l.reg.format(DAY));
				s.setString("DueDate", l.due.format(DAY));
			}
			list.add(s);
		}
		d.setString("RecNum", String.valueOf(list.size()));
		if (!list.isEmpty()) {
			d.setVector("LIST", list);
		}
	}

	private Loan loan(String acct) throws Refused {
		for (Loan l : loans) {
			if (l.acct.equals(acct)) {
				return l;
			}
		}
		throw new Refused("无此贷款账号");
	}

	/**
	 * 应还利息: 本金 x 年利率 x 实际天数 / 360 - 已还利息
	 */
	static BigDecimal interest(Loan l) {
		long days = ChronoUnit.DAYS.between(l.reg, LocalDate.now());
		BigDecimal i = l.amount.multiply(RATE).multiply(BigDecimal.valueOf(days)).divide(new BigDecimal(360), 2, RoundingMode.HALF_UP);
		return i.subtract(l.paid).max(BigDecimal.ZERO.setScale(2));
	}

	private void detail(BankUpMsg up, BankDownMsg d) throws Refused {
		Acct a = acct(field(up, "Account"));
		BigDecimal upper;
		BigDecimal lower;
		try {
			upper = field(up, "UpperLimit").equals("") ? null : new BigDecimal(field(up, "UpperLimit"));
			lower = field(up, "DownLimit").equals("") ? null : new BigDecimal(field(up, "DownLimit"));
		} catch (NumberFormatException e) {
			throw new Refused("金额上下限错误");
		}
		Vector list = new Vector();
		for (String[] r : a.detail) {
			BigDecimal amt = new BigDecimal(r[3]);
			if (r[0].compareTo(field(up, "BegDate")) < 0 || r[0].compareTo(field(up, "EndDate")) > 0
					|| (upper != null && amt.compareTo(upper) > 0) || (lower != null && amt.compareTo(lower) < 0)) {
				continue;
			}
			subNode s = new subNode();
			s.setString("CreditAcct", r[2]);
			s.setString("Amount", r[3]);
			s.setString("Loanflag", r[4]);
			s.setString("Interest", r[5]);
			s.setString("TranDate", r[0]);
			s.setString("TranTime", r[1]);
			list.add(s);
		}
		d.setString("RecNum", String.valueOf(list.size()));
		if (!list.isEmpty()) {
			d.setVector("LIST", list);
		}
	}

	/**
	 * 批量服务费: FTS 送到 files/outbox 的文件, 每行 序号|账号|户名|金额(分)|流水号|用户号|机构;
	 * 结果文件(同名)回送到 files/plrecv, 每行 序号|金额(元)|流水号|用户号|账号|返回码(0 成功, 1 拒绝)|返回信息
	 */
	private void batchFee(String fileName, String num, BankDownMsg d) throws Refused {
		File file = new File(new File(System.getProperty("WORKDIR", System.getProperty("user.dir")), "files/outbox"), fileName);
		List<String> lines;
		try {
			lines = new ArrayList<String>();
			for (String line : Files.readAllLines(file.toPath())) {
				if (!line.trim().equals("")) {
					lines.add(line);
				}
			}
		} catch (Exception e) {
			throw new Refused("批量文件[" + fileName + "]不存在");
		}
		if (!String.valueOf(lines.size()).equals(num)) {
			throw new Refused("批量文件记录数" + lines.size() + "与上送笔数" + num + "不符");
		}
		int ok = 0;
		StringBuffer result = new StringBuffer();
		for (String line : lines) {
			String[] r = line.split("\\|");
			String amt = new BigDecimal(r[3]).movePointLeft(2).toPlainString();
			String answer = "0|扣费成功";
			try {
				pay(r[4], acct(r[1]), amount(amt), null, "", null);
				ok++;
			} catch (Exception e) {
				answer = "1|" + e.getMessage();
				LogUtil.log("批量服务费[" + line + "]失败[" + e.getMessage() + "]", "stubs");
			}
			result.append(r[0]).append('|').append(amt).append('|').append(r[4]).append('|').append(r[5]).append('|')
					.append(r[1]).append('|').append(answer).append('\n');
		}
		try {
			File dir = new File(System.getProperty("WORKDIR", System.getProperty("user.dir")), "files/plrecv");
			dir.mkdirs();
			Files.write(new File(dir, fileName).toPath(), result.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			throw new Refused("写结果文件[" + fileName + "]失败");
		}
		d.setString("RespMsg", "批量文件已处理,成功" + ok + "笔,失败" + (lines.size() - ok) + "笔");
	}

	static BigDecimal money(String s) {
		return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
	}

	static BigDecimal amount(String s) throws Refused {
		try {
			BigDecimal m = money(s);
			if (m.signum() > 0) {
				return m;
			}
		} catch (Exception e) {
		}
		throw new Refused("金额[" + s + "]错误");
	}

	/**
	 * 取请求域(重复的域取第一个), 没有时为""
	 */
	static String field(BankUpMsg up, String key) {
		String v;
		try {
			v = up.getString(key);
		} catch (ClassCastException e) {
			v = (String) up.getVector(key).get(0);
		}
		return v == null ? "" : v.trim();
	}
}
