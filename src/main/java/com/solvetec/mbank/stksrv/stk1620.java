/*
 * Changes the service-fee charging mode stored for the user behind the request's mobile number.
 * execute loads the user row and runs the shared stkPubFunc checks. It then validates the
 * requested mode against the PayKind system parameter and against the mode currently held at index
 * 5 of the status string. On success, stk1620db allows one change per day, rewrites the status and
 * validity date, and logs the old mode in a change record. Each failure becomes an error reply and
 * a return of -1.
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
import com.solvetec.mbank.stksrv.stksrvdb.stk1620db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

public class stk1620 extends istkface
{

	@Override
	public int execute(upMsg up, DownMsg down)
	{
		final String JYM = "1620";
		final String FUNC_CODE = "1620";
		stkPubFunc pubfunc = new stkPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		Global g = new Global(conn);  
		stk1620db db = new stk1620db(conn);
		CustomRow userInfo = null;
		
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		
		try
		{
			pubfunc.checkJYM(strUpTranCode,JYM);
			userInfo = pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			// Hyphens are stripped so the validity date appears as plain digits in the "already
			// set" message.
			String sValidDate = userInfo.getColValue("valid_date").toString().replaceAll("-", "");
			String userType = status.substring(11, 12);// 用户类型标志位
			if ("1".equals(userType)) 
			{
				throw new MBException(1,"圆鼎e盾用户无法使用此功能!");
			}
			String sNewPayChargeNo = up.getFieldItem(tags.TAG_PAYCHARGENO, "收费模式编号").getFieldValue();
			
			// A value that is not an integer throws NumberFormatException, which ends in the
			// generic failure reply with code 9.
			int chargeNo = Integer.parseInt(sNewPayChargeNo);
			
			pubfunc.checkstatus2(status);												//检查用户状态
			pubfunc.checkValidDate(status, user_id, "");								//检查用户有效期
			pubfunc.checkUserInfoDac(user_id);											//检查个人信息加密
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);									//检查系统是否开通该功能 
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, sJgm);							//检查机构代码是否开通该功能
			pubfunc.checkIsBankOff(FUNC_CODE, sJgm);									//检查商家是否下线该功能
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, sJgm);
			pubfunc.checkIsProhibitTran(strMobile,sJgm);//检查是否禁止交易
			
			// The name is looked up before the checks below so it can appear in their error
			// messages.
			String sPayChargeName = db.getPayChargeName(chargeNo);
			
			String sPayKind = g.getSysParaByString("PayKind");
			// Accepts the mode when its decimal text occurs anywhere in PayKind. For example, with
			// PayKind "123", mode 2 passes and mode 4 is refused with error 1121.
			if (sPayKind.indexOf(new StringBuilder(String.valueOf(chargeNo)).toString()) == -1)
			{
				throw new MBException(1,"1121", sPayChargeName, conn);
			}
			// The current mode is the single character at index 5 of status, and a non-digit there
			// throws NumberFormatException.
			String sOldPayChargeNo = new StringBuilder(String.valueOf(status.charAt(5))).toString();
			
			int oldChargeNo = Integer.parseInt(sOldPayChargeNo);
			
			// Choosing the current mode again is refused with error 1119. For mode 3 the message
			// leaves out the validity date; for other modes it includes it.
			if (chargeNo == oldChargeNo)
			{
				if (chargeNo == 3) 
				{
					throw new MBException(1,"1119", new StringBuilder("[").append(sPayChargeName).append("]").toString(),conn);
				}
				throw new MBException(1,"1119", new StringBuilder("[").append(sPayChargeName).append("]有效期至").append(sValidDate).toString(),conn);
			}
			// sToday is computed once and shared by the same-day check, the user update and the
			// change record, so all three use one date. oper_time is read separately later.
			String sToday = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			
			// Runs before any write, so a second change on the same day fails without touching the
			// user row.
			db.checkTodayModifyJustOne(user_id, sToday);
			
			// Stores the new mode as the character at index 5, so mode 2 writes '2'. This is the
			// position read back as the old mode on the next change.
			status = pubfunc.setCharOfString(status, 5, String.valueOf(chargeNo).charAt(0));
			
			// Gets both the old and new modes together with today's date, so the validity date can
			// be set from the change and the rewritten status saved in one call.
			db.updateUserValidDate(user_id, sToday, status, oldChargeNo, chargeNo);
			
			HashMap hm_infoChg = new HashMap();
			hm_infoChg.put("user_id", user_id);
			hm_infoChg.put("old_mbnum", strMobile);
			hm_infoChg.put("oper_date", sToday);
			hm_infoChg.put("oper_time", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss"));
			hm_infoChg.put("type", "1");
			hm_infoChg.put("oper_jgm", sJgm);
			hm_infoChg.put("oper_gy1", "0");
			hm_infoChg.put("oper_gy2", "");
			// The memo holds the previous mode's name, passed through SystemUtilEncoding.toISO
			// before insertion.
			hm_infoChg.put("memo", SystemUtilEncoding.toISO(new StringBuilder("原收费方式：").append(db.getPayChargeName(oldChargeNo)).toString()));
			db.insertFinfoChgRec(hm_infoChg);
			
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(new StringBuilder("设置缴服务费方式：").append(sPayChargeName).append("成功").toString());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			return 0;
		}
		catch (MBException ex)
		{
			// Partial output is cleared, so the reply carries only the MBException's code and
			// message.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(new StringBuilder("交易失败").append(ex.getRespMsg()).toString());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
        }
        catch (Exception e)
        {
        	// Any other exception maps to response code 9 with the message stored for error 9001.
        	down.clearAllRecordItems();
            down.setRespCode(9);
            RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(new StringBuilder("交易失败").append(ge.getErrMsgByCode("9001")).toString());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
        }	
	}
    /**
     * Builds a request with numbered fields and turns auto-commit off on the inherited connection.
     * It commits after execute returns and prints the tag, length and value of each reply field.
     */
    public static void main(String[] args) throws SQLException
    {
        System.out.println("开始测试stk1610");
        DownMsg down = new DownMsg();
        upMsg up = new upMsg();
        stk1620 test = new stk1620();
        up.setMobileNumber("13800000000");
        up.setMobileType(1);
        up.setTranCode("1620");
            
        FieldItem fitem = new FieldItem();
        fitem.setFieldTag(83);
        fitem.setFieldValue("2");
        up.addFiledItem(fitem);
            
        FieldItem fitem1 = new FieldItem();
        fitem1.setFieldTag(86);
        fitem1.setFieldValue("贷款还息");
        up.addFiledItem(fitem1);
            
        FieldItem fitem2 = new FieldItem();
        fitem2.setFieldTag(87);
        fitem2.setFieldValue("2");
        up.addFiledItem(fitem2);
            
        FieldItem fitem3 = new FieldItem();
        fitem3.setFieldTag(11);
        fitem3.setFieldValue("123123");
        up.addFiledItem(fitem3);
            
        FieldItem fitem4 = new FieldItem();
        fitem4.setFieldTag(88);
        fitem4.setFieldValue("5210");
        up.addFiledItem(fitem4);
            
        FieldItem fitem5 = new FieldItem();
        fitem5.setFieldTag(89);
        fitem5.setFieldValue("5210");
        up.addFiledItem(fitem5);
            
        test.conn.setAutoCommit(false);
        test.execute(up, down);
        test.conn.commit();
        Vector vc = down.getRecordItems();
        for (int i = 0; i < vc.size(); i++)
        {
            RecordItem ri = (RecordItem)vc.get(i);
            Vector vcx = ri.getFiledItems();
            for (int ix = 0; ix < vcx.size(); ix++)
            {
                FieldItem fi = (FieldItem)vcx.get(ix);
                System.out.println(new StringBuilder("信息体字段TAG=>[").append(fi.getFieldTag()).append("]").toString());
                System.out.println(new StringBuilder("信息体字段长度=>[").append(fi.getFieldLen()).append("]").toString());
                System.out.println(new StringBuilder("信息体字段内容=>[").append(fi.getFieldValue()).append("]").toString());
            }
        }
    }
}
