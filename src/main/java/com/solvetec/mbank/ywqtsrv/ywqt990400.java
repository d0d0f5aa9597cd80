/*
 * Binds a new 8-character SIM number to a user, for OperType 0 or for OperType 1, which is a
 * replacement after a loss. The user row is loaded, then the transaction code, branch rights and
 * user access are checked. The new number must be 8 characters, differ from the current one and
 * pass db.checkMbs_num, and the status must not start with '1'. Type 1 also needs a loss branch
 * equal to the teller's, and a true result from checkLostDays. It then updates the loss records
 * and clears status index 1. Both types then clear status indexes 2 and 6, save the number and
 * status, update the supplementary info, write a record and reset the user's counters.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990400db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;

/**
 *@ClassName:ywqt990400
 *@Description:补卡
 */
public class ywqt990400 extends iywqtface{
	
	/**
	 *@Title:execute
	 *@Description:交易执行方法 
	 *@param up
	 *@param down
	 *@return int
	*/

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		String JYM = "990400";
		ywqt990400db db = new ywqt990400db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		boolean flag = false;//判断补卡天数
		CustomRow userInfo = null;
		try {
			String _jym = up.getValueByKey("_jym","交易码");
			String user_id = up.getValueByKey("UserId", "用户ID");
			String operType = up.getValueByKey("OperType","操作类型");
			String mbs_num = up.getValueByKey("SIMNumber","手机银行卡号");
			String gyh = up.getValueByKey("gyh","柜员号");
			//柜员所在机构号
			String _jgm = up.getValueByKey("_jgm","机构码");
			// The user row is read before the transaction code is checked, so a failed lookup is
			// reported even for a wrong code.
			userInfo = pubfunc.getUserInfo(user_id);
			
			String mb_num = userInfo.getColValue("mb_num").toString();
			String status = userInfo.getColValue("status").toString();
			String user_old_mbs = userInfo.getColValue("mbs_num").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();
			
			//校验交易码			
			pubfunc.checkJYM(_jym, JYM);
			//查询机构号与柜员所在机构号
			pubfunc.checkTranRights(reg_jgm,_jgm);
			pubfunc.checkUserInfoDAC(user_id);
			//卡号校验
			if (mbs_num.length() != 8) {
				 throw new MBException(1,"2005",mbs_num,conn);
			}
			if (mbs_num.equals(user_old_mbs)) {
				// Reusing the number already bound to the user is rejected with 2037.
				throw new MBException(6,"2037",mbs_num,conn);
			}
			db.checkMbs_num(mbs_num);
			//检查用户状态
			if (status.charAt(0) == '1') {
				throw new MBException(1,"2022","",conn);
			}
			
			if ("0".equals(operType)) {
				//复卡校验
				if (status.charAt(1) != '0') {
					throw new MBException(1,"2040","",conn);
				}
			} else if ("1".equals(operType)) {
				//换卡校验
				if (status.charAt(1) != '2') {
					throw new MBException(1,"2041","",conn);
				}
				String lostJgm =db.getUserLostJgm(user_id);
				// A null or empty loss branch means no usable loss entry, which gives error 2030.
				if (lostJgm == null || lostJgm.equals("")) {
					throw new MBException(1,"2030","",conn);
				}
				//只能在挂失机构换卡
				if (!_jgm.equals(lostJgm)) {
					throw new MBException(1,"2042",lostJgm,conn);
				}
				//检查用户补卡期限
				flag = db.checkLostDays(user_id);
				Global g = new Global(conn);
				if (!flag) {
					// The error text appends the LostLimitDays parameter to a fixed suffix.
					throw new MBException(1,"2043",g.getSysParaByString("LostLimitDays")+"天,不能补卡",conn);
				}
				//更新挂失表的用户信息
				db.updateUserLostInfo(user_id,_jgm,gyh);
				//更新挂失信息
				db.updateUserInfoLostStatus(user_id);
				//如果为换卡，则重置用户状态第2位
				if ("1".equals(operType)) {
					// Inside this branch operType is always "1", so every replacement clears index
					// 1 to '0'.
					status = pubfunc.setCharOfString(status, 1, '0');
				}
			} else {
				throw new MBException(1,"2045","",conn);
			}
			//更新用户状态
			status = pubfunc.setCharOfString(status, 2, '0');
			status = pubfunc.setCharOfString(status, 6, '0');
			db.updateUserInfo(user_id, mbs_num, status);
			// Charge and Deposit are read only after the user row is written, and are passed on
			// with operType.
			String sCharge=up.getValueByKey("Charge","手续费");
			String sDeposit=up.getValueByKey("Deposit","押金");
			//更新用户补充信息
			db.updateUserInfoBc(operType,user_id,sCharge,sDeposit);
			
			String dbOperType = "";
			// Mapping: type 0→"6" and type 1→"3". Other types were rejected earlier with 2045.
			if (operType.equals("0")) {
				dbOperType = "6";
			} else if (operType.equals("1")) {
				dbOperType = "3";
			}
			HashMap hm_user = new HashMap();
			String pk1 = UuidGenerator.generate();
			hm_user.put("pk1", pk1);
			hm_user.put("user_id", user_id);
			hm_user.put("mb_num", mb_num);
			hm_user.put("old_mbs_num", user_old_mbs);
			hm_user.put("new_mbs_num", mbs_num);
			hm_user.put("oper_type", dbOperType);
			hm_user.put("oper_date", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd"));
			hm_user.put("oper_time", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss"));
			hm_user.put("oper_jgm", _jgm);
			hm_user.put("status", "0");
			hm_user.put("oper_gy1", gyh);
			hm_user.put("oper_gy2", "");
			//写流水表
			db.insertLost(hm_user);
			// The counter reset is the final write. A failure there still returns -1 after the
			// earlier writes were issued.
			hm_user = null;
			//清零用户锁定信息
			db.resetUserCounter(user_id);
			
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg,"交易成功");			
		} catch (MBException e) {
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,String.valueOf(e.getRespCode()));
			down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg,ge.getErrMsgByCode("9001"));
			return -1;
		}
		return 0;	
	}
	
	public static void main(String args[]) throws SQLException {
		ywqt990400 test = new ywqt990400();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym","990400");
		up.setValue("gyh","0123");
		up.setValue("_jgm","0117");
		up.setValue("UserId","2009052700000004");
		up.setValue("OperType","1");
		up.setValue("SIMNumber","81111112");
		up.setValue("Charge","5");
		up.setValue("Deposit","100");
		// Turns off auto-commit on the inherited conn and commits afterwards, so this run's writes
		// land together. The commit runs even when execute returns -1.
		test.conn.setAutoCommit(false);
		test.execute(up,down);
		test.conn.commit();

		System.out.println(down.getValueByKey("RespCode")+"==="+down.getValueByKey("RespMsg"));
	}
}
