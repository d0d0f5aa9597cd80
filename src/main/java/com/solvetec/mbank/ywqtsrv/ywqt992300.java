/*
 * Answers a query for the non-counter functions a mobile-banking user has enabled. execute reads
 * user ID, phone number, function code and branch code from the request, fills in whichever of
 * user ID or phone number is missing from the other, and rejects a phone number that differs from
 * the stored one. It then loads the user's function rows and a count from ywqt992300db, copies
 * four columns per row into the LIST vector and sets a success code. An MBException puts its own
 * code and message in the reply, any other exception the generic failure message, and both return
 * -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt992300db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * @notice非柜面功能开通查询
 */
public class ywqt992300 extends iywqtface {

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		final String JYM = "992300";// 交易码	
		// db, pubfunc and ge are all built on the inherited conn, so every lookup runs on the
		// caller's connection and transaction.
		ywqt992300db db = new ywqt992300db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		
		CustomRow userInfo = null;

		
		try {

			//交易码
			String _jym = (String) up.getValueByKey("_jym", "交易码");
			//用户ID
			String userId = (String) up.getValueByKey("UserId");   
			//用户手机号码
			String mbNumber = (String) up.getValueByKey("MBNumber"); 
			//功能代码
			String FuncCode = (String) up.getValueByKey("FuncCode");
			//操作员号
			up.getValueByKey("gyh", "柜员号");
			//机构码
			String jgm = (String) up.getValueByKey("_jgm", "机构码 ");
			
			// 交易码检查
			pubfunc.checkJYM(_jym, JYM);
			
			
			//若用户ID为空，通过mbNumber查询用户ID
			if(userId ==null || userId.equals("")){
				//获取用户，判断是否存在 
				 userInfo = db.getUserInfo(mbNumber);
				// With no user ID the phone number must locate the user; a null column value here
				// throws from toString and lands in the generic failure branch.
				userId = userInfo.getColValue("user_id").toString();
			}
			
			//判断mb_number和user_id是否一致
			if ((mbNumber == null || mbNumber.equals(""))){
				//获取用户，判断是否存在 
				userInfo = db.getUserInfoById(userId);
				mbNumber =  userInfo.getColValue("mb_num").toString();
			}else {
				//获取用户，判断是否存在 
				userInfo = db.getUserInfoById(userId);
				// When both values are present the user is still reloaded by ID and the stored
				// number compared exactly, so a request pairing an ID with a different number is
				// rejected.
				String sqlMobie =  userInfo.getColValue("mb_num").toString();
				if((mbNumber == null || mbNumber.equals("")) || (mbNumber.equals(sqlMobie))){
					//ok
				}else {
					throw new MBException(1, "2085", "", conn);
				}
			}
			
			// 功能代码
			if (FuncCode == null || FuncCode.equals("") ) {
				// An absent function code is normalised to the empty string before it reaches the
				// query.
				FuncCode = "";
			}

			//查询功能开通信息
			List funcCtls = db.getFuncCtls(userId, mbNumber, FuncCode,jgm);
			// Only a null list is reported as an error; an empty list passes and yields an empty
			// LIST.
			if (funcCtls == null) {
				throw new MBException(1, "2086", mbNumber, conn);
			}
			
			//获取开通功能数
			int funNum = db.getFuncTypeCnt(jgm, 1, userId);
			
			Vector vectorDown = new Vector();
			subNode snDown;
			for (int i = 0; i < funcCtls.size(); i++) {
				CustomRow cr = (CustomRow) funcCtls.get(i);
				snDown = new subNode();
				snDown.setString("FuncCode", cr.getColValue("tran_code")
						.toString());
				snDown.setString("FuncStatus", cr.getColValue("status")
						.toString());
				snDown.setString("FuncTranLimit", cr.getColValue("tran_limit")
						.toString());
				snDown.setString("FuncDayLimit", cr.getColValue("day_limit")
						.toString());
				vectorDown.add(snDown);
			}


			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");// 响应信息
			// FuncNum reports one more than getFuncTypeCnt returned, e.g. a count of 3 is sent as
			// "4"; it does not depend on the number of LIST rows.
			down.setValue("FuncNum", funNum +1+"");              //功能条数
			down.setVector("LIST", vectorDown);

		} catch (MBException e) {
			LogUtil.log(e,e.getMessage(),
				"err");
			down.setValue(ywqtCommand.RespCode, e.getRespCode() + "");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e,e.getMessage(),
				"err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			return -1;
		}

		return 0;
	}

	
	/**
	 * 测试
	 * 
	 * @param args
	 * @throws SQLException
	 */
	public static void main(String[] args) throws SQLException {

		ywqt992300 test = new ywqt992300();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		// Test harness: auto-commit is turned off so the result of execute decides whether the
		// work is committed (return 0) or rolled back.
		test.conn.setAutoCommit(false);

		up.setValue("_jym", "992300");
		up.setValue("UserId", "2011060300000006");
		up.setValue("MBNumber", "13800000001");
		up.setValue("FuncCode", "");
		up.setValue("gyh", "0000");
		up.setValue("_jgm", "320223999");
		
		int i = test.execute(up, down);// 执行交易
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
