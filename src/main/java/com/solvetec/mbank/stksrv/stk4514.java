/*
 * Records a user's answer to a loan reconciliation. execute reads the loan account, the
 * reconciliation date and a reply status from the request, then maps the status to the value that
 * is stored. It runs the same user and function checks as other transactions, verifies the
 * reconciliation entry and updates its status. Success returns one confirmation message. Any
 * exception clears the reply and returns one error record. main sends a sample request and prints
 * the reply fields.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk4514db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.Vector;

public class stk4514 extends istkface {


	/**
	 * Returns 0 on success and -1 on failure, with the detailed outcome in down's response code
	 * and message record.
	 */
	public int execute(upMsg up, DownMsg down) {
		final String JYM = "4514";
		CustomRow userInfo = null;
		stkPubFunc pubfunc = new stkPubFunc(conn);
		stk4514db db = new stk4514db(conn);
		GlobalErr ge = new GlobalErr(conn);
		final String strMobile = up.getMobileNumber();
		final int intMobileType = up.getMobileType();
		final String strUpTranCode = up.getTranCode();
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		try {	
			//检查交易代码是否正确 
			pubfunc.checkJYM(strUpTranCode,JYM);
			//根据手机号码获取用户信息
			userInfo=pubfunc.getUserInfo(strMobile);
			// The values are trimmed, so padding stored in the user row does not reach the checks
			// below.
			String status = userInfo.getColValue("status").toString().trim();
			String user_id = userInfo.getColValue("user_id").toString().trim();
			String sJgm = userInfo.getColValue("reg_jgm").toString().trim();
			//获取用户提交信息
			String account = up.getFieldItem(tags.TAG_CREACCOUNT,"贷款账号").getFieldValue();
			String inq_date = up.getFieldItem(tags.TAG_DZRQ,"对账日期").getFieldValue();
			String sStatus = up.getFieldItem(tags.TAG_DZZT,"对账状态").getFieldValue();
			// The client's status 1 is stored as 2 and 2 as 3. Any other value, including an empty
			// one, fails with 1083 before any user check runs.
			if("1".equals(sStatus)){
				sStatus = "2";
			}else if("2".equals(sStatus)){
				sStatus = "3";
			}else{
				throw new MBException(1,"1083","",conn);
			}
			//检查stauts
			pubfunc.checkstatus2(status);
			//检查有效期
			pubfunc.checkValidDate(status,user_id,"");
			// 用户dac检查
			pubfunc.checkUserInfoDac(user_id);
			//检测平台是否开放此功能
			pubfunc.checkSysIsOpenFfuncCode("4514");
			//检查当前发卡机构是否开放此功能码
			pubfunc.checkJgmIsOpenFfuncCode("4514",sJgm);
			//检测银行功能是否允许
			pubfunc.checkIsBankOff("4514",sJgm);
			//检测该用户是否被管理员禁用
			pubfunc.checkIsUserOff(user_id,"4514",sJgm);
			//检查是否禁用异常交易
			pubfunc.checkIsProhibitTran(strMobile,sJgm);
			

			
			//检查贷款对账信息并更新对账状态
			db.checkUserLoanCheck(userInfo.getColValue("user_id").toString(),up.getMobileNumber(),account, inq_date);
			// Reached only when the preceding check returned without throwing. It stores the
			// mapped status for this user, mobile number, account and date.
			db.updateUserLoanInfo(userInfo.getColValue("user_id").toString(),up.getMobileNumber(),account, inq_date, sStatus);
			FieldItem field = new FieldItem();
			RecordItem item = new RecordItem();
			field.setFieldTag(tags.TAG_APPENDMSG);
			field.setFieldValue("贷款对账确认成功！");
			item.addFiledItem(field);
			down.addRecordItem(item);
		}catch (MBException ex) 
		{
			// Clears the reply so only the error record is returned.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("确认失败"+ ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
		} catch (Exception e) 
		{
			down.clearAllRecordItems();
			// Unexpected exceptions get code 9 and the text of error 9000.
			down.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("确认失败"+ ge.getErrMsgByCode("9000"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e,e.getMessage(),"err");
			return -1;
		}
		return 0;
	}

	/**
	 * Test harness that runs execute without managing a transaction. Its sample date uses
	 * yyyy-MM-dd.
	 */
	public static void main(String[] args) 
	{
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk4514 test = new stk4514();
		up.setMobileNumber("13000000002");
		up.setMobileType(1);
		up.setTranCode("4514");
		FieldItem item1 = new FieldItem();
		item1.setFieldTag(tags.TAG_CREACCOUNT);
		item1.setFieldValue("2009062300000001");
		FieldItem item2 = new FieldItem();
		item2.setFieldTag(tags.TAG_DZRQ);
		item2.setFieldValue("2009-06-18");
		FieldItem item3 = new FieldItem();
		item3.setFieldTag(tags.TAG_DZZT);
		item3.setFieldValue("2");
		up.addFiledItem(item1);
		up.addFiledItem(item2);
		up.addFiledItem(item3);
		test.execute(up,down);
		Vector vc = down.getRecordItems();
		for (int i = 0; i < vc.size(); i++) {
			RecordItem ri = (RecordItem) vc.get(i);
			Vector vcx = ri.getFiledItems();
			for (int ix = 0; ix < vcx.size(); ix++) {
				FieldItem fi = (FieldItem) vcx.get(ix);
				System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");
				System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
			}			
		}
	}

}
