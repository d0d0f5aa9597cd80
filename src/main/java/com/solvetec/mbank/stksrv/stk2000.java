/*
 * Sends an SMS notice for transaction 2000. It checks the caller's transaction code, user status
 * and permissions, looks up the transfer record for the given bill number and user, and builds a
 * Chinese message about a transfer or remittance to the counterparty's account. It then texts that
 * message to the counterparty's phone number and phone type taken from the request. Whether it
 * succeeds or fails, the down message ends up with one record holding a single append-message
 * field: response 0 and return 0 on success, or the failure's code (or 9) and return -1. The main
 * method runs a sample request and prints the reply fields.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk2000db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.Vector;

public class stk2000 extends istkface
{
	public stk2000()
	{
		super();
	}

	@Override
	public int execute(upMsg up, DownMsg down)
	{

		final String JYM = "2000";
		final String FUNC_CODE = "2000";

		stkPubFunc pubfunc = new stkPubFunc(conn);
		stk2000db stkdb = new stk2000db(conn);
		GlobalErr ge = new GlobalErr(conn);
		CustomRow userInfo = null;
		CustomRow transInfo = null;

		String msg = "";
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		// Preset to success; both catch blocks overwrite it with the failure code.
		down.setRespCode(0);

		try
		{
			//1.检查交易码
			pubfunc.checkJYM(strUpTranCode, JYM);
			// 用户基本信息
		    userInfo = pubfunc.getUserInfo(strMobile);
		    // A missing column makes toString throw a NullPointerException, which falls to the
		    // generic catch and yields response code 9.
		    String user_id = userInfo.getColValue("user_id").toString();
		    String status = userInfo.getColValue("status").toString();
		    String user_name = SystemUtilEncoding.getGBK(userInfo.getColValue("user_name").toString());
		    String jgm = userInfo.getColValue("jgm").toString();

		    String bill_no = up.getFieldItem(tags.TAG_BILLNO, "帐单号").getFieldValue();
		    String mobileNum = up.getFieldItem(tags.TAG_GATMPNUM, "对方手机号").getFieldValue();
		    // A non-numeric phone type throws NumberFormatException, which is handled by the
		    // generic catch as code 9.
		    int mbType = Integer.parseInt(up.getFieldItem(tags.TAG_MBTYPE, "对方手机类型").getFieldValue());

			//检查用户状态是否有效
			pubfunc.checkstatus2(status);
		    // 检查用户是否签约到期
		    pubfunc.checkValidDate(status, user_id, "");
		    
		    //获取转账信息
		    transInfo = stkdb.getTransInfo(bill_no, user_id);
		    String tranCode = transInfo.getColValue("tran_code").toString();
			String corAccount = transInfo.getColValue("cor_info").toString();
			
			// Keeps only the last four characters of the counterparty account. For example,
			// "6222001234567890" (length 16) becomes substring(12), which is "7890". Values of
			// four characters or fewer are used whole.
			if (corAccount.trim().length() > 4)
			{
				corAccount = corAccount.substring(corAccount.trim().length() - 4);
			}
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
		    
		    // The flag looked up for the counterparty's phone type decides whether sending is
		    // allowed. "0" rejects with code 1107 before any SMS goes out.
		    String flag = stkdb.getflag(mbType);
			if (flag.equals("0"))
			{
				throw new MBException(1, "1107", "", conn);
			}
			String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMdd");
			
			// 3410 gives the transfer wording and 6100/6110 the remittance wording. Any other
			// tran_code leaves msg as the empty string it started with.
			if (tranCode.equals("3410"))
			{
				msg = user_name + "(" + strMobile + ")在" + date + "转账到您尾号为" + corAccount + "的账户，请查询余额确认是否到账。";
			}
			else if (tranCode.equals("6100")||tranCode.equals("6110"))
			{
				msg = user_name + "(" + strMobile + ")在" + date + "汇款到您尾号为" + corAccount + "的账户，到账时间视您的开户行系统而定。";
			}
			
			// A false return from the SMS sender is turned into code 1093, so the caller sees a
			// failure rather than success.
			if (!Global.SendNote(mobileNum, mbType, msg, 3))
				throw new MBException(1, "1093", "", conn);
			
			down.setRespCode(0);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
		    fitem.setFieldValue("短信通知已发送！");
		    item.addFiledItem(fitem);
		    down.addRecordItem(item);
			return 0;
		}
		catch (MBException ex)
		{
		    // Clears record items so the reply carries only the failure record, whose text appends
		    // the exception's response message.
		    down.clearAllRecordItems();
		    down.setRespCode(ex.getRespCode());
		    RecordItem item = new RecordItem();
		    FieldItem fitem = new FieldItem();
		    fitem.setFieldTag(tags.TAG_APPENDMSG);
		    fitem.setFieldValue("短信通知发送失败" + ex.getRespMsg());
		    item.addFiledItem(fitem);
		    down.addRecordItem(item);
		    LogUtil.log(ex, ex.getMessage(), "err");
		    return -1;
		}
		catch (Exception e)
		{
		    down.clearAllRecordItems();
		    // Any non-MBException failure is reported as code 9, with the text stored for error
		    // code 9001.
		    down.setRespCode(9);
		    RecordItem item = new RecordItem();
		    FieldItem fitem = new FieldItem();
		    fitem.setFieldTag(tags.TAG_APPENDMSG);
		    fitem.setFieldValue("短信通知发送失败" + ge.getErrMsgByCode("9001"));
		    item.addFiledItem(fitem);
		    down.addRecordItem(item);
		    LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}

	/**
	 * Builds a request with a mobile number, type, tran code, bill number and counterparty number,
	 * runs execute, and prints the result.
	 */
	public static void main(String[] args)
	{

		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		
		stk2000 test = new stk2000();
		up.setMobileNumber("13800000004");
		up.setMobileType(1);
		up.setTranCode("2000");
		
		FieldItem item = new FieldItem();
		item.setFieldTag(tags.TAG_BILLNO);
		item.setFieldValue("2009052720000002");
		FieldItem item1 = new FieldItem();
		item1.setFieldTag(tags.TAG_GATMPNUM);
		item1.setFieldValue("13800000005");
		up.addFiledItem(item);
		up.addFiledItem(item1);

		test.execute(up, down);

		// Walks each record and each of its fields, printing tag, length and value.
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
