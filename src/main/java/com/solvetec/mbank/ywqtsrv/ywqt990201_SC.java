/*
 * Looks up a user by mobile number and returns the user's profile plus supplementary fields. The
 * request gives the transaction code, the number and the teller's branch. The code checks the
 * transaction code, branch rights and user-level access, rejects a status of exactly "3", loads
 * the supplementary row and copies both sources into the response. An MBException returns its own
 * code and message, and any other exception returns the fail code with the message for "9001".
 * Both failure paths blank every data field and return -1, and success returns 0.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990201db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

/**
 *@ClassName:ywqt990201_SC
 *@Description:按手机号查询用户信息及补充信息
 */
public class ywqt990201_SC extends iywqtface{
	
	/**
	 *@Title:execute
	 *@Description:交易响应执行主体方法
	 *@param up
	 *@param down
	 *@return int
	*/

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		String JYM = "990201";
		HashMap hm_userInfo = new HashMap();
		ywqt990201db db = new ywqt990201db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		try {
			String _jym = up.getValueByKey("_jym","交易码");
			String mb_num = up.getValueByKey("MBNumber","手机号");
			String _jgm = up.getValueByKey("_jgm","柜员所在机构码");
			//校验交易码
			pubfunc.checkJYM(_jym,JYM);
			//获取用户信息
			hm_userInfo = db.getUserInfo(mb_num);
			// The status is kept as text because it is used twice: the whole string is compared to
			// "3", and one character is later read from it. A missing map key makes toString
			// throw, which lands in the generic branch.
			String sUserStatus = hm_userInfo.get("userStatus").toString();
			//查询用户信息机构号与柜员所在机构是否属于同一行
			pubfunc.checkQueryRights(hm_userInfo.get("reg_jgm").toString(),_jgm);
			pubfunc.checkUserInfoDAC(hm_userInfo.get("user_id").toString());
			//用户状态是否注销
			if(sUserStatus.equals("3")){
				// Only a status that equals "3" as a whole string is rejected here, with error
				// 2022 and the mobile number as its parameter.
				throw new MBException(1,"2022",mb_num,conn);
			}
			//获取用户补充信息
			CustomRow crUserBc = db.getUserInfoBc(hm_userInfo.get("user_id").toString());
			// The success code is set before the remaining fields. If a later line throws, the
			// catch overwrites it with a failure code.
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg,"交易成功");
			down.setValue("UserId",hm_userInfo.get("user_id").toString());
			// Only the name and the address pass through SystemUtilEncoding.getGBK. The other
			// profile fields are copied as their toString values.
			down.setValue("UserName",SystemUtilEncoding.getGBK(hm_userInfo.get("user_name").toString()));
			down.setValue("UserStatus",hm_userInfo.get("userStatus").toString());
			down.setValue("IdType",hm_userInfo.get("idType").toString());
			down.setValue("IdNumber",hm_userInfo.get("idNumber").toString());
			down.setValue("MBType",hm_userInfo.get("mb_type").toString());
			down.setValue("SIMNumber",hm_userInfo.get("mbs_num").toString());
			down.setValue("Address",SystemUtilEncoding.getGBK(hm_userInfo.get("address").toString()));
			down.setValue("Emp",hm_userInfo.get("emp").toString());
			down.setValue("PayKind",hm_userInfo.get("payKind").toString());
			// Discount, CardNumber (from column cor_userid), Khjl and Deposit come from the
			// supplementary row, and the rest come from the user map.
			down.setValue("Discount",crUserBc.getColValue("discount").toString());
			down.setValue("RegJgm",hm_userInfo.get("reg_jgm").toString());
			down.setValue("CardType",hm_userInfo.get("CardType").toString());
			down.setValue("CardNumber",crUserBc.getColValue("cor_userid").toString());
			down.setValue("Khjl",crUserBc.getColValue("khjl").toString());
			down.setValue("Deposit",crUserBc.getColValue("deposit").toString());
			//获取用户屏蔽类型（状态第12位）
			String userType = sUserStatus.substring(11,12);
			if("1".equals(userType)){
				down.setValue("UserShieldType","1");
			}else{
				down.setValue("UserShieldType","2");
			}
		} catch (MBException e) {
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,String.valueOf(e.getRespCode()));
			down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
			// Every data key is blanked so that a failed response carries the same field set as a
			// successful one.
			down.setValue("UserId","");
			down.setValue("UserName","");
			down.setValue("UserStatus","");
			down.setValue("IdType","");
			down.setValue("IdNumber","");
			down.setValue("MBType","");
			down.setValue("SIMNumber","");
			down.setValue("Address","");
			down.setValue("Emp","");
			down.setValue("PayKind","");
			down.setValue("Discount","");
			down.setValue("RegJgm","");
			down.setValue("CardType","");
			down.setValue("CardNumber","");
			down.setValue("Khjl","");
			down.setValue("Deposit","");
			down.setValue("UserShieldType","");
			return -1;
		} catch (Exception e) {
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_fail);
			// Unexpected errors all answer with the message stored for code 9001, whatever the
			// cause.
			down.setValue(ywqtCommand.RespMsg,ge.getErrMsgByCode("9001"));
			down.setValue("UserId","");
			down.setValue("UserName","");
			down.setValue("UserStatus","");
			down.setValue("IdType","");
			down.setValue("IdNumber","");
			down.setValue("MBType","");
			down.setValue("SIMNumber","");
			down.setValue("Address","");
			down.setValue("Emp","");
			down.setValue("PayKind","");
			down.setValue("Discount","");
			down.setValue("RegJgm","");
			down.setValue("CardType","");
			down.setValue("CardNumber","");
			down.setValue("Khjl","");
			down.setValue("Deposit","");
			down.setValue("UserShieldType","");
			return -1;
		}
		return 0;
	}
	
	public static void main(String[] args){
		// Runs execute once on a hand-built request and prints the full response message.
		ywqt990201_SC test = new ywqt990201_SC();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym","990201");
		up.setValue("gyh","0000");
		up.setValue("MBNumber","13800000000");
		up.setValue("_jgm","32042101");
		test.execute(up, down);
		System.out.println(down.toString());
	}

}
