/*
 * Handles the card registration transaction 1100. It checks the request against the user's stored
 * record, pushes menu updates to the phone, then marks the user as registered and replies with a
 * prompt. The pubfunc checks run in order before any update, and a throw from any step skips all
 * later steps. Every reply carries exactly one RecordItem with a single TAG_APPENDMSG field.
 * Success gives response code 0 and returns 0. An MBException copies its code and message into the
 * reply, any other exception gives code 9 with the text for error 9001, and both return -1.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.Vector;

public class stk1100 extends istkface {

	/*************************************************************
	 * STK1100
	 *************************************************************/
	public int execute(upMsg _upmsg, DownMsg _downmsg) {
		String JYM = "1100";		
		String FUNC_CODE = "1100";		
		stkPubFunc pubfunc = new stkPubFunc(conn);
		CustomRow userInfo = null;
		GlobalMT gm = new GlobalMT(conn);
		GlobalErr ge = new GlobalErr(conn);
		String mb_num = _upmsg.getMobileNumber();
		int mb_type = _upmsg.getMobileType();
		String _jym = _upmsg.getTranCode();
		// The reply header is set before the try, so error replies still carry the phone number,
		// type and code 1100.
		_downmsg.setTranCode(JYM);
		_downmsg.setMobileNumber(mb_num);
		_downmsg.setMobileType(mb_type);

		try {

			pubfunc.checkJYM(_jym, JYM);
			userInfo = pubfunc.getUserInfo(mb_num);
			// A null userInfo throws NullPointerException here, which falls to the generic handler
			// with response code 9.
			String user_id=userInfo.getColValue("user_id").toString();
			String status=userInfo.getColValue("status").toString();//用户注册状态
			String jgm=userInfo.getColValue("jgm").toString();
			// The twelfth status character is the user type, and a status shorter than 12
			// characters throws and also ends with code 9.
			String userType = status.substring(11, 12);
			pubfunc.checkstatus(status);
			pubfunc.checkUserInfoDac(user_id);			
			// A missing SIM serial field yields a null value through the lenient getFieldItem.
			String mbs_num=_upmsg.getFieldItem(tags.TAG_SIMSERIAL).getFieldValue();
			pubfunc.checkMbs_num(mbs_num, userInfo.getColValue("mbs_num").toString());
			
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, jgm);
			
			pubfunc.checkIsBankOff(FUNC_CODE,jgm);
			
			pubfunc.checkIsUserOff(user_id,FUNC_CODE,jgm);
			pubfunc.checkIsProhibitTran(mb_num,userInfo.getColValue("reg_jgm").toString());
			
			// A failed type-7 menu update is only logged and registration goes on; the one-second
			// pause follows either way.
			if(!gm.sendUpdateMT(7,mb_num,mb_type+"",0))				
				LogUtil.log("主菜单更新失败,卡片注册交易继续!","infos");
			Thread.sleep(1000);
			// Users whose type character is '0' also need the type-1 update, and its failure
			// throws MBException 1011 before the status is touched.
			if("0".equals(userType)){
				if(!gm.sendUpdateMT(1,mb_num,mb_type+"",0))				
					throw new MBException(1,"1011","",conn);
				Thread.sleep(1000);
			}		
			
			// 卡片注册成功,更新用户状态
			status=pubfunc.setCharOfString(status, 2, '1');
			status=pubfunc.setCharOfString(status, 6, '0');
			pubfunc.updateUserStatus(user_id, status);
			
			_downmsg.setRespCode(0);
			RecordItem item = new RecordItem(); //更新提示信息
			FieldItem fitem = new FieldItem();					
			fitem.setFieldTag(tags.TAG_APPENDMSG);					
			fitem.setFieldValue("手机银行卡注册成功，请按“确认”键修改登录密码");					
			item.addFiledItem(fitem);		
			_downmsg.addRecordItem(item);
			return 0;
		}catch(MBException ex){
            // Drops any record added before the failure so the reply holds only the error message.
            _downmsg.clearAllRecordItems();
			_downmsg.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();		
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("卡片注册失败" + ex.getRespMsg());
            item.addFiledItem(fitem);
            _downmsg.addRecordItem(item);
            
            LogUtil.log(ex, ex.getRespMsg(),"err");

            return (-1);			
		}catch (Exception e) {
            _downmsg.clearAllRecordItems();
			// Code 9 marks failures that are not MBException, with the message taken from error
			// code 9001.
			_downmsg.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();		
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("卡片注册失败" + ge.getErrMsgByCode("9001"));
            item.addFiledItem(fitem);
            _downmsg.addRecordItem(item);
            LogUtil.log(e, e.getMessage(),"err");

            return (-1);
        }
	}

	/**
	 * Manual test that sends one request for a fixed number with a field under tag 26 and prints
	 * the return value, the response code and every field of every record.
	 */
	public static void main(String args[]) {
		System.out.println("开始测试stk1100");
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		up.setCardCounter("00000001");

		up.setMobileNumber("13000000002");

		up.setMobileType(1);
		up.setTranCode("1100");

		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(26);
		fitem.setFieldValue("00160016");
		up.addFiledItem(fitem);

		stk1100 stk = new stk1100();
		int i = stk.execute(up, down);

		System.out.println("System back=[" + i + "]");
		System.out.println("respcode=[" + down.getRespCode() + "]");
		System.out.println("MOBILE=[" + down.getMobileNumber() + "]");
		System.out.println("信息条数=[" + down.getRecordItemsCount() + "]");
		Vector vc = down.getRecordItems();
		for (int v = 0; v < vc.size(); v++) {
			RecordItem ri = (RecordItem) vc.get(v);
			Vector vcx = ri.getFiledItems();
			for (int x = 0; x < vcx.size(); x++) {
				FieldItem fi = (FieldItem) vcx.get(x);
				System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");
				System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
			}
		}
		System.out.println("结束测试stk1100");
	}

}
