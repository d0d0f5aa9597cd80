/*
 * Handles request 981800, which cancels a mobile-banking user. It checks the request code and
 * loads the user row for the card number through the db helper. It then asks GlobalMT to push a
 * card logout to the client, rewrites the user's status string and deletes the user's card
 * records. Any step that reports false throws MBException, and the catch turns it into the
 * response code and message with a return of -1; success returns 0 with the success code.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt981800db;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

/**
 * @Description:
 * <p>注销用户</p>
 * 页面交易号 981800
 */
public class ywqt981800 extends iywqtface{

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		ywqt981800db db = new ywqt981800db(conn);
		
		HashMap hm_user = new HashMap();
		try{
			String _jym = up.getValueByKey("_jym","交易码");
			if(!_jym.equals("981800"))
			    throw new MBException(errNum,"上传交易码["+_jym+"]与本交易981800不匹配!");
						
			String mbs_num = up.getValueByKey("mbs_num","手机银行卡号");
			
			// The returned map must hold user_id and status; user_id is read before the status
			// check and reused for the update and delete calls.
			hm_user = db.getUserInfo(mbs_num);
			String user_id = hm_user.get("user_id").toString();
			//发送客户端的用户卡片注销
			GlobalMT GMT = new GlobalMT(conn);
			boolean flag = GMT.sendCardLogout(mbs_num,"",user_id);
			if(!flag)
				throw new MBException(errNum,"发送用户卡片注销失败!");
			//修改用户状态
			String status = hm_user.get("status").toString();
			if(status == null || status.equals(""))
				throw new MBException(errNum,"获取用户状态失败,无此手机银行卡号["+mbs_num+"]");
			// The status is a string of single-character flags split into a 16-slot array; slot 6
			// is set to "1" and slot 2 to "0", then all slots are joined back, so
			// "0010000000000000" becomes "0000001000000000".
			String[] stat = new String[16];
			for(int i =0;i<status.length();i++){
				stat[i] = status.substring(i,i+1);
			}
			stat[6] = "1";
			stat[2] = "0";
			status = "";
			for(int i =0;i<stat.length;i++){
				status = status.concat(stat[i]);
			}
			flag = db.updateUserStatus(hm_user.get("user_id").toString(),status);
			if(!flag)
				throw new MBException(errNum,"更新用户状态失败!");			
			//删除用户卡片流水信息
			flag = db.deleteUserCount(hm_user.get("user_id").toString());
			if(!flag)
				throw new MBException(errNum,"删除用户卡片流水信息失败!");

			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
		} catch (MBException e) {
			// MBException carries its own code and message; any other exception maps to the
			// generic failure code with the exception text.
			LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
	        down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, e.getMessage());
			return -1;
		}
		return 0;
	}

	/**
	 * Runs execute with a hand-built request and prints the response code and message.
	 */
	public static void main(String[] args) {
		ywqt981800 aa = new ywqt981800();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym", "981800");
		up.setValue("mb_num", "*");//账号
		up.setValue("mb_type", "1");//类型
		aa.execute(up, down);
	System.out.println(down.getValueByKey("RespCode")+"======="+down.getValueByKey("RespMsg"));
	}
}
