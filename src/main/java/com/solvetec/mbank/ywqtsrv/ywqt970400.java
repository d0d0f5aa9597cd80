/*
 * Reports the payment and reversal status of a bill. It reads the platform bill row by the creator
 * serial, maps its PAY_STATUS code to a pair of status texts and returns them with the current
 * time. Codes 3 to 9 are mapped, and any other code throws MBException 100, which the MBException
 * branch reports. Success returns 0 and either failure branch returns -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.billsrv.billface;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

/**
 * 账单表支付状态查询
 */

public class ywqt970400 extends billface {
	@Override
	public int execute(UpMsg up, DownMsg down) {
		// 交易码
		String JYM = "9970400";
		// 创建PUBFUNCDB对象
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);

		// 用户信息表
		CustomRow userInfo = null;
		down.setValue("signMethod", up.getValueByKey("signMethod"));
		down.setValue("from", up.getValueByKey("to"));
		down.setValue("to", up.getValueByKey("from"));
		down.setValue("type", "response");
		down.setValue("id", up.getValueByKey("id"));
		down.setValue("contentType", "keyvalue");
		down.setValue("keepliver", "null");
		down.setValue("contentCharset", "gb2312");
		down.setValue("content:", "");
		// These defaults are what both error branches report when the failure occurs before the
		// status mapping runs.
		String czzt = "未冲正";
		String zfzt = "已失败";

		try {
			// 提取条件

			String bill_noCJ = up.getValueByKey("创建方流水:", "创建方流水");

			CustomRow cr = pubfunc.getFBILL_PLATF_INFO(bill_noCJ);

			// A null PAY_STATUS throws NullPointerException here and falls to the generic branch.
			String PAY_STATUS = cr.getColValue("PAY_STATUS").toString();

			// Each code sets a payment text and a reversal text; for example "7" gives 已成功 / 已失败,
			// meaning paid with the reversal failed, and "9" gives both 已成功.
			if (PAY_STATUS.equals("3")) {
				zfzt = "正在处理";// 正在处理
				czzt = "未冲正";
			} else if (PAY_STATUS.equals("4")) {
				zfzt = "已成功";// 已成功
				czzt = "未冲正";
			} else if (PAY_STATUS.equals("5")) {
				zfzt = "已失败";// 已失败
				czzt = "未冲正";
			} else if (PAY_STATUS.equals("6")) {
				zfzt = "已成功";// 已成功
				czzt = "未冲正";
			} else if (PAY_STATUS.equals("7")) {
				zfzt = "已成功";// 已成功
				czzt = "已失败";
			} else if (PAY_STATUS.equals("8")) {
				zfzt = "已成功";// 已成功
				czzt = "正在处理";
			} else if (PAY_STATUS.equals("9")) {
				zfzt = "已成功";// 已成功
				czzt = "已成功";
			} else {
				// Codes outside 3 to 9, such as "2", land here.
				throw new MBException(100, "100", "账单表状态异常", conn);
			}
			String tran_date = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "yyyy-MM-dd");

			String tran_time = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "HH:mm:ss");

			// ===============组织返回信息=========================================
			down.setValue("创建方流水:", bill_noCJ);
			// Both serial fields echo the same requested creator serial.
			down.setValue("支付流水号:", bill_noCJ);

			// The reported time is the time of the query, not a value read from the bill row.
			down.setValue("支付时间:", tran_date + "|" + tran_time);
			down.setValue("冲正状态:", czzt);
			down.setValue("支付状态:", zfzt);
			down.setValue("回应:", "支付" + "/" + "4查询");
			down.setValue("操作结果:", "0");
			down.setValue("错误描述:", "成功");
			return 0;
		} catch (MBException e) {
			LogUtil.log(e, e.getMessage(), "err");
			String tran_date = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "yyyy-MM-dd");

			String tran_time = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "HH:mm:ss");
			down.setValue("创建方流水:", up.getValueByKey("创建方流水:"));
			down.setValue("支付流水号:", up.getValueByKey("创建方流水:"));

			down.setValue("支付时间:", tran_date + "|" + tran_time);

			// The status texts may be defaults or partly set, depending on where the failure
			// occurred.
			down.setValue("冲正状态:", czzt);
			down.setValue("支付状态:", zfzt);
			down.setValue("回应:", "支付" + "/" + "4查询");
			down.setValue("操作结果:", String.valueOf(e.getRespCode()));
			down.setValue("错误描述:", e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");

			String tran_date = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "yyyy-MM-dd");

			String tran_time = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "HH:mm:ss");

			down.setValue("创建方流水:", up.getValueByKey("创建方流水:"));
			down.setValue("支付流水号:", up.getValueByKey("创建方流水:"));

			down.setValue("支付时间:", tran_date + "|" + tran_time);

			down.setValue("冲正状态:", czzt);
			down.setValue("支付状态:", zfzt);
			down.setValue("回应:", "支付" + "/" + "4查询");
			// Unexpected errors report a fixed -1 and 失败 instead of the exception text.
			down.setValue("操作结果:", "-1");
			down.setValue("错误描述:", "失败");
			return -1;
		}

	}

	/**
	 * 测试用
	 */
	public static void main(String[] args) {
		ywqt970200 aa = new ywqt970200();

		UpMsg up = new UpMsg();
		DownMsg down = new DownMsg();

		up.setValue("创建方流水:", "20101027000008");
		up.setValue("支付人:",
				"1000000000000000<示例用户名下账号0000000000000000000000>");
		up.setValue("收款人:",
				"152033204210101101001723543<示例机构分部>");
		up.setValue("支付类型:", "请求支付");
		up.setValue("币种:", "人民币");
		up.setValue("金额:", "1000.00");
		up.setValue("说明:", "充值码验证手机号:13800000000");

		aa.execute(up, down);
		System.out.println(down.toString());
	}
}
