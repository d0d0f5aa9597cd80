/*
 * Resets a user's payment password to a value the counter sends encrypted, records the change and
 * notifies the user by SMS. execute decrypts the PIN with SoftHsmAPI, using the ZPK system
 * parameter, then loads the user. It rejects users flagged at status position 11, then runs the
 * transaction-code, rights, service-range, simple-password and status checks. Next it clears
 * status position 3 and derives the stored password with Global.getUserPayPwd. It inserts a change
 * record, calls clearPwdWT, updates the user row and commits before sending the SMS.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.SoftHsmAPI;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990700db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;

public class ywqt990700 extends iywqtface {
    @Override
    public int execute(ywqtUpMsg up, ywqtDownMsg down) {
	
		int iRet = -1;
		String JYM="990700";
		ywqt990700db db = new ywqt990700db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);		
		GlobalErr ge = new GlobalErr(conn);
		
	    boolean flag = false;
	    HashMap hm_rec = new HashMap();
	    String user_id = "";
		CustomRow userInfo = null;	    
		
		try {
			String _jym = up.getValueByKey("_jym","交易码");
			user_id = up.getValueByKey("UserId","客户ID");
			String gyh = up.getValueByKey("gyh","柜员号");
			String _jgm = up.getValueByKey("_jgm","机构码");
			// Arrives as an encrypted PIN block and is usable only after UnionDecryptPin below.
			String sPassWord = up.getValueByKey("PassWord","支付密码");
			//解密密码
			Global g = new Global(conn);
			up.getValueByKey("PassWord","支付密码");
			String ZPK2 = g.getSysParaByString("ZPK").trim();
			// The decryption is always given this fixed account number, never the user's own.
			String accNo = "000000000000";
			SoftHsmAPI api = new SoftHsmAPI();			
			sPassWord = api.UnionDecryptPin(ZPK2, sPassWord, accNo);
          
			userInfo = pubfunc.getUserInfo(user_id);
			String status = userInfo.getColValue("status").toString();//锁定状态
			String mb_num = userInfo.getColValue("mb_num").toString();
			String mb_type = userInfo.getColValue("mb_type").toString();			
			String sRegJgm = userInfo.getColValue("reg_jgm").toString();
			
			// 判断是否是e盾用户
			String userType = status.substring(11, 12);
			if ("1".equals(userType)){
				throw new MBException(1,"星河e盾用户无法使用此功能!");
			} else {
				// The transaction code is checked only after the decryption and the user lookup.
				pubfunc.checkJYM(_jym, JYM);
				// 检查交易权限
				pubfunc.checkTranRights(sRegJgm, _jgm);
				//检查注册和维护机构是否为服务范围交易
				pubfunc.checkUserInfoDAC(user_id);
				// Runs on the decrypted plain text, before getUserPayPwd replaces it with the
				// stored form.
				pubfunc.checkPwdIsSimple(sPassWord);
				String sqgy = "";
				// 检查用户是否可以解挂失签退等
				pubfunc.checkStatus2(status);
				// 锁定状态第四位0
				status = pubfunc.setCharOfString(status, 3, '0');
				sPassWord = Global.getUserPayPwd(sPassWord, user_id);
				String pk1 = "";
				pk1 = UuidGenerator.generate();
				hm_rec.put("pk1", pk1);
				hm_rec.put("user_id", user_id);
				hm_rec.put("mb_num", mb_num);
				// pwd_type is 2 here and 1 in ywqt990800, while both use oper_type 2.
				hm_rec.put("pwd_type", "2");
				hm_rec.put("oper_type", "2");
				hm_rec.put("oper_date", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd"));
				hm_rec.put("oper_time", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss"));
				hm_rec.put("oper_jgm", _jgm);
				hm_rec.put("oper_gy1", gyh);
				// sqgy is always empty, so the second operator field is stored blank.
				hm_rec.put("oper_gy2", sqgy);
				db.insertFpwdChgRec(hm_rec);
				hm_rec = null;
				// Runs before updateUserInfo and, like the record insert, becomes permanent only
				// at the commit below.
				db.clearPwdWT(user_id);
				db.updateUserInfo(sPassWord, status, user_id);
				String msg = SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name").trim() + "提醒您:您的手机银行卡支付密码重置成功!";
				// 支付密码重置成功，提交后发送短信通知
				commit();
	    	    // mb_type must parse as an integer; otherwise a NumberFormatException, raised
	    	    // after the commit, ends in code 9001.
	    	    flag = g.SendNoteByControl(mb_num, Integer.parseInt(mb_type), msg, 0);
	    	    if (!flag){
	    	    	throw new MBException(1, "2052", mb_num, conn);// 通讯失败
	    	    }
				/**
				 * 输出信息
				 */
				down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
	            down.setValue(ywqtCommand.RespMsg, "交易成功!");
			}
			iRet = 0;
		}catch (MBException e) {
			LogUtil.log(e , e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, new StringBuilder().append(e.getRespCode()).toString());
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
		} catch (Exception e) {
			LogUtil.log(e , e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			
		}
		return iRet;
    }
       
    /**
     * Runs one reset with auto-commit off and commits or rolls back according to the result.
     */
    public static void main(String[] args) throws SQLException {    	

    	ywqt990700 test = new ywqt990700();  
    	ywqtDownMsg down = new ywqtDownMsg();
	    ywqtUpMsg up = new ywqtUpMsg();
	    test.conn.setAutoCommit(false);	
	    up.setValue("_jym", "990700");
	    up.setValue("gyh", "0123");
	    up.setValue("_jgm", "32042101");
	    up.setValue("UserId", "2009071100000004");
	    up.setValue("PassWord", "111111");	    

	    int i = test.execute(up, down);
	    System.out.println(down.getValueByKey(ywqtCommand.RespCode));
	    System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
	    if (i == 0) {
	    	test.conn.commit();
	    } else {
	    	test.conn.rollback();
	    }
    }
}
