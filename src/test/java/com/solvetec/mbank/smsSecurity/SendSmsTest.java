/*
 * Sends one plain text through parseSms.SendSms and looks for it among the messages recorded in
 * StandIns.sms, expecting msg_fmt 0 and the text unchanged in msg1.
 */
package com.solvetec.mbank.smsSecurity;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import stubs.StandIns;

/**
 * parseSms.SendSms 的普通短信到短信网关替身的记录。
 */
public class SendSmsTest {

	@Test
	public void plainTextReachesGateway() throws Exception {
		StandIns.start();
		// An 11-digit mobile built from the last 8 clock digits, zero padded, so records left by
		// earlier runs don't match.
		String mobile = "139" + String.format("%08d", System.currentTimeMillis() % 100000000);
		String text = "示例银行提醒您: 账户6217****0001支出100.00元|2025-01-01|12:00:00";

		assertTrue(parseSms.SendSms(mobile, 1, "", 0, new String[] { text }, 2));

		Map<String, String> sms = null;
		// Iterates while holding the list's own lock; if several records share this mobile, the
		// last one wins.
		synchronized (StandIns.sms.received) {
			for (Map<String, String> m : StandIns.sms.received) {
				if (m.get("mobile").equals(mobile)) {
					sms = m;
				}
			}
		}
		assertNotNull(sms);
		assertEquals("0", sms.get("msg_fmt"));
		assertEquals(text, sms.get("msg1"));
	}
}
