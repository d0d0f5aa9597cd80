/*
 * Runs process.sh for transaction 980200 and returns the text of the log file it leaves as
 * RespMsg, with a <br> after each line. After the _jym check, a nested try runs the script and, on
 * exit code 0, reads WORKDIR logs/O/process.log line by line. Any exception in that nested block,
 * including the nonzero-exit MBException, is replaced by one generic MBException before the outer
 * handlers build the failure response.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.platform.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
功 能 号：980200
功能说明：进程监控
 */

public class ywqt980200 extends iywqtface{

	public ywqt980200() {
	}


	public int execute(ywqtUpMsg vUpMsg, ywqtDownMsg vDownMsg) {
		
		// 定义变量
		String  _jym;	// 交易码
 
		try {
			// 取出上报值
			_jym = vUpMsg.getValueByKey("_jym", "交易码");

			// 检查上报交易码与本交易类匹配
			if (!_jym.equals("980200")) {
				// 上报功能号不匹配
				throw new MBException(errNum, "上传交易码[" + _jym + "]与本交易980200不匹配!");
			}
			String content = "";
			BufferedReader reader = null;
			FileInputStream is = null;
			try {
				LogUtil.log("管理平台执行进程监控...", "infos");
				
				Process p = Runtime.getRuntime().exec("process.sh" );
				int tmp = p.waitFor(); //0成功，非0失败
				LogUtil.log("调用脚本返回码：" + tmp, "infos");
				if (tmp != 0) {
					throw new MBException(errNum, "进程监控调用脚本失败");
				} else {
				     is = new FileInputStream(System.getProperty("WORKDIR") + "logs" + File.separator + "O" + File.separator + "process.log");
				     reader = new BufferedReader(new InputStreamReader(is));
				     String line = reader.readLine();
				     while (line != null) {
				     	// Each line gets a trailing <br>, so lines a and b give a<br>b<br>; an
				     	// empty log leaves content empty and RespMsg empty.
				     	content = content + line + "<br>";
				     	line = reader.readLine();
				     }
				}
				// 设置下传值
				vDownMsg.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
				vDownMsg.setValue(ywqtCommand.RespMsg, content);

			} catch (Exception e) {
				throw new MBException(errNum, "进程监控失败!");				
			} finally {
					if( reader != null ) {
						try {
				    		// close can throw IOException, which this catch does not cover; it
				    		// then leaves the method through the outer Exception handler, so the
				    		// response becomes RespCode_fail instead of success.
				    		reader.close();
				    	} catch ( RuntimeException re ) {
				    	}
				    }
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
	
	public static void main(String[] args) {

		ywqt980200 aa = new ywqt980200();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym","980200");
		aa.execute(up, down);		
		System.out.println(down.getValueByKey("RespCode") + "=======" + down.getValueByKey("RespMsg"));
	}
}
