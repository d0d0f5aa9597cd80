/*
 * Lists the fee-bill type rows stored for a user's branch, each with a status, for fee catch-up.
 * execute fills in whichever of user ID and phone number is missing, rejects a number that differs
 * from the stored one, and takes the branch code (jgm) from the user row rather than from the
 * request. It then calls funcFeeStatus for the user, loads the branch's bill types with
 * getFbillInfo, and returns their type number, status and name in LIST with FuncNum as the row
 * count.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt992500db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.List;
import java.util.Vector;

/**
 * @notice 手机端 查询可对这些业务进行费用补交
 */
public class ywqt992500 extends iywqtface {

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		ywqt992500db ywqtdb = new ywqt992500db(conn);
		new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
				
		try{
			//交易码
			up.getValueByKey("_jym", "交易码");
			//用户ID
			String userId = (String)up.getValueByKey("UserId");
			//用户手机号码
			String mobileNum = (String)up.getValueByKey("MBNumber");
			
			// jgm is always overwritten from the user row loaded by ID below, so the value from
			// the phone lookup is replaced.
			String jgm = "";
			CustomRow userCr;
			
			if (userId ==null || userId.equals("")){
				userCr=ywqtdb.getUserInfo(mobileNum);
				jgm = userCr.getColValue("jgm").toString();
				userId=userCr.getColValue("user_id").toString();
			}
			
			if ((mobileNum == null || mobileNum.equals(""))){
				userCr = ywqtdb.getUserInfoById(userId);
				jgm = userCr.getColValue("jgm").toString();
				mobileNum =  userCr.getColValue("mb_num").toString();
			}else{
				userCr = ywqtdb.getUserInfoById(userId);
				jgm = userCr.getColValue("jgm").toString();
				String sqlMobie =  userCr.getColValue("mb_num").toString();
				if((mobileNum == null || mobileNum.equals("")) || (mobileNum.equals(sqlMobie))){
					//ok
				}else {
					// A phone number that differs from the stored one aborts the request before
					// any fee data is read.
					throw new MBException(1, "2085", "", conn);
				}
			}
			
			
			// funcFeeStatus runs for the resolved user before the bill types are read; any
			// exception it throws ends the request with an error reply.
			ywqtdb.funcFeeStatus(userId);
			
			
			List fbillList = ywqtdb.getFbillInfo(jgm);
			
			// Null or empty is an error, so FuncNum in a successful reply is at least 1.
			if(fbillList == null || fbillList.size() == 0){
				throw new MBException(1, "2100", "", conn);
			}
			
			int funNum = fbillList.size();
					
			String billTypeNum = "";
			String status = "";
			String billTypeName = "";
			
			Vector vectorDown = new Vector();
			
			CustomRow crFbillType;
			subNode snDown;
			
			for(int i = 0; i<fbillList.size(); i++){
				crFbillType = (CustomRow)fbillList.get(i);
				billTypeNum = crFbillType.getColValue("bill_type").toString();
				status = crFbillType.getColValue("status").toString();
				// Only the bill name goes through SystemUtilEncoding.getGBK; type and status are
				// sent as read.
				billTypeName = SystemUtilEncoding.getGBK(crFbillType.getColValue("bill_name").toString());
				snDown=new subNode();
				snDown.setString("BillTypeNum",billTypeNum);
				snDown.setString("Status",status);
				snDown.setString("BillTypeName",billTypeName);
				vectorDown.add(snDown);
			}
			
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg,"交易成功!");
			down.setValue("FuncNum", funNum+"");
			down.setVector("LIST",vectorDown);
			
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
 * Test harness: sends a request with only a user ID, so the phone number is filled in from the
 * stored user row; unlike the other handlers no commit or rollback follows.
 */
public static void main(String args[]){
	ywqt992500 test = new ywqt992500();
	ywqtDownMsg down = new ywqtDownMsg();
	ywqtUpMsg up = new ywqtUpMsg();
	
	up.setValue("_jym", "992500");
	up.setValue("UserId", "2011062300000002");
	up.setValue("MBNumber", "");
	
	test.execute(up, down);//执行交易
	System.out.println(down.getValueByKey(ywqtCommand.RespCode));
	System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
	System.out.println(down.toString());
}
}
