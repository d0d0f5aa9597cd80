/*
 * Handles transaction 1901, which returns a verification code to the requesting user. It echoes
 * the request header, loads the user by mobile number, then runs the shared status, signing,
 * account, function-open, maintenance and prohibition checks in that order. It then reads the code
 * with stk1901db.getAuth_Code and wraps it in one text record. Each check throws to stop the flow;
 * the catch blocks replace all records with one query-failed message and return -1. Success
 * returns 0 with response code 0 preset.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk1901db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.Vector;

public class stk1901 extends istkface{

	public stk1901()
	{
		super();
	}

	@Override
	public int execute(upMsg up, DownMsg down) {

		final String JYM = "1901";
		final String FUNC_CODE = "1901";

		stkPubFunc pubfunc = new stkPubFunc(conn);
		stk1901db stkdb = new stk1901db(conn);
		GlobalErr ge = new GlobalErr(conn);
		CustomRow userInfo = null;

		// Starts empty and is assigned only after every check has passed, so no code is ever
		// placed in a failure reply.
		String auth_code = "";
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		// Preset to success; only the catch blocks change it.
		down.setRespCode(0);

		try
		{
			//1.检查交易码
			pubfunc.checkJYM(strUpTranCode, JYM);
			//2.用户基本信息
		    userInfo = pubfunc.getUserInfo(strMobile);
		    String user_id = userInfo.getColValue("user_id").toString();
		    String status = userInfo.getColValue("status").toString();
		    String jgm = userInfo.getColValue("jgm").toString();

		    // 检查用户状态是否正常
		    pubfunc.checkstatus2(status);
		    //检查用户签约信息是否有效
		    pubfunc.checkValidDate(status, user_id, "");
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

		    // Looked up by user_id rather than mobile number, so it depends on getUserInfo having
		    // resolved the user above.
		    auth_code = stkdb.getAuth_Code(user_id);

		    RecordItem item = new RecordItem();
		    FieldItem fitem = new FieldItem();
		    fitem.setFieldTag(tags.TAG_APPENDMSG);
		    // The code is concatenated straight into the message text; a null result would appear
		    // as the text "null".
		    fitem.setFieldValue("您在示例客服平台的验证码是:"+auth_code+"，欢迎使用示例客服平台。");
		    item.addFiledItem(fitem);
		    down.addRecordItem(item);

			return 0;
		}
		catch (MBException ex)
		{
		    // Records are cleared first so the reply carries only the failure message, with the
		    // response code taken from the exception.
		    down.clearAllRecordItems();
		    down.setRespCode(ex.getRespCode());
		    RecordItem item = new RecordItem();
		    FieldItem fitem = new FieldItem();
		    fitem.setFieldTag(tags.TAG_APPENDMSG);
		    fitem.setFieldValue("查询失败" + ex.getRespMsg());
		    item.addFiledItem(fitem);
		    down.addRecordItem(item);
		    LogUtil.log(ex, ex.getMessage(), "err");
		    return -1;
		}
		catch (Exception e)
		{
		    down.clearAllRecordItems();
		    // Fixed code 9, with GlobalErr's text for 9001, covers any non-MBException failure,
		    // for example a missing column value.
		    down.setRespCode(9);
		    RecordItem item = new RecordItem();
		    FieldItem fitem = new FieldItem();
		    fitem.setFieldTag(tags.TAG_APPENDMSG);
		    fitem.setFieldValue("查询失败" + ge.getErrMsgByCode("9001"));
		    item.addFiledItem(fitem);
		    down.addRecordItem(item);

		    LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}

	/**
	 * Manual test harness: sends no extra fields, turns auto-commit off, commits after execute,
	 * and prints every returned field.
	 */
	public static void main(String[] args) throws SQLException {

		System.out.println("开始测试stk1901");
		DownMsg	down = new DownMsg();
		upMsg up	= new upMsg();
		stk1901	test = new stk1901();
		up.setMobileNumber("13800000003");
		up.setMobileType(1);
		up.setTranCode("1901");

		test.conn.setAutoCommit(false);

		test.execute(up, down);

		test.conn.commit();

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
