/*
 * Sends the user three fee description messages as ordinary text notes, then replies with one
 * notice saying they are on the way. execute first copies the header from the request, then loads
 * and vets the user row and runs the function checks. After that it sends the notes and adds one
 * APPENDMSG record. Either catch block clears the records and puts a failure text in their place.
 * The note bodies are not in the code; they are read from the system parameters charge1, charge2
 * and charge3 through Global.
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
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.Vector;

/********
 * 费用情况说明
 ****/
public class stk1640 extends istkface{

	public int execute(upMsg up,DownMsg down)
	{
		String JYM = "1640"; //业务码
		String FUNC_CODE = "1640";   //功能码
		
		// These helpers share the connection field inherited from istkface.
		stkPubFunc pubfunc = new stkPubFunc(conn);	
		GlobalErr ge = new GlobalErr(conn);	
		CustomRow userInfo = null;   //用户信息

		String strMobile   = up.getMobileNumber();  //sim卡上行时得到的手机号
        int intMobileType = up.getMobileType();		//手机号类型
		String strUpTranCode = up.getTranCode();  //上行交易码
		

		down.setTranCode(strUpTranCode);   //表示手机单位发过来这个交易码
		down.setMobileNumber(strMobile);   //表示本记录对应这个手机号
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		
		try {
			pubfunc.checkJYM(strUpTranCode, JYM);
			userInfo = pubfunc.getUserInfo(strMobile);
			
			String user_id = userInfo.getColValue("user_id").toString();
            String status  = userInfo.getColValue("status").toString();
			// The function checks below use the jgm column, while the prohibited-transaction check
			// further down reads reg_jgm from the same row.
			String jgm = userInfo.getColValue("jgm").toString();

			// The character at index 11 of status is tested before any other check; a '1' is
			// rejected with response code 1. A status shorter than 12 characters makes substring
			// throw, which ends in the code-9 reply.
			String userType = status.substring(11,12);
			if("1".equals(userType)){
				throw new MBException(1,"圆鼎e盾用户无法使用此功能!");
			}

			pubfunc.checkstatus2(status);
			pubfunc.checkValidDate(status, user_id, "");
			pubfunc.checkUserInfoDac(user_id);

			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE,jgm);
			pubfunc.checkIsBankOff(FUNC_CODE,jgm);
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, jgm);
			
	          
	        pubfunc.checkIsProhibitTran(strMobile, userInfo.getColValue("reg_jgm").toString());
			
			//得到参数表的信息
			Global g = new Global(conn);
			String msg1 = g.getSysParaByString("charge1");
			// Nothing here withdraws a note already passed to SendNote. If a later step throws,
			// the user may already hold some notes while the reply reports failure.
			Global.SendNote(strMobile, intMobileType, msg1, 9);     
			Thread.sleep(1000);
			
			String msg2 = g.getSysParaByString("charge2");
			Global.SendNote(strMobile, intMobileType, msg2, 9);
			Thread.sleep(1000);
			
			String msg3 = g.getSysParaByString("charge3");
			Global.SendNote(strMobile, intMobileType, msg3, 9);	
			Thread.sleep(1000);
			
			//下发一条只有AppendMsg的记录
            RecordItem item = new RecordItem();         
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("系统将以普通短信的形式发送收费模式的详情介绍，请稍后到您手机的收件箱查阅");
            item.addFiledItem(fitem);
                                    
            down.addRecordItem(item);		
			
			return 0;
		} catch (MBException ex) {
			// The response code and message are taken from the MBException. Prior records are
			// cleared so the reply holds only the failure text.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
	          
			//下发一条只有AppendMsg的记录
            RecordItem item = new RecordItem();         
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("查询失败"+ex.getRespMsg());
            item.addFiledItem(fitem);
                                    
            down.addRecordItem(item);			
            LogUtil.log(ex, ex.getMessage(), "err");
			
			return -1;
		}catch(Exception e){
    		// Any exception other than MBException, such as a null column or an interrupted sleep,
    		// gets response code 9 and the text stored under error code 9001.
    		down.clearAllRecordItems();
			down.setRespCode(9);
    		//下发一条只有AppendMsg的记录
            RecordItem item = new RecordItem();         
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("查询失败"+ge.getErrMsgByCode("9001"));
            item.addFiledItem(fitem);
                                    
            down.addRecordItem(item);	
            LogUtil.log(e, e.getMessage(), "err");
    		return -1;
    	}			
		
	}
	
	
	/**
	 * Driver: the request carries tran code 1714, which execute compares with 1640 in checkJYM
	 * before anything else. The outcome of that check decides whether the printed reply is the
	 * confirmation or a failure text.
	 */
	public static void main (String args[]) throws SQLException
	{
		System.out.println("开始测试stk1713");
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		stk1640  test;
		test = new stk1640();
		
		up.setMobileNumber("13900000001");
		up.setMobileType(1);
		up.setTranCode("1714");
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(33);
		fitem.setFieldValue("0");
		up.addFiledItem(fitem);

		// Auto-commit is off, so work done inside execute is committed once, after execute
		// returns.
		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();
		
		//-----------------------------------------------打印结果-----------------------------------
		Vector vc = down.getRecordItems();
		for(int i = 0;i<vc.size();i++){    //遍历记录块
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for(int ix = 0;ix<vcx.size();ix++){   //遍历域
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>["+fi.getFieldTag()+"]");
		        System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
		        System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");				
			}
		}
	}

	
	
}
