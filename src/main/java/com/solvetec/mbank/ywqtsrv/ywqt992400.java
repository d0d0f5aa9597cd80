/*
 * Looks up a mobile-banking user's non-counter transactions for one date. execute resolves and
 * cross-checks user ID and phone number, requires a transaction date, turns empty optional filters
 * (bill number, type, amount) into "", and passes them with the branch code to getTranAllInfo.
 * Each returned row is expanded by getTranInfoOneLineMsg into a map whose columns are copied into
 * a subNode, with name-like fields passed through SystemUtilEncoding.getGBK and the fee parsed as
 * a double. At most the first 11 rows go into LIST, while ftransNum carries the full row count;
 * failures are mapped to reply codes as MBException or generic failure.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt992400db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * @notice 获取非柜面交易
 */
public class ywqt992400 extends iywqtface {

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		final String JYM = "992400";// 交易码	
		ywqt992400db db = new ywqt992400db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);

		// tranInfo is reassigned for each row and holds only the map of the row currently being
		// copied.
		HashMap tranInfo = new HashMap();
		CustomRow userInfo = null;
	
		try {
			// 必要条件
			// 交易码
			String _jym = (String) up.getValueByKey("_jym", "交易码");
			// 交易流水号
			String billno = (String) up.getValueByKey("BillNo");
			// 用户ID
			String userId = (String) up.getValueByKey("UserId");
			// 用户手机号码
			String mbNumber = (String) up.getValueByKey("MBNumber");
			// 交易类型
			String trantype = (String) up.getValueByKey("TranType");
			// 交易金额
			String tranamt = (String) up.getValueByKey("TranAmt");
			// 交易日期
			String trandate = (String) up.getValueByKey("TranDate");
			// 操作员号
			up.getValueByKey("gyh", "柜员号");

			// 机构码
			String _jgm = (String) up.getValueByKey("_jgm", "机构码");

			// 交易码检查
			pubfunc.checkJYM(_jym, JYM);

			// A missing bill number is passed on to the query as the empty string rather than
			// null.
			if (billno == null || billno.equals("")) {
				billno = "";
			}
			
			//若用户ID为空，通过mbNumber查询用户ID
			if(userId ==null || userId.equals("")){
				//获取用户，判断是否存在 
				 userInfo = db.getUserInfo(mbNumber);
				// Without a user ID the phone number must identify the user; a null user_id column
				// throws from toString and ends in the generic failure reply.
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
				// Both values given: the stored number for this user ID must equal the request's
				// exactly, otherwise the request fails with an MBException before any transaction
				// query.
				String sqlMobie =  userInfo.getColValue("mb_num").toString();
				if((mbNumber == null || mbNumber.equals("")) || (mbNumber.equals(sqlMobie))){
					//ok
				}else {
					throw new MBException(1, "2085", "", conn);
				}
			}
			
			//交易类型 请求报文为空
			if (trantype == null || trantype.equals("")) {
				trantype = "";
			} 
			//交易金额 请求报文为空
			if (tranamt == null || tranamt.equals("")) {
				tranamt = "" ;
			} 
			//订单日期 必填
			if (trandate == null || trandate.equals("")) {
				// A missing or blank date stops the request here.
				throw new MBException(1, "2087", "", conn);
			} 
			
			//订单时间格式化
			if(!"".equals(trandate)){
				// The date is reformatted by pubfunc.getDateFormat1 before it is used as a query
				// argument, so the caller's raw form does not reach getTranAllInfo.
				trandate = pubfunc.getDateFormat1(trandate);
			}
			
			//查询交易信息
			List list = db.getTranAllInfo(billno, userId, mbNumber, trantype, tranamt, trandate,_jgm);
			// Null and empty results are both errors, so a successful reply always carries at
			// least one LIST row.
			if (list == null||list.size()==0) {
				throw new MBException(1, "2100", "", conn);
			}
			
			
			String str = "";
			String bill_no ="";
			String tran_date ="";
			String tran_time ="";
			String user_id ="";
			String mb_num ="";
			String tran_code ="";
			String tran_amt ="";
			String acct_idx ="";
			String account ="";
			String acct_name ="";
			String transtatus ="";
			String cor_billno ="";
			String cor_idx ="";
			String cor_userid ="";
			String cor_name ="";
			String cor_info ="";
			String cor_date ="";
			String chk_status ="";
			String tran_note ="";
			String cor_bank ="";
			String charge ="";
			int ftransNum =0;
			
			// ftransNum is taken before the cap below, so it counts every matching row, not only
			// those returned.
			ftransNum = list.size();
			
			Vector vectorDown = new Vector();
			subNode snDown;
			// Only the first 11 rows are returned: with 15 matches, LIST holds rows 0 to 10 and
			// ftransNum is 15; with 11 or fewer, all rows are sent. Both branches copy the same
			// fields, so a field change must be made in both loops.
			if(list.size()>11){
				for (int i = 0; i < 11; i++) {
					tranInfo = db.getTranInfoOneLineMsg(list.get(i));
					snDown = new subNode();
					snDown.setString("BillNo",             tranInfo.get("bill_no").toString());        
					snDown.setString("TranDate",           tranInfo.get("tran_date").toString());      
					snDown.setString("TranTime",           tranInfo.get("tran_time").toString());      
					snDown.setString("UserId",             tranInfo.get("user_id").toString());         
					snDown.setString("MBNumber",           tranInfo.get("mb_num").toString());       
					snDown.setString("TranType",           tranInfo.get("tran_code").toString());       
					snDown.setString("TranAMT",            tranInfo.get("tran_amt").toString());     
					snDown.setString("AcctIdx",            tranInfo.get("acct_idx").toString());     
					snDown.setString("Account",            tranInfo.get("account").toString());     
					// Account name, counterpart ID, counterpart name, note and bank go through
					// SystemUtilEncoding.getGBK; the other fields are sent as read.
					snDown.setString("AcctName",           SystemUtilEncoding.getGBK(tranInfo.get("acct_name").toString()));   
					snDown.setString("TranStatus",         tranInfo.get("status").toString());     
					snDown.setString("CorBillNo",          tranInfo.get("cor_billno").toString());    
					snDown.setString("CorIdx",             tranInfo.get("cor_idx").toString());    
					snDown.setString("CorUserId",          SystemUtilEncoding.getGBK(tranInfo.get("cor_userid").toString()));    
					snDown.setString("CorUserName",        SystemUtilEncoding.getGBK(tranInfo.get("cor_name").toString()));    
					snDown.setString("CorUserInfo",        tranInfo.get("cor_info").toString());    
					snDown.setString("CorDate",            tranInfo.get("cor_date").toString());    
					snDown.setString("CheckStatus",        tranInfo.get("chk_status").toString());    
					snDown.setString("TranNote",           SystemUtilEncoding.getGBK(tranInfo.get("tran_note").toString()));    
					snDown.setString("CorBank",            SystemUtilEncoding.getGBK(tranInfo.get("cor_bank").toString()));    
					// Fee is sent as a double parsed from the charge column; a non-numeric value
					// throws NumberFormatException and turns the whole reply into the generic
					// failure.
					snDown.setDouble("Fee",          Double.parseDouble(tranInfo.get("charge").toString()));    
					vectorDown.add(snDown);
				}
			} else {
				// Same mapping as the loop above, used when there are at most 11 rows.
				for (int i = 0; i < list.size(); i++) {
					tranInfo = db.getTranInfoOneLineMsg(list.get(i));
					snDown = new subNode();
					snDown.setString("BillNo",             tranInfo.get("bill_no").toString());        
					snDown.setString("TranDate",           tranInfo.get("tran_date").toString());      
					snDown.setString("TranTime",           tranInfo.get("tran_time").toString());      
					snDown.setString("UserId",             tranInfo.get("user_id").toString());         
					snDown.setString("MBNumber",           tranInfo.get("mb_num").toString());       
					snDown.setString("TranType",           tranInfo.get("tran_code").toString());       
					snDown.setString("TranAMT",            tranInfo.get("tran_amt").toString());     
					snDown.setString("AcctIdx",            tranInfo.get("acct_idx").toString());     
					snDown.setString("Account",            tranInfo.get("account").toString());     
					snDown.setString("AcctName",           SystemUtilEncoding.getGBK(tranInfo.get("acct_name").toString()));   
					snDown.setString("TranStatus",         tranInfo.get("status").toString());     
					snDown.setString("CorBillNo",          tranInfo.get("cor_billno").toString());    
					snDown.setString("CorIdx",             tranInfo.get("cor_idx").toString());    
					snDown.setString("CorUserId",          SystemUtilEncoding.getGBK(tranInfo.get("cor_userid").toString()));    
					snDown.setString("CorUserName",        SystemUtilEncoding.getGBK(tranInfo.get("cor_name").toString()));    
					snDown.setString("CorUserInfo",        tranInfo.get("cor_info").toString());    
					snDown.setString("CorDate",            tranInfo.get("cor_date").toString());    
					snDown.setString("CheckStatus",        tranInfo.get("chk_status").toString());    
					snDown.setString("TranNote",           SystemUtilEncoding.getGBK(tranInfo.get("tran_note").toString()));    
					snDown.setString("CorBank",            SystemUtilEncoding.getGBK(tranInfo.get("cor_bank").toString()));    
					snDown.setDouble("Fee",          Double.parseDouble(tranInfo.get("charge").toString()));    
					vectorDown.add(snDown);
				}
			}

			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");// 响应信息
			// ftransNum is sent as a decimal string of the full row count.
			down.setValue("ftransNum", ftransNum+"");                                //交易总笔数
			down.setVector("LIST", vectorDown);

		} catch (MBException e) {
			LogUtil.log(e,e.getMessage(),
				"err");
			// MBException carries its own response code and message, which are sent back unchanged
			// with a return of -1.
			down.setValue(ywqtCommand.RespCode, e.getRespCode() + "");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e,e.getMessage(),
				"err");
			// Any other exception, including null-column and parse errors, gets the fixed failure
			// code and the message looked up for code 9001.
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

		ywqt992400 test = new ywqt992400();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		// Test harness: runs one request on the inherited connection with auto-commit off, then
		// commits when execute returns 0 and rolls back otherwise.
		test.conn.setAutoCommit(false);

		up.setValue("_jym", "992400");
		up.setValue("BillNo", "");
		up.setValue("TranType", "");
		up.setValue("TranAmt", "");
		up.setValue("gyh", "0000");
		up.setValue("MBNumber", "13800000002");
		up.setValue("_jgm", "320223001");
		up.setValue("UserId", "2011070800000001");

		up.setValue("TranDate", "20110712");			//  订单日期
		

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
