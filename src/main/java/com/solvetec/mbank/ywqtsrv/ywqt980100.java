/*
 * Runs the fbackup.sh database backup script for transaction 980100 and reports the result through
 * the down message. execute rejects any up message whose _jym is not 980100, starts the script,
 * blocks until it exits and treats a nonzero exit code as failure. Failures are logged, written as
 * RespCode and RespMsg, and return -1; success writes RespCode_succ and returns 0.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.platform.utils.LogUtil;

/**
功 能 号：980100
功能说明：数据库备份
 */

public class ywqt980100 extends iywqtface{

	public ywqt980100() {
	}


	public int execute(ywqtUpMsg vUpMsg, ywqtDownMsg vDownMsg) {
		
		// 定义变量
		String  _jym;	// 交易码
 
		try {
			// 取出上报值
			_jym = vUpMsg.getValueByKey("_jym", "交易码");

			// 检查上报交易码与本交易类匹配
			if (!_jym.equals("980100")) {
				// 上报功能号不匹配
				throw new MBException(errNum, "上传交易码[" + _jym + "]与本交易980100不匹配!");
			}

			String sh = "fbackup.sh";//数据库备份脚本
			LogUtil.log("管理平台执行数据库备份...", "infos");
			
			// The script is named without a path, so the process environment decides which file
			// runs; if it cannot be started, exec throws IOException, which reaches the generic
			// handler and RespCode_fail.
			Process p = Runtime.getRuntime().exec(sh );
			// Blocks this thread until the script ends, e.g. exit status 2 gives tmp 2 and the
			// backup failure below.
			int tmp = p.waitFor(); //0成功，非0失败
			LogUtil.log("调用脚本返回码：" + tmp, "infos");
			if (tmp != 0) {
				throw new MBException(errNum, "数据库备份失败!");
			}
		
			// 设置下传值
			vDownMsg.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			vDownMsg.setValue(ywqtCommand.RespMsg, "数据库已备份至backup目录。");
			
			// 成功返回
			return 0;
		} catch (MBException excp) {
			// 记录错误日志
			LogUtil.log(excp, excp.getMessage(), "err");
			// 设置下传域
			vDownMsg.setValue(ywqtCommand.RespCode, excp.getRespCode()+"");
			vDownMsg.setValue(ywqtCommand.RespMsg, excp.getRespMsg());
			// 失败返回
			return -1;
		} catch (Exception exp) {
			// 记录错误日志
			LogUtil.log(exp, exp.getMessage(), "err");
			// 设置下传域
			vDownMsg.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			vDownMsg.setValue(ywqtCommand.RespMsg, exp.getMessage());
			// 失败返回
			return -1;
		} 
	}
	
	/**
	 * Drives execute with only _jym set and prints the two response fields.
	 */
	public static void main(String[] args) {

		ywqt980100 aa = new ywqt980100();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym","980100");
		aa.execute(up, down);		
		System.out.println(down.getValueByKey("RespCode") + "=======" + down.getValueByKey("RespMsg"));
	}
}
