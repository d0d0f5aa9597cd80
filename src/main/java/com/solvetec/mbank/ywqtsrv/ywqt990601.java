/*
 * Looks up a mobile-banking user by mobile number and returns the profile plus up to two bound
 * payment accounts. execute loads the user map through ywqt990601db and rejects users for whom
 * getUserAuthByUserId returns a record. It then runs the query-rights and service-range checks and
 * folds the status string into one code. Finally it copies the account rows into the 01 and 02
 * response slots. Both catch blocks blank every response field, so a failed reply carries the same
 * keys as a successful one. execute never commits; main commits or rolls back according to its
 * return value.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990601db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ywqt990601 extends iywqtface {

	@Override
	@SuppressWarnings( { "unchecked" })
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {

		int iRet = -1;
		String JYM="990601";
		ywqt990601db db = new ywqt990601db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);		
		GlobalErr ge = new GlobalErr(conn);
		// Replaced by the map from getUserInfo; every later get(...).toString() call throws on a
		// missing value, and the generic handler reports that as code 9001.
		HashMap hm_user = new HashMap();
		List userAllAcct = new ArrayList();
		
		try {
			/**
			 * 检查入参
			 */
			String _jym = up.getValueByKey("_jym","交易码");	//交易码
			String mb_num = up.getValueByKey("MBNumber","手机号码");//手机号码
			String _jgm = up.getValueByKey("_jgm","机构码");
			pubfunc.checkJYM(_jym, JYM);
			// Looked up by mobile number, not user id; the user_id it returns drives the auth,
			// service-range and account queries.
			hm_user = db.getUserInfo(mb_num);  // 取用户表信息
			
			// 判断是否是e盾用户
			if (pubfunc.getUserAuthByUserId(hm_user.get("user_id").toString()) != null) {
				throw new MBException(1,"星河e盾用户无法使用此功能!");
			} else {
			    // 检查交易权限
				pubfunc.checkQueryRights(hm_user.get("reg_jgm").toString(), _jgm);
				// 检查是否为服务范围交易，和用户权限管理
				pubfunc.checkUserInfoDAC(hm_user.get("user_id").toString());
			}
		    // 用户状态转换：第一位非0返回3，否则第二位非0返回第二位，其余返回0
			String status = hm_user.get("status").toString();
			// For example "10..." gives "3", "02..." gives "2" and "00..." gives "0"; characters
			// after the second are never read.
			if (status.charAt(0) != '0'){
				status = "3";
			} else if (status.charAt(1) != '0'){
				status = "" + status.charAt(1) + "";
			} else {
				status = "0";
			}
			// Each element is a CustomRow whose acct_idx column selects the response slot.
			userAllAcct = db.getUserAllAcct(hm_user.get("user_id").toString());	
			
			/**
			 * 输出信息
			 */
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
            down.setValue(ywqtCommand.RespMsg, "交易成功");
            down.setValue("UserId", hm_user.get("user_id").toString());
            down.setValue("UserName", SystemUtilEncoding.getGBK(hm_user.get("user_name").toString()));
            down.setValue("UserStatus", status);
            down.setValue("IdType", hm_user.get("id_type").toString());
            down.setValue("IdNumber", hm_user.get("id_number").toString());
            
            for (int i = 0; i < userAllAcct.size(); i++) {  //循环获取每组账户信息
            	CustomRow cr = (CustomRow)userAllAcct.get(i);
            	// Rows with any other acct_idx are ignored, and a later row with the same index
            	// overwrites the slot; on success, a slot with no row is left unset.
            	if ("1".equals(cr.getColValue("acct_idx").toString())){
            		down.setValue("AcctType01", cr.getColValue("acct_type").toString());
                    down.setValue("PayAccount01", cr.getColValue("account").toString());
                    down.setValue("PayActName01", SystemUtilEncoding.getGBK(cr.getColValue("acct_name").toString()));
            	} else if ("2".equals(cr.getColValue("acct_idx").toString())){
            		down.setValue("AcctType02", cr.getColValue("acct_type").toString());
                    down.setValue("PayAccount02", cr.getColValue("account").toString());
                    down.setValue("PayActName02", SystemUtilEncoding.getGBK(cr.getColValue("acct_name").toString()));
            	}
            }
            
			iRet = 0;
		}catch (MBException e) {
			LogUtil.log(e , e.getMessage(), "err");
			// The fields below mirror the success output with empty values.
			down.setValue(ywqtCommand.RespCode, new StringBuilder().append(e.getRespCode()).toString());
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			down.setValue("UserId", "");
			down.setValue("UserName", "");
			down.setValue("UserStatus", "");
			down.setValue("IdType", "");
			down.setValue("IdNumber", "");			
			down.setValue("AcctType01", "");
			down.setValue("PayAccount01", "");
			down.setValue("PayActName01", "");
			down.setValue("AcctType02", "");
			down.setValue("PayAccount02", "");
			down.setValue("PayActName02", "");
		} catch (Exception e) {
			LogUtil.log(e , e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			down.setValue("UserId", "");
			down.setValue("UserName", "");
			down.setValue("UserStatus", "");
			down.setValue("IdType", "");
			down.setValue("IdNumber", "");			
			down.setValue("AcctType01", "");
			down.setValue("PayAccount01", "");
			down.setValue("PayActName01", "");
			down.setValue("AcctType02", "");
			down.setValue("PayAccount02", "");
			down.setValue("PayActName02", "");
		} 
		return iRet;
    }

	/**
	 * Queries one mobile number and prints the code, the message and the whole response.
	 */
	public static void main(String[] args) throws SQLException {
		ywqt990601 test = new ywqt990601();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		test.conn.setAutoCommit(false);
		up.setValue("_jym", "990601");
		up.setValue("gyh", "0001");
		up.setValue("MBNumber", "13800000000");
		up.setValue("_jgm", "32042101");
		int i = test.execute(up, down);
		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
		System.out.println(down.toString());
		if (i == 0) {
			test.conn.commit();
		} else {
			test.conn.rollback();
		}
	}
	
}
