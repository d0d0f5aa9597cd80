/*
 * Checks the passwords of a mobile user's one or two linked accounts with the card-issuing bank
 * and, when every check passes, marks the user's status as verified. execute runs a fixed chain:
 * transaction-code and user checks through stkPubFunc, loading the bound accounts, matching the
 * supplied ID number, applying a daily wrong-attempt limit through stk1102db, then one bank
 * request per account through ConnectToBank. Each bank result is stored as an attempt record
 * before the next step. Any failure becomes an exception whose response code and message fill the
 * DownMsg. Every helper works on the inherited conn.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk1102db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**  关联账户校验
 * <p> 处理逻辑：	校验用户绑定的一个或两个关联账户的密码
 * 
 */

public class stk1102 extends istkface {

	/**
	 * Returns 0 after both checks pass and the status is saved, or -1 after any caught exception;
	 * in both cases down carries a response code and one message record.
	 */
	@Override
	public int execute(upMsg up, DownMsg down) {
        
		final String JYM = "1102";

		stkPubFunc pubfunc = new stkPubFunc(conn);

		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
        
		Global g = new Global(conn);
        GlobalErr ge = new GlobalErr(conn);
		
		//必须第一个设定此值，遇到错误返回的时候会用到
		down.setTranCode(strUpTranCode);
        down.setMobileNumber(strMobile);
        down.setMobileType(intMobileType);
        
        String payAcc1 = new String();
        String payAcc2 = new String();
        String payAccName1 = new String();
        String payAccName2 = new String();
        CustomRow userInfo = null;
        
        stk1102db stkdb = new stk1102db(conn);
        // Date and time are taken once, so every attempt record written in this call shares the
        // same vDate, which is also the day used to count earlier wrong attempts.
        final String vDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
        final String vTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");

		try{
			
			//1、检验交易码合法性;
			pubfunc.checkJYM(strUpTranCode, JYM);
			
			//2、取得用户信息列表
			userInfo = pubfunc.getUserInfo(strMobile);
			String userId = userInfo.getColValue("user_id").toString();
			String simNum = userInfo.getColValue("mbs_num").toString();
			String status = userInfo.getColValue("status").toString();
			
			//3、检查产品状态：成功状态、未注销状态
			pubfunc.checkstatus2(status);
			
			//4、 检查UserInfoDac表
			pubfunc.checkUserInfoDac(userId);
			
			//5、取得用户绑定的账户
			List userAcc = pubfunc.getUserAccount(userId);
			
			//6、检查是否是禁止交易人员
			pubfunc.checkIsProhibitTran(strMobile, userInfo.getColValue("reg_jgm").toString());
			
			// Only rows with acct_type 1 are used: acct_idx 1 fills the first account, acct_idx 2
			// fills the second, and any other row is skipped. An account with no matching row
			// stays an empty string.
			for(int i=0; i<userAcc.size(); i++){
				CustomRow crUserAcct= (CustomRow)userAcc.get(i);
				int acct_type =Integer.parseInt(crUserAcct.getColValue("acct_type").toString());
				int acct_idx = Integer.parseInt(crUserAcct.getColValue("acct_idx").toString());
				
				if(acct_type==1){
					if(acct_idx==1){
						payAcc1 = crUserAcct.getColValue("account").toString();
						payAccName1 = SystemUtilEncoding.getGBK(crUserAcct.getColValue("acct_name").toString());
					}
					else if(acct_idx==2){
						payAcc2 = crUserAcct.getColValue("account").toString();
						payAccName2 = SystemUtilEncoding.getGBK(crUserAcct.getColValue("acct_name").toString());
					}
				}
			}
			
			//7、比对输入身份证号是否与绑定关联的身份证号一致 
			String idNumber = up.getFieldItem(tags.TAG_IDNUMBER,"身份证号").getFieldValue();
			String idcard_num = userInfo.getColValue("idcard_num").toString();
			String idType = userInfo.getColValue("idcard_type").toString();
			// A direct string match passes at once. Otherwise only ID type "1" gets a second test
			// through Global.compareIdCardNum, which must return 0, and every other type fails
			// with 1014.
			if(!userInfo.getColValue("idcard_num").toString().equals(idNumber)){

    		    //证件号不一致时，仅身份证类型再做比对
    		    if(!idType.equals("1"))
    		        throw new MBException(errNum, "1014", "", conn);
    		    else{
    		        if(Global.compareIdCardNum(idNumber, idcard_num)!=0)
                        throw new MBException(1, "1014", "", conn);
                }
            }	
			
			//8、获取密码，传送发卡行比对 
			String acc1 = up.getFieldItem(tags.TAG_ONEBANKPWD,"主关联账户密码").getFieldValue();
			String acc2 = "";
			// Whether a second password is read, limited and sent to the bank depends on the total
			// row count of userAcc, not on whether the loop above found an acct_idx 2 row.
			if(userAcc.size()==2)
				acc2 = up.getFieldItem(tags.TAG_TWOBANKPWD,"备用关联账户密码").getFieldValue();
			
			//账户授权验证次数
			int dayVerifyTimes = g.getSysParaByint("AcctVerifyTimes");
			// The limit check for each account runs before any bank request is sent for this call.
			int dayVerifyWrongTimes1 = stkdb.getAcctVerifyTimes(userId,strMobile,simNum,vDate,payAcc1);
			stkdb.checkAcctVerifyTimes(payAcc1,dayVerifyWrongTimes1,dayVerifyTimes);
			int dayVerifyWrongTimes2 = 0;
			if(userAcc.size()==2){
				dayVerifyWrongTimes2 = stkdb.getAcctVerifyTimes(userId,strMobile,simNum,vDate,payAcc2);
				stkdb.checkAcctVerifyTimes(payAcc2,dayVerifyWrongTimes2,dayVerifyTimes);
			}
			
			//到发卡行比对账户密码
			ConnectToBank connect = new ConnectToBank();	

			BankDownMsg bankDown = new BankDownMsg();
			BankUpMsg bankUp = new BankUpMsg();

			bankUp.setString("_jym",String.valueOf(881300));
			bankUp.setString("UserId",userId);
			bankUp.setString("Account",payAcc1);
			bankUp.setString("AcctName",payAccName1);
			bankUp.setString("AcctPwd",acc1);
			
			// One map is reused for every attempt record. The user, phone, SIM, date and time keys
			// stay fixed, and only account and result are overwritten before each insert.
			HashMap hmAcctVerify = new HashMap();
        	hmAcctVerify.put("userId", userId);
        	hmAcctVerify.put("mbNum", strMobile);
        	hmAcctVerify.put("mbsNum", simNum);
        	hmAcctVerify.put("vDate", vDate);
        	hmAcctVerify.put("vTime", vTime);
			pubfunc.checkBankRespStatus(connect.SendToBank(bankUp,bankDown));

			int iRespCode = bankDown.getInt("RespCode");
			// A non-zero RespCode means the password was rejected, and the attempt is recorded
			// with result 0 before throwing so that later requests count it. Remaining chances are
			// dayVerifyTimes minus earlier wrong attempts minus this one. With a limit of 5 and 3
			// earlier failures, 5-3-1 = 1 gives the one-more-chance message. With 4 earlier
			// failures the result is 0, which gives the limit-reached message.
			if (iRespCode != 0){

				if(dayVerifyTimes-dayVerifyWrongTimes1-1 != 0 ){
					hmAcctVerify.put("account", payAcc1);
					hmAcctVerify.put("result", "0");
					stkdb.InsertAcctVerify(hmAcctVerify);
					
					throw new MBException(1,"1017","您今天还有"+(dayVerifyTimes-dayVerifyWrongTimes1-1)+"次机会!",conn);
				}
				else{
					hmAcctVerify.put("account", payAcc1);
					hmAcctVerify.put("result", "0");
					stkdb.InsertAcctVerify(hmAcctVerify);
					
					throw new MBException(1,"1017","已达"+dayVerifyTimes+"次,请明天重试!",conn);
				}
			} else {
				// A pass is recorded with result 1.
				hmAcctVerify.put("account", payAcc1);
				hmAcctVerify.put("result", "1");
				stkdb.InsertAcctVerify(hmAcctVerify);
			}

			//8.2 到发卡行比对账户密码
			if(userAcc.size()==2){
				// The same bankUp and bankDown objects are reused, so every field set for the
				// first account is overwritten with the second account's values before sending.
				bankUp.setString("_jym",String.valueOf(881300));
				bankUp.setString("UserId",userId);
				bankUp.setString("Account",payAcc2);
				bankUp.setString("AcctName",payAccName2);
				bankUp.setString("AcctPwd",acc2);
				pubfunc.checkBankRespStatus(connect.SendToBank(bankUp,bankDown));

				iRespCode = bankDown.getInt("RespCode");
				if (iRespCode != 0) {

					// Same remaining-chance arithmetic as for the first account, but using the
					// second account's own count of earlier wrong attempts.
					if(dayVerifyTimes-dayVerifyWrongTimes2-1 != 0 ){
						hmAcctVerify.put("account", payAcc2);
						hmAcctVerify.put("result", "0");
						stkdb.InsertAcctVerify(hmAcctVerify);
						
						throw new MBException(1,"1017","您今天还有"+(dayVerifyTimes-dayVerifyWrongTimes2-1)+"次机会!",conn);
					}
					else{
						hmAcctVerify.put("account", payAcc2);
						hmAcctVerify.put("result", "0");
						stkdb.InsertAcctVerify(hmAcctVerify);
						
    					throw new MBException(1,"1017","已达"+dayVerifyTimes+"次,,请明天重试!",conn);
					}
				} else {
					hmAcctVerify.put("account", payAcc2);
					hmAcctVerify.put("result", "1");
					stkdb.InsertAcctVerify(hmAcctVerify);
				}
			}
			
			//9、更新账户状态为验证通过
			status = pubfunc.setCharOfString(status, 7, '2');
			pubfunc.updateUserStatus(userId, status);
			
			//返回成功信息
			
			down.setRespCode(0);
			RecordItem item = new RecordItem();
			FieldItem fitem=new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("账户密码验证成功，请及时修改支付密码!");
			
			item.addFiledItem(fitem);
			
			down.addRecordItem(item);		
			
			//返回正常
			return 0;

		}catch(MBException ex){
			
			// Business errors keep the exception's response code and append its message to the
			// failure text. No record is added to down before the success path returns, so this is
			// the only record.
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem=new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("支付账户验证失败"+ex.getRespMsg());
			
			item.addFiledItem(fitem);
			
			down.addRecordItem(item);	
			
			LogUtil.log(ex, ex.getMessage(), "err");
			
		}catch(Exception e){
			
			//系统级错误，返回预先定义的系统错误码
			
			down.clearAllRecordItems();
			// Any other exception, such as a failed Integer.parseInt of acct_type, gives response
			// code 9 and the text looked up for error code 9001.
			down.setRespCode(9);
	
			RecordItem item = new RecordItem();
			FieldItem fitem=new FieldItem();
			
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("支付账户验证失败"+ge.getErrMsgByCode("9001"));
			
			item.addFiledItem(fitem);
			
			down.addRecordItem(item);			
			
			LogUtil.log(e, e.getMessage(), "err");
			
		}

		//异常返回
		return -1;
	}

	/**
	 * Runs execute once with a request carrying a phone number, transaction code 1102 and three
	 * field items, then prints the return value, the response code and every field of every
	 * returned record.
	 */
	public static void main(String[] args){
		System.out.println("开始测试stk1102");
		DownMsg down =new DownMsg();
		upMsg up = new upMsg(); 

		up.setMobileNumber("13900000000");
		up.setMobileType(2);
		up.setTranCode("1102");
		
		FieldItem fitem1=new FieldItem();
		fitem1.setFieldTag(59);
		fitem1.setFieldValue("110101190001010000");
		up.addFiledItem(fitem1);
		
		FieldItem fitem2=new FieldItem();
		fitem2.setFieldTag(61);
		fitem2.setFieldValue("888888");
		up.addFiledItem(fitem2);
		
		FieldItem fitem3=new FieldItem();
		fitem3.setFieldTag(62);
		fitem3.setFieldValue("888888");
		up.addFiledItem(fitem3);
		
		stk1102 stk =new stk1102();
		int resCode =stk.execute(up, down);
		System.out.println("System back=["+resCode+"]");
		System.out.println("respcode=["+down.getRespCode()+"]");
		System.out.println("MOBILE=["+down.getMobileNumber()+"]");

		System.out.println("信息条数=["+down.getRecordItemsCount()+"]");

		Vector vc = down.getRecordItems();

		for(int i =0;i < vc.size();i++){
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();

			for(int ix=0;ix < vcx.size();ix++){
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>["+fi.getFieldTag()+"]");
				System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
				System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");
			}

		}
		
		System.out.println("结束测试stk1102");
	}

}
