/*
 * Handles transaction 987100, which sends a customer-service number update through GlobalMT for
 * the phone number, phone type and branch code in the request. The transaction code is checked
 * first, and the batch flag must allow the run. The send is then made, and updBatchFlag runs in a
 * finally block. Every failure is logged and written to RespCode/RespMsg with a return of -1;
 * success returns 0.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.utils.LogUtil;

/**
 * 修改客服号码
 */
public class ywqt987100 extends iywqtface{
	
	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		try {
			String _jym = up.getValueByKey("_jym", "交易码");
			// A request routed to the wrong handler is raised as MBException, so the outer catch
			// fills in the reply.
			if (!_jym.equals("987100")){
				throw new MBException(errNum, "上传交易码["+_jym+"]与本交易987100不匹配!");
			}
			
			String mb_num = up.getValueByKey("mb_num", "手机号");
			String mbType = up.getValueByKey("mb_type", "手机类型");
			String jgm = up.getValueByKey("jgm", "机构码");
			
			GlobalMT GMT = new GlobalMT(conn);
			ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
			
			boolean indflag = pubfunc.getBatchFlag();
			// When the flag is false, the method stops here, before the inner try, so updBatchFlag
			// is not called on this path.
			if(!indflag){
				throw new MBException(errNum,  "批量业务正在运行，请稍后重试!");
			}
			boolean flag = false;
			try {
				flag = GMT.sendUpdateMT(5, mb_num, mbType, jgm, 9);
			} catch (MBException e) {
				LogUtil.log(e,e.getMessage(), "err");
				down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
				down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
				return -1;
			} catch (Exception e) {
				LogUtil.log(e,e.getMessage(), "err");
				down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
				down.setValue(ywqtCommand.RespMsg, e.getMessage());
				return -1;
			}finally{
				// This runs after either catch too. If updBatchFlag returns false, the MBException
				// thrown here replaces their return -1 and reaches the outer catch, which rewrites
				// RespCode and RespMsg.
				indflag = pubfunc.updBatchFlag();
				if(!indflag){
					throw new MBException(errNum,  "批量业务更新错误！");
				}
			}
			// A false result from sendUpdateMT, with no exception thrown, is also reported as a
			// failure.
			if (!flag){
				throw new MBException(errNum,  "发送客服号码更新失败!");
			}
			
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功"); 
		} catch (MBException e) {
			LogUtil.log(e,e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		} catch(Exception e){
			LogUtil.log(e,e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, e.getMessage());
			return -1;
		}
		return 0;	
	}
	
	/**
	 * Manual run with a sample request that sets no jgm value; it prints the reply code and
	 * message.
	 */
	public static void main(String arg[]){
		ywqt987100 aa = new ywqt987100();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym", "987100");
		up.setValue("mb_num", "*");
		up.setValue("mb_type", "1");
		aa.execute(up,down);
		System.out.println(down.getValueByKey("RespCode")+"======="+down.getValueByKey("RespMsg"));
	}

}
