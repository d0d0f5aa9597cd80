/*
 * Checks both wire formats of bank messages. By default, fields are wrapped in a SOLVETEC XML
 * element, and repeated LIST elements in a reply come back as a Vector of subNode. With parseType
 * set to "0", each field is a "key value" line ending in a newline.
 */
package com.solvetec.mbank.bankfunc;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestConfig;
import com.solvetec.mbank.pubfunc.subNode;

import java.util.Vector;

import org.junit.Test;

public class BankMsgTest {

	@Test
	public void xmlRequestAndListReply() throws Exception {
		BankUpMsg up = new BankUpMsg();
		up.setString("_jym", "881400");
		up.setString("Account", "6200000000000000001");
		// Only the tail is compared, so anything getValues puts before the root element is not
		// checked.
		assertTrue(up.getValues().endsWith("<SOLVETEC><_jym>881400</_jym><Account>6200000000000000001</Account></SOLVETEC>"));

		BankDownMsg down = new BankDownMsg();
		down.setValueByString("<SOLVETEC><RespCode>0</RespCode><RecNum>2</RecNum>"
				+ "<LIST><Amount>100.50</Amount><TranDate>2026-12-01</TranDate></LIST>"
				+ "<LIST><Amount>-20.00</Amount><TranDate>2026-12-02</TranDate></LIST></SOLVETEC>");
		assertEquals(0, down.getInt("RespCode"));
		// Each LIST element becomes one entry, in order, so the count equals RecNum 2.
		Vector list = down.getVector("LIST");
		assertEquals(down.getInt("RecNum"), list.size());
		assertEquals(-20.00, ((subNode) list.get(1)).getDouble("Amount"), 0.001);
		assertEquals("2026-12-01", ((subNode) list.get(0)).getString("TranDate"));
	}

	@Test
	public void keyValueLines() throws Exception {
		// Reset runs in finally so other tests keep the default XML format.
		TestConfig.set("parseType", "0");
		try {
			BankUpMsg up = new BankUpMsg();
			up.setString("_jym", "880300");
			up.setString("Account", "6200000000000000001");
			assertEquals("_jym 880300\nAccount 6200000000000000001\n", up.getValues());

			BankDownMsg down = new BankDownMsg();
			down.setValueByString("RespCode 4\nRespMsg 余额不足\n");
			assertEquals(4, down.getInt("RespCode"));
			assertEquals("余额不足", down.getString("RespMsg"));
		} finally {
			TestConfig.reset();
		}
	}
}
