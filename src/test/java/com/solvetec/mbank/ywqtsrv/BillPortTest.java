/*
 * Sends signed platform commands to the bill port and checks the program's handling. request
 * builds the header pairs and each field name with a colon and signs the result with the platform
 * private key. post sends it with a four-digit length header, verifies the program's signature and
 * checks that the reply answers the same id. bill, push and paidPush create bills as earlier
 * transactions would leave them, numbered from RUN and the shared counter seq, so neither runs nor
 * tests collide. Tests then compare reply fields, ftrans_info and bill rows, stub bank balances,
 * and the customer card's notes or MTs.
 */
package com.solvetec.mbank.ywqtsrv;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.pubfunc.tags;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BillPlatform;
import stubs.Card;

/**
 * 账单平台发到账单端口的签名命令(ywqt970200-971000): 报文用平台私钥签名, 经程序处理后核对应答的域与我方签名、
 * 写入的行、银行替身的余额、短信网关替身收到的短信与卡片MT。
 * 客户由柜面签约(990100); 平台账单按 stk2122(费率规则1)、stk2211(平台创建成功)写入的样子由测试自己插入,
 * 下推账单的付款按 stk3320 付款成功后的样子插入。
 */
public class BillPortTest {

	/**
	 * Six digits of the clock, e.g. 1234567 ms gives "234567"; they end the mobile, card and
	 * account numbers and every bill number.
	 */
	static final String RUN = String.format("%06d", System.currentTimeMillis() % 1000000);

	static final String MOBILE = "13813" + RUN, CARD = "13" + RUN, ACCOUNT = "6217001300" + RUN, PAYEE = "6217001399" + RUN;

	/**
	 * Set once in signUp; publicAcct, read from FPushPublicAcct, is the account that receives
	 * pushed-bill payments and pays refunds.
	 */
	static String userId, publicAcct;

	static Properties keys;

	/**
	 * Raised by each bill and push; refund numbers use its current value, so a refund id follows
	 * the bill pushed just before it.
	 */
	static int seq = 0;

	@BeforeClass
	public static void signUp() throws Exception {
		userId = TestCustomer.signUp(MOBILE, CARD, ACCOUNT, "2310", "3410");
		publicAcct = TestDb.value("select paravalue from fsys_para where paraname = 'FPushPublicAcct'");
		keys = BillPlatform.keys();
	}

	@Test
	public void payment970200() throws Exception {
		String[] b = bill("100.00", false);
		BigDecimal payer = TestCustomer.balance(ACCOUNT), payee = TestCustomer.balance(PAYEE);
		UpMsg r = pay(b, "100.00");
		// Reply fields are looked up by name with the trailing colon.
		assertEquals("支付/1请求支付", r.getValueByKey("回应:"));
		assertEquals("0", r.getValueByKey("操作结果:"));
		assertEquals(b[0], r.getValueByKey("支付流水号:"));
		assertEquals(b[0], r.getValueByKey("支付凭据:"));
		assertTrue(r.getValueByKey("支付时间:").matches("\\d{4}-\\d\\d-\\d\\d\\|\\d\\d:\\d\\d:\\d\\d"));
		// A 9001 transfer of 100.00 to PAYEE with status 1 and chk_status 1; the platform bill
		// moves to pay_status 4.
		assertEquals("9001 100.00 1 1 " + PAYEE, TestDb.value("select concat_ws(' ', tran_code, tran_amt, status, chk_status, cor_info) from ftrans_info where bill_no = '" + b[0] + "'"));
		assertEquals("4", TestDb.value("select pay_status from fbill_platf_info where bill_no = '" + b[0] + "'"));
		assertEquals(payer.subtract(new BigDecimal("100.00")), TestCustomer.balance(ACCOUNT));
		assertEquals(payee.add(new BigDecimal("100.00")), TestCustomer.balance(PAYEE));
	}

	@Test
	public void reversal970300() throws Exception {
		String[] b = bill("60.00", false);
		pay(b, "60.00");
		BigDecimal payer = TestCustomer.balance(ACCOUNT), payee = TestCustomer.balance(PAYEE);
		UpMsg r = send("支付/3支付冲正", "支付流水号", b[0]);
		assertEquals("支付/3支付冲正", r.getValueByKey("回应:"));
		assertEquals("0", r.getValueByKey("操作结果:"));
		assertEquals("11211" + MOBILE + "<手机银行用户：" + MOBILE + ">", r.getValueByKey("收款人:"));
		String no = r.getValueByKey("支付流水号:");
		// The reversal gets its own bill number; its 9003 row points back to the original in
		// cor_billno and credits the payer's account.
		assertEquals("9003 60.00 1 " + b[0] + " " + ACCOUNT, TestDb.value("select concat_ws(' ', tran_code, tran_amt, status, cor_billno, cor_info) from ftrans_info where bill_no = '" + no + "'"));
		// The original bill moves to pay_status 9 and keeps the reversal's bill number.
		assertEquals("9 " + no, TestDb.value("select concat_ws(' ', pay_status, refund_bill_no) from fbill_platf_info where bill_no = '" + b[0] + "'"));
		assertEquals(payer.add(new BigDecimal("60.00")), TestCustomer.balance(ACCOUNT));
		assertEquals(payee.subtract(new BigDecimal("60.00")), TestCustomer.balance(PAYEE));
	}

	@Test
	public void query970400() throws Exception {
		String[] b = bill("10.00", false);
		UpMsg r = send("支付/4查询", "创建方流水", b[0]);
		// 待支付(1)不在状态表中
		assertEquals("100", r.getValueByKey("操作结果:"));
		pay(b, "10.00");
		r = send("支付/4查询", "创建方流水", b[0]);
		assertEquals("支付/4查询", r.getValueByKey("回应:"));
		assertEquals("0", r.getValueByKey("操作结果:"));
		assertEquals(b[0], r.getValueByKey("支付流水号:"));
		assertEquals("已成功", r.getValueByKey("支付状态:"));
		assertEquals("未冲正", r.getValueByKey("冲正状态:"));
	}

	@Test
	public void notices970500() throws Exception {
		// 购买充值码: 已支付通知带来充值码, 记入交易备注, 说明以短信发给客户
		String[] b = bill("50.00", true);
		pay(b, "50.00");
		String code = "8613" + RUN;
		// The recharge code arrives as 支付凭据2, and the text of 说明 is sent to the card as a note.
		UpMsg r = notice("账单/9已支付通知", b, "4已支付", "支付凭据2", code, "说明", "充值码" + code + "已生效");
		assertEquals("账单/9已支付通知", r.getValueByKey("回应:"));
		assertEquals("0", r.getValueByKey("操作结果:"));
		assertEquals(b[1], r.getValueByKey("账单流水号:"));
		assertEquals("6", TestDb.value("select pay_status from fbill_platf_info where bill_no = '" + b[0] + "'"));
		assertEquals("9002 充值码" + code, TestDb.value("select concat_ws(' ', tran_code, tran_note) from ftrans_info where bill_no = '" + b[0] + "'"));
		assertTrue(new Card(MOBILE, CARD).notes().contains("充值码" + code + "已生效"));
		// 支付失败通知: 账单状态改为9
		b = bill("20.00", false);
		r = notice("账单/11支付失败通知", b, "5支付失败", "说明", "支付失败");
		// The reply names the command "已失败通知", not the request's wording.
		assertEquals("账单/11已失败通知", r.getValueByKey("回应:"));
		assertEquals("9", TestDb.value("select pay_status from fbill_platf_info where bill_no = '" + b[0] + "'"));
	}

	@Test
	public void push970600() throws Exception {
		String[] p = push("88.00");
		// The valid date is the request time 10:00:00 plus 有效期 30, i.e. 10:30:00 on the same day.
		assertEquals("1 88.00 " + publicAcct + " " + userId + " 2025-01-01|10:30:00", TestDb.value("select concat_ws(' ', status, tran_amt, publicacct, user_id, bill_pay_valid_date) from fbill_push_down where bill_no = '" + p[0] + "'"));
		Card.Mt mt = null;
		// Keeps the last 3321 MT for this bill among all MTs the card has received.
		for (Card.Mt m : new Card(MOBILE, CARD).mts()) {
			if (m.code.equals("3321") && p[0].equals(m.get(tags.TAG_BILLNO))) {
				mt = m;
			}
		}
		// The MT amount is in fen: 88.00 yuan is 8800.
		assertEquals("8800", mt.get(tags.TAG_TRANAMT));
		assertEquals("示例商城", mt.get(tags.TAG_GAINERNAME));
	}

	@Test
	public void refund970900() throws Exception {
		String[] p = paidPush("100.00");
		BigDecimal payer = TestCustomer.balance(ACCOUNT), pub = TestCustomer.balance(publicAcct);
		// Refunds 30.00 of a paid 100.00 bill; seq still holds the value used by the push inside
		// paidPush.
		UpMsg r = refund(p[0], "R13" + RUN + seq, "部分退款", "30.00");
		assertEquals("账单/22请求退款", r.getValueByKey("回应:"));
		assertEquals("0", r.getValueByKey("操作结果:"));
		assertEquals("R13" + RUN + seq, r.getValueByKey("退款流水号:"));
		assertEquals("部分退款", r.getValueByKey("退款类型:"));
		assertEquals("30.00", r.getValueByKey("退款金额:"));
		// Partial refund gives status 9 and refund_type 2; the 9101 row, found by refund number in
		// reserve2, moves 30.00 from the public account to the payer.
		assertEquals("9 2 30.00", TestDb.value("select concat_ws(' ', status, refund_type, refund_amt) from fbill_push_down where bill_no = '" + p[0] + "'"));
		assertEquals("9101 30.00 1 " + publicAcct + " " + ACCOUNT, TestDb.value("select concat_ws(' ', tran_code, tran_amt, status, account, cor_info) from ftrans_info where reserve2 = 'R13" + RUN + seq + "'"));
		assertEquals(payer.add(new BigDecimal("30.00")), TestCustomer.balance(ACCOUNT));
		assertEquals(pub.subtract(new BigDecimal("30.00")), TestCustomer.balance(publicAcct));
		assertTrue(new Card(MOBILE, CARD).notes().contains("商城交易失败,退款流水号R13" + RUN + seq + ",已部分退款30.0元已转到您的账户，请注意查收!"));
	}

	@Test
	public void refundOfUnknownType970900() throws Exception {
		String[] p = paidPush("40.00");
		BigDecimal payer = TestCustomer.balance(ACCOUNT);
		UpMsg r = refund(p[0], "R13" + RUN + seq, "全部退款", "40.00");
		// This refund type is refused with result 5: the bill keeps status 5, refund_amt stays
		// 0.00 and no money moves.
		assertEquals("5", r.getValueByKey("操作结果:"));
		assertEquals("5 0.00", TestDb.value("select concat_ws(' ', status, refund_amt) from fbill_push_down where bill_no = '" + p[0] + "'"));
		assertEquals(payer, TestCustomer.balance(ACCOUNT));
	}

	@Test
	public void query971000() throws Exception {
		String[] p = paidPush("70.00");
		refund(p[0], "R13" + RUN + seq, "部分退款", "20.00");
		// A payment is queried by its payment serial and a refund by its refund number.
		UpMsg r = send("账单/25交易查询", "请求类型", "支付", "请求流水号", p[1]);
		assertEquals("账单/25交易查询", r.getValueByKey("回应:"));
		assertEquals("0", r.getValueByKey("操作结果:"));
		assertEquals("70.00 1", r.getValueByKey("金额:") + " " + r.getValueByKey("状态:"));
		r = send("账单/25交易查询", "请求类型", "退款", "请求流水号", "R13" + RUN + seq);
		assertEquals("20.00 1", r.getValueByKey("金额:") + " " + r.getValueByKey("状态:"));
	}

	@Test
	public void refusals() throws Exception {
		// 签名之后改过的报文: 不应答
		String req = request("支付/4查询", "创建方流水", "13" + RUN + "01");
		// One digit changed after signing no longer matches the signature, so the program sends
		// nothing and post returns null.
		assertNull(post(req.replace("13" + RUN + "01", "13" + RUN + "02")));
		// 余额不足: 银行拒绝, 操作结果非0并带银行的说明, 交易失败(8), 账单关闭(5)
		String[] b = bill("20000.00", false);
		BigDecimal payer = TestCustomer.balance(ACCOUNT);
		UpMsg r = pay(b, "20000.00");
		assertEquals("4", r.getValueByKey("操作结果:"));
		// The bank's text keeps the bill number; the transaction ends with status 8 and the bill
		// with pay_status 5, and the balance is unchanged.
		assertEquals("错误码[4000],银行处理失败[余额不足,账单流水号:" + b[0] + ",扣款失败]", r.getValueByKey("错误描述:"));
		assertEquals("8 5", TestDb.value("select concat_ws(' ', t.status, p.pay_status) from ftrans_info t, fbill_platf_info p where t.bill_no = p.bill_no and p.bill_no = '" + b[0] + "'"));
		assertEquals(payer, TestCustomer.balance(ACCOUNT));
		// 冲正无此支付
		r = send("支付/3支付冲正", "支付流水号", "13" + RUN + "99");
		// An unknown payment serial gives result 100 with a database error text.
		assertEquals("100", r.getValueByKey("操作结果:"));
		assertEquals("错误码[5000],数据库操作失败[数据库无此流水]", r.getValueByKey("错误描述:"));
		// 退款多于账单金额; 未付款的下推账单不能退款
		String[] p = paidPush("100.00");
		// 150.00 exceeds the 100.00 paid, so the refund is refused with result 1 and the bill row
		// is unchanged.
		r = refund(p[0], "R13" + RUN + seq, "全额退款", "150.00");
		assertEquals("1", r.getValueByKey("操作结果:"));
		assertEquals("[退款总金额不能多于支付金额]", r.getValueByKey("错误描述:"));
		assertEquals("5 0.00", TestDb.value("select concat_ws(' ', status, refund_amt) from fbill_push_down where bill_no = '" + p[0] + "'"));
		// A freshly pushed bill still has status 1, so its refund is refused with result 5 naming
		// that status.
		p = push("10.00");
		r = refund(p[0], "R13" + RUN + seq, "部分退款", "5.00");
		assertEquals("5", r.getValueByKey("操作结果:"));
		assertTrue(r.getValueByKey("错误描述:").contains("当前状态为[1]"));
	}

	/**
	 * 平台账单, 如 stk2122 查费率(规则1, 费率1.5%)后、stk2211 在平台创建成功(PAY_STATUS 1)后所记; 返回 {BILL_NO, PLATFBILL_NO}
	 */
	static String[] bill(String amt, boolean rechargeCode) throws Exception {
		// "13", RUN and two digits of seq make the bill number, e.g. "1323456703" for seq 3; the
		// platform number is the same with a leading P.
		String no = "13" + RUN + String.format("%02d", ++seq);
		// Recharge-code bills use the mobile number as contract and other prefixes; others use "T"
		// and the bill number.
		String who = (rechargeCode ? "11299" : "11211") + MOBILE, contract = rechargeCode ? MOBILE : "T" + no;
		// A 1.5% fee rounded half up to cents: 100.00 gives 1.50 and 50.00 gives 0.75.
		BigDecimal fee = new BigDecimal(amt).multiply(new BigDecimal("0.015")).setScale(2, RoundingMode.HALF_UP);
		TestDb.exec("insert into FBILL_PLATF_INFO(pk1,BILL_NO,PLATFBILL_NO,PAY_BILL_NO,Initiator,BILL_TYPE,CREATOR,PAYER,RECIPIENT,PAY_TYPE,"
				+ "CURRENCY_TYPE,TRAN_AMT,CHAEGE,PAY_STATUS,rates,CREATE_DATE,CREATE_TIME,VALID_DATE,Reserve1,Reserve2,Reserve3,REG_JGM,"
				+ "BILL_NOTE,PAY_DATE,PAY_TIME) values ('" + no + "','" + no + "','P" + no + "','" + contract + "',1,1,'" + who + "','" + who
				+ "','" + (rechargeCode ? "14204" : "13204") + contract + "',1,1," + amt + ",0,1," + fee + ",'2025-01-01','10:00:00',"
				+ "'2025-01-01','1','" + ACCOUNT + "','张三','110000','" + (rechargeCode ? "购买充值码:" : "交易号付款:") + contract + "','"
				+ amt + "','" + fee.doubleValue() + "')");
		return new String[] { no, "P" + no };
	}

	static UpMsg pay(String[] b, String amt) throws Exception {
		String note = TestDb.value("select bill_note from fbill_platf_info where bill_no = '" + b[0] + "'");
		// 创建方流水 carries the platform bill number, and the reply's 支付流水号 must then equal b[0].
		return send("支付/1请求支付", "支付人", TestDb.value("select payer from fbill_platf_info where bill_no = '" + b[0] + "'") + "<张三名下账号"
				+ ACCOUNT + ">", "创建方流水", b[1], "收款人", "13204" + PAYEE + "<支付宝>", "支付类型", "请求支付", "币种", "人民币",
				"金额", amt, "说明", note);
	}

	static UpMsg notice(String cmd, String[] b, String state, String... more) throws Exception {
		String[] f = { "账单流水号", b[1], "创建人", "11211" + MOBILE + "<张三>", "支付人",
				TestDb.value("select payer from fbill_platf_info where bill_no = '" + b[0] + "'") + "<张三名下账号" + ACCOUNT + ">", "收款人",
				TestDb.value("select recipient from fbill_platf_info where bill_no = '" + b[0] + "'") + "<支付宝>", "附加参数", "phone=" + MOBILE,
				"账单类型", "普通账单", "币种", "人民币", "金额", "1.00", "费率", "0.00", "有效期", "2025-01-01|10:00:00", "账单状态", state,
				"创建时间", "2025-01-01|10:00:00" };
		// The fixed fields come first, then the extra name/value pairs in order.
		String[] all = new String[f.length + more.length];
		System.arraycopy(f, 0, all, 0, f.length);
		System.arraycopy(more, 0, all, f.length, more.length);
		return send(cmd, all);
	}

	/**
	 * 商户经平台向客户下推账单(970600); 返回 {账单流水号, 支付流水号}
	 */
	static String[] push(String amt) throws Exception {
		String no = "13" + RUN + String.format("%02d", ++seq);
		UpMsg r = send("账单/21请求支付", "账单流水号", no, "支付流水号", "Z" + no, "创建人", "16201<示例商城>", "支付人", "11211" + MOBILE + "<张三>",
				"收款人", "16201" + publicAcct + "<示例商城>", "币种", "人民币", "金额", amt, "说明", "商城订单" + no, "请求时间",
				"2025-01-01|10:00:00", "有效期", "30");
		// The push must succeed and echo the payment serial and the payer.
		assertEquals("账单/21请求支付 0 请求支付成功 Z" + no + " 11211" + MOBILE + "<张三>", r.getValueByKey("回应:") + " "
				+ r.getValueByKey("操作结果:") + " " + r.getValueByKey("错误描述:") + " " + r.getValueByKey("支付流水号:") + " " + r.getValueByKey("支付人:"));
		return new String[] { no, "Z" + no };
	}

	/**
	 * 下推账单, 客户已付款: 如 stk3320 付款成功后所记(3320 交易成功, 账单状态5)
	 */
	static String[] paidPush(String amt) throws Exception {
		String[] p = push(amt);
		// Positional values, so the insert depends on the ftrans_info column order; the payment
		// serial is the row key.
		TestDb.exec("insert into ftrans_info values('" + p[1] + "','" + p[0] + "3','2025-01-01','10:05:00','" + userId + "','" + MOBILE
				+ "','3320'," + amt + ",1,'" + ACCOUNT + "','张三',1,'" + p[0] + "','',0,'" + publicAcct + "','示例商城','','',0,'商城订单',1,0,0,"
				+ "0,'','','','110000','1','" + p[1] + "','')");
		// Status 5 is the paid state that refunds require.
		TestDb.exec("update fbill_push_down set status = 5 where bill_no = '" + p[0] + "'");
		return p;
	}

	static UpMsg refund(String billNo, String refundNo, String type, String amt) throws Exception {
		return send("账单/22请求退款", "账单流水号", billNo, "退款流水号", refundNo, "退款类型", type, "退款金额", amt, "说明", "退货");
	}

	static UpMsg send(String cmd, String... fields) throws Exception {
		return post(request(cmd, fields));
	}

	/**
	 * 平台发出的命令: 报文头, content:, 命令: 与各域(名、值交替), 用平台私钥签名
	 */
	static String request(String cmd, String... fields) throws Exception {
		DownMsg m = new DownMsg();
		String[] head = { "signMethod", "RSA", "from", "10201<账单平台>", "to", "10299<手机银行>", "type", "request", "id", "13" + RUN,
				"contentType", "keyvalue", "keepliver", "null", "contentCharset", "gb2312", "content:", "", "命令:", cmd };
		// Names and values alternate; "content:" with an empty value comes before the command.
		for (int i = 0; i < head.length; i += 2) {
			m.setValue(head[i], head[i + 1]);
		}
		for (int i = 0; i < fields.length; i += 2) {
			// Each field name gains the trailing colon under which reply fields are also read.
			m.setValue(fields[i] + ":", fields[i + 1]);
		}
		return BillPlatform.sign(m.toString(), keys.getProperty("platformPrivateKey"));
	}

	/**
	 * 以十进制长度头(不含长度头)发到账单端口; 应答须带我方的正确签名; 返回应答各域, 无应答时为null
	 */
	static UpMsg post(String req) throws Exception {
		byte[] body = req.getBytes("UTF-8");
		// The header is the UTF-8 byte count as four decimal digits, so a 312-byte body gets
		// "0312"; each Chinese character counts three bytes.
		byte[] resp = TestProgram.send(TestProgram.BILL_PORT, String.format("%04d", body.length), body);
		// An empty response means the program sent no reply.
		if (resp.length == 0) {
			return null;
		}
		// The reply also starts with a four-byte length header, which is skipped.
		String reply = new String(resp, 4, resp.length - 4, "UTF-8");
		assertTrue(reply, BillPlatform.verify(reply, keys.getProperty("mbankPublicKey")));
		UpMsg up = new UpMsg();
		up.setValueByString(reply);
		// The reply must be a response to the same id, addressed back to the platform.
		assertEquals("response 13" + RUN + " 10201<账单平台>", up.getValueByKey("type") + " " + up.getValueByKey("id") + " " + up.getValueByKey("to"));
		return up;
	}
}
