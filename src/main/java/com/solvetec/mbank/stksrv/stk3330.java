/*
 * Handles transaction 3330, in which a payer refuses a collection request addressed to them. It
 * checks the caller, the bill and a series of switches through stkPubFunc. Bills with a row in the
 * authorization table take a path that notifies an outside channel. Other bills split on their
 * Identifier flag into two local paths, each inserting a transaction row and updating the bill
 * status. Commits happen mid-way, so earlier writes remain when a later step throws, and both
 * catch blocks replace the reply records with one failure message. main is a hand-run driver that
 * builds a request and prints the reply fields.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToAppPlat;
import com.solvetec.mbank.bankfunc.ConnectToWechatPlat;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk3330db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt660002db;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

/**
 * Handler for code 3330; every database helper it creates shares the inherited conn field, so
 * their commits all go through one connection.
 */
public class stk3330 extends istkface {

  public stk3330() {}

  /**
   * 拒绝付款（返回付款方，查询其是否有该笔收款申请）
   * @param up stkup
   * @param down stkdown
   * @return 0 成功，-1 失败
   */
  @Override
  public int execute(upMsg up, DownMsg down) {
    // JYM is what the uploaded transaction code is checked against, while TRAN_CODE is what is
    // stored on the new transaction row.
    String JYM = "3330";
    final String TRAN_CODE="3330";
    stk3330db db=new stk3330db(conn);
    stkPubFunc pubfunc=new stkPubFunc(conn);
    CustomRow userInfo=null;
    CustomRow authBillInfo=null;
    ywqt660002db db660002 = new ywqt660002db(conn);
    String authstats="";
    String noticeFlag="";
    HashMap hm_userTran=new HashMap();
    HashMap hm_userAcct = new HashMap();
    HashMap hm_userbill=new HashMap();
    String msg="";
    Global g = new Global(conn);
    GlobalErr ge = new GlobalErr(conn);
	//上传报文
    String strMobile = up.getMobileNumber();
	int intMobileType = up.getMobileType();
	String strUpTranCode = up.getTranCode();
	//下传报文
	down.setTranCode(strUpTranCode);
	down.setMobileNumber(strMobile);
	down.setMobileType(intMobileType);
	// The response code starts at 0 and is replaced only by the channel's answer or by a catch
	// block, so a request that reaches no branch still reports 0.
	down.setRespCode(0);//成功
    try {
      /**
       * 判断交易码</br>
       * 判断手机号和手机类型是否正确</br>
       * 判断是否登陆</br>
       * 判断用户是否可用</br>
       * 系统状态判断</br>
       * 交易权限判断</br>
       * 发卡方状态判断</br>**/
    	//1.判断交易码
      pubfunc.checkJYM(strUpTranCode, JYM);
      //2.判断手机号有否正确
      userInfo = pubfunc.getUserInfo(strMobile);
      // Each column is read with toString, so a null column throws NullPointerException, which
      // ends in the generic catch with response code 9.
      String user_id=userInfo.getColValue("user_id").toString();
      String status = userInfo.getColValue("status").toString();
      String jgm=userInfo.getColValue("jgm").toString();
      //3.判断收款记录bill_no有否正确
      String bill_no = up.getFieldItem(tags.TAG_BILLNO, "账单号").getFieldValue();
      // The reject reason is passed through SystemUtilEncoding.toISO before it is stored as
      // tran_note.
      String note = SystemUtilEncoding.toISO(up.getFieldItem(tags.TAG_REJECT, "拒绝理由").getFieldValue());
      hm_userbill=db.getBillInfo3330(bill_no);
      //只能拒绝向本人发起的收款申请
      if(!user_id.equals(String.valueOf(hm_userbill.get("payer_id")))) throw new MBException(1, "1063","",conn);
      hm_userAcct = pubfunc.getUserAcct("1", user_id);
      //查询是否为授权订单
      authBillInfo=db660002.getAuthTransInfoByInnerBillNo(bill_no, null);
      //4.检查用户状态
      pubfunc.checkstatus2(status);
      //5.判断用户有效期
      pubfunc.checkValidDate(status, user_id, "");
      //6.判断是否开户
      pubfunc.checkUserInfoDac(user_id);
      //7.系统交易权限控制
      pubfunc.checkSysIsOpenFfuncCode("3330");
      //8.发卡方权限控制
      pubfunc.checkJgmIsOpenFfuncCode("3330",jgm);
      //9.业务开关控制
      pubfunc.checkIsBankOff("3330",jgm);
      //10.个人业务开关控制
      pubfunc.checkIsUserOff(user_id, "3330",jgm);
      //11.用户禁止交易控制
      pubfunc.checkIsProhibitTran(strMobile,jgm);
     //.验证码判断
      String isVerfity=String.valueOf(db660002.getSysParaByint("ISVERFITY"));
      // The parameter is read as an int and compared as text, so only the value 1 enables the code
      // check, which is tied to this bill number and uses VERFITYVALID.
      if ("1".equals(isVerfity))
      {
	      String verfityCode=up.getFieldItem(tags.TAG_IDENTIFYCODE).getFieldValue();
	      int valid=db660002.getSysParaByint("VERFITYVALID");
	      db660002.chenckVerfityCode(bill_no, verfityCode, valid);
      }
      //12.判断是否为授权订单
      if(authBillInfo!=null&&authBillInfo.size()!=0)
      {
    	  // AUTOVAIID is compared against elapsed minutes; a non-numeric value throws
    	  // NumberFormatException and ends with code 9.
    	  int authValid=Integer.valueOf(authBillInfo.getColValue("AUTOVAIID").toString());//授权有效期
    	  String tran_date=authBillInfo.getColValue("TRAN_DATE").toString()+" "+authBillInfo.getColValue("TRAN_TIME").toString();//授权交易日期时间
          // The current time is formatted and re-parsed with the same pattern as the stored date
          // and time, so both sides drop milliseconds; a stored value that does not fit the
          // pattern throws ParseException.
          String curr_date=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd HH:mm:ss");
          DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    	  // Example: stored 10:00:00 and now 10:45:30 give 2730000 ms, which integer division
    	  // turns into 45 minutes; with AUTOVAIID 30 the flag is true and the state is 07, while
    	  // exactly 30 minutes still gives 04 because the test is strictly greater.
    	  boolean flag=(sdf.parse(curr_date).getTime()-sdf.parse(tran_date).getTime())/(1000*60)>authValid;
    	  if (flag) authstats="07"; else authstats="04";//判断授权类型，如果超出授权时间为订单关闭，否则为用户拒绝
    	  String ext_bill_no=authBillInfo.getColValue("EXT_BILL_NO").toString();//渠道账单号
          String channel_code=authBillInfo.getColValue("CHANNELSCODE").toString();//渠道类别
          BankUpMsg bankup = new BankUpMsg();
          BankDownMsg bankdown=new BankDownMsg();
          ConnectToAppPlat connApp = new ConnectToAppPlat();
          ConnectToWechatPlat connWechat = new ConnectToWechatPlat();
          bankup.setString("BILLNO", ext_bill_no);
          bankup.setString("TRANS_ID","MB00360003");//交易指令
	      bankup.setString("TRANCHAN",channel_code);//请求渠道代码
	      bankup.setString("AUTHSTATE",authstats);//交易授权状态
	      bankup.setString("CHANNEL","MB手机银行");//渠道
	      int resp_flag=0;
	      // Channel 1 goes to the WeChat platform and 2 to the App platform; any other code sends
	      // nothing, leaves resp_flag at 0 and continues down the success path.
	      if (channel_code.equals("1"))//微信
	      {
	    	  resp_flag=connWechat.SendToBank(bankup, bankdown); 
	      }
	      else if (channel_code.equals("2"))//App
	      {
	    	  resp_flag=connApp.SendToBank(bankup, bankdown);
	      }
	      // On a failed send, notice state 2 is written and committed before the throw, so the
	      // record of the failed notice survives the -1 return.
	      if(resp_flag!=0)
	      {
	    	  noticeFlag="2";
	    	  db660002.updateAuthTrans(bill_no, noticeFlag, authstats);//更新通知状态
	    	  conn.commit();
	    	  throw new MBException(1,"响应三方系统超时");
	      }
	      noticeFlag="1";//通知成功
	      db660002.updateAuthTrans(bill_no, noticeFlag, authstats);
	      conn.commit();
	      // Here the reply code and message come from the channel's answer, not from local checks.
	      down.setRespCode(bankdown.getInt("RespCode"));
	      RecordItem item = new RecordItem();
	      FieldItem fitem = new FieldItem();
	      fitem.setFieldTag(tags.TAG_APPENDMSG);
	      fitem.setFieldValue(bankdown.getString("RespMsg"));
	      item.addFiledItem(fitem);
	      down.addRecordItem(item); 
      }
      else
      {
    	  //13.利用标志位判断，是主动收款还是被动收款
	      int Identifier=Integer.parseInt(hm_userbill.get("Identifier").toString());
	      // Only 1 and 0 are handled; any other Identifier adds no record item, and execute
	      // returns 0 with response code 0.
	      if(Identifier==1)
	      {
	    	  //主动收款（即收款方申请），则插入付款记录表
	    	  if(!hm_userbill.get("status").toString().equals("1")){
	    		// Only status 1 may be refused here; statuses 3 to 11 map to codes 1200 to 1209,
	    		// skipping 1202, and any other status maps to 1066.
	    		if(hm_userbill.get("status").toString().equals("3"))
	    			msg="1200";
	    		else if(hm_userbill.get("status").toString().equals("4"))
	    			msg="1201";
	    		else if(hm_userbill.get("status").toString().equals("5"))
	    			msg="1203";
	    		else if(hm_userbill.get("status").toString().equals("6"))
	    			msg="1204";
	    		else if(hm_userbill.get("status").toString().equals("7"))
	    			msg="1205";
	    		else if(hm_userbill.get("status").toString().equals("8"))
	    			msg="1206";
	    		else if(hm_userbill.get("status").toString().equals("9"))
	    			msg="1207";
	    		else if(hm_userbill.get("status").toString().equals("10"))
	    			msg="1208";
	    		else if(hm_userbill.get("status").toString().equals("11"))
	    			msg="1209";
	    		else msg="1066";
	    		throw new MBException(1,msg,"",conn);
	    		 }	    	  
	    	  // A fresh number is allocated for the refusal's own transaction row, while the
	    	  // refused bill's number is stored in cor_billno.
	    	  String cur_bill_no=g.getReckoningID();
	    	  
	          conn.commit();
	    	  hm_userTran.put("pk1",up.getPk1());
	    	  hm_userTran.put("bill_no",cur_bill_no);
	    	  hm_userTran.put("user_id",userInfo.getColValue("user_id"));
	    	  hm_userTran.put("mb_num",up.getMobileNumber());
	    	  hm_userTran.put("tran_code",TRAN_CODE);
	    	  hm_userTran.put("tran_amt",hm_userbill.get("tran_amt"));
	    	  hm_userTran.put("acct_idx","0");
	    	  hm_userTran.put("account",hm_userAcct.get("account"));
	    	  hm_userTran.put("acct_name",hm_userAcct.get("acct_name"));
	    	  hm_userTran.put("status","1");
	    	  hm_userTran.put("cor_billno",bill_no);
	    	  hm_userTran.put("cor_userid",hm_userbill.get("user_id"));
	    	  // On this path the counterparty fields come from the bill's PublicAcct and
	    	  // PublicAcctName, whereas the passive path uses the payee's mobile number and
	    	  // account name.
	    	  hm_userTran.put("cor_info",hm_userbill.get("PublicAcct"));
	    	  hm_userTran.put("cor_name",hm_userbill.get("PublicAcctName"));
	    	  hm_userTran.put("tran_note",note);
	    	  hm_userTran.put("chk_status","0");
	    	  hm_userTran.put("jgm", jgm);
	    	  pubfunc.insertTransInfo(hm_userTran);
	    	  conn.commit();
	    	  hm_userTran = null;
	    	  //15.响应
	    	  msg="拒绝付款成功!";
	    	  // The bill moves to status 3 only after the transaction row has been inserted.
	    	  db.updateBillInfo1("3",bill_no);
	    	  RecordItem item = new RecordItem();
	          FieldItem field = new FieldItem();
	          field.setFieldTag(tags.TAG_APPENDMSG);
	          field.setFieldValue(msg);
	          item.addFiledItem(field);
	          down.addRecordItem(item);
	      }
	      else if(Identifier==0)
	      {
	    	  //判断收款记录是否存在待处理状态,被动收款时
	    	  if(!hm_userbill.get("status").toString().equals("0"))
	    	  {
	    	    // Passive requests must still be pending (status 0); status 1 gives 1064, status 2
	    	    // gives 1065, and anything else gives 1066.
	    	    if(hm_userbill.get("status").toString().equals("1"))
		    		msg="1064";
		    	else if(hm_userbill.get("status").toString().equals("2"))
		    		msg="1065";
		    	else msg="1066";
		    	throw new MBException(1,msg,"",conn);
	    	  }
	    	  String cur_bill_no=g.getReckoningID();
		      conn.commit();
		      hm_userTran.put("pk1",up.getPk1());
		      hm_userTran.put("bill_no",cur_bill_no);
		      hm_userTran.put("user_id",userInfo.getColValue("user_id"));
		      hm_userTran.put("mb_num",up.getMobileNumber());
		      hm_userTran.put("tran_code",TRAN_CODE);
		      hm_userTran.put("tran_amt",hm_userbill.get("tran_amt"));
		      hm_userTran.put("acct_idx","0");
		      hm_userTran.put("account",hm_userAcct.get("account"));
		      hm_userTran.put("acct_name",hm_userAcct.get("acct_name"));
		      hm_userTran.put("status","1");
		      hm_userTran.put("cor_billno",bill_no);
		      hm_userTran.put("cor_userid",hm_userbill.get("user_id"));
		      hm_userTran.put("cor_info",hm_userbill.get("mb_num"));
		      hm_userTran.put("cor_name",hm_userbill.get("acct_name"));
		      hm_userTran.put("tran_note",note);
		      hm_userTran.put("chk_status","0");
		      hm_userTran.put("jgm", jgm);
		      pubfunc.insertTransInfo(hm_userTran);
		      conn.commit();
		      hm_userTran = null;
		      //16.更新收款申请状态
		      pubfunc.updateTranStatus(bill_no,"2");
		      db.updateBillInfo("2",cur_bill_no,bill_no);
		      //18响应(2:对方手机号  3:账单号)
		      msg="拒绝付款成功!"+"收款方手机号:"+hm_userbill.get("mb_num")+";"+"收款申请账单号:"+bill_no;
		      RecordItem item = new RecordItem();
		      FieldItem field = new FieldItem();
		      field.setFieldTag(tags.TAG_APPENDMSG);
		      field.setFieldValue(msg);
		      item.addFiledItem(field);
		      down.addRecordItem(item);
		      //19发送信息
		      msg=SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name")+"提醒您:您发给"+SystemUtilEncoding.getGBK(userInfo.getColValue("user_name").toString())+"["+userInfo.getColValue("mb_num").toString()+"]的收款申请记录(账单号["+bill_no+"])已被对方拒绝.";
		      // The payee's mobile type is looked up by the bill's user_id and parsed as an int;
		      // the final argument 3 is passed as is.
		      g.SendNoteByControl(hm_userbill.get("mb_num").toString(),Integer.parseInt(db.getUserMBType(hm_userbill.get("user_id").toString()).toString()),msg,3);
	      }
      }
    } 
    catch (MBException ex) {
      // Records added before the failure are cleared, so the reply holds only the failure text,
      // with the code carried by the exception.
      down.clearAllRecordItems();
      down.setRespCode(ex.getRespCode());
      RecordItem item = new RecordItem();
      FieldItem fitem = new FieldItem();
      fitem.setFieldTag(tags.TAG_APPENDMSG);
      fitem.setFieldValue("拒绝付款失败" + ex.getRespMsg());
      item.addFiledItem(fitem);
      down.addRecordItem(item);
 	  LogUtil.log(ex, ex.getMessage(), "err");
      return -1;
    } 
    catch (Exception e) {
      down.clearAllRecordItems();
      // Any other exception, including the parse and null errors above, gets response code 9 and
      // the text for error code 9000.
      down.setRespCode(9);
      RecordItem item = new RecordItem();
      FieldItem fitem = new FieldItem();
      fitem.setFieldTag(tags.TAG_APPENDMSG);
      fitem.setFieldValue("拒绝付款失败" + ge.getErrMsgByCode("9000"));
      item.addFiledItem(fitem);
      down.addRecordItem(item);
      LogUtil.log(e, e.getMessage(), "err");
      return -1;
    }
    // 0 is returned even when the channel answered with a non-zero RespCode, so callers must read
    // the response code in down.
    return 0;
  }

  /**
   * 测试方法
   * 
   * @param args
   */
  public static void main(String[] args)
  {
 	// Builds a request with a bill number, a reject reason and a verification code, then runs
 	// execute on a handler made with the no-argument constructor.
 	upMsg up = new upMsg();
 	DownMsg down = new DownMsg();
 	stk3330 test=new stk3330();
 	up.setMobileNumber("13800000002");
 	up.setMobileType(1);
 	up.setTranCode("3330");
 	//请求字段
 	FieldItem item2=new FieldItem();
 	item2.setFieldTag(tags.TAG_BILLNO);
 	item2.setFieldValue("2017010620000002");
 	FieldItem item3=new FieldItem();
 	item3.setFieldTag(tags.TAG_REJECT);
 	item3.setFieldValue("穷人");
 	FieldItem item4=new FieldItem();
 	item4.setFieldTag(tags.TAG_IDENTIFYCODE);
 	item4.setFieldValue("000000");
 	up.addFiledItem(item2);
 	up.addFiledItem(item3);
 	up.addFiledItem(item4);
 	test.execute(up, down);
 	Vector vc = down.getRecordItems();
 	// Prints the tag, length and value of every field in every reply record.
 	for(int i = 0; i < vc.size(); i++)
 	{
 	 RecordItem ri = (RecordItem)vc.get(i); 
 		  Vector vcx = ri.getFiledItems();
 		  for(int ix = 0; ix < vcx.size(); ix++)
 		  {
 		    FieldItem fi = (FieldItem)vcx.get(ix);
 		    System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");
 		    System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
 		    System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
 		  }    	  
 	}
  }
}
