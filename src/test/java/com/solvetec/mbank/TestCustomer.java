package com.solvetec.mbank;

import static org.junit.Assert.*;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;

import java.math.BigDecimal;

import stubs.Card;
import stubs.StandIns;

/**
 * 测试用: 像柜面一样签约(990100)一个个人客户(南京分行 110000, 免费, 一个关联账户), 并像卡片一样注册(1100)。
 * 证件号由手机号生成(1980+手机号第4、5位 年 0101 出生, 末3位为顺序码), 各测试用自己号段的手机号即不相重。
 */
public class TestCustomer {

	/**
	 * 签约, 开通两个功能(如 2310、3410, 限额 5000/20000; 990100 只收两条), 返回客户号
	 */
	public static String signUp(String mobile, String card, String account, String... funcs) throws Exception {
		TestProgram.start();
		StandIns.start();
		StringBuffer list = new StringBuffer();
		for (String f : funcs) {
			// Each requested function gets its own LIST element with fixed per-transaction and
			// daily limits.
			list.append("<LIST><FuncCode>" + f + "</FuncCode><FuncStatus>1</FuncStatus><FuncTranLimit>5000</FuncTranLimit>"
					+ "<FuncDayLimit>20000</FuncDayLimit></LIST>");
		}
		ywqtDownMsg down = new ywqtDownMsg();
		// ywqt returns the four-character length header followed by the reply XML, and
		// substring(4) drops the header before parsing.
		down.setValueByString(TestProgram.ywqt("<SOLVETEC><_jym>990100</_jym><gyh>9999</gyh><_jgm>110000</_jgm>"
				+ "<UserName>张三</UserName><IdType>1</IdType><IdNumber>" + idNumber(mobile) + "</IdNumber><MBType>1</MBType>"
				+ "<MBNumber>" + mobile + "</MBNumber><SIMNumber>" + card + "</SIMNumber><Address>南京</Address><Emp>0</Emp>"
				+ "<PassWord>123456</PassWord><PayKind>0</PayKind><Discount>1</Discount><MobileJgm>110000</MobileJgm>"
				+ "<Khjl>8888</Khjl><Deposit>0</Deposit><Charge>0</Charge><AcctType01>1</AcctType01><PayAccount01>" + account
				+ "</PayAccount01><PayActName01>张三</PayActName01><AcctType02>1</AcctType02><PayAccount02></PayAccount02>"
				+ "<PayActName02></PayActName02>" + list + "</SOLVETEC>").substring(4));
		// RespMsg is the assertion message, so a refused sign-up reports the program's reason.
		assertEquals(down.getValueByKey("RespMsg"), "0", down.getValueByKey("RespCode"));
		return down.getValueByKey("UserId");
	}

	/**
	 * 签约并注册卡片, 返回这张卡(卡号8位)
	 */
	public static Card registered(String mobile, String card, String account, String... funcs) throws Exception {
		signUp(mobile, card, account, funcs);
		Card c = new Card(mobile, card);
		// The SIM serial sent is the card number given to signUp; a nonzero response code fails
		// with the whole message text.
		Card.Mt mt = c.call("1100", tags.TAG_SIMSERIAL, card);
		assertEquals(mt.toString(), 0, mt.respCode);
		return c;
	}

	/**
	 * 有效的18位身份证号(校验位按 GB 11643)
	 */
	public static String idNumber(String mobile) {
		// Digits 4 and 5 of the mobile give the birth-year offset and its last three digits give
		// the sequence. For "13812345678" this builds "110101" + "1992" + "0101" + "678", which is
		// 17 digits.
		String s = "110101" + (1980 + Integer.parseInt(mobile.substring(3, 5))) + "0101" + mobile.substring(mobile.length() - 3);
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (s.charAt(i) - '0') * w[i];
		}
		// The check character is the weighted digit sum modulo 11, used as an index into this
		// string, so a remainder of 0 gives '1' and a remainder of 2 gives 'X'.
		return s + "10X98765432".charAt(sum % 11);
	}

	/**
	 * 银行替身上的余额(经程序的 ConnectToBank 查 880300)
	 */
	public static BigDecimal balance(String account) throws Exception {
		BankUpMsg up = new BankUpMsg();
		up.setString("_jym", "880300");
		up.setString("Account", account);
		BankDownMsg down = new BankDownMsg();
		// SendToBank must return 0, and the balance is read as a decimal string.
		assertEquals(0, new ConnectToBank().SendToBank(up, down));
		return new BigDecimal(down.getString("Balance"));
	}
}
