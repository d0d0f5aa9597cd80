package com.solvetec.mbank.bankfunc;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestConfig;

import java.math.BigDecimal;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BankCore;
import stubs.StandIns;

/**
 * ConnectToBank.SendToBank 到银行核心替身: 报文如 stk2310(880300)、stk3510(880400)所组。
 */
public class ConnectToBankTest {

	/**
	 * Last eight digits of the current millisecond count.
	 */
	private static final String RUN = String.valueOf(System.currentTimeMillis() % 100000000);

	@BeforeClass
	public static void standIns() throws Exception {
		StandIns.start();
	}

	@Test
	public void transferMovesBalance() throws Exception {
		String payer = "62170001" + RUN;
		String payee = "62170002" + RUN;
		BigDecimal opening = BankCore.OPENING;

		BankDownMsg down = balance(payer);
		assertEquals("0", down.getString("RespCode"));
		assertEquals(opening.toPlainString(), down.getString("Balance"));

		// The amount is sent as "100.0", but balances are compared as plain decimal strings, for
		// example OPENING minus 100.00.
		down = transfer(payer, payee, "100.0", "B1" + RUN);
		assertEquals("0", down.getString("RespCode"));
		assertEquals(opening.subtract(new BigDecimal("100.00")).toPlainString(), balance(payer).getString("Balance"));
		assertEquals(opening.add(new BigDecimal("100.00")).toPlainString(), balance(payee).getString("Balance"));

		// After the first transfer the payer holds OPENING minus 100, so asking for the full
		// OPENING must fail with RespCode "1" and leave the balance unchanged.
		down = transfer(payer, payee, opening.toPlainString(), "B2" + RUN);
		assertEquals("1", down.getString("RespCode"));
		assertEquals("余额不足", down.getString("RespMsg"));
		assertEquals(opening.subtract(new BigDecimal("100.00")).toPlainString(), balance(payer).getString("Balance"));
	}

	@Test
	public void bankDownGivesFlag1() throws Exception {
		// Binding port 0 yields a free port, and closing it right away leaves nothing listening
		// there, so SendToBank must return 1.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		TestConfig.set("SocketPort", String.valueOf(port));
		try {
			BankUpMsg up = new BankUpMsg();
			up.setString("_jym", "880300");
			up.setString("Account", "62170001" + RUN);
			assertEquals(1, new ConnectToBank().SendToBank(up, new BankDownMsg()));
		} finally {
			TestConfig.reset();
		}
	}

	private static BankDownMsg balance(String account) throws Exception {
		BankUpMsg up = new BankUpMsg();
		up.setString("_jym", "880300");
		up.setString("AcctType", "1");
		up.setString("Account", account);
		up.setString("AcctName", "张三");
		up.setString("IdType", "1");
		up.setString("IdNumber", "110101199001011234");
		up.setString("RegJgm", "100000");
		BankDownMsg down = new BankDownMsg();
		// 0 means the exchange itself succeeded; the caller reads RespCode and Balance from down.
		assertEquals(0, new ConnectToBank().SendToBank(up, down));
		return down;
	}

	private static BankDownMsg transfer(String payer, String payee, String amt, String billNo) throws Exception {
		BankUpMsg up = new BankUpMsg();
		up.setString("_jym", String.valueOf(880400));
		up.setString("PayAcct", payer);
		up.setString("PayAcctName", "张三");
		up.setString("TranAmt", amt);
		up.setString("AcptAcct", payee);
		up.setString("AcptAcctName", "李四");
		up.setString("BillNo", billNo);
		up.setString("IdType", "1");
		up.setString("IdNumber", "110101199001011234");
		up.setString("MobileNo", "13800000000");
		up.setString("RegJgm", "100000");
		up.setString("Emp", "0");
		BankDownMsg down = new BankDownMsg();
		// Asserts only that the exchange worked, so the caller can check a refused transfer
		// through RespCode.
		assertEquals(0, new ConnectToBank().SendToBank(up, down));
		return down;
	}
}
