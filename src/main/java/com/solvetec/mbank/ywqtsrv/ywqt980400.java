/*
 * Runs reStart.sh for transaction 980400 and reports the outcome through the down message. After
 * the _jym check, a nested try starts the script, waits for it and treats a nonzero exit as
 * failure. Any exception there, that MBException included, is replaced by one generic MBException,
 * so the response reads 系统重启失败!. Failures return -1 with RespCode and RespMsg set; success returns
 * 0.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.platform.utils.LogUtil;

/**
功 能 号：980400
功能说明：系统重启
 */

public class ywqt980400 extends iywqtface{

	public ywqt980400() {
	}


	public int execute(ywqtUpMsg vUpMsg, ywqtDownMsg vDownMsg) {
		
		// 定义变量
		String  _jym;	// 交易码
 
		try {
			// 取出上报值
			_jym = vUpMsg.getValueByKey("_jym", "交易码");

			// 检查上报交易码与本交易类匹配
			if (!_jym.equals("980400")) {
				// 上报功能号不匹配
				throw new MBException(errNum, "上传交易码[" + _jym + "]与本交易980400不匹配!");
			}

			try {
				LogUtil.log("管理平台执行系统重启...", "infos");
				
				Process p = Runtime.getRuntime().exec("reStart.sh" );
				// Blocks until the script exits, so success is reported only after it has
				// finished; e.g. exit status 1 leads to the failure path.
				int tmp = p.waitFor(); //0成功，非0失败
				LogUtil.log("调用脚本返回码：" + tmp, "infos");
				if (tmp != 0) {
					throw new MBException(errNum, "系统重启调用脚本失败!");
				}
				
				// 设置下传值
				vDownMsg.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
				vDownMsg.setValue(ywqtCommand.RespMsg, "系统重启成功");
			} catch (Exception e) {
				throw new MBException(errNum, "系统重启失败!");				
			} 
			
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

		ywqt980400 aa = new ywqt980400();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym","980400");
		aa.execute(up, down);		
		System.out.println(down.getValueByKey("RespCode") + "=======" + down.getValueByKey("RespMsg"));
	}
}
