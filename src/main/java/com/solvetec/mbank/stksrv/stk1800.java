/*
 * Handles transaction 1800, the factory-reset request. After the trade-code check and user lookup
 * it reads a SIM serial field, then runs the shared function-open, maintenance and prohibition
 * checks. It then rewrites two positions of the user's status string, saves it and calls
 * deleteUserCount for the user. Success sets response code 0 and adds one confirmation record. A
 * thrown MBException or any other exception ends in a catch block that replaces the records with
 * one failure message and returns -1.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.Vector;

public class stk1800 extends istkface
{
	public stk1800()
	{
		super();
	}

	@Override
	public int execute(upMsg up, DownMsg down)
	{

		final String JYM = "1800";
		final String FUNC_CODE = "1800";
		
		CustomRow userInfo = null;
		stkPubFunc pubfunc = new stkPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		
		try
		{
			//1.检查交易码
			pubfunc.checkJYM(strUpTranCode, JYM);
			// 用户基本信息
		    userInfo = pubfunc.getUserInfo(strMobile);
		    String status = userInfo.getColValue("status").toString();
		    String user_id = userInfo.getColValue("user_id").toString();
		    String jgm = userInfo.getColValue("jgm").toString();
		    // 要求上送SIM卡序列号
		    up.getFieldItem(tags.TAG_SIMSERIAL).getFieldValue();
			// 检查用户账户信息和短信用户信息是否异常
		    pubfunc.checkUserInfoDac(user_id);
		    //检查系统是否开通该功能
		    pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
		    //检查机构是否开通该功能
		    pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, jgm);
		  
		    //检查机构是否维护
		    pubfunc.checkIsBankOff(FUNC_CODE, jgm);
		    //检查用户所属机构是否维护
		    pubfunc.checkIsUserOff(user_id,FUNC_CODE,jgm);
		    //检查客户禁止操作
		    pubfunc.checkIsProhibitTran(strMobile,userInfo.getColValue("reg_jgm").toString());
		    
		    // setCharOfString is given index 6 with '1', then index 2 with '0', each time on the
		    // string returned by the previous step. It is this returned string, not the one read
		    // from userInfo, that updateUserStatus saves.
		    status = pubfunc.setCharOfString(status, 6, '1');
		    status = pubfunc.setCharOfString(status, 2, '0');
		    pubfunc.updateUserStatus(user_id, status);
            // No commit or rollback happens in this method; transaction handling is left to
            // whoever owns conn.
            pubfunc.deleteUserCount(user_id);
			// The response code is set only here, on the success path; each catch block sets its
			// own.
			down.setRespCode(0);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
		    fitem.setFieldValue("恢复出厂设置成功" + "!");
		    item.addFiledItem(fitem);
		    down.addRecordItem(item);
			return 0;
		}
		catch (MBException ex)
		{
		    // The code comes from the exception, and the text is the reset-failed prefix followed
		    // by the exception's response message.
		    down.clearAllRecordItems();
		    down.setRespCode(ex.getRespCode());
		    RecordItem item = new RecordItem();
		    FieldItem fitem = new FieldItem();
		    fitem.setFieldTag(tags.TAG_APPENDMSG);
		    fitem.setFieldValue("恢复出厂设置失败" + ex.getRespMsg());
		    item.addFiledItem(fitem);
		    down.addRecordItem(item);
		    LogUtil.log(ex, ex.getMessage(), "err");
		    return -1;
		}
		catch (Exception e)
		{
		    // Fixed code 9, with GlobalErr's text for 9001, covers anything else, for example a
		    // missing column value.
		    down.clearAllRecordItems();
		    down.setRespCode(9);
		    RecordItem item = new RecordItem();
		    FieldItem fitem = new FieldItem();
		    fitem.setFieldTag(tags.TAG_APPENDMSG);
		    fitem.setFieldValue("恢复出厂设置失败" + ge.getErrMsgByCode("9001"));
		    item.addFiledItem(fitem);
		    down.addRecordItem(item);
		    LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}

	
	/**
	 * Manual test harness: sends a request carrying a SIM serial field and prints the tag, length
	 * and value of each returned field. Unlike the others it neither turns off auto-commit nor
	 * commits.
	 */
	public static void main(String[] args)
	{
		
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		
		stk1800 test = new stk1800();
		up.setMobileNumber("13800000002");
		up.setMobileType(1);
		up.setTranCode("1800");
		FieldItem item1 = new FieldItem();
		item1.setFieldTag(tags.TAG_SIMSERIAL);
		item1.setFieldValue("88675755");
		up.addFiledItem(item1);
		test.execute(up, down);

		Vector vc = down.getRecordItems();
		for (int i = 0; i < vc.size(); i++)
		{
			RecordItem ri = (RecordItem) vc.get(i);
			Vector vcx = ri.getFiledItems();
			for (int ix = 0; ix < vcx.size(); ix++)
			{
				FieldItem fi = (FieldItem) vcx.get(ix);
				System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");
				System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
			}
		}
	
	}
}
