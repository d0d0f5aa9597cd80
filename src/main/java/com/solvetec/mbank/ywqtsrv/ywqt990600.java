/*
 * Binds one or two payment accounts to an existing mobile-banking user and commits the change.
 * execute reads the request from ywqtUpMsg and loads the user row through ywqtPubFunc. It runs the
 * permission and status checks, writes account slot 1 and optionally slot 2 through ywqt990600db,
 * then calls GlobalMT.sendUpdateMT. Every failure becomes a response code and message on
 * ywqtDownMsg, and execute returns 0 only after its own commit succeeds. main drives one request
 * against the inherited conn with auto-commit off.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990600db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;

public class ywqt990600 extends iywqtface {
    @Override
    public int execute(ywqtUpMsg up, ywqtDownMsg down) {
	
		// Stays -1 unless every step through the commit completes; main uses it to choose between
		// commit and rollback.
		int iRet = -1;
		String JYM="990600";
		ywqt990600db db = new ywqt990600db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);		
		GlobalErr ge = new GlobalErr(conn);
		String user_id = "";	
		CustomRow userInfo = null;
		
		try {
			String _jym = up.getValueByKey("_jym","交易码");
			user_id = up.getValueByKey("UserId","客户号");
			String gyh = up.getValueByKey("gyh","柜员号");
			String _jgm = up.getValueByKey("_jgm","机构码");
			pubfunc.checkJYM(_jym, JYM);
			// The user row supplies the name, status, registering branch, mobile number and mobile
			// type used by every later check and write.
			userInfo = pubfunc.getUserInfo(user_id);
			String user_name = SystemUtilEncoding.getGBK(userInfo.getColValue("user_name").toString());
			String status = userInfo.getColValue("status").toString();// 状态
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();
			String mb_num = userInfo.getColValue("mb_num").toString();
			String mbType = userInfo.getColValue("mb_type").toString();
			pubfunc.checkIsPrivate(status);// 私密用户不能跨机构业务办理
			// 检查交易权限
			pubfunc.checkTranRights(reg_jgm, _jgm);
			//检查注册和维护机构是否为服务范围交易
			pubfunc.checkUserInfoDAC(user_id);
			// 检查用户是否可以解挂失签退等
			pubfunc.checkStatus2(status);
			
			String sAcctType01 =	up.getValueByKey("AcctType01", "主账户类型");          		
			String sPayAccount01 =	up.getValueByKey("PayAccount01","主账户账号");	          	             	
			String sPayActName01 = up.getValueByKey("PayActName01", "主账户户名");
			// Both names are trimmed before comparing, so "testuser " matches "testuser"; a
			// mismatch raises code 2021 before anything is written.
			if(!user_name.trim().equals(sPayActName01.trim())){
				throw new MBException(1, "2021", "", conn);// 帐户户名与用户名不一致
			}
			// The last argument is the slot index, and slot 1 is written before any slot 2 field
			// is read.
			db.doInsertOrUpdateUserAcct(mb_num,user_id,gyh,_jgm,reg_jgm,sAcctType01,sPayAccount01,sPayActName01,1);
			String sAcctType02 =	up.getValueByKey("AcctType02");
			String sPayAccount02 =	up.getValueByKey("PayAccount02");
			String sPayActName02 = up.getValueByKey("PayActName02");
			// 两个账号不能相同
			if(sPayAccount01.equals(sPayAccount02)){
				throw new MBException(1, "2049", "", conn);
			}	
			// 如果非空 判断与用户名是否一致
			if(sPayActName02!=null && !sPayActName02.equals("") && !sPayActName02.equals("未设置")){
				if(!user_name.trim().equals(sPayActName02.trim())){
					throw new MBException(1, "2021", "", conn);// 帐户户名与用户名不一致
				}
			}
			// 如果不为空
			if((sAcctType02!=null && !"".equals(sAcctType02)) 
					&& (sPayAccount02!= null && !"".equals(sPayAccount02)) 
					&& (sPayActName02!=null && !"".equals(sPayActName02))){
				db.doInsertOrUpdateUserAcct(mb_num,user_id,gyh,_jgm,reg_jgm,sAcctType02,sPayAccount02,sPayActName02,2);	
			}
			GlobalMT gm = new GlobalMT(conn);
			// A false return raises code 1011 before the commit, so the account writes are left
			// uncommitted for the caller to roll back.
			if (!gm.sendUpdateMT(1, mb_num, mbType, 0)){
			    throw new MBException(1, "1011", "", conn);
			}			
			
			/**
			 * 输出信息
			 */
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
            down.setValue(ywqtCommand.RespMsg, "交易成功");
            
            conn.commit();
			iRet = 0;
		}catch (MBException e) {
			LogUtil.log(e , e.getMessage(), "err");
			// The exception's own response code and message go to the client; nothing is rolled
			// back here.
			down.setValue(ywqtCommand.RespCode, new StringBuilder().append(e.getRespCode()).toString());
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
		} catch (Exception e) {
			LogUtil.log(e , e.getMessage(), "err");
			// Any other error, such as a null user column turned into a string, reports the fail
			// code with the text stored for code 9001.
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));						
		}
		return iRet;
    }
       
    /**
     * Runs one binding request with auto-commit off and commits or rolls back according to the
     * returned value.
     */
    public static void main(String[] args) throws SQLException {    	

    	ywqt990600 test = new ywqt990600();  
    	ywqtDownMsg down = new ywqtDownMsg();
	    ywqtUpMsg up = new ywqtUpMsg();
	    test.conn.setAutoCommit(false);	
	    up.setValue("_jym", "990600");  
	    up.setValue("gyh", "0001");
	    up.setValue("_jgm", "320122001");
	    up.setValue("UserId", "2011090900000004");
	    up.setValue("AcctType01", "0");
	    up.setValue("PayAccount01", "3211030301990000000050");
	    up.setValue("PayActName01","testuser");
	    up.setValue("AcctType02","");
	    up.setValue("PayAccount02","");
	    up.setValue("PayActName02","");
	    int i = test.execute(up, down);
	    System.out.println(down.toString());
	    if (i == 0) {
	    	test.conn.commit();
	    } else {
	    	test.conn.rollback();
	    }
    }


}
