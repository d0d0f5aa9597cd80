/*
 * Handles an external transaction authentication request. It validates the user, requires a live
 * binding for the channel, and records or refreshes the request keyed by the external bill number.
 * It then sends a down message to the handset. A repeated BILLNO must match the stored amount and
 * description and stay below the AUTHNUM system parameter; its receive count is then incremented.
 * A new BILLNO gets an internal bill number from Global.getReckoningID and a new row. The row is
 * committed before sending, and the send outcome ("1" sent, "2" failed) is written back and
 * committed separately. sendMT7630 and sendMT3321 build the tagged record for each message code.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt660001db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt660002db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

/**
 * 
 *	外部交易认证申请
 */
public class ywqt660002 extends iywqtface{
	
	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		//获取参数
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn); 
		Global gl = new Global(this.conn);							//获取账单号
		GlobalErr ge = new GlobalErr(this.conn);
		ywqt660001db db660001 = new ywqt660001db(this.conn);
    	ywqt660002db db660002 = new ywqt660002db(this.conn);
		// These reads sit outside the try, so an exception here, such as a null TRANCHAN reaching
		// toString, leaves execute instead of becoming a response.
		String BillNo = up.getValueByKey("BILLNO");			//外部流水
		String UserId = up.getValueByKey("USER_ID"); 		//手机银行登录账号
		String TranAmt = up.getValueByKey("TRANAMT");		//交易金额
		String TranDesc = up.getValueByKey("TRANDESC");		//交易描述
		String channel_code = up.getValueByKey("TRANCHAN").toString(); //交易渠道
		String strTranNo = "";
		// autoFlag "0" becomes auto_flag on a new row and is passed to updateAuthTrans on a
		// repeat.
		String autoFlag = "0";	
		int autovaiid;											//验证持续时间
		int num;												//请求次数（库表）
		String TranDate;										//交易日期
		String TranTime;										//交易时间
		// The layout puts the date at indexes 0-9, a space at 10 and the time at 11-18. The repeat
		// path keeps the dashed date, while the insert path strips dashes to an 8-digit yyyyMMdd.
		String TodayTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss");//当前系统时间：yyyy-MM-dd HH:mm:ss
		try{
			
			//基础校验
			CustomRow userInfo = pubfunc.getUserInfo(UserId);
			String status = userInfo.getColValue("STATUS").toString();		//手机号状态
			// Index 0 must be '0' (not cancelled) and index 1 must be '0' (not loss-reported); a
			// STATUS shorter than 2 characters ends in the 9001 failure.
			if(status.charAt(0) != '0')throw new MBException(1,"手机号已经注销");
			if(status.charAt(1) != '0')throw new MBException(1,"手机银行卡处理挂失状态");

			//判断是否绑定
			String bind_status = db660001.isBind(UserId, channel_code);
			pubfunc.checkUserInfoDAC(UserId);
			// Both "" (never bound) and "2" (unbound) reject the request; any other isBind value
			// lets it through.
			if(bind_status.equals("") || bind_status.equals("2")){
				throw new MBException(1,"未绑定外部交易认证");
			}
			CustomRow row = db660002.getAuthTransInfoByExtBillNo(BillNo, channel_code);
			autovaiid = db660002.getSysParaByint("AUTOVAIID");
			//同一外部流水号已有请求时，更新验证持续时间和请求次数，同时判断金额、认证信息是否相同

			if(row != null && row.size() != 0){
				// receive_number must parse as an int; a non-numeric value throws
				// NumberFormatException and ends in the 9001 failure.
				num = Integer.parseInt(row.getColValue("receive_number").toString());	//如果查到此记录，请求次数数据库+1
				TranDate = TodayTime.substring(0, 10);			//交易日期
				TranTime = TodayTime.substring(10,TodayTime.length()).trim();//交易时间
				//获取系统参数请求次数
				int authnums = db660002.getSysParaByint("AUTHNUM");//获取授权请求次数
				strTranNo = row.getColValue("INN_BILL_NO").toString();
				// Both amounts are parsed to double, so "20" and "20.00" match; a non-numeric
				// TRANAMT throws into the generic catch.
				if(Double.parseDouble(TranAmt)!=Double.parseDouble(row.getColValue("TRAN_AMT").toString())){
					throw new MBException(1,"同一笔交易流水交易金额不相同!");
				}
				// A null TRANDESC throws a NullPointerException here and is reported as the 9001
				// failure.
				if(!TranDesc.equals(row.getColValue("ADDITIONAL").toString())){
					throw new MBException(1,"同一笔交易流水认证信息不相同!");
				}
				// The check runs before the increment. With AUTHNUM 3, stored counts 0, 1 and 2
				// pass and become 1, 2 and 3, while a stored 3 is rejected.
				if(num >= authnums){
					throw new MBException(1,"同一笔认证请求交易已超出限定次数!");							
				}
				
				num = num +1;
				//更新验证持续开始时间、结束时间和续发次数
				db660002.updateAuthTrans(TranDate,TranTime,num,autovaiid,strTranNo,autoFlag,0);

			}else{
				//生成账单号
				strTranNo = gl.getReckoningID();
				String SIGNDATA = "";				//请求第一笔需要传验签字段
				
				HashMap<String,Object> F_EXTAUTH_TRANS = new HashMap<String,Object>();
	    		
	    		F_EXTAUTH_TRANS.put("pk1", UuidGenerator.generate());				// 主键
	    		F_EXTAUTH_TRANS.put("channel_code", channel_code);				// 渠道代码
	    		F_EXTAUTH_TRANS.put("ext_bill_id", BillNo);				// 外部账单号
	    		F_EXTAUTH_TRANS.put("inn_bill_id", strTranNo);				// 内部账单号
	    		F_EXTAUTH_TRANS.put("tran_date", TodayTime.substring(0, 10).replace("-", ""));				// 接收日期
	    		F_EXTAUTH_TRANS.put("tran_time", TodayTime.substring(11,TodayTime.length()));				// 接收时间
	    		F_EXTAUTH_TRANS.put("user_id", UserId);				// 用户ID
	    		F_EXTAUTH_TRANS.put("tran_amt", TranAmt);				// 交易金额
	    		F_EXTAUTH_TRANS.put("sign_data", SIGNDATA);				// 验签数据
	    		F_EXTAUTH_TRANS.put("additional", TranDesc);				// 附加信息
	    		F_EXTAUTH_TRANS.put("auto_flag", autoFlag);				// 授权结果
	    		F_EXTAUTH_TRANS.put("tran_result", 0);				// 发送结果
	    		F_EXTAUTH_TRANS.put("autovaild", autovaiid);				// 验证持续时间
	    		F_EXTAUTH_TRANS.put("notice_flag", 0);				// 防止重发标志
	    		F_EXTAUTH_TRANS.put("receive_num", 0);				// 接收次数计数
	    		F_EXTAUTH_TRANS.put("memo", "");				// 备注
	    		
	    		db660002.insertTrans(F_EXTAUTH_TRANS);
	    		F_EXTAUTH_TRANS.clear();
			}
			
			// Committing here keeps the request row even if sending or the later steps fail.
			conn.commit();
			
			String mobile = userInfo.getColValue("MB_NUM").toString();
			// MB_TYPE must parse as an int; otherwise the 9001 failure is returned after the row
			// is already committed.
			int mobileType = Integer.parseInt(userInfo.getColValue("MB_TYPE").toString());
			String version_num = "";
			String tran_result = "";
			
			//发送MT
			DownMsg dmsg = new DownMsg();
			if("".equals(version_num)){						
				//无版本号，直接发送7630指令
				dmsg.setMobileNumber(mobile.trim());
				dmsg.setTranCode("7630");
				dmsg.setRespCode(0);
				dmsg.setMobileType(mobileType);
				RecordItem ritem = sendMT7630(strTranNo, channel_code, mobile, TranDesc);
				dmsg.addRecordItem(ritem);
				
				// A false result marks tran_result "2", commits, then throws. The failure mark
				// therefore persists while the caller receives an error; a true result stores "1",
				// which the commit below persists.
				boolean flag = Global.SendToCard(dmsg,0);
				if (!flag) {
					tran_result = "2";
					db660002.updateAuthTrans(strTranNo, tran_result);
					conn.commit();
					throw new MBException(1,"外部交易认证MT下发失败");
				} else {
					tran_result = "1";
					db660002.updateAuthTrans(strTranNo, tran_result);
				}		
				conn.commit();
				down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
				down.setValue(ywqtCommand.RespMsg, "认证请求成功");
			}else{
				dmsg.setMobileNumber(mobile.trim());
				dmsg.setTranCode("3321");
				dmsg.setRespCode(0);
				dmsg.setMobileType(mobileType);
				// ISVERFITY is sent in the TAG_IDENTIFY field, and only "1" triggers a
				// verification code. That code is saved against strTranNo and texted to the
				// handset with the bill number.
				String isVerfity = gl.getSysParaByString("ISVERFITY");
				RecordItem ritem_bill = sendMT3321(strTranNo, mobile, TranDesc, TranAmt, isVerfity);
				dmsg.addRecordItem(ritem_bill);
				dmsg.setRespPk(UuidGenerator.generate());
				boolean flag = Global.SendToCard(dmsg,0);
				
				if(!flag){
					tran_result = "2";
					db660002.updateAuthTrans(strTranNo, tran_result);
					conn.commit();
					throw new MBException(1,"外部交易认证MT下发失败");
				}else{					
					tran_result = "1";
					db660002.updateAuthTrans(strTranNo, tran_result);
					if("1".equals(isVerfity)){
						//发送验证码
						String veritifyCode = Global.getUserVerifyID(mobile);
						//插入验证码记录
						db660002.insertVerfityCode(strTranNo, veritifyCode);
						
						String msg ="账单号为:[" + strTranNo + "]" + "申请支付的验证码为:"+ veritifyCode;
						Global.SendNote(mobile, mobileType, msg, 0);
					}
				}
				conn.commit();
				down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
				down.setValue(ywqtCommand.RespMsg, "认证请求成功");
			}
						
			return 0;
		}catch(MBException e){
			LogUtil.log(e,e.getMessage(),"err");
	  	    down.setValue(ywqtCommand.RespCode, e.getRespCode() + "");
	  	    down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
	  	    return -1;
		
		}catch(Exception e){
			LogUtil.log(e,e.getMessage(),"err");
	  	    down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
	  	    down.setValue(ywqtCommand.RespMsg,ge.getErrMsgByCode("9001"));
	  	    return -1;
		}		
	}

	/**
	 * Returns one record of six tagged fields in order: bill number, channel code, a sign-data
	 * field holding the literal "7630", the description, and upload and password flags both set to
	 * "1".
	 */
	public RecordItem sendMT7630(String strTranNo, String channel_code, String mobile, String TranDesc) {
		RecordItem ritem = new RecordItem();
		
		//账单号
		FieldItem item_bill_no = new FieldItem();
		item_bill_no.setFieldTag(tags.TAG_BILLNO);
		item_bill_no.setFieldValue(strTranNo);
		ritem.addFiledItem(item_bill_no);
		
		//渠道ID
		FieldItem item_channel = new FieldItem();
		item_channel.setFieldTag(tags.TAG_CHANNEL);
		item_channel.setFieldValue(channel_code);
		ritem.addFiledItem(item_channel);
		
		//签名数据
		FieldItem item_mac = new FieldItem();
		item_mac.setFieldTag(tags.TAG_SIGNDATA);
		item_mac.setFieldValue("7630");
		ritem.addFiledItem(item_mac);
		
		//交易备注
		FieldItem item_msg = new FieldItem();
		item_msg.setFieldTag(tags.TAG_APPENDMSG);
		item_msg.setFieldValue(TranDesc);
		ritem.addFiledItem(item_msg);
		
		//是否支持银行卡 0：交易脚本无需上传 1交易脚本需上传
		FieldItem item_0x70 = new FieldItem();
		item_0x70.setFieldTag(tags.TAG_UPSIGN);
		item_0x70.setFieldValue("1");
		ritem.addFiledItem(item_0x70);
		
		//是否支持通过 密码验证
		FieldItem item_0x77 = new FieldItem();
		item_0x77.setFieldTag(tags.TAG_PWDSIGN);
		item_0x77.setFieldValue("1");
		ritem.addFiledItem(item_0x77);
		return ritem;
	}

	/**
	 * Returns one record with the bill number, the gateway number and payee name fields, the
	 * reason, today's date as yyyyMMdd, the amount in cents and the verification flag.
	 */
	public RecordItem sendMT3321(String strTranNo, String mobile,
			String TranDesc, String tranAmt, String isVerfity) {
		RecordItem ritem_bill = new RecordItem();
		
		FieldItem item_bill = new FieldItem();
		item_bill.setFieldTag(tags.TAG_BILLNO);
		item_bill.setFieldValue(strTranNo);
		ritem_bill.addFiledItem(item_bill);
		
		FieldItem item_0x16 = new FieldItem();
		item_0x16.setFieldTag(tags.TAG_GATMPNUM);
		item_0x16.setFieldValue("999999999");
		ritem_bill.addFiledItem(item_0x16);
		
		FieldItem item_0x34 = new FieldItem();
		item_0x34.setFieldTag(tags.TAG_GAINERNAME);
		item_0x34.setFieldValue("");
		ritem_bill.addFiledItem(item_0x34);
		
		FieldItem item_msg = new FieldItem();
		item_msg.setFieldTag(tags.TAG_REASON);
		item_msg.setFieldValue(TranDesc);
		ritem_bill.addFiledItem(item_msg);
		
		FieldItem item_0x14 = new FieldItem();
		item_0x14.setFieldTag(tags.TAG_REQDATE);
		String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
		item_0x14.setFieldValue(date.replaceAll("-", ""));
		ritem_bill.addFiledItem(item_0x14);
		
		//交易金额，单位转为分
		FieldItem item_tran_amt = new FieldItem();
		item_tran_amt.setFieldTag(tags.TAG_TRANAMT);
		Double tran_amt = Double.valueOf(tranAmt);
		// The amount is multiplied by 100 and cast to int, so a TRANAMT of "20" is sent as 2000; a
		// non-numeric amount throws NumberFormatException.
		String amt = (int)Arith.mul(tran_amt,100,0) + "";
		item_tran_amt.setFieldValue(amt);
		ritem_bill.addFiledItem(item_tran_amt);
		
		FieldItem item_0x9c = new FieldItem();
		item_0x9c.setFieldTag(tags.TAG_IDENTIFY);
		item_0x9c.setFieldValue(isVerfity);
		ritem_bill.addFiledItem(item_0x9c);
		return ritem_bill;
	}
	/**
	 * Builds a sample request for an external bill number and runs execute; the response is not
	 * inspected.
	 */
	public static void main(String[] args) {
		
		 ywqtDownMsg down = new ywqtDownMsg();
		 ywqtUpMsg up = new ywqtUpMsg();
		 
		 up.setValue("JYM","660002");
		 up.setValue("USER_ID","2017020700000002");
		 up.setValue("BILLNO","11111");
		 up.setValue("TRANAMT","20");//交易金额
		 up.setValue("TRANDESC","1");//交易描述
		 up.setValue("TRANDDATE","20160106111024");//交易日期
		 up.setValue("TRANCHAN","1");//交易渠道
		 up.setValue("TRANTYPE","2");//交易类型
		
		 ywqt660002 test = new ywqt660002();
		
		 test.execute(up, down);

	}

}
