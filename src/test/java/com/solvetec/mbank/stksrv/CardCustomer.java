/*
 * Builds and queries a signed-up card customer for the stksrv tests. The constructor registers the
 * mobile with at most two functions, looks up the active user_id, and inserts an ffunc_ctl row for
 * each further function by copying the customer's 9999 row. call, msg and record wrap Card.call
 * with assertions on the transaction code and response code. trans and balance read this
 * customer's ftrans_info rows and account balance.
 */
package com.solvetec.mbank.stksrv;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestCustomer;
import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.pubfunc.tags;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import stubs.Card;

/**
 * 测试用: 本号段的卡片客户(手机 13812, 卡号 812, 账号 62170012 + 本次运行号5位 + 客户号1位), 柜面签约(990100)
 * 并注册卡片(1100); 签约只收一两个功能, 其余功能按 990100 写 ffunc_ctl 的样子插入(限额 5000/20000, 有效期同 9999 行)。
 */
class CardCustomer {

	/**
	 * Five digits from the current second modulo 100000; for example, 1700000123 s gives 00123.
	 * All customers in one run share it, and it repeats only after 100000 seconds.
	 */
	static final String RUN = String.format("%05d", System.currentTimeMillis() / 1000 % 100000);

	final String mobile, account, userId;

	final Card card;

	CardCustomer(char n, String... funcs) throws Exception {
		mobile = "13812" + RUN + n;
		account = "6217001200" + RUN + n;
		// The card number drops RUN's first digit. For example, RUN 00123 with n '1' gives card
		// 81201231 and mobile 13812001231.
		card = TestCustomer.registered(mobile, "812" + RUN.substring(1) + n, account, Arrays.copyOf(funcs, Math.min(2, funcs.length)));
		// Picks the fuser_info row whose status starts with 0.
		userId = TestDb.value("select user_id from fuser_info where mb_num = '" + mobile + "' and substr(status,1,1) = '0'");
		for (int i = 2; i < funcs.length; i++) {
			TestDb.exec("insert into ffunc_ctl select '" + userId + funcs[i] + "', user_id, mb_num, '" + funcs[i]
					+ "', 1, 5000.00, 20000.00, valid_date from ffunc_ctl where user_id = '" + userId + "' and tran_code = '9999'");
		}
	}

	/**
	 * 发MO, 返回应答MT(交易码同上行)
	 */
	Card.Mt call(String code, Object... tlv) throws Exception {
		Card.Mt mt = card.call(code, tlv);
		assertNotNull("没有应答MT " + code, mt);
		assertEquals(code, mt.code);
		return mt;
	}

	/**
	 * 附加信息(TAG_APPENDMSG), 先核对响应码
	 */
	String msg(int respCode, String code, Object... tlv) throws Exception {
		Card.Mt mt = call(code, tlv);
		assertEquals(mt.toString(), respCode, mt.respCode);
		return mt.get(tags.TAG_APPENDMSG);
	}

	/**
	 * MT中 tag 为 value 的记录, 先核对响应码为 0
	 */
	static Map<Integer, String> record(Card.Mt mt, int tag, String value) {
		assertEquals(mt.toString(), 0, mt.respCode);
		for (Map<Integer, String> r : mt.records) {
			if (value.equals(r.get(tag))) {
				return r;
			}
		}
		fail(mt.toString());
		return null;
	}

	String trans(String cols, String where) throws Exception {
		// Columns are joined with single spaces, so a two-column read returns, for example, "3320
		// 1". where is appended as raw SQL after this customer's user_id.
		return TestDb.value("select concat_ws(' ', " + cols + ") from ftrans_info where user_id = '" + userId + "' and " + where);
	}

	BigDecimal balance() throws Exception {
		return TestCustomer.balance(account);
	}
}
