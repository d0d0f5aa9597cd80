/*
 * Runs transaction 7300, a verbal loss report on one of the user's payment accounts. After
 * checking the code, it loads the user row and the account picked by the request's account-index
 * field. It runs the shared status and function-open checks plus a payment-password check, then
 * sends bank transaction "882400" with the account and ID details. Only a bank RespCode of "0"
 * goes on to insert a loss record stamped with the current date and time and to add a success
 * message naming the account. Failures clear the reply, set a response code and return -1.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk7300db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.Vector;

/**
 * 口挂
 *  1. 取出用户信息及支付账户信息
 *  2. 验证用户状态及支付密码
 *  3. 向银行发起口挂
 *  4. 产生挂失记录
 *  5. 产生短信信息体	
 */
public class stk7300 extends istkface{
	
	/* (non-Javadoc)
	 * 执行stk
	 */
	@Override
	public int execute(upMsg up,DownMsg down) {
		String JYM = "7300";
		stkPubFunc pubfunc = new stkPubFunc(this.conn);
		stk7300db db = new stk7300db(this.conn);
		CustomRow userInfo = null;
		CustomRow acctInfo = null;
		String acctIdx = "";
		GlobalErr ge = new GlobalErr(this.conn);
		String account = "";
		String acct_name = "";

		String strMobile = up.getMobileNumber();

		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		
		/*----down中设置TranCode,Mobile_num,Mobile_type----*/
    	down.setTranCode(strUpTranCode);
    	down.setMobileNumber(strMobile);
    	down.setMobileType(intMobileType);
    	/*-----------------------------------------------*/
    	down.setRespCode(0);//返回码设置为成功
    	
    	// stkdb serves the account lookup and db serves the loss-record insert; both are built on
    	// the same connection.
    	stk7300db stkdb = new stk7300db(this.conn);
		try{
			//1. 验证MsgUpInfo中的功能码
			pubfunc.checkJYM(strUpTranCode, JYM);
			//2. 取出用户信息
			userInfo = pubfunc.getUserInfo(strMobile);
			
			//用户的USERID*
			String user_id = userInfo.getColValue("user_id").toString();
			
    		// 3. 验证用户的状态信息*************
			
			String status = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			String sIdType = userInfo.getColValue("idcard_type").toString();
			String sIdNumber = userInfo.getColValue("idcard_num").toString();
			
			// The index is passed to the account lookup. Here it only picks the label used in the
			// success text: "1" gives the main-account wording, and any other value gives the
			// backup-account wording.
			acctIdx = up.getFieldItem(tags.TAG_PAYACTIDX, "支付帐号序号").getFieldValue();
			String strTemp;
			if(acctIdx.equals("1")){
				strTemp = "主支付账户";
			}else{
				strTemp = "备用支付账户";
			}
			String pay_pwd = up.getFieldItem(tags.TAG_PAYPWD, "支付密码").getFieldValue();
			// The account row is read before the status and password checks, so its columns are
			// converted with toString even for a request that a later check would reject.
			acctInfo = stkdb.getRegaccount(acctIdx, user_id);
			String sAccountType = acctInfo.getColValue("acct_type").toString();
			account =  acctInfo.getColValue("account").toString();
			acct_name =  acctInfo.getColValue("acct_name").toString();

    		//验证用户状态
    		pubfunc.checkstatus2(status);
    		//正常的日期
    		pubfunc.checkValidDate(status, user_id,"");
    		// 2.2 检查用户废入账业务信息
    		pubfunc.checkUserInfoDac(user_id);
        		
    		// 1.0 检查系统后台是否开放功能码
			pubfunc.checkSysIsOpenFfuncCode("7300");
	
			// 1.0 检查机构金融功能状态
			pubfunc.checkJgmIsOpenFfuncCode("7300",sJgm);

			// 2.1 检查银行端功能及后台是否开放
			pubfunc.checkIsBankOff("7300",sJgm);
			
			// 2.2 检查用户功能是否开放
			pubfunc.checkIsUserOff(user_id, "7300",sJgm);

			// 1.0 检查手机号是否被禁止交易
			pubfunc.checkIsProhibitTran(strMobile, sJgm);
                    
			//1.1验证支付密码
			pubfunc.checkPayPwd(userInfo, pay_pwd);
			
			//2.0 检查联机前置功能
			BankUpMsg bankup = new BankUpMsg();
			BankDownMsg bankdown = new BankDownMsg();
			ConnectToBank connBank = new ConnectToBank();
			
			//2.1 设置主域
			bankup.setString("_jym","882400");//交易码
			// The account type column must parse as an int. A non-numeric value throws
			// NumberFormatException and ends in the generic catch with code 9.
			bankup.setInt("AcctType",Integer.parseInt(sAccountType));
			bankup.setString("Account", account);
			// The account name is converted through SystemUtilEncoding.getGBK before it is placed
			// in the bank message; the other fields go as read.
			bankup.setString("AcctName",SystemUtilEncoding.getGBK(acct_name));
			bankup.setString("IdType", sIdType);
			bankup.setString("IdNumber", sIdNumber);
			bankup.setString("MobileNo", strMobile);
			bankup.setString("RegJgm", sJgm);
			
			// This checks the return value of SendToBank. The bank's own business result in
			// bankdown is checked separately on the next lines.
			pubfunc.checkBankRespStatus(connBank.SendToBank(bankup, bankdown)); 
			
			// The comparison is on the string "0". A missing RespCode also fails it and raises
			// code 4 with the bank's RespMsg as the text.
			if(!"0".equals(bankdown.getString("RespCode"))){
				throw new MBException(4,"4000", bankdown.getString("RespMsg"), this.conn);
			}
			// The date is formatted as yyyy-MM-dd here and the time as HH:mm:ss on the next line,
			// each from its own clock reading.
			String oper_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String oper_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
			
			//5. 计算挂失后的状态
			status = new StringBuilder().append(status.substring(0, 1)).append("1").append(status.substring(2)).toString();
			
			//7. 产生挂失记录
			HashMap hmLost = new HashMap();
			// Holds the loss-record values under the names passed to insertFacctLostRec. The
			// record is written only after the bank accepted the report.
			hmLost.put("userId", user_id);
			hmLost.put("mbNum", strMobile);
			hmLost.put("account", account);  	
			hmLost.put("date", oper_date);
			hmLost.put("time", oper_time);
			hmLost.put("regJgm", sJgm);
			db.insertFacctLostRec(hmLost);
			
			// 8. 产生短信信息体
    		RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			// For example, an index of "1" and account A give the text 主支付账户[A]口挂成功!.
			String field = new StringBuilder().append(strTemp).append("[").append(account).append("]口挂成功!").toString();
			fitem.setFieldValue(field);
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			
    		return 0; 
			
		}catch (MBException ex){
			// Drops any record already added, so the reply carries only the failure text.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("口挂失败"+ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
			
		}catch (Exception e){ 
			down.clearAllRecordItems();
			// Unexpected exceptions map to code 9 with the text stored under "9000", not the
			// "9001" used by 7100 and 7630.
			down.setRespCode(9);
				
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("口挂失败"+ge.getErrMsgByCode("9000"));
			item.addFiledItem(fitem);

			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}
	
	/**
	 * Builds a request with two fields added by raw tag number, valued "1" and "888888", runs
	 * execute on a fresh instance and prints the outcome.
	 */
	public static void main(String args[]){
		System.out.println("HelloWorld");
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		up.setMobileNumber("13800000002");
		up.setMobileType(2);
		up.setTranCode("7300");
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(28);
		fitem.setFieldValue("1");
		up.addFiledItem(fitem);

		fitem = new FieldItem();
		fitem.setFieldTag(11);
		fitem.setFieldValue("888888");
		up.addFiledItem(fitem);
		
		stk7300 stk=new stk7300();
		// Prints the return value, response code, mobile number and record count, then every field
		// of every record.
		int i_rt=stk.execute(up,down);
		System.out.println("System back=["+i_rt+"]");
		System.out.println("respcode=["+down.getRespCode()+"]");
		System.out.println("MOBILE=["+down.getMobileNumber()+"]");
		System.out.println("信息条数=["+down.getRecordItemsCount()+"]");
		
        Vector vc = down.getRecordItems();  //获取信息组集合
        for (int i=0;i<vc.size();i++){
        	RecordItem ri = (RecordItem)vc.get(i);
        	Vector vcx = ri.getFiledItems(); //获取条记录的信息体
        	for (int ix=0;ix < vcx.size();ix++){
        		FieldItem fi = (FieldItem)vcx.get(ix);//获取信息体字段
        		System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");//获取字段TAG
        		System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");//获取字段长度
        		System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");//获取字段内容
        	}
        }
	}
	
}
