/*
 * Runs Global and GlobalErr on a connection opened for each test and closed after it. User IDs are
 * today's date followed by 8 digits, and two calls in a row differ by one. A known system
 * parameter returns its value, an unknown one throws MBException with code 1025, and code 2023
 * maps to its error text.
 */
package com.solvetec.mbank.pubfunc;

import static org.junit.Assert.*;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.database.connection.DBConnection;

import java.sql.Connection;

import org.junit.After;
import org.junit.Test;

public class GlobalTest {

	private Connection conn = DBConnection.getConnection();

	@After
	public void close() {
		DBConnection.closeConnection(conn);
	}

	@Test
	public void userIdsAreDatePlusConsecutiveSequence() throws Exception {
		Global g = new Global(conn);
		String first = g.getUserID();
		String second = g.getUserID();
		assertTrue(first, first.matches(Global.getCurrentTime() + "\\d{8}"));
		assertEquals(Long.parseLong(first) + 1, Long.parseLong(second));
	}

	@Test
	public void systemParametersAndErrorTexts() throws Exception {
		Global g = new Global(conn);
		assertEquals("示例银行", g.getSysParaByString("BankName"));
		try {
			g.getSysParaByString("NoSuchPara");
			fail("不存在的参数应报错");
		} catch (MBException e) {
			assertEquals("错误码[1025],系统参数不存在[NoSuchPara]", e.getRespMsg());
		}
		assertEquals("错误码[2023],客户不存在", new GlobalErr(conn).getErrMsgByCode("2023"));
	}
}
