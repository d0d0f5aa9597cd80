/*
 * Records a collection request from the sending user, the payee, against another mobile user, the
 * payer. It checks the payee's status, limits, permissions and working-hours rules. It then looks
 * up the payer, checks the payer's status and payment limit, and inserts one trans_info row with
 * status 0 under a new bill number. After committing, it answers with the bill number and texts
 * the payer with the payee and amount. Every check signals failure by throwing, and both catch
 * blocks replace the reply with a single error record and return -1.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk3220db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.Vector;

public class stk3220 extends istkface{
	public int execute(upMsg up, DownMsg down){
		//交易码
		String JYM = "3220";
		//系统功能码
		String FUNC_CODE = "3220";
		//付款功能码
		String PAY_FUNC_CODE = "3320";
		//交易代码（数据插入所用）
		String TRAN_CODE = "3220";
		stkPubFunc pubfunc = new stkPubFunc(conn);
		//定义变量
		String strMobile="";
		String strUpTranCode="";
		CustomRow userInfo = null;
		CustomRow pay_userInfo = null;
		String strCorMbNum="";
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		HashMap acctInfo = null;
		down.setTranCode(up.getTranCode());
		down.setMobileNumber(up.getMobileNumber());
		down.setMobileType(up.getMobileType());
		//获取手机号码
		strMobile = up.getMobileNumber();
		//获取交易代码
		strUpTranCode = up.getTranCode();
		//实例化支付交易请款
		stk3220db stkdb = new stk3220db(conn);
		try{
			//检查报文信息
			pubfunc.checkTransInfo(up);
			//检查交易码
			pubfunc.checkJYM(strUpTranCode, JYM);
			//获取用户信息
			userInfo = pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String user_name = SystemUtilEncoding.getGBK(userInfo.getColValue("user_name").toString());
			String jgm = userInfo.getColValue("reg_jgm").toString();
			//检查收款方用户状态
			if(status.charAt(8)=='0' || status.charAt(8)=='2' ){
			}else{
				throw new MBException(1,"1058","",this.conn);
			}
			
			//交易金额
			String strTemp = up.getFieldItem(tags.TAG_TRANAMT, "交易金额").getFieldValue();
			// The amount arrives in cents and is divided by 100, so "2233" becomes 22.33; that
			// value is used both for the limit checks and for the stored amount.
			double decRecAmt=(double)(Double.parseDouble(strTemp)/100);			
			//判断该交易代码是否开通
			pubfunc.checkCtlIsOpen(user_id, FUNC_CODE, decRecAmt);
			//获取付款方手机号码
			String strPayMobile = up.getFieldItem(tags.TAG_PAYMPNUM, "付款手机号").getFieldValue();
			//获取收款事由
			String strReason = SystemUtilEncoding.toISO(up.getFieldItem(tags.TAG_REASON, "收款事由").getFieldValue());
			//获取收款方账号信息
			acctInfo = pubfunc.getUserAcct("1", user_id);
			String strRecAccountNo = acctInfo.get("account").toString();
			String strAccountName = SystemUtilEncoding.getGBK(acctInfo.get("acct_name").toString());
			strAccountName = SystemUtilEncoding.toISO(strAccountName);
			//检查收款方用户信息
			//检查用户状态
			pubfunc.checkstatus2(status);
			//检查用户是否有效(是否有该功能权限，用户级是否开通，删除)
			pubfunc.checkValidDate(status, user_id, FUNC_CODE);
			//检查用户是否被锁定
			pubfunc.checkUserInfoDac(user_id);
			//检查功能代码是否开通
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			//检查机构是否开通
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, jgm);
			//检查机构是否下班
			pubfunc.checkIsBankOff(FUNC_CODE, jgm);
			//检查绑定用户是否下班
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, jgm);
			//检查该工作时间用户或手机号是否被禁止交易
			pubfunc.checkIsProhibitTran(strMobile, jgm);
			//检查是否存在付款方信息
			
			if(strPayMobile.equals(strMobile)){
				throw new MBException(1,"1059","",this.conn);
			}
			pay_userInfo = pubfunc.getUserInfo(strPayMobile);
			String strCorUserId = pay_userInfo.getColValue("user_id").toString();
			String strStatus = pay_userInfo.getColValue("status").toString();
			String strCorName = SystemUtilEncoding.getGBK(pay_userInfo.getColValue("user_name").toString());
			strCorName = SystemUtilEncoding.toISO(strCorName);
			strCorMbNum = pay_userInfo.getColValue("mb_num").toString();
			String strCorInfo = strPayMobile;
			// mb_type must parse as an integer, otherwise the generic handler answers with code 9;
			// the value is the mobile type used when the payer's message is sent.
			int intCorMobileType = Integer.parseInt(pay_userInfo.getColValue("mb_type").toString());
			//检查付款方用户状态
			pubfunc.checkstatus3(strStatus);
			//检查消费限额
			stkdb.checkPayCTLIsOpen(strCorUserId, strCorMbNum, PAY_FUNC_CODE,decRecAmt);
		
				//三、 插入一笔交易信息（收款方）
				//a、 生产预约账单号
				String strTranNo=g.getReckoningID();
				// Commits everything done on the connection so far, including any work
				// getReckoningID did, before the insert; nothing in this method rolls it back
				// later.
				conn.commit();
				//b、 插入交易信息表trans_info中
				HashMap hm_transInfo = new HashMap();
				hm_transInfo.put("pk1",up.getPk1());
				hm_transInfo.put("bill_no",strTranNo);
				hm_transInfo.put("user_id",user_id);
				hm_transInfo.put("mb_num",strMobile);
				hm_transInfo.put("tran_code",TRAN_CODE);
				// The amount is stored in Double.toString form, so 22.33 is written as "22.33" and
				// 100 cents as "1.0".
				hm_transInfo.put("tran_amt",Double.toString(decRecAmt));
				hm_transInfo.put("acct_idx","1");
				hm_transInfo.put("account",strRecAccountNo);
				hm_transInfo.put("acct_name",strAccountName);
				hm_transInfo.put("status","0");
				// The payer-side bill number is the same value as the row's own bill number.
				hm_transInfo.put("cor_billno",strTranNo);
				hm_transInfo.put("cor_userid",strCorUserId);
				hm_transInfo.put("cor_info",strCorInfo);
				hm_transInfo.put("cor_name",strCorName);
				hm_transInfo.put("tran_note",strReason);
				hm_transInfo.put("chk_status","0");
				hm_transInfo.put("jgm",jgm);
				//插入一笔交易信息
				pubfunc.insertTransInfo(hm_transInfo);
				hm_transInfo=null;
				// The row is committed before the reply and the message are built, so it stays in
				// trans_info even if sending the message then throws and the method returns -1.
				conn.commit();
				//四、 反馈给客户端信息
				down.setRespCode(0);
				RecordItem item =new RecordItem();
				FieldItem fitem = new FieldItem();
				//返回组合信息体字段：TAG_APPENDMSG
				fitem.setFieldTag(tags.TAG_APPENDMSG);
				fitem.setFieldValue("收款申请提交成功,账单号:"+strTranNo+",付款方:"+strCorInfo+"。");
				item.addFiledItem(fitem);
				down.addRecordItem(item);				
				//to付款方发短信
				strTemp="";
				String solvetec1=new String();
				solvetec1 = g.getSysParaByString("FFTMOBILE");
				String solvetec2=new String();
				solvetec2 = g.getSysParaByString("FFTNAME");
				// When the payee's number equals the FFTMOBILE parameter, the message shows the
				// FFTNAME parameter in brackets instead of the number. The two texts also differ
				// in the separator between amount and bill number: a comma in the first, a
				// semicolon in the second.
				if(strMobile.equals(solvetec1)){
					strTemp=SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name")+"提醒您:"+user_name+"["+solvetec2+"]"+"发了一条收款申请等待您处理,金额:"+decRecAmt+",账单号:"+strTranNo+"。";
				}else{
					strTemp=SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name")+"提醒您:"+user_name+"["+strMobile+"]"+"发了一条收款申请等待您处理,金额:"+decRecAmt+";"+"账单号:"+strTranNo+"。";
				}
				// The message goes to the payer's number with the payer's mobile type read above.
				g.SendNoteByControl(strCorInfo, intCorMobileType, strTemp, 2);
				return 0;
		}
		catch(MBException ex){
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item=new RecordItem();
			FieldItem fitem=new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("收款申请失败"+ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
		}
		catch(Exception e){
			down.clearAllRecordItems();
			// Any other exception maps to response code 9 with the text stored for error 9000.
			down.setRespCode(9);
			RecordItem item=new RecordItem();
			FieldItem fitem=new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("收款申请失败"+ge.getErrMsgByCode("9000"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
	}
	
	
	
	
	
	
	/**
	 * Loads the system configuration and sends one request with payer number, amount 2233 (22.33
	 * after division) and reason under tags 12, 15 and 63. It then prints the return value,
	 * response code, mobile number and every returned field.
	 */
	public static void main(String[] args){
		
		System.out.println("HelloWorld");
		SystemConfigUtil.LoadSystemConfig();
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		up.setMobileNumber("13800000002");
		up.setMobileType(2);
		up.setTranCode("3220");
		//组合信息体字节  
		//每个字段内容：
		FieldItem fitem=new FieldItem();
		//字节描述  存放付款手机号
		fitem.setFieldTag(12);
		//具体内容
		fitem.setFieldValue("13800000003");
		up.addFiledItem(fitem);
		//交易金额
		fitem=new FieldItem();
		//字节描述  存放交易金额
		fitem.setFieldTag(15);
		//具体内容
		fitem.setFieldValue("2233");
		up.addFiledItem(fitem);
		//收款事由
		fitem=new FieldItem();
		//字节描述  存放收款事由
		fitem.setFieldTag(63);
		//具体内容
		fitem.setFieldValue("11第一笔");
		up.addFiledItem(fitem);
		stk3220 stk = new stk3220();
		int iBack = stk.execute(up, down);
		System.out.println("System back=["+iBack+"]");
		System.out.println("respcode=["+down.getRespCode()+"]");
		System.out.println("MOBILE=["+down.getMobileNumber()+"]");
		System.out.println("信息条数="+"["+down.getRecordItemsCount()+"]");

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
