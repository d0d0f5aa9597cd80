/*
 * Verifies that the mobile number in a request equals the customer's registered number, while
 * holding a flow-control slot for the request's channel. execute takes a queue id, loads the
 * customer through ywqtPubFunc, checks the transaction code and status, then compares the two
 * numbers. Results go to down as a code and message, and the slot is handed back in finally.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.flowControl.FlowControlUtil;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Description:校验上送手机号码与签约手机号码是否一致
 */
public class ywqt881900 extends iywqtface {
	
	/**
	 * Returns 0 on success and -1 on any failure; down receives a response code and message on
	 * every path.
	 */
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		final String JYM = "881900";
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn); // 公共错误处理类

		CustomRow userInfo = null;
		//控制用到
		Object obj = null;
		// Declared outside the try so the 345003 handler can echo it; it stays empty if the
		// failure happens before the customer row is read.
		String regMbNumber="";
		String channelFalg=null;
		try {
			String _jym = up.getValueByKey("_jym", "交易码");
			String idNumber = up.getValueByKey("IdNumber", "证件号码");// 证件号码
			String idType = up.getValueByKey("IdType", "证件类型");// 证件类型

			String mbNumber = up.getValueByKey("MBNumber", "手机号码");// 手机号码
			channelFalg=up.getValueByKey("ChannelFalg", "渠道标志");//渠道标志
			//--------------------控制
		    obj=FlowControlUtil.control.getQueueId(channelFalg);
		    // A null id means the channel has no free slot, so the request is refused with 9999
		    // before any database work.
		    if (obj==null) {
				throw new MBException(9999,"系统繁忙");
			 }
			//--------------------控制结束
		    userInfo = pubfunc.getUserInfo(idType, idNumber);
		    String status= userInfo.getColValue("status").toString();//客户状态
		    regMbNumber = userInfo.getColValue("mb_num").toString();//注册时预留的手机号码
		    //校验jym
		    pubfunc.checkJYM(_jym, JYM);
		    //校验用户状态
		    pubfunc.checkstatusYD(status);
		    //比较注册手机号与传入的手机号码是否一致
			 if(!StringUtils.equals(mbNumber, regMbNumber)){
				 throw new MBException(345003,"上送手机号码与圆鼎e盾签约手机号不一致");
			 }
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功!");
		} catch (MBException e) {
			System.out.println(e.getRespCode());
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, e.getRespCode() + "");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			// Only the mismatch code returns the registered number, so the caller learns which
			// number is on file.
			if(345003==e.getRespCode()){//上送手机号码与圆鼎e盾签约手机号不一致
				//返回签约时的手机号码
				down.setValue("MBNumber", regMbNumber);
			}
			return -1;
		} catch (Exception e) {
			LogUtil.log(e , e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg,
					ge.getErrMsgByCode("9001"));
			return -1;
		}finally{
			//-----------------控制
		    if(obj!=null){
			    // Released only when acquired, so a refused request never frees a slot it did not
			    // hold.
			    FlowControlUtil.control.releaseQueueId(channelFalg,obj);
					
		    }
		}
		return 0;
	}
	/**
	 * 单元测试main方法
	 */
	public static void main(String[] args) {
		// Hand-run harness: flow control must be initialised before execute calls getQueueId, and
		// autocommit is switched off so the explicit commit afterwards ends the work.
		ywqt881900 test = new ywqt881900();
		FlowControlUtil.init();

		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym", "881900");
		up.setValue("USERNUM", "2017042100000001");
		up.setValue("IdType", "1");// IdType
		up.setValue("IdNumber", "000000199001010000");
		up.setValue("_jgm", "32012116");
		up.setValue("MBNumber", "13800000001");// MBNumber
		up.setValue("ChannelFalg", "1");

		try {
			//关闭自动提交
			test.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		test.execute(up, down);
		try {
			test.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(down.getValueByKey("RespCode") + "==="
				+ down.getValueByKey("RespMsg"));
		System.out.println(down);

	}
}
