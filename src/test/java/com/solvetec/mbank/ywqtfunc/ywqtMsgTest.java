/*
 * Round-trips ywqt messages. A ywqtDownMsg with plain values and a repeated LIST of subNodes is
 * serialized to XML, then parsed by ywqtUpMsg, which must rebuild the same list and produce the
 * same text. With parseType set to 0 the same classes use "key value" lines instead, and
 * TestConfig.reset in finally restores the default for other tests.
 */
package com.solvetec.mbank.ywqtfunc;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestConfig;
import com.solvetec.mbank.pubfunc.subNode;

import java.util.Vector;

import org.junit.Test;

public class ywqtMsgTest {

	@Test
	public void xmlWithRepeatedList() throws Exception {
		ywqtDownMsg down = new ywqtDownMsg();
		down.setValue("RespCode", "0");
		down.setValue("RespMsg", "交易成功");
		Vector v = new Vector();
		for (int i = 1; i <= 2; i++) {
			subNode sn = new subNode();
			sn.setString("Account", "620000000000000000" + i);
			sn.setString("AcctName", "张三");
			v.add(sn);
		}
		// Each subNode becomes one group of elements inside LIST, in insertion order.
		down.setVector("LIST", v);
		String xml = down.toString();
		assertTrue(xml, xml.contains("<SOLVETEC><RespCode>0</RespCode><RespMsg>交易成功</RespMsg><LIST><Account>6200000000000000001</Account>"));

		ywqtUpMsg up = new ywqtUpMsg();
		up.setValueByString(xml);
		assertEquals("交易成功", up.getValueByKey("RespMsg"));
		Vector list = up.getVector("LIST");
		assertEquals(2, list.size());
		assertEquals("6200000000000000002", ((subNode) list.get(1)).getString("Account"));
		assertEquals("张三", ((subNode) list.get(0)).getString("AcctName"));
		// Parsing and then serializing must give back exactly the same XML.
		assertEquals(xml, up.toString());
	}

	@Test
	public void keyValueLines() throws Exception {
		TestConfig.set("parseType", "0");
		try {
			ywqtUpMsg up = new ywqtUpMsg();
			// A key with no value reads as the empty string and is written back as "Note " with a
			// trailing space.
			up.setValueByString("_jym 990201\nMBNumber 13800000000\nNote\n");
			assertEquals("990201", up.getValueByKey("_jym"));
			assertEquals("", up.getValueByKey("Note"));
			assertEquals("_jym 990201\nMBNumber 13800000000\nNote \n", up.toString());
			try {
				// The two-argument form refuses an empty value and names the given label in the
				// exception message.
				up.getValueByKey("Note", "备注");
				fail("空值应报错");
			} catch (com.solvetec.mbank.exception.MBException e) {
				assertTrue(e.getMessage().indexOf("备注") > 0);
			}

			ywqtDownMsg down = new ywqtDownMsg();
			down.setValue("RespCode", "0");
			assertEquals("RespCode 0\n", down.toString());
		} finally {
			TestConfig.reset();
		}
	}
}
