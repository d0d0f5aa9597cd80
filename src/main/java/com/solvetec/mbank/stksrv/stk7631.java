/*
 * Handles transaction 7631 for a mobile-banking user. It reads the channel code, inner bill number
 * and payment password from the request, loads the user by mobile number, and runs the user,
 * password, bill-ownership and function-switch checks through stkPubFunc; all helpers share the
 * inherited connection conn. It then picks an authorization state from the bill's age, sends it to
 * the WeChat or app platform chosen by the channel code, records the notice flag and state on the
 * bill, and commits. Each failure becomes a response code plus an append-message record in down
 * with a return of -1, and success returns 0.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToAppPlat;
import com.solvetec.mbank.bankfunc.ConnectToWechatPlat;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt660002db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class stk7631  extends  istkface{
	
	
	/**
	 * 功       能：代发起认证接口
	 * 参       数：upMsg
	 * 返    回   值：int
	 */
	public int execute(upMsg up, DownMsg down) {
		
		//1.获得上送的参数还有一些公用参数
		String mobile_num = up.getMobileNumber();
		int mobile_type = up.getMobileType();
		String tran_code = up.getTranCode();
		
		//上送字段参数
		String channel_code = up.getFieldItem(tags.TAG_CHANNEL).getFieldValue();//渠道编号
		String inner_bill_no =up.getFieldItem(tags.TAG_BILLNO).getFieldValue();//订单号
		String pwd =up.getFieldItem(tags.TAG_PAYPWD).getFieldValue();//密码
		
		ywqtPubFunc pubfunc =new ywqtPubFunc(conn); 
		stkPubFunc stkfunc =new stkPubFunc(conn); 
		ywqt660002db db=new ywqt660002db(conn);
		GlobalErr ge= new GlobalErr(conn);
		
		CustomRow userInfo=null;
		CustomRow billInfo=null;
		
		String authstats = "";
		String noticeFlag = "";
		// The header fields are set before the try, so the reply carries them on both the success
		// and the error paths.
		down.setTranCode(tran_code);
		down.setMobileNumber(mobile_num);
		down.setMobileType(mobile_type);
		try {
			userInfo = pubfunc.getUserInfoMo(mobile_num);
			String user_id= userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();//user状态
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();//注册机构
			
			// An empty or null channel code is rejected with code 1. The null test comes second,
			// but a null still reaches it because "".equals(null) is false.
			if("".equals(channel_code) || channel_code==null){
				throw new MBException(1,"渠道编号不能为空");//参数缺少错误
			}
			//判断用户状态
			stkfunc.checkstatus2(status);
			// 校验user_id及dac状态
			stkfunc.checkUserInfoDac(user_id);
			stkfunc.checkPayPwd(userInfo,pwd);
			//处理7631交易，修改渠道认证状态，发送渠道认证信息
			//根据订单号查询渠道待认证信息和对应渠道编号的失效时间
			billInfo=db.getAuthTransInfoByInnerBillNo(inner_bill_no,channel_code);
			
			// The bill row must exist and belong to this user. String.valueOf turns a null USER_ID
			// into "null", so such a row fails the comparison instead of throwing.
			if(billInfo==null || billInfo.size()==0 || !user_id.equals(String.valueOf(billInfo.getColValue("USER_ID")))){
				throw new MBException(1,"无该渠道账单号认证信息");//渠道订单认证表里无本人的该账单号
			}
			stkfunc.checkValidDate(status,user_id, "");
			// 判断交易功能码是否开通
			stkfunc.checkSysIsOpenFfuncCode("3321");
			stkfunc.checkJgmIsOpenFfuncCode("3321", reg_jgm);
			// 是否全行关闭
			stkfunc.checkIsBankOff("3321", reg_jgm);
			// 是否客户关闭
			stkfunc.checkIsUserOff(user_id, "3321", reg_jgm);
			
			stkfunc.checkIsProhibitTran(mobile_num,reg_jgm);
			//交易时间距今超过渠道认证有效分钟数时，认证状态置为07
			int authValid = Integer.valueOf(billInfo.getColValue("AUTOVAIID").toString());
			String tran_date = billInfo.getColValue("TRAN_DATE").toString()+" "+billInfo.getColValue("TRAN_TIME").toString();
			String curr_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss");
	        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	        // Both strings are parsed with one pattern, so TRAN_DATE and TRAN_TIME must join into
	        // "yyyy-MM-dd HH:mm:ss", or a ParseException ends in code 9. Integer division
	        // truncates to whole minutes. For example, with the trade at 10:00:00, AUTOVAIID 15
	        // and now 10:15:59, 959000/60000 gives 15, which is not above 15, so the state is
	        // "03". At 10:16:00 it gives 16 and the state becomes "07".
	        boolean flag = ((sdf.parse(curr_date).getTime() - sdf.parse(tran_date).getTime()) / (60*1000) > authValid);
	        if(flag){
	        	authstats = "07";
	        }else{
	        	authstats = "03";
	        }
			
			//取ext_bill_no发送给渠道
			String ext_bill_no = billInfo.getColValue("EXT_BILL_NO").toString();
			BankUpMsg bankup=new BankUpMsg();
    		BankDownMsg bankdown=new BankDownMsg();
    		ConnectToAppPlat connApp = new ConnectToAppPlat();
    		ConnectToWechatPlat connWechat = new ConnectToWechatPlat();
    		bankup.setString("BILLNO", ext_bill_no);
    		bankup.setString("TRANS_ID","MB00360003");
    		bankup.setString("TRANCHAN",channel_code);
    		bankup.setString("AUTHSTATE",authstats);
    		bankup.setString("CHANNEL","MB手机银行");
    		int resp_flag = 0;
			// Only channel codes "1" and "2" map to a platform; any other value throws before the
			// bill is updated, so its stored state is left unchanged.
			if(channel_code.equals("1"))
			{ //微信银行对接
				resp_flag = connWechat.SendToBank(bankup, bankdown);
			}else if(channel_code.equals("2"))
			{ //APP银行对接
				resp_flag = connApp.SendToBank(bankup, bankdown);
			}else
			{
				throw new MBException(1,"渠道编码错误");
			}
			// A non-zero SendToBank result counts as a failed notice. The bill gets flag "2" and
			// the computed state, and the change is committed here before the error is raised,
			// because neither catch block commits.
			if(resp_flag!=0)
			{
				noticeFlag = "2";
				db.updateAuthTrans(inner_bill_no, noticeFlag, authstats);
				conn.commit();//验证凑不过，还是要修改订单表的
				throw new MBException(1,"响应三方系统超时");//请求超时
			}
			else 
			{
				noticeFlag = "1";
			}
			// Reached only when resp_flag is 0, so here the bill is written with flag "1".
			db.updateAuthTrans(inner_bill_no, noticeFlag, authstats);
			conn.commit();
			down.setRespCode(0);	
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("响应三方渠道认证信息成功");
			item.addFiledItem(fitem);
			down.addRecordItem(item);
						
		} catch (MBException e) {
			
			// Drops any records already added, so the reply holds only the error message; the
			// response code is taken from the exception.
			down.clearAllRecordItems();
			down.setRespCode(e.getRespCode());	
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("响应三方渠道认证信息失败"+e.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			e.printStackTrace();
			LogUtil.log(e, e.getMessage(), "err");
			return -1;

		} catch (Exception e) {
			// Any other exception, such as a parse, number-format or null-pointer failure, is
			// reported as code 9 with GlobalErr's text for "9001".
			down.clearAllRecordItems();
			down.setRespCode(9);	
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("更新失败"+ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			e.printStackTrace();
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		} 
		
		
		return 0;
	}
	/**
	 * Runs execute once on a hand-built request with a fixed mobile number, a channel field, a
	 * bill number and a password; the reply in down is not inspected.
	 */
	public static void main(String args[]){
		
		upMsg up=new upMsg();
		DownMsg down=new DownMsg();
		up.setMobileNumber("10000000000");
		up.setMobileType(1);
		up.setTranCode("7631");
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(117);
		fitem.setFieldValue("1");
		FieldItem fitems =new FieldItem();
		fitems.setFieldTag(tags.TAG_BILLNO);
		fitems.setFieldValue("2017010620000002");
		FieldItem fitemss =new FieldItem();
		fitemss.setFieldTag(tags.TAG_PAYPWD);
		fitemss.setFieldValue("123123");
	
		up.addFiledItem(fitem);
		up.addFiledItem(fitems);
		up.addFiledItem(fitemss);
		stk7631 test=new stk7631();
		test.execute(up, down);
	}

}
