/*
 * Handles request 981713 by checking the batch flag through ywqtPubFunc, calling
 * GlobalMT.sendUpdateMT with the arguments 6 and 9 for the uploaded phone number, phone type and
 * institution code, and then calling updBatchFlag in a finally block. Both helpers share the
 * inherited connection conn. An MBException supplies its own response code and message, while any
 * other exception is answered with RespCode_fail. execute returns 0 on success and -1 on each
 * caught failure.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.utils.LogUtil;

public class ywqt981713 extends iywqtface {
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {

		try {
			// Only the exact code "981713" passes this check. Any other code ends in an error
			// response.
			String _jym = up.getValueByKey("_jym", "交易码");
			if (!_jym.equals("981713")) {                //如果不是本交易，程序终止。
				throw new MBException(errNum, "上传交易码[" + _jym + "]与本交易981713不匹配!");
			}
			String mb_num   = up.getValueByKey("mb_num","手机号");
			String mbType   = up.getValueByKey("mb_type","手机类型");
			String jgm      = up.getValueByKey("jgm","机构码");
			GlobalMT GMT    = new GlobalMT(conn);
			ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
			// When this returns false the request fails with a retry-later error, and neither the
			// send nor updBatchFlag is run.
			if(!pubfunc.getBatchFlag()){
				throw new MBException(errNum,"批量业务正在运行，请稍后重试!");
			}
			boolean flag = false;
			try {
				flag = GMT.sendUpdateMT(6, mb_num, mbType, jgm, 9);
			} catch (MBException e) {
				LogUtil.log(e, e.getMessage(),"err");
				down.setValue(ywqtCommand.RespCode,String.valueOf(e.getRespCode()));
				down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
				return -1;
			} catch (Exception e) {
				LogUtil.log(e, e.getMessage(),"err");
				down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
				down.setValue(ywqtCommand.RespMsg, e.getMessage());
				return -1;
			}
			finally{
				// A false result throws here, which discards the inner catch's return -1, so the
				// reply shows the batch-update error.
				if(!pubfunc.updBatchFlag()){
					throw new MBException(errNum,"批量业务更新错误！");
				}
			}
			// Reached only when updBatchFlag succeeded. A send that returned false is still
			// reported as a failure.
			if(!flag){
				throw new MBException(errNum,"发送其他参数更新失败!");
			}
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
			return 0;
		} catch (MBException e) {
			LogUtil.log(e, e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,String.valueOf(e.getRespCode()));
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, e.getMessage());
			return -1;
		}

	}

	public static void main(String[] args) {
		ywqt981713 aa = new ywqt981713();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym", "981713");
		up.setValue("mb_num","*");
		up.setValue("mb_type", "1");
		aa.execute(up, down);
		System.out.println(down.getValueByKey("RespCode") + "=======" + down.getValueByKey("RespMsg"));
	}
}
