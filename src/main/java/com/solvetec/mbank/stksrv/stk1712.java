/*
 * Handles transaction 1712, the counterpart of 1711 for the second type category. After the
 * transaction-code check, user lookup and the eight status and permission checks, it compares the
 * client's version with the TYZR_VERSION system parameter. Only when the two differ does it load
 * the types for category "2", the status character at index 8 and the branch code, and hand them
 * to GlobalMT with the value 4. Errors, the up-to-date case included, clear the reply to one
 * message record sent under transaction code 1900, and execute returns -1.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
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
import java.util.List;
import java.util.Vector;

/**
 * 1712：版本不同时下发交易类型列表
 */
public class stk1712 extends istkface {

	@Override
	public int execute(upMsg up, DownMsg down) 
	{
		String JYM = "1712";
		String FUNC_CODE = "1712";
		stkPubFunc pubfunc= new stkPubFunc(conn); 
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		GlobalMT gm = new GlobalMT(conn);
		CustomRow userInfo = null;
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		//设置应答报文上下文信息
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		try
		{
			//检查交易码
			pubfunc.checkJYM(strUpTranCode, JYM);
			//获取用户信息 
			userInfo = pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String jgm = userInfo.getColValue("jgm").toString();
			// Index 11 must exist, so a status shorter than 12 characters ends in the generic
			// catch with code 9. The value "1" is refused.
			String userType=status.substring(11,12);
			if ("1".equals(userType))
			{
				throw new MBException(1,"圆鼎e盾用户无法使用此功能!");
			}
			// The version field is read before any permission check, so a failure reading it takes
			// precedence over those checks. The system value is trimmed and the client value is
			// not.
			String simVersion =up.getFieldItem(tags.TAG_SYSVERSION,"版本号").getFieldValue(); 
			String sysVersion =g.getSysParaByString("TYZR_VERSION").trim();
			//1.检查用户状态
			pubfunc.checkstatus2(status);
			//2.检查电话号码是否注销
			pubfunc.checkValidDate(status, user_id, "");
			//3.检查用户信息状态
			pubfunc.checkUserInfoDac(user_id);
			//4.系统是否打开该功能关
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			//5.机构是否打开该功能关
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, jgm);
			//6.银行功能单关
			pubfunc.checkIsBankOff(FUNC_CODE, jgm);
			//7.用户是否打开该功能单关
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, jgm);
			//8.判断手机号码是否被禁止交易  
			pubfunc.checkIsProhibitTran(strMobile, userInfo.getColValue("reg_jgm").toString());
			LogUtil.log("上送版本号["+simVersion +"],系统版本号["+sysVersion+"]","infos");
			//判断版本号是否相同
			if(simVersion.equals(sysVersion))
			{
				throw new MBException(1,"当前版本已是最新！");
			}
			
			//按用户状态取交易类型列表
			GlobalMT mt=new GlobalMT(conn);
			// The status character at index 8 is passed as a one-character string, for example "0"
			// for a status whose ninth character is '0'.
			List list_tranType = mt.getAllTranType("2",status.charAt(8)+"",jgm);
			// No types found gives error code 1010, where 1711 uses 1009.
			if(list_tranType==null||list_tranType.size()==0)
				throw new MBException(1,"1010","",conn);
			gm.setTranTypeMTMsg(list_tranType, down, 4);
			return 0;	
		}
		catch(MBException ex)
		{
			down.clearAllRecordItems();
			// Error replies are relabelled with transaction code 1900, as in 1711, while 1700 and
			// 1713 keep the request code.
			down.setTranCode("1900");
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("更新失败"+ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
		}
		catch(Exception e)
		{
			down.clearAllRecordItems();
			down.setTranCode("1900");
			// Any non-business exception gets response code 9 and the stored text for error code
			// 9001.
			down.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("更新失败"+ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}

	/**
	 * Test driver that runs the handler with auto-commit off, commits, and prints each reply
	 * field's tag, length and value.
	 */
	public static void main(String[] args) throws SQLException {
		System.out.println("开始测试stk1712");
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		stk1712 test = new stk1712();
		up.setMobileNumber("13000000003");
		up.setMobileType(1);
		up.setTranCode("1712");
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(33);
		fitem.setFieldValue("0");
		up.addFiledItem(fitem);
		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();
		Vector vc=down.getRecordItems();
		for(int i=0;i<vc.size();i++)
		{
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for( int ix=0; ix<vcx.size();ix++)
			{
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>["+ fi.getFieldTag()+ "]");
				System.out.println("信息体字段长度=>["+ fi.getFieldLen()+ "]");
				System.out.println("信息体字段内容=>["+ fi.getFieldValue()+ "]");
			}
		}
	}
	
}
