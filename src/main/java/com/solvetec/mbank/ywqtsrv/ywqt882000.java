/*
 * Sends a text message to a customer's registered mobile after the request passes the identity
 * checks used elsewhere in this package. execute holds a flow-control slot for the channel, checks
 * the transaction code and loads the customer. It then requires the uploaded number to equal the
 * stored one and runs the DAC, status and authority checks before handing the message to
 * FlowControlUtil.sendMT1900. Errors become response codes in down, and the slot is released in
 * finally.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.flowControl.FlowControlUtil;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt882000db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

/********************************************************
 * @Descripción 发送短信接口
 * 
 ********************************************************/
public class ywqt882000 extends iywqtface {




	public int execute(ywqtUpMsg up, ywqtDownMsg down) {

		final String JYM = "882000";
		ywqt882000db db = new ywqt882000db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		stkPubFunc stkpubfunc = new stkPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn); // 公共错误处理类
		Object queue =null;
		String channelFalg=null;
		// Held outside the try so the 345003 handler can return the number on file.
		String mobile="";
		try {
			String jym = up.getValueByKey("_jym", "交易码");
			String idType = up.getValueByKey("IdType", "证件类型");
			String idNumber = up.getValueByKey("IdNumber", "证件号码");
			String mbNumber = up.getValueByKey("MBNumber", "手机号码");
			channelFalg = up.getValueByKey("ChannelFalg", "渠道标志");
			String msgType = up.getValueByKey("MsgType","短信内容标示");
			String msg=up.getValueByKey("Msg", "短信内容");
			
			queue=FlowControlUtil.control.getQueueId(channelFalg);
			if(queue==null){
				throw new MBException(9999,"系统繁忙!");
			}
			//校验jym
			pubfunc.checkJYM(jym, JYM);
			CustomRow cr =pubfunc.getUserInfo(idType, idNumber);
			
			// String.valueOf turns a missing column into the text "null", so the equals below
			// compares strings instead of throwing.
			mobile = String.valueOf((cr.getColValue("MB_NUM")));
			String mobileType = String.valueOf(cr.getColValue("MB_TYPE"));
			String user_id = String.valueOf(cr.getColValue("user_id"));
			String status = String.valueOf(cr.getColValue("status"));
			
			if(!mobile.equals(mbNumber)){
				throw new MBException(345003,"上送手机号码与圆鼎e盾签约手机号不一致");
			}
		
			
			pubfunc.checkUserInfoDAC(user_id);
			//校验客户状态
			pubfunc.checkstatusYD(status);
			//--------------------校验权限
			 cr = pubfunc.getUserAuth(user_id);
			// cr is reused for the authority row: a missing row passes, and only an authority
			// status of "2" stops the send with error 1016.
			if(cr!=null && "2".equals(String.valueOf(cr.getColValue("status")))){
				throw new MBException(1,"1016",mbNumber,conn);
			}
			//--------------------校验权限结束
			//短信类型
			if("2".equals(msgType)){
			}else{
			}
			// The message goes to the stored number, which the earlier comparison already proved
			// equal to the uploaded one.
			FlowControlUtil.sendMT1900(mobile, mobileType, msg);
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
			// Commit is reached only after the send call returns; every failure path returns
			// without committing here.
			conn.commit();
		} catch (MBException e) {
			LogUtil.log(e, e.getMessage(), "err");
			if(345003==e.getRespCode()){//上送手机号码与圆鼎e盾签约手机号不一致
				//返回签约时的手机号码
				down.setValue("MBNumber", mobile);
			}
			
			down.setValue(ywqtCommand.RespCode, e.getRespCode() + "");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			return -1;
		}finally{
			// Only a queue id that was actually acquired is handed back.
			if(queue!=null){
				FlowControlUtil.control.releaseQueueId(channelFalg, queue);
			}
			
		}

		return 0;
	}
	
	/**
	 * 向down中赋值返回码
	 * @param errorCode
	 * @param errorDetaile
	 * @param down
	 */
	private void downErrorCode( String errorCode,  String errorDetaile,
			ywqtDownMsg down) {
		// Writes a code and detail into the same two response fields that execute fills.
		down.setValue(ywqtCommand.RespCode, errorCode);
		down.setValue(ywqtCommand.RespMsg, errorDetaile);
	}
	
	public static void main(String[] args) {
		final long begin = System.currentTimeMillis();
		// System config and flow control are loaded before execute, which relies on
		// FlowControlUtil.control; the loop runs a single request.
		SystemConfigUtil.LoadSystemConfig();
		FlowControlUtil.init();
		ywqt882000 test = new ywqt882000();
		for (int i = 0; i < 1; i++) {

			ywqtDownMsg down = new ywqtDownMsg();
			ywqtUpMsg up = new ywqtUpMsg();
			up.setValue("_jym", "882000");
			up.setValue("IdType", "1");
			up.setValue("IdNumber", "000000199001010000");
			up.setValue("MBNumber", "13800000002");
			up.setValue("ChannelFalg", "1");
			up.setValue("MsgType", "1");
			up.setValue("Msg", "您的验证码为:999552,打死也不要告诉别人哦!");

			test.execute(up, down);

			System.out.println(down
					.getValueByKey(ywqtCommand.RespCode));
			System.out.println(down
					.getValueByKey(ywqtCommand.RespMsg));
			System.out.println(down.toString());
		}
	}

}
