/*
 * Runs trade 981310. It validates the uploaded trade code, reads the phone number, phone type and
 * institution code, and calls GlobalMT.sendUpdateMT with selector 8 over the inherited connection.
 * A true getBatchFlag is required first, and updBatchFlag is called in a finally block once the
 * send finishes or throws. The result goes into the down message as RespCode and RespMsg, and
 * execute returns 0 on success or -1 otherwise. The test main commits or rolls back the connection
 * based on that return value.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;

public class ywqt981310 extends iywqtface {

	public ywqt981310() {
		super();
	}

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		try {
			// 上传交易码
			String _jym = up.getValueByKey("_jym", "交易码");
			// A mismatched code fails before the batch flag is checked.
			if (!_jym.equals("981310"))
				throw new MBException(errNum, "上传交易码[" + _jym + "]与本交易981310不匹配!");
			// 上传手机号
			String mb_num = up.getValueByKey("mb_num", "手机号");
			// 上传手机类型
			String mbType = up.getValueByKey("mb_type", "手机类型");
			String jgm = up.getValueByKey("jgm", "机构码");
			GlobalMT GMT = new GlobalMT(super.conn);
			ywqtPubFunc pubfunc = new ywqtPubFunc(super.conn);

			// 获取批量业务标识
			if (!pubfunc.getBatchFlag())
				throw new MBException(errNum, "批量业务正在运行，请稍后重试!");

			boolean flag = false;
			try {
				// Only the leading 8 differs from the sibling trades; flag is false unless the
				// call returns true.
				flag = GMT.sendUpdateMT(8,
						mb_num, mbType, jgm, 9);
			} catch (MBException me) {
				LogUtil.log(me, me.getMessage(), "err");
				down.setValue(ywqtCommand.RespCode, me.getRespCode() + "");
				down.setValue(ywqtCommand.RespMsg, me.getRespMsg());
				return -1;
			} catch (Exception e) {
				LogUtil.log(e, e.getMessage(), "err");
				down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
				down.setValue(ywqtCommand.RespMsg, e.getMessage());
				return -1;
			} finally {
				// This always runs after the send. A false result throws here, which discards the
				// inner catch's return of -1 and sends control to the outer catch, whose response
				// values replace the earlier ones.
				if (!pubfunc.updBatchFlag())
					throw new MBException(errNum, "批量业务更新错误！");
			}

			// A false return from the send is turned into an MBException so that it takes the same
			// failure path as a thrown error.
			if (!flag)
				throw new MBException(errNum, "发送行别种类更新失败!");

			// success
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
			return 0;
		} catch (MBException me) {
			LogUtil.log(me, me.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, me.getRespCode() + "");
			down.setValue(ywqtCommand.RespMsg, me.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, e.getMessage());
			return -1;
		}
	}

	/**
	 * Auto-commit is switched off so that the database work done by execute is committed only when
	 * it returns 0 and rolled back otherwise; a SQLException from these connection calls is
	 * printed.
	 */
	public static void main(String[] args) {
		ywqt981310 aa = new ywqt981310();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym", "981310");
		up.setValue("mb_num", "*");
		up.setValue("mb_type", "1");
		up.setValue("jgm", "32042199");
		try {
			aa.conn.setAutoCommit(false);
			int i = aa.execute(up, down);
			System.out.println(down.getValueByKey(ywqtCommand.RespCode));
			System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
			System.out.println(down.toString());
			System.out.println(i + "==========");
			if (i == 0){
				aa.conn.commit();
			} else {
				System.out.println("999999");
				aa.conn.rollback();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
