/*
 * Handles a request to switch one mobile-banking function on or off for the user behind the
 * request's mobile number, and writes the reply into the DownMsg. execute checks the transaction
 * code, loads the user row and reads the request fields, then runs the stkPubFunc checks in order
 * before any update. Function code 2000 is handled by rewriting one character of the user's status
 * string. Every other code is matched against the institution's permitted codes, checked against
 * limits and saved through Func. Any exception ends in an error reply and a return of -1, and main
 * is a console harness.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Func;
import com.solvetec.mbank.pubfunc.Global;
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

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class stk1610 extends istkface
{
	@Override
	public int execute(upMsg up, DownMsg down) 
	{
		// JYM is the code the request must carry. FUNC_CODE is the code passed to the system,
		// institution and user availability checks below, and it is separate from the function
		// being switched.
		final String JYM = "1610";
		final String FUNC_CODE = "1630";
		stkPubFunc pubfunc = new stkPubFunc(conn) ;
		GlobalErr ge=new GlobalErr(conn);
		GlobalMT gm = new GlobalMT(conn);  
		Func func = new Func(conn);
		CustomRow userInfo = null;

		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		// The reply header copies the request, and the response code stays 0 unless a catch block
		// overwrites it.
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		
		
		try
		{
			/*检查交易码*/
			pubfunc.checkJYM(strUpTranCode,JYM);
			/*用户信息*/
			userInfo = pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			// The character at index 11 of status is read as the user-type flag. A status shorter
			// than 12 characters throws StringIndexOutOfBoundsException, which is reported as the
			// generic failure.
			String userType = status.substring(11, 12);// 用户类型标志位
			if ("1".equals(userType)) 
			{
				throw new MBException(1,"圆鼎e盾用户无法使用此功能!");
			}
			
			/*上行报文*/
			String sFuncCode = up.getFieldItem(tags.TAG_FUNCCODE, "功能编号").getFieldValue();
			String sFuncName = up.getFieldItem(tags.TAG_FUNCNAME, "功能名称").getFieldValue();
			String sFuncStatus = up.getFieldItem(tags.TAG_FUNCSTATUS, "功能开通状态").getFieldValue();
			String sPayPwd = up.getFieldItem(tags.TAG_PAYPWD, "支付密码").getFieldValue();
			String sTranLimit = "0";//单笔交易限额
			String sDayLimit = "0";	//单日交易限额
			// Limits are read only when enabling a function other than 2000; otherwise both stay
			// "0". Request values are divided by 100 and kept as a double's text, so "50000"
			// becomes "500.0". A non-numeric value throws NumberFormatException and gives response
			// code 9.
			if ("1".equals(sFuncStatus) && !"2000".equals(sFuncCode))
			{
				/*单笔交易限额*/
				sTranLimit = new StringBuilder(String.valueOf(Double.parseDouble(
						up.getFieldItem(tags.TAG_TRANLIMIT, "单笔交易限额").getFieldValue())/100)).toString();
				/*单日交易限额*/
				sDayLimit = new StringBuilder(String.valueOf(
						Double.parseDouble(up.getFieldItem(tags.TAG_DAYLIMIT, "单日交易限额").getFieldValue())/100)).toString();
			}
			
			
			// These checks all run before any write, so a failing one throws MBException and
			// nothing is changed.
			pubfunc.checkstatus2(status);												//检查用户状态
			pubfunc.checkValidDate(status, user_id, "");								//检查用户有效期
			pubfunc.checkPayPwd(userInfo,sPayPwd);										//校验支付密码
			pubfunc.checkUserInfoDac(user_id);											//检查个人信息加密
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);									//检查系统是否开通该功能 
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, sJgm);							//检查机构代码是否开通该功能
			pubfunc.checkIsBankOff(FUNC_CODE, sJgm);									//检查商家是否下线该功能
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, sJgm);
			pubfunc.checkIsProhibitTran(strMobile ,userInfo.getColValue("reg_jgm").toString());//检查是否禁止交易
			
			/*功能版本的功能权限*/
			List listTranCode = func.getFuncTypeInfo(sJgm, 1, "1");
			// Joins every tran_code the institution's function version allows into a
			// pipe-separated string, which indexOf searches below. For example, rows 5210 and 5220
			// give "5210|5220|".
			String strTranCode = "";
			for(int i = 0 ;i < listTranCode.size();i++)
			{
				CustomRow cr = (CustomRow)listTranCode.get(i);
				strTranCode = new StringBuilder(String.valueOf(strTranCode)).append(cr.getColValue("tran_code").toString()).append("|").toString();
			}
			
			if ("2000".equals(sFuncCode))  // 支付通知功能的开通状态ON或OFF(与t_user_info.status10位置对应，用1或0表示ON或OFF)
			{
				// For code 2000, a status other than 1 or 2 leaves the status string unchanged,
				// and processing still goes on to updateMinDate and the reply.
				if ("1".equals(sFuncStatus)) { 	// sFuncStatus-1:开通
					status = pubfunc.setCharOfString(status,9,'1');
					pubfunc.updateUserStatus(user_id,status);
				} else if ("2".equals(sFuncStatus)) {
					status = pubfunc.setCharOfString(status,9,'0');
					pubfunc.updateUserStatus(user_id,status);
				}
			}
			else 
			{
				// Rejects a function code that is not among the permitted codes, or a status other
				// than 1 or 2.
				if ((strTranCode.indexOf(sFuncCode) == -1) || (!(sFuncStatus.equals("1"))) && (!(sFuncStatus.equals("2")))) 
				{
					// When sendUpdateMT returns true, the thread waits one second and the user is
					// told to repeat the transaction. Otherwise the error text stored for code
					// 1111 is used.
					if (gm.sendUpdateMT(10, strMobile, String.valueOf(intMobileType), 0)) 
					{
						Thread.sleep(1000L);
						throw new MBException(1,"系统已升级,请重新执行本交易!");
					}
					throw new MBException(1,"1111", "", conn);
				}
				
				int isFftFlag = 0;
				Global g = new Global(conn);
				String mbNumberFFT = g.getSysParaByString("FFTMOBILE");
				// Only the mobile number held in system parameter FFTMOBILE gets flag 1 for
				// checkFuncForCor.
				if (mbNumberFFT.equals(strMobile))
				{
					isFftFlag = 1;
				}
				
				func.checkFuncForCor(sFuncCode, isFftFlag, "1");
				func.checkTranLimt(sFuncCode, sTranLimit, sDayLimit, "1");
				func.checkBankLimit(sFuncCode, sDayLimit, sJgm, "1");
				// 更新用户功能 
				HashMap hmCtl = new HashMap();
				hmCtl.put("user_id",user_id);
				hmCtl.put("mb_num",strMobile);
				hmCtl.put("func_code",sFuncCode);
				hmCtl.put("status",sFuncStatus);
				hmCtl.put("type","1");
				hmCtl.put("tran_limit", sTranLimit);
				hmCtl.put("day_limit", sDayLimit);
				hmCtl.put("oper_jgm", sJgm);
				hmCtl.put("operGy","0")  ;
				func.checkUserFuncChange(hmCtl);
				func.updateUserFunc(hmCtl,"1");
			}
			// Runs after either branch once its updates have succeeded.
			func.updateMinDate(user_id, strMobile);
			String msg = "";
			// Any status other than 1 is reported as a closing, so "2" and unrecognised values
			// read the same.
			if ("1".equals(sFuncStatus))
			{
				msg = "开通";
			}
			else 
			{
				msg = "关闭";
			}
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(new StringBuilder(String.valueOf(msg)).append(sFuncName).append("功能处理成功").toString());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			return 0;
		}
		catch(MBException ex)
		{
			// Records added before the failure are cleared, so the reply holds only the error
			// message. The MBException supplies both the response code and the text.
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
        catch(Exception e)
        {
        	// Other exceptions, such as SQL, parse, index errors or an interrupted sleep, map to
        	// response code 9 and the text stored for error 9001.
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
	 * It commits after execute returns, whatever the outcome, then prints the tag, length and
	 * value of each reply field.
	 */
	public static void main(String[] args) throws SQLException 
	{
		System.out.println("开始测试stk1610");
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		stk1610 test = new stk1610();
		up.setMobileNumber("13800000000");
		up.setMobileType(1);
		up.setTranCode("1610");
		
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(85);
		fitem.setFieldValue("5210");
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
		for(int i = 0;i<vc.size();i++)
		{
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for(int ix = 0;ix < vcx.size();ix++)
			{
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println(new StringBuilder("信息体字段TAG=>[").append(fi.getFieldTag()).append("]").toString());
				System.out.println(new StringBuilder("信息体字段长度=>[").append(fi.getFieldLen()).append("]").toString());
				System.out.println(new StringBuilder("信息体字段内容=>[").append(fi.getFieldValue()).append("]").toString());
			}
		}
	}
}
