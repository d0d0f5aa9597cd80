/*
 * Sends raw messages to the listening ports through TestProgram. Business front-end replies carry
 * a four-hex-digit length header. An unknown transaction code or a bad signature gets no reply at
 * all. When the task pool is drained by reflection, the listener answers busy. The drained pool is
 * refilled in finally so later tests can still get tasks.
 */
package com.solvetec.mbank.froadqz;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestProgram;
import com.solvetec.mbank.tasklimit.taskBean;
import com.solvetec.mbank.tasklimit.taskPool;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 三个监听端口: 业务前台请求的应答、无处理类与验签失败时不应答、任务池满时应答繁忙。
 */
public class ListenerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestProgram.start();
	}

	@Test
	public void unregisteredMobileGetsErrorTextWithHexHeader() throws Exception {
		String reply = TestProgram.ywqt("<SOLVETEC><_jym>990201</_jym><MBNumber>13900000001</MBNumber><_jgm>100000</_jgm></SOLVETEC>");
		// The header gives the UTF-8 byte length of the whole reply, header included, in hex.
		assertEquals(reply.getBytes("UTF-8").length, Integer.parseInt(reply.substring(0, 4), 16));
		ywqtDownMsg down = new ywqtDownMsg();
		down.setValueByString(reply.substring(4));
		assertEquals("1", down.getValueByKey("RespCode"));
		assertEquals("错误码[2023],客户不存在[13900000001]", down.getValueByKey("RespMsg"));
	}

	@Test
	public void connectionsAJobTakesAreReturnedWhenItEnds() throws Exception {
		// ywqt992800db 自取连接而不归还; 多于连接池大小的请求仍都得到应答
		for (int i = 0; i < 25; i++) {
			ywqtDownMsg down = new ywqtDownMsg();
			down.setValueByString(TestProgram.ywqt("<SOLVETEC><_jym>992800</_jym><BillNo>X1</BillNo><MobileNo>13900000002</MobileNo>"
					+ "<Content>x</Content><Status>1</Status><_jgm>110000</_jgm></SOLVETEC>").substring(4));
			assertEquals("错误码[2050],手机号未注册[13900000002]", down.getValueByKey("RespMsg"));
		}
	}

	@Test
	public void codeWithoutHandlerIsClosedWithoutReply() throws Exception {
		// An empty string means the connection closed without any bytes sent back.
		assertEquals("", TestProgram.ywqt("<SOLVETEC><_jym>123456</_jym></SOLVETEC>"));
	}

	@Test
	public void badlySignedBillMessageIsDropped() throws Exception {
		String msg = "signMethod RSA\nsign AAAA\nfrom 10201<账单平台>\nto 11211\ntype request\nid 1\ncontent:\n命令: 支付/4查询\n";
		byte[] body = msg.getBytes("UTF-8");
		// The bill port's header is the decimal body length left-padded with zeros to four
		// characters, for example 87 becomes "0087".
		String head = String.valueOf(body.length);
		assertEquals(0, TestProgram.send(TestProgram.BILL_PORT, "0000".substring(head.length()) + head, body).length);
	}

	@Test
	public void fullTaskPoolAnswersBusy() throws Exception {
		// tp is a private static field of tranResp, read through reflection.
		Field f = tranResp.class.getDeclaredField("tp");
		f.setAccessible(true);
		taskPool tp = (taskPool) f.get(null);
		List taken = new ArrayList();
		taskBean tb;
		// Takes task beans until returnTaskClass returns null, which leaves the pool empty.
		while ((tb = tp.returnTaskClass(com.solvetec.mbank.pubfunc.Global.getCurrentTime())) != null) {
			taken.add(tb);
		}
		try {
			String reply = TestProgram.ywqt("<SOLVETEC><_jym>990201</_jym><MBNumber>13900000001</MBNumber><_jgm>100000</_jgm></SOLVETEC>");
			ywqtDownMsg down = new ywqtDownMsg();
			down.setValueByString(reply.substring(4));
			assertEquals("1", down.getValueByKey("RespCode"));
			assertEquals("系统繁忙,请稍候再试", down.getValueByKey("RespMsg"));
		} finally {
			// Every taken bean is released, so tests that run afterwards find a full pool.
			for (Object o : taken) {
				tp.releaseTaskClassState((taskBean) o);
			}
		}
	}
}
