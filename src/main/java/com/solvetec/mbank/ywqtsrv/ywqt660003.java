/*
 * Forwards a verification-mode update for a handset to GlobalMT.updateMode after checking that the
 * request's _jym is 660003. On success execute writes the success code and message to down and
 * returns 0; an MBException or any other exception writes an error code and message and returns
 * -1. main does not call execute: it runs stk1700 on a sample 1700 up message and sends the
 * resulting DownMsg with Global.SendToCard.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stk1700;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.platform.utils.LogUtil;

/**
 * 
 * 同步接入号更新
 */
public class ywqt660003 extends iywqtface{

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		GlobalMT GMT = new GlobalMT(conn);
		boolean flag = false;
		try{
			String _jym = up.getValueByKey("_jym", "交易码");
			// The match is exact, so any other code is refused with the inherited errNum and a
			// message naming the uploaded code.
			if(!_jym.equals("660003")){
				throw new MBException(errNum,"上传交易码["+_jym+"]与本交易660003不匹配!");
			}
			String mb_num = up.getValueByKey("mb_num", "手机号");
			String mbType = up.getValueByKey("mb_type", "手机类型");
			String jgm = up.getValueByKey("jgm", "机构码");
			String vmode = up.getValueByKey("vmode", "验证模式");
			String vfrom = up.getValueByKey("vmode", "验证码来源");
			flag = GMT.updateMode(mb_num, mbType, jgm, vmode, vfrom);
			// A false result from updateMode becomes an MBException, so a refused update and a
			// thrown error both reach down as errors.
			if(!flag){
				throw new MBException(errNum,"发送接入号更新失败!");
			}
		}catch(MBException e){
			 LogUtil.log(e,e.getMessage(),"err");
	  	    down.setValue(ywqtCommand.RespCode, e.getRespCode() + "");
	  	    down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
	  	    return -1;
		}catch(Exception e){
			 LogUtil.log(e,e.getMessage(),"err");
	  	    down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
	  	    // Unlike 660001 and 660002, this path returns the exception's own message, which can
	  	    // be null, instead of the 9001 text.
	  	    down.setValue(ywqtCommand.RespMsg,e.getMessage());
	  	    return -1;
		}
		down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
		down.setValue(ywqtCommand.RespMsg, "交易成功");
		return 0;
	}	

	public static void main(String[] args) {
		//模拟1700报文捕获
		DownMsg dmsg = new DownMsg();
		upMsg upMsg = new upMsg();		 
		 String mb_num = "13900000002" ;//手机号
		 int mb_type = 2;//手机类型				
		 
		 upMsg.setMobileNumber(mb_num);
		 upMsg.setTranCode("1700");
		 upMsg.setMobileType(mb_type);
		
		 stk1700 test = new stk1700();
		
		 test.execute(upMsg, dmsg);
		 try {
			Global.SendToCard(dmsg, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
