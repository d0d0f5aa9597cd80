/*
 * Changes a mobile user's payment password after checking the old one, locking out the user after
 * too many consecutive wrong entries. execute first rejects users whose type flag in status is 1.
 * It then runs the status, validity and function-availability checks in stkPubFunc and reads the
 * wrong-entry limit and auto-unlock flag from Global before comparing the old password. A wrong
 * old password is logged and committed before the error is thrown. A right one clears the log, and
 * then the new password is checked, stored, flagged in status and registered through stk1200db.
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
import com.solvetec.mbank.stksrv.stksrvdb.stk1200db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.Vector;

/**  密码修改
 * <p> 处理逻辑：	检查旧密码
 * <p> 				检查新密码合法性 
 * <p>				验证通过修改支付密码 
 * <p>				取得旧密码累计出错次数，达到上限进行密码锁定  
 * <p>				写支付密码修改登记
 * 
 */

public class stk1200 extends istkface  {

	/**
	 * Returns 0 on success and -1 after any caught exception; in both cases down holds the
	 * response code and a single message record.
	 */
	@Override
	public int execute(upMsg up, DownMsg down) {
        
		final String JYM = "1200";
		final String FUNC_CODE = "1200";

		stkPubFunc pubfunc = new stkPubFunc(conn);
		stk1200db stkdb = new stk1200db(conn);
		
		CustomRow userInfo = null;
		int mmWrgCnt = 0;
		int mmAutoUnLock = 0;
		int usermmWrgCnt = 0;
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		
		//必须第一个设定此值，遇到错误返回的时候会用到
		down.setTranCode(strUpTranCode);
        down.setMobileNumber(strMobile);
        down.setMobileType(intMobileType);
        
		try{
			//检验交易码合法性;
			pubfunc.checkJYM(strUpTranCode, JYM);
			
			//取得用户信息列表
			userInfo = pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status  = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			//判断是否是e盾用户 status第12位 0为普通用户 1为e盾用户
			String userType = status.substring(11, 12);
			if("1".equals(userType))
			    throw new MBException(1,"星河e盾用户无法使用此功能!");
			
			//检查产品状态：成功状态、未注销状态
			pubfunc.checkstatus2(status);
			pubfunc.checkValidDate(status,user_id,"");
			//检查UserInfoDac表
			pubfunc.checkUserInfoDac(user_id);
			
			//检查平台是否开放此功能
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			//检查法人是否开通此功能
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE,sJgm);
			//检查暂停开放功能列表
			pubfunc.checkIsBankOff(FUNC_CODE,sJgm);
			//检查用户暂停功能开放列表
			pubfunc.checkIsUserOff(user_id,FUNC_CODE,sJgm);
			//检查是否是禁止交易人员
			pubfunc.checkIsProhibitTran(strMobile,sJgm);
			
			//获取密码错误次数上限、自动解锁标志及用户已错误次数
			mmWrgCnt = g.getSysParaByint("MMWRGCNT");
			mmAutoUnLock = g.getSysParaByint("MMAutoUnLock");
			usermmWrgCnt = pubfunc.getMMWrgCnt(user_id);
			
			//获取旧密码
			String oldPwd = up.getFieldItem(tags.TAG_OLDPAYPWD,"原支付密码").getFieldValue();
			//获取新密码
			String newPwd = up.getFieldItem(tags.TAG_NEWPAYPWD,"新支付密码").getFieldValue();
            //密码未自动解锁且错误次数已达上限则返回
            if( mmAutoUnLock == 0 && usermmWrgCnt  >= mmWrgCnt ){
            	throw new MBException(1,"1027",mmWrgCnt+"次",conn);
            }
            //密码是自动解锁，且错误次数已达上限则返回错误
            else if( mmAutoUnLock == 1 && usermmWrgCnt >= mmWrgCnt ){
            	throw new MBException(1,"1028",mmWrgCnt+"次,",conn);
            }
            //比对旧密码
            else if(!Global.getUserPayPwd(oldPwd,user_id).equals(userInfo.getColValue("pay_pwd").toString())){
            	pubfunc.insertPayPwdWT(userInfo.getColValue("user_id").toString(),up.getMobileNumber());
            	// Committing here keeps the wrong-entry record even though the exception thrown
            	// next ends the request.
            	conn.commit();      //这里是一个商务逻辑事件，必须commit
            	// Counts include this failure. With a limit of 5 and 2 earlier wrong entries, the
            	// message reports 3 consecutive errors and 5-2-1 = 2 retries left.
            	throw new MBException(1,"1029","您已连续错误"+(usermmWrgCnt+1)+"次,剩余重试次数："+(mmWrgCnt-usermmWrgCnt-1)+"。",conn);
            }
            //密码输入正确，清除登记簿
        	pubfunc.clearPayPwdWT(user_id);
        	// The cleared count is committed before the new password is checked, so it stays
        	// cleared even if checkPwdIsSimple or a later step throws.
        	conn.commit();
			
            //检查新密码合法性
            pubfunc.checkPwdIsSimple(newPwd);
            //修改密码
            pubfunc.changePayPwd(user_id,Global.getUserPayPwd(newPwd,user_id));
            //修改状态第4位修改密码标志为已修改
            status = pubfunc.setCharOfString(status, 3, '1');
            //修改UserInfo表中的status标记
            pubfunc.updateUserStatus(user_id,status);
            //插入修改密码登记簿
            String[] strPara = new String[4];
            // Parameters go in the order generated key, user id, phone number, jgm. The jgm column
            // used here is separate from the reg_jgm used for the function checks.
            String pk = UuidGenerator.generate();
            strPara[0] = pk;
            strPara[1] = userInfo.getColValue("user_id").toString();
            strPara[2] = strMobile;
            strPara[3] = userInfo.getColValue("jgm").toString();
            stkdb.insertPayPwdRec(strPara);
                   
			//返回成功信息
            down.setRespCode(0);
			RecordItem item = new RecordItem();
			FieldItem fitem=new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("支付密码修改成功!");
			
			item.addFiledItem(fitem);	
			down.addRecordItem(item);		
			
			//返回正常
			return 0;

		}catch(MBException ex){
			
			// Records are cleared first so the failure message is the only record returned.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			
			RecordItem item = new RecordItem();
			FieldItem fitem=new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("支付密码修改失败"+ex.getRespMsg());
			
			item.addFiledItem(fitem);
			down.addRecordItem(item);	
			LogUtil.log(ex, ex.getMessage(), "err");
			
		}catch(Exception e){
			
			//系统级错误，返回预先定义的系统错误码
			
			down.clearAllRecordItems();
			// Unexpected exceptions return code 9 with the text stored for error 9001, not the
			// exception's own message.
			down.setRespCode(9);
	
			RecordItem item = new RecordItem();
			FieldItem fitem=new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("支付密码修改失败"+ge.getErrMsgByCode("9001"));
			
			item.addFiledItem(fitem);
			down.addRecordItem(item);			
			LogUtil.log(e, e.getMessage(), "err");
		}

		//异常返回
		return -1;
	}

	/**
	 * Loads system configuration, runs execute once with two field items and commits through
	 * stk.commit. It prints the return value and response code, then each returned field.
	 */
	public static void main(String[] args){
		System.out.println("开始测试stk1200");
		SystemConfigUtil.LoadSystemConfig();
		DownMsg down =new DownMsg();
		upMsg up = new upMsg(); 

		up.setMobileNumber("13900000000");
		up.setMobileType(1);
		up.setTranCode("1200");
		
		FieldItem fitem1=new FieldItem();
		fitem1.setFieldTag(2);
		fitem1.setFieldValue("123451");
		up.addFiledItem(fitem1);
		
		FieldItem fitem2=new FieldItem();
		fitem2.setFieldTag(3);
		fitem2.setFieldValue("123456");
		up.addFiledItem(fitem2);
		
		stk1200 stk =new stk1200();
		int resCode =stk.execute(up, down);
		System.out.println("System back=["+resCode+"]");
		System.out.println("respcode=["+down.getRespCode()+"]");
		System.out.println("MOBILE=["+down.getMobileNumber()+"]");

		System.out.println("信息条数=["+down.getRecordItemsCount()+"]");
		try {
			stk.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Vector vc = down.getRecordItems();

		for(int i =0;i < vc.size();i++){
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();

			for(int ix=0;ix < vcx.size();ix++){
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>["+fi.getFieldTag()+"]");
				System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
				System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");
			}

		}
		System.out.println("结束测试stk1200");
	}

}
