/*
 * Handles transaction 980300, the 口挂 operation: it sets position 1 of a user's status string to 1
 * and registers a record of the operation. execute reads the user record first, then passes the
 * transaction code, user id, the operator's 机构码 against the user's reg_jgm, and the user info to
 * ywqtPubFunc checks. doCheckStatus splits the status into single characters and rejects users
 * already 解约 or already 口挂. The rebuilt status is saved, then a record keyed by a new UUID is
 * inserted; any exception ends in a -1 return with the failure fields set.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt980300db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

/**
功 能 号：980300
功能说明：用户口挂
 */
public class ywqt980300 extends iywqtface{

	public ywqt980300() {
	}


	public int execute(ywqtUpMsg vUpMsg, ywqtDownMsg vDownMsg) {
			
		// 新建数据库操作对象
		ywqt980300db db = new ywqt980300db(conn);
		
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		
			
		// 定义变量
		String  _jym;	// 交易码
		String  user_id;
		String  gyh;
		String  _jgm;
		boolean flag = false;
		try {
			// 取出上报值
			_jym = vUpMsg.getValueByKey("_jym", "交易码");
			user_id = vUpMsg.getValueByKey("UserId", "用户号");
			gyh = vUpMsg.getValueByKey("gyh");
			_jgm = vUpMsg.getValueByKey("_jgm", "机构码");
			
			// Fetched before checkJYM, so a failure in this lookup is reported even when the
			// transaction code is wrong; the map also supplies reg_jgm, status, mb_num and mbs_num
			// below.
			HashMap hm_userInfo = db.getUserInfo(user_id);  // 用户信息
			pubfunc.checkJYM(_jym, "980300");
			pubfunc.checkUserId(user_id);
			
			// If the map has no reg_jgm or status entry, toString on null throws
			// NullPointerException and the generic failure path runs.
			pubfunc.checkTranRights(hm_userInfo.get("reg_jgm").toString(), _jgm);	// 检查交易权限
			pubfunc.checkUserInfoDAC(user_id);	
			
			String userStatus = hm_userInfo.get("status").toString(); // 查询用户状态
		
			// Passing operCode 1 makes doCheckStatus refuse a user whose position 1 is already 1.
			String [] stats = doCheckStatus(user_id, "1", userStatus);
	        // Marks the user 口挂, e.g. 0000000000000000 becomes 0100000000000000 after the join
	        // below.
	        stats[1] = "1";
			userStatus = ""; 
			// stats always has 16 slots; a status shorter than 16 characters leaves null slots and
			// concat(null) throws NullPointerException, so the status must hold exactly 16
			// characters.
			for (int i = 0; i < stats.length; i++) {
				userStatus = userStatus.concat(stats[i]);
			}
			
			// A false result aborts before the record insert, so no record is registered when the
			// status row was not updated.
			flag = db.updateUserStats(user_id, userStatus);	//更改用户状态
			if (!flag) {
				 throw new MBException(errNum, "交易失败,更新用户状态错误!");
			}
			
			String operType = "1";
			String oper_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd"); 
			String oper_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
			String pk1 = UuidGenerator.generate(); //记录主键
			HashMap hm_user = new HashMap(); 
			hm_user.put("pk1", pk1);
			hm_user.put("user_id", user_id);
			hm_user.put("mb_num", hm_userInfo.get("mb_num"));
			// Holds mbs_num as read before the status update.
			hm_user.put("old_mbs_num", hm_userInfo.get("mbs_num"));
			hm_user.put("oper_type", operType);
			hm_user.put("oper_date", oper_date);
			hm_user.put("oper_time", oper_time);
			hm_user.put("oper_jgm", _jgm);
			hm_user.put("status", "0");
			hm_user.put("oper_gy1", gyh);
			hm_user.put("oper_gy2", "");
			
			// 登记挂失记录表
			db.insertFrptLostRec(hm_user);
			hm_user = null;
			
			// 设置下传值
			vDownMsg.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			vDownMsg.setValue(ywqtCommand.RespMsg, "交易成功");
			
			// 成功返回
			return 0;
		} catch (MBException excp) {
			// 记录错误日志
			LogUtil.log(excp, excp.getMessage(), "err");
			// 设置下传域
			vDownMsg.setValue(ywqtCommand.RespCode, excp.getRespCode()+"");
			vDownMsg.setValue(ywqtCommand.RespMsg, excp.getRespMsg());
			// 失败返回
			return -1;
		} catch (Exception exp) {
			// 记录错误日志
			LogUtil.log(exp, exp.getMessage(), "err");
			// 设置下传域
			vDownMsg.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			vDownMsg.setValue(ywqtCommand.RespMsg, exp.getMessage());
			// 失败返回
			return -1;
		}
	}
	
	/**********************************************
	 *  功	  能:  检查用户状态是否允许口挂
	 ********************************************/
	private String[] doCheckStatus(String user_id, String operCode, String userStatus) throws MBException{
    	  
    	// Splits userStatus into one-character strings at positions 0 to 15; a status longer than
    	// 16 characters throws ArrayIndexOutOfBoundsException, and an empty one leaves stats[0]
    	// null so the equals call throws NullPointerException.
    	String[] stats = new String[16];
		for (int i=0; i<userStatus.length(); i++){
    		stats[i] = userStatus.substring(i, i+1);
    	}    	
    	// 状态位0为1表示已解约
    	if (stats[0].equals("1")) {
    		throw new MBException(errNum, "该客户[" + user_id + "]已解约");
    	}
    	
    	// 状态位1为1表示已口挂
    	if( stats[1].equals("1") && operCode.equals("1") ) {
    		throw new MBException(errNum, "该客户[" + user_id + "]已口挂!,不能重复口挂");
    	} 
    	
    	// Returns the array itself so execute can change one position and rejoin it.
    	return stats;
	}
	
	public static void main(String[] args) {

		ywqt980300 test = new ywqt980300();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym","980300");
		up.setValue("gyh","0000");
		up.setValue("_jgm","0117");
		
		up.setValue("UserId", "2009061700000007");
		up.setValue("OperCode", "1");
		test.execute(up,down);		
		System.out.println(down.getValueByKey(ywqtCommand.RespCode) + "===" + down.getValueByKey(ywqtCommand.RespMsg));
	}
	
}
