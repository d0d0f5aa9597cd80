/*
 * Binds or unbinds an external transaction authentication channel for the mobile banking user
 * found by the authentication mobile number. execute loads the user row and rejects users whose
 * STATUS flags show a loss report or a card that is not a personal card. For TRANTYPE "1" it
 * checks the request's name and ID against the signed-up record, then inserts or revives a binding
 * row through ywqt660001db. Any other type marks an existing binding as unbound. conn.commit runs
 * only when no exception is thrown; every failure is written to down with return -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt660001db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

/**
 * 
 * 外部交易认证绑定
 */
public class ywqt660001 extends iywqtface{
	
	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		// All three helpers share the inherited conn, so their inserts and updates take effect
		// together at the single commit at the end of the try.
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
    	ywqt660001db db = new ywqt660001db(conn);
	    GlobalErr ge = new GlobalErr(this.conn);
	    CustomRow cr=null;
		HashMap<String, Object> hm = new HashMap<String,Object>();
		 try{
			 
			 String mb_num = up.getValueByKey("AUTHMOBILE", "认证手机号");		//认证手机号
			 String channel_code = up.getValueByKey("TRANCHAN", "交易渠道");  //交易渠道
			 String tran_type = up.getValueByKey("TRANTYPE", "交易类型");  //交易类型1绑定2解绑
			 cr = pubfunc.getUserInfoMo(mb_num);
			 // These columns go through String.valueOf, so a null column becomes the text "null"
			 // rather than throwing; STATUS below uses toString, so a null there throws into the
			 // generic catch.
			 String user_id = String.valueOf(cr.getColValue("user_id"));
			 String id_type = String.valueOf(cr.getColValue("idcard_type"));	//证件类型
			 String id_num = String.valueOf(cr.getColValue("idcard_num"));		//证件号
			 String user_name = String.valueOf(cr.getColValue("user_name"));		//用户名
			 String user_status = cr.getColValue("STATUS").toString();				//手机号状态
			
			// STATUS is a flag string: a non-'0' at index 1 means loss-reported and at index 8
			// means not a personal card. A string shorter than 9 characters throws
			// StringIndexOutOfBoundsException, which is reported as the 9001 failure.
			if(user_status.charAt(1)!='0') throw new MBException(1,"手机银行卡处理挂失状态");
			if(user_status.charAt(8)!='0') throw new MBException(1,"外部交易认证绑定目前仅支持手机银行对私卡");
			
			// This runs before the branch, so both bind and unbind requests pass through it.
			pubfunc.checkUserInfoDAC(user_id);
			 // Only exactly "1" binds; any other TRANTYPE value, including an empty one, takes the
			 // unbind path.
			 if("1".equals(tran_type)){						//交易类型为绑定
				 // The stored value is the receiver of equals, so a missing USERNAME counts as a
				 // mismatch instead of raising a NullPointerException.
				 if(!user_name.equals(up.getValueByKey("USERNAME"))) throw new MBException(1,"请求绑定的用户名与手机银行签约不一致");
				 else{
					 if(!id_type.equals(up.getValueByKey("IDTYPE"))||!id_num.equals(up.getValueByKey("IDNUMBER"))){
						 throw new MBException(1,"请求绑定的证件类型或证件号码与手机银行签约不一致");
					 }else{
					 
						 //判断认证手机号是否绑定
						 String status = db.isBind(user_id,channel_code);
						 // isBind gives "" when there is no row, so a new row with a fresh UUID is
						 // inserted. "2" revives the existing row in place. Any other value, such
						 // as "1", writes nothing and still answers success, so repeating a bind
						 // does no harm.
						 if("".equals(status)){									//未绑定交易渠道
							hm.put("pk1", UuidGenerator.generate());			// 主键
							hm.put("user_id", user_id);							// 用户ID
							hm.put("channel_code", channel_code);				// 交易渠道
							hm.put("bind_status", tran_type);					// 绑定状态(1:绑定 2:解绑)
							hm.put("bind_date", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd"));
							hm.put("core_user_id", up.getValueByKey("COREUSERID"));
							db.insertBind(hm);
						 }
						 // The two checks exclude each other, so hm is still empty here and the
						 // existing row keeps its key.
						 if("2".equals(status)){								//已解绑
							hm.put("user_id", user_id);							// 用户ID
							hm.put("channel_code", channel_code);				// 交易渠道
							hm.put("bind_status", tran_type);					// 绑定状态(1:绑定 2:解绑)
							hm.put("bind_date", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd"));
							hm.put("core_user_id", up.getValueByKey("COREUSERID"));
							db.updateBind(hm);									//更新绑定状态
						 }
						 down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ);
						 down.setValue(ywqtCommand.RespMsg,"交易成功");
						 down.setValue("USER_ID",user_id);	
					 }
				 }
			 }else{
				 //判断认证手机号是否绑定
				 String status = db.isBind(user_id,channel_code);
				// Only status "1" can be unbound; "" and "2" both throw. bind_status stores the
				// request's TRANTYPE as sent, not a fixed "2".
				if("1".equals(status)){											//已绑定
					hm.put("channel_code", channel_code);				// 交易渠道
					hm.put("user_id", user_id);							// 用户ID
					hm.put("unbind_date", CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd"));
					hm.put("bind_status", tran_type);					// 绑定状态(1:绑定 2:解绑)
					db.updateUnBind(hm);
					down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ);
					down.setValue(ywqtCommand.RespMsg,"交易成功");
					down.setValue("USER_ID",user_id);	
				}else{
					throw new MBException(1,"认证手机号未绑定");
				}
			 }
			conn.commit();
		 }catch(MBException e){
			 // An MBException carries its own code and message; any other exception maps to
			 // RespCode_fail with the text GlobalErr holds for 9001.
			 LogUtil.log(e,e.getMessage(),"err");
			 down.setValue(ywqtCommand.RespCode, e.getRespCode() + "");
			 down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
			 return -1;
		 }catch(Exception e){
			 LogUtil.log(e,e.getMessage(),"err");
			 down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
		  	down.setValue(ywqtCommand.RespMsg,ge.getErrMsgByCode("9001"));
		 	return -1;
		 }	
		return 0;

	}

	/**
	 * Builds a sample bind request (TRANTYPE "1") and runs execute; nothing is read back from
	 * down.
	 */
	public static void main(String[] args) {
		
		 ywqtDownMsg down = new ywqtDownMsg();
		 ywqtUpMsg up = new ywqtUpMsg();
		 
		 up.setValue("JYM","660001");
		 up.setValue("AUTHMOBILE","13900000000");
		 up.setValue("USERNAME","测试用户");
		 up.setValue("COREUSERID","00000001");
		 up.setValue("TRANCHAN","1");
		 up.setValue("IDTYPE","1");
		 up.setValue("IDNUMBER","110101199001010000");
		 up.setValue("TRANTYPE","1");//1绑定  2解绑
		 ywqt660001 test = new ywqt660001();
		 test.execute(up, down);
	}

}
