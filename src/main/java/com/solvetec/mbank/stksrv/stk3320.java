/*
 * Confirms payment of a bill for a mobile-banking user and writes the outcome into the down
 * message. The request header, user, bill ownership, payment password and several permission
 * checks are validated first. Then one of three paths runs. If the bill has an authorization
 * record, the authorization's expiry is reported to a third-party channel. Otherwise the bill's
 * Identifier chooses between paying a collection request (0) and paying a pushed bill (1); each
 * sends a transfer to the bank and records a transaction row. Several commits happen mid-flow, so
 * work done before a later failure stays committed; errors become response codes and the method
 * returns -1.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToAppPlat;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.bankfunc.ConnectToWechatPlat;
import com.solvetec.mbank.bill.BillDownMsg;
import com.solvetec.mbank.bill.BillUpMsg;
import com.solvetec.mbank.bill.ConnectToBill;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk3320db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt660002db;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

public class stk3320 extends istkface{

	@Override
	public int execute(upMsg up, DownMsg down) {
		
		// JYM is checked against the incoming transaction code. FUNC_CODE drives the permission,
		// limit and switch checks. TRAN_CODE selects the fee and is stored on the transaction row.
		String JYM = "3320";
		String FUNC_CODE = "3320";
		String TRAN_CODE = "3320";
		stk3320db db = new stk3320db(this.conn);
		stkPubFunc pubfunc = new stkPubFunc(this.conn);
		CustomRow userInfo = null;
		CustomRow authBillInfo = null;
		ywqt660002db db660002 = new ywqt660002db(conn);
		String authstats="";   //授权状态
		String noticeFlag="";  //通道运行状态
		
		HashMap hm_userTran = new HashMap();
		HashMap hm_userAcct = new HashMap();
		HashMap hm_userbill = new HashMap();
		String msg = "";
		Global g = new Global(this.conn);
		GlobalErr ge = new GlobalErr(this.conn);
		
		String strMobile = up.getMobileNumber();
		int intMobileType = up.getMobileType();
		String strUpTranCode = up.getTranCode();
		
		// The header is echoed and the response code set to 0 before any check, so error replies
		// built in the catch blocks still carry the caller's code and mobile number.
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		
		try
		{
			pubfunc.checkTransInfo(up);
			pubfunc.checkJYM(strUpTranCode,JYM);
			
			// The user row must expose user_id, status and reg_jgm. status is also read by
			// character position later, in the bank messages.
			userInfo = pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			pubfunc.checkIsPrivate(status);
			
			String bill_no = up.getFieldItem(tags.TAG_BILLNO,"账单号").getFieldValue();
			String acct_idx = up.getFieldItem(tags.TAG_PAYACTIDX,"关联账户序号").getFieldValue();
			String pay_pwd = up.getFieldItem(tags.TAG_PAYPWD,"支付密码").getFieldValue();
			
			// The bill's payer must be the current user. String.valueOf turns a missing payer_id
			// into "null", which never matches, so it also fails with 1063.
			hm_userbill = db.getBillInfo3320(bill_no);
			//只能支付向本人发起的收款申请或本人的渠道订单
			if(!user_id.equals(String.valueOf(hm_userbill.get("payer_id")))) throw new MBException(1,"1063","",conn);
			//根据金额账单流水号查询授权表的信息
			authBillInfo = db660002.getAuthTransInfoByInnerBillNo(bill_no,null);
			// The amount is parsed as a double for the limit, fee and running-total checks. The
			// string form from the bill row is what goes onto the transaction row.
			double tran_amt = Double.parseDouble(hm_userbill.get("tran_amt").toString());
			hm_userAcct = pubfunc.getUserAcct(acct_idx,user_id);
			pubfunc.checkstatus2(status);
			pubfunc.checkValidDate(status,user_id,FUNC_CODE);
			// The payment password is checked before the system, branch and user switch checks
			// that follow.
			pubfunc.checkPayPwd(userInfo,pay_pwd);
			pubfunc.checkUserInfoDac(user_id);
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE,sJgm);
			pubfunc.checkIsBankOff(FUNC_CODE,sJgm);
			pubfunc.checkIsUserOff(user_id,FUNC_CODE,sJgm);
			pubfunc.checkIsProhibitTran(strMobile,sJgm);
			// Verification code checking only applies when the ISVERFITY parameter equals 1. The
			// code field is then required, and VERFITYVALID is passed as its validity window.
			String isVerfity = String.valueOf(db660002.getSysParaByint("ISVERFITY"));
			if("1".equals(isVerfity)){
				String verfityCode = up.getFieldItem(tags.TAG_IDENTIFYCODE).getFieldValue();
				int valid = db660002.getSysParaByint("VERFITYVALID");
				db660002.chenckVerfityCode(bill_no,verfityCode,valid);
			}
			//如果授权信息不为空，走快捷支付流程，即对应当前账单在授权表中有信息
			if(authBillInfo!=null && authBillInfo.size()!=0){ 
				//授权是否过期校验
				int authValid = Integer.valueOf(authBillInfo.getColValue("AUTOVAIID").toString());//授权有效时间（分钟）
				String tran_date = authBillInfo.getColValue("TRAN_DATE").toString()+" "+authBillInfo.getColValue("TRAN_TIME").toString();
				String curr_date =  CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss");
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Elapsed whole minutes are truncated by integer division before the comparison.
				// Example with AUTOVAIID 30 and a record time of 10:00:00: at 10:30:59 the result
				// is 30, not greater than 30, so the state is "03"; at 10:31:00 it is 31, giving
				// "07".
				boolean flag = ((sdf.parse(curr_date).getTime()-sdf.parse(tran_date).getTime())/(60*1000))>authValid;
				if(flag){
					authstats = "07"; //授权失败
				}else{
					authstats = "03";  //授权成功
				}
				String ext_bill_no = authBillInfo.getColValue("EXT_BILL_NO").toString();//第三方账单流水号
				String channel_code = authBillInfo.getColValue("CHANNELSCODE").toString();//渠道代码
				BankUpMsg  bankup = new BankUpMsg();
				BankDownMsg bankdown = new BankDownMsg();
				ConnectToAppPlat connApp = new ConnectToAppPlat();//连接app
				ConnectToWechatPlat connWechat = new ConnectToWechatPlat();//连接微信
				
				//向第三方发送信息 ，告诉第三方授权失败或成功
				bankup.setString("BILLNO",ext_bill_no);
				bankup.setString("TRANS_ID","MB00360003");
				bankup.setString("TRANCHAN",channel_code);
				bankup.setString("AUTHSTATE",authstats);
				bankup.setString("CHANNEL","MB手机银行");
				int resp_flag=0;
				
				// Channel code 1 goes to the WeChat platform and 2 to the app platform. Any other
				// code sends nothing and leaves resp_flag at 0, so it follows the success path
				// with an empty bankdown.
				if (channel_code.equals("1")){
					resp_flag = connWechat.SendToBank(bankup, bankdown);
				}else if (channel_code.equals("2")){
					resp_flag = connApp.SendToBank(bankup, bankdown);
				}
				// A non-zero result is first stored as "not notified" with the computed state. It
				// is committed before the exception, so the record survives the error reply.
				if(resp_flag!=0){
					//与第三方通讯失败
					noticeFlag = "2";//未通知
					db660002.updateAuthTrans(bill_no,noticeFlag,authstats);
					conn.commit();
					throw new MBException(1,"响应三方系统超时");
				}
				//成功后同步通道表信息
				noticeFlag = "1";//成功通知
				db660002.updateAuthTrans(bill_no,noticeFlag,authstats);
				conn.commit();
				// On the authorization path, the user's response code and message come straight
				// from the third party's reply, not from this service's own codes.
				down.setRespCode(bankdown.getInt("RespCode"));
				RecordItem item = new RecordItem();
				FieldItem fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_APPENDMSG);
				fitem.setFieldValue(bankdown.getString("RespMsg"));
				item.addFiledItem(fitem);
				down.addRecordItem(item);
			}else{
			
				// Identifier 0 is a collection request from another user and 1 is a pushed bill.
				// Any other value matches neither branch, so the method returns 0 with response
				// code 0 and no record items.
				int Identifier = Integer.parseInt(hm_userbill.get("Identifier").toString());
				if (Identifier==0){//付款交易
					// A collection request can only be paid while its status is "0". Status "1"
					// maps to error 1064, "2" to 1065, and anything else to 1066.
					if(!hm_userbill.get("status").toString().equals("0")){
						if(hm_userbill.get("status").toString().equals("1")){
							msg = "1064";
						}else if(hm_userbill.get("status").toString().equals("2")){
							msg = "1065";
						}else{
							msg = "1066";
						}
						throw new MBException(1,msg,"",conn);
					}
					pubfunc.checkCtlIsOpen(user_id,FUNC_CODE,tran_amt);
					// The fee lookup returns both the fee and the fee flag, and both are stored on
					// the transaction row as fee and payflag.
					HashMap hm = pubfunc.getFftFee(sJgm,status,tran_amt,TRAN_CODE);
					String fee = hm.get("fee").toString();
					String fee_flag = hm.get("fee_flag").toString();
					
					//更新账单状态和流水
					String cur_bill_no = g.getReckoningID();
					conn.commit();
					hm_userTran.put("pk1",up.getPk1());
					hm_userTran.put("bill_no",cur_bill_no);
					hm_userTran.put("user_id",userInfo.getColValue("user_id"));
					hm_userTran.put("mb_num",up.getMobileNumber());
					hm_userTran.put("tran_code",TRAN_CODE);
					hm_userTran.put("tran_amt",hm_userbill.get("tran_amt"));
					hm_userTran.put("acct_idx",acct_idx);
					hm_userTran.put("account",hm_userAcct.get("account"));
					hm_userTran.put("acct_name",hm_userAcct.get("acct_name"));
					hm_userTran.put("status","0");
					hm_userTran.put("cor_billno",bill_no);
					hm_userTran.put("cor_userid",hm_userbill.get("user_id"));
					hm_userTran.put("cor_info",hm_userbill.get("mb_num"));
					hm_userTran.put("cor_name",hm_userbill.get("acct_name"));
					hm_userTran.put("tran_note","");
					hm_userTran.put("chk_status","0");  //对账状态
					hm_userTran.put("jgm",sJgm);
					hm_userTran.put("payflag",fee_flag);
					hm_userTran.put("fee",fee);
					// The transaction row is inserted with status "0" and committed before the
					// bank call. The request is then marked "4" before the bank is contacted.
					pubfunc.insertTransInfo(hm_userTran);
					hm_userTran=null;
					conn.commit();
					pubfunc.updateTranStatus(bill_no,"4");//更新交易状态
					//-------------------------向银行发送信息-------------------------------
					BankDownMsg  bank_down = new BankDownMsg();
					BankUpMsg    bank_up   = new BankUpMsg();
					ConnectToBank connectBank = new ConnectToBank();
					bank_up.setString("_jym",Integer.toString(880400));
					bank_up.setString("PayAcct",hm_userAcct.get("account").toString());
					bank_up.setString("PayAcctName",SystemUtilEncoding.getGBK(hm_userAcct.get("acct_name").toString()));
					// The amount is sent in Double's string form, so "100" becomes "100.0".
					bank_up.setString("TranAmt",Double.parseDouble(hm_userbill.get("tran_amt").toString())+"");
					bank_up.setString("AcptAcct",hm_userbill.get("account").toString());
					bank_up.setString("AcptAcctName",SystemUtilEncoding.getGBK(hm_userbill.get("acct_name").toString()));//收款方账户户名
					bank_up.setString("BillNo",cur_bill_no);
					bank_up.setString("IdType",userInfo.getColValue("idcard_type").toString());
					bank_up.setString("IdNumber",userInfo.getColValue("idcard_num").toString());
					bank_up.setString("MobileNo",up.getMobileNumber());
					bank_up.setString("RegJgm",userInfo.getColValue("reg_jgm").toString());
					// Emp carries the fifth character of the user's status string. A status
					// shorter than five characters throws here and lands in the generic catch as
					// code 9.
					bank_up.setString("Emp",status.charAt(4)+"");
					int iToBank = connectBank.SendToBank(bank_up,bank_down);
					//------------------------------------------------------------------------
					pubfunc.updateTransStatus(cur_bill_no,bank_down,iToBank,FUNC_CODE,bill_no);
					
					//更新对应账单的状态为已付款占用
					db.updateBillInfo("1",cur_bill_no,bill_no);
					pubfunc.updateUserTranSum(user_id,FUNC_CODE,tran_amt,1);
					
					String solvetec1 = new String();
					solvetec1 = g.getSysParaByString("FFTMOBILE");
					String solvetec2 = new String();
					solvetec2 = g.getSysParaByString("FFTNAME");
					
					// When the payee's mobile equals the FFTMOBILE parameter, the success text
					// names the FFTNAME parameter instead of showing the mobile number.
					if(solvetec1.equals(hm_userbill.get("mb_num").toString())){
						msg = "付款确认交易成功!收款方为"+solvetec2+";交易金额:"+Double.parseDouble(hm_userbill.get("tran_amt").toString())+";账单号:"+cur_bill_no;
					}else{
						msg = "付款确认交易成功!收款手机号:"+hm_userbill.get("mb_num").toString()+";交易金额:"+Double.parseDouble(hm_userbill.get("tran_amt").toString())+";账单号:"+cur_bill_no;
					}
					RecordItem item = new RecordItem();
					FieldItem field = new FieldItem();
					field.setFieldTag(tags.TAG_APPENDMSG);
					field.setFieldValue(msg);
					item.addFiledItem(field);
					down.addRecordItem(item);
					// This notice goes to the payee: the current user's name and mobile appear as
					// the party who confirmed the request.
					msg = SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name").trim()+"提醒您:您发给"+SystemUtilEncoding.getGBK(userInfo.getColValue("user_name").toString())+"["+userInfo.getColValue("mb_num").toString()+"]的收款申请(账单号["+bill_no+"])已由对方确认支付.";
		        	
		            // The payee's mobile type is looked up by the bill's user_id so the note can
		            // be sent to the payee's device type.
		            g.SendNoteByControl(hm_userbill.get("mb_num").toString(), Integer.parseInt(db.getUserMBType(hm_userbill.get("user_id").toString()).toString()), msg,2);
				} else if (Identifier==1){//账单下推交易
					// A pushed bill is payable only in status "1". Statuses "3" through "11" each
					// map to their own error code, except that "5" maps to 1203. Anything else
					// maps to 1066.
					if(!hm_userbill.get("status").toString().equals("1")){
						if(hm_userbill.get("status").toString().equals("3")){
							msg = "1200";
						}else if(hm_userbill.get("status").toString().equals("4")){
							msg = "1201";
						}else if(hm_userbill.get("status").toString().equals("5")){
							msg = "1203";
						}else if(hm_userbill.get("status").toString().equals("6")){
							msg = "1204";
						}else if(hm_userbill.get("status").toString().equals("7")){
							msg = "1205";
						}else if(hm_userbill.get("status").toString().equals("8")){
							msg = "1206";
						}else if(hm_userbill.get("status").toString().equals("9")){
							msg = "1207";
						}else if(hm_userbill.get("status").toString().equals("10")){
							msg = "1208";
						}else if(hm_userbill.get("status").toString().equals("11")){
							msg = "1209";
						}else{
							msg = "1066";
						}
						throw new MBException(1,msg,"",conn);
					}
					
					pubfunc.checkCtlIsOpen(user_id,FUNC_CODE,tran_amt);
					
					HashMap hm = pubfunc.getFftFee(sJgm,status,tran_amt,TRAN_CODE);
					String fee = hm.get("fee").toString();
					String fee_flag = hm.get("fee_flag").toString();
					
					//更新账单状态和流水
					String trans_bill_no = g.getReckoningID();
					conn.commit();
					hm_userTran.put("pk1",up.getPk1());
					hm_userTran.put("bill_no",trans_bill_no);
					hm_userTran.put("user_id",userInfo.getColValue("user_id"));
					hm_userTran.put("mb_num",up.getMobileNumber());
					hm_userTran.put("tran_code",TRAN_CODE);
					hm_userTran.put("tran_amt",hm_userbill.get("tran_amt"));
					hm_userTran.put("acct_idx",acct_idx);
					hm_userTran.put("account",hm_userAcct.get("account"));
					hm_userTran.put("acct_name",hm_userAcct.get("acct_name"));
					hm_userTran.put("status","0");
					hm_userTran.put("cor_billno",hm_userbill.get("bill_no"));
					hm_userTran.put("cor_info",hm_userbill.get("PublicAcct"));
					hm_userTran.put("cor_name",hm_userbill.get("PublicAcctName"));
					hm_userTran.put("tran_note",hm_userbill.get("BILL_NOTE"));
					hm_userTran.put("chk_status","0");       //对账状态
					hm_userTran.put("jgm",sJgm);
					hm_userTran.put("payflag",fee_flag);
					hm_userTran.put("fee",fee);
					// Reserve1 "1" marks the row as a pushed-bill payment. Reserve2 keeps the push
					// serial number, which the bill platform later receives as the related serial.
					hm_userTran.put("Reserve1","1");            //标记账单下推交易
					hm_userTran.put("Reserve2",hm_userbill.get("pay_no"));   //冗余字段2  记录账单推送流水号
					pubfunc.insertTransInfo(hm_userTran);
					hm_userTran=null;
					// Unlike the collection path, the bill is set to 4 and committed together with
					// the transaction row before the bank call.
					pubfunc.updateBillInfo(4,hm_userbill.get("bill_no").toString());//更新账单状态
					conn.commit();
					//-------------------------向银行发送信息-------------------------------
					BankDownMsg  bank_down = new BankDownMsg();
					BankUpMsg    bank_up   = new BankUpMsg();
					ConnectToBank connectBank = new ConnectToBank();
					bank_up.setString("_jym",Integer.toString(880400));
					bank_up.setString("PayAcct",hm_userAcct.get("account").toString());
					bank_up.setString("PayAcctName",SystemUtilEncoding.getGBK(hm_userAcct.get("acct_name").toString()));
					bank_up.setString("TranAmt",Double.parseDouble(hm_userbill.get("tran_amt").toString())+"");
					bank_up.setString("AcptAcct",hm_userbill.get("PublicAcct").toString());
					bank_up.setString("AcptAcctName",SystemUtilEncoding.getGBK(hm_userbill.get("PublicAcctName").toString()));//收款方账户户名
					bank_up.setString("BillNo",trans_bill_no);
					bank_up.setString("IdType",userInfo.getColValue("idcard_type").toString());
					bank_up.setString("IdNumber",userInfo.getColValue("idcard_num").toString());
					bank_up.setString("MobileNo",up.getMobileNumber());
					bank_up.setString("RegJgm",userInfo.getColValue("reg_jgm").toString());
					bank_up.setString("Emp",status.charAt(4)+"");
					int iToBank = connectBank.SendToBank(bank_up,bank_down);
					//------------------------------------------------------------------------
					int flag = pubfunc.updateTransStatusForPush(trans_bill_no,bank_down,iToBank,FUNC_CODE,bill_no);
					LogUtil.log("交易确认是否发送账单平台flag=============="+flag);
					
					/**
					 *         1.交易成功
					 *         2.银行返回失败
					 *         3.与银行通讯失败
					 */
					if(flag==1 || flag==2 || flag==3){
						// Integer-plus-String concatenation prefixes the mobile digits. For
						// example, 13800000000 gives "1121113800000000", which is used in the from
						// and cardholder fields.
						String PAYER=11211+strMobile;  
						ConnectToBill ConnectToBill1=new ConnectToBill();
						BillUpMsg upmsg=new BillUpMsg();
						BillDownMsg downmsg=new BillDownMsg();
						upmsg.setString("signMethod","RSA");
						upmsg.setString("from",PAYER+"<"+SystemUtilEncoding.getGBK(hm_userAcct.get("acct_name").toString())+"名下账号"+hm_userAcct.get("account").toString()+">");
						upmsg.setString("to","10201<账单平台>");
						upmsg.setString("type","request");
						upmsg.setString("id",trans_bill_no);
						upmsg.setString("contentType","keyvalue");
						upmsg.setString("keepliver","null");
						upmsg.setString("contentCharset","gb2312");
						upmsg.setString("content:","");
						upmsg.setString("命令:","账单/24交易确认");
						upmsg.setString("请求类型:","支付");
						upmsg.setString("请求流水号:",trans_bill_no);
						upmsg.setString("关联流水号:",hm_userbill.get("pay_no").toString());
						upmsg.setString("持卡人:",PAYER+"<"+SystemUtilEncoding.getGBK(hm_userAcct.get("acct_name").toString())+">");
						String tran_date =  CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
						String tran_time =  CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
						upmsg.setString("请求时间:",tran_date+"|"+tran_time);
						
						/******************返回银行系统处理后的结果： 成功、错误、超时**********************/
						if(flag==1){
							upmsg.setString("操作结果:","0");
							upmsg.setString("错误描述:","银行扣款成功");
							ConnectToBill1.SendToBill(upmsg,downmsg);
						}else 
						if(flag==2)
						{
							upmsg.setString("操作结果:","1");
							String respMsg = bank_down.getString("RespMsg", "响应信息");
							upmsg.setString("错误描述:",respMsg);
							ConnectToBill1.SendToBill(upmsg,downmsg);
							throw new MBException(4,"4000",respMsg,conn);
						}else
						{
							upmsg.setString("操作结果:","2");
							upmsg.setString("错误描述:","与银行通讯失败");
							ConnectToBill1.SendToBill(upmsg,downmsg);
							throw new MBException(3,"3002","",conn);
						}
					}
					// The running total is only increased when no failure was thrown above. That
					// is flag 1 or a flag outside 1 to 3.
					pubfunc.updateUserTranSum(user_id,FUNC_CODE,tran_amt,1);
					msg = "账单下推交易成功,交易金额:"+Double.parseDouble(hm_userbill.get("tran_amt").toString())+";账单流水号:"+hm_userbill.get("bill_no");
					RecordItem item = new RecordItem();
					FieldItem field = new FieldItem();
					field.setFieldTag(tags.TAG_APPENDMSG);
					field.setFieldValue(msg);
					item.addFiledItem(field);
					down.addRecordItem(item);
					
				}
			}	
		}
		catch(MBException ex){
			// Records added before the failure are cleared so the reply holds only the error. The
			// exception's own response code and message are used.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());			
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex,ex.getMessage(),"err");
			return -1;
		}
		catch(Exception e){
			// Any other exception, including parse errors and null lookups, is reported as
			// response code 9 with the message stored under code 9000.
			down.clearAllRecordItems();
			down.setRespCode(9);			
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ge.getErrMsgByCode("9000"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e,e.getMessage(),"err");
			return -1;
		}

		return 0;	
	}

	/**
	 * Runs the handler by hand with a fixed mobile, account index, bill number and password. It
	 * turns off autocommit on the instance's connection, commits after execute, then prints the
	 * tag, length and value of every field in every returned record.
	 */
	public static void main(String[] args) throws SQLException {
		
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		
		stk3320 test = new stk3320();
		

		up.setMobileNumber("13800000000");
		up.setMobileType(1);
		up.setTranCode("3320");
		up.setPk1("4729538320475283098457");
		
		FieldItem item1 = new FieldItem();
		item1.setFieldTag(tags.TAG_PAYACTIDX);
		item1.setFieldValue("1");
		
		FieldItem item2 = new FieldItem();
		item2.setFieldTag(tags.TAG_BILLNO);
		item2.setFieldValue("2017010620000002");
		
		FieldItem item3 = new FieldItem();
		item3.setFieldTag(tags.TAG_PAYPWD);
		item3.setFieldValue("888888");
		
		
		up.addFiledItem(item1);
		up.addFiledItem(item2);
		up.addFiledItem(item3);
		
		test.conn.setAutoCommit(false);
		
		test.execute(up,down);
		
		test.conn.commit();
		
		
		Vector vc = down.getRecordItems();
		
		for(int i=0;i<vc.size();i++){
			
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for(int ix=0;ix<vcx.size();ix++){
				FieldItem fi = (FieldItem)vcx.get(ix);	
				System.out.println("信息体字段TAG=>["+fi.getFieldTag()+"]");
				System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
				System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");
			}
				
		}

	}

}
