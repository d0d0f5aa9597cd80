package com.solvetec.mbank.bill;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestProgram;

import org.junit.Test;

import stubs.StandIns;

/**
 * ConnectToBill.SendToBill 到账单平台替身: 报文如 stk2122(支付宝/查询费率)所组, 两个方向都签名验签。
 */
public class ConnectToBillTest {

	@Test
	public void feeQuerySignedBothWays() throws Exception {
		// 程序启动时解出签名密钥
		TestProgram.start();
		StandIns.start();
		// Envelope keys are plain, while body keys end with ':' and follow the empty "content:"
		// entry.
		BillUpMsg upmsg = new BillUpMsg();
		upmsg.setString("signMethod", "RSA");
		upmsg.setString("from", "1121113800000000<张三名下账号6217000000000000001>");
		upmsg.setString("to", "10201<账单平台>");
		upmsg.setString("type", "request");
		upmsg.setString("id", "2025010130000001");
		upmsg.setString("contentType", "keyvalue");
		upmsg.setString("keepliver", "null");
		upmsg.setString("contentCharset", "gb2312");
		upmsg.setString("content:", "");
		upmsg.setString("命令:", "支付宝/查询费率");
		upmsg.setString("业务类型:", "13204");
		upmsg.setString("费率规则编号:", "1");
		upmsg.setString("金额:", 100.0 + "");
		BillDownMsg downmsg = new BillDownMsg();

		// 0: 平台应答的签名已用平台公钥验过; 操作结果 0: 平台已用我方公钥验过请求的签名
		assertEquals(0, new ConnectToBill().SendToBill(upmsg, downmsg));
		assertEquals("0", downmsg.getString("操作结果:"));
		// For a 100.00 amount at rate 0.015, the fee is 1.50 and the total 101.50, as the
		// description string spells out.
		assertEquals("1.50", downmsg.getString("费率:"));
		assertEquals("手续费金额1.50|总额:101.50|费率:0.015|类型:1|本金:100.00", downmsg.getString("费率描述:"));
		assertEquals("00013204001004", downmsg.getString("费率规则:"));
	}
}
