/*
 * Pays a stored bill for a mobile user through an external bill platform. execute checks the
 * uplink message and transaction code, loads the user, and checks the customer status and payment
 * password. It then reads the bill record and sends a key-value creation request to the platform.
 * The platform's reply sets the bill's pay status to 1 or 2 and gives the single message returned
 * in the downlink. main runs execute once on a connection with auto-commit off, commits, and
 * prints the returned fields.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bill.BillDownMsg;
import com.solvetec.mbank.bill.BillUpMsg;
import com.solvetec.mbank.bill.ConnectToBill;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The connection conn comes from istkface; stkPubFunc and GlobalErr are both built on it, so their
 * lookups and bill updates share it.
 */
public class stk2211 extends istkface {
	/**
	 * 账单支付<br>
	 * 根据账单号取出账单信息，向账单平台发送账单创建请求，并按平台返回结果更新账单状态
	 * 
	 * @param up
	 *            输入参数对象
	 * @param down
	 *            输出参数对象
	 * @return 执行状态
	 */
	public int execute(upMsg up, DownMsg down) {
		int intMobileType = 0;
		String strMobile = "";
		String strUpTranCode = "";
		String JYM = "2211";
		String FUNC_CODE = "2211";
		stkPubFunc pubfunc = new stkPubFunc(conn);
		String msg ="";
		CustomRow userInfo = null;
		GlobalErr ge = new GlobalErr(conn);
		//获得上行数据
		strMobile = up.getMobileNumber();
		intMobileType = up.getMobileType();
		strUpTranCode = up.getTranCode();
		// The downlink echoes the caller's code, mobile number and type and starts with response
		// code 0, so the error paths only have to overwrite the response code and the records.
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		try{
			//上行报文检查
			pubfunc.checkTransInfo(up);
			
			//3、交易码检查    对比通过交易码和参数交易码是否一致
			pubfunc.checkJYM(strUpTranCode,JYM);

			//5、取用户信息    查询该用户的基本信息
			userInfo = pubfunc.getUserInfo(strMobile);
			// A null column makes toString throw NullPointerException, which reaches the generic
			// catch and gives response code 9.
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String REG_JGM = userInfo.getColValue("reg_jgm").toString();

			//账单号码
			String bill_no = up.getFieldItem(tags.TAG_BILLNO, "账单号").getFieldValue();
			
			String payment_pass = up.getFieldItem(tags.TAG_PAYPWD, "支付密码").getFieldValue();
//			检查是否是钱包客户
			pubfunc.checkIsPrivate(status);
			//验证支付密码
			pubfunc.checkPayPwd(userInfo, payment_pass);
            
            ConnectToBill connBill = new ConnectToBill();
            BillUpMsg upmsg = new BillUpMsg();
            BillDownMsg downmsg = new BillDownMsg();
            CustomRow cr = pubfunc.getFBILL_PLATF_INFO(bill_no);
            String CREATOR = cr.getColValue("CREATOR").toString();
    		String PAYER = cr.getColValue("PAYER").toString();
    		//只能支付本人创建的账单
    		if(!PAYER.endsWith(strMobile)){
    			throw new MBException(100, "5000", "数据库无此流水", conn);
    		}
    		//内部账号
    		String account = cr.getColValue("Reserve2").toString();
    		String acct_name = cr.getColValue("Reserve3").toString();
    		String RECIPIENT = cr.getColValue("RECIPIENT").toString();
    		String PAY_BILL_NO = cr.getColValue("PAY_BILL_NO").toString();
    		//费率规则
    		String Reserve1 = cr.getColValue("Reserve1").toString();
    		String phone = "";
    		// If RECIPIENT does not contain "13204", the bill's PAY_BILL_NO is sent as the phone
    		// parameter; otherwise the caller's own number is sent, e.g. RECIPIENT "13204abc"
    		// gives strMobile.
    		if(RECIPIENT.indexOf("13204")<0){
    			phone = PAY_BILL_NO;
    		}else{
    			phone = strMobile;
    		}
    		
    		String BILL_NOTE = SystemUtilEncoding.getGBK(cr.getColValue("BILL_NOTE").toString());
    		String tran_amt = cr.getColValue("TRAN_AMT").toString();
    		String tran_date = cr.getColValue("CREATE_DATE").toString();
    		String tran_time = cr.getColValue("CREATE_TIME").toString();
    		
    		upmsg.setString("signMethod", "RSA");
    		// The from, creator and payer fields share the form id<name名下账号account>, built from
    		// the Reserve2 and Reserve3 columns, with the name passed through getGBK to match the
    		// gb2312 content charset.
    		upmsg.setString("from", PAYER +"<"+SystemUtilEncoding.getGBK(acct_name)+"名下账号"+account+">");
    		upmsg.setString("to", "10201<账单平台>");
    		upmsg.setString("type", "request");
    		upmsg.setString("id", bill_no);
    		upmsg.setString("contentType", "keyvalue");
    		upmsg.setString("keepliver", "null");
    		upmsg.setString("contentCharset", "gb2312");
    		// Header keys have no trailing colon, while business keys such as 命令: end in one; the
    		// reply is read back with the same colon form, as in 操作结果:.
    		upmsg.setString("content:", "");
    		
    		upmsg.setString("命令:", "账单/1创建");
    		upmsg.setString("创建方流水:", bill_no);
    		upmsg.setString("授权:", "连接授权");
    		upmsg.setString("创建人:", CREATOR +"<"+SystemUtilEncoding.getGBK(acct_name)+"名下账号"+account+">");
    		upmsg.setString("支付人:", PAYER +"<"+SystemUtilEncoding.getGBK(acct_name)+"名下账号"+account+">");
    		upmsg.setString("收款人:", RECIPIENT +"<支付宝支付>");
    		upmsg.setString("附加参数:", " phone="+phone);
    		upmsg.setString("账单类型:", "普通账单");
    		upmsg.setString("币种:", "人民币");
    		upmsg.setString("金额:", tran_amt+"");
    		upmsg.setString("说明:", BILL_NOTE);
    		// The expiry joins CREATE_DATE and CREATE_TIME with "|", so date D and time T are sent
    		// as "D|T".
    		upmsg.setString("有效期:", tran_date +"|"+tran_time);
    		upmsg.setString("费率规则:", Reserve1);  
			
			int PAY_STATUS = 0;
			// SendToBill fills downmsg and returns a status code; both go to the check below,
			// which must run before 操作结果: is read.
			int iToBank = connBill.SendToBill(upmsg, downmsg);
			
			//校验状态
			pubfunc.checkBankRespStatusBy2211(bill_no, downmsg, iToBank);
			//组装给用户的返回信息
			if( downmsg.getString("操作结果:").equals("0")){		
				PAY_STATUS = 1;
				pubfunc.updateFBILL_PLATF_INFO(downmsg,PAY_STATUS,bill_no);
				msg ="银行正进行支付宝交易处理，处理账单号"+bill_no+"，稍候将有普通短信告知交易结果。如有疑问，请执行手机交易查询";

			}else {
				PAY_STATUS = 2;
				pubfunc.updateFBILL_PLATF_INFO(downmsg,PAY_STATUS,bill_no);
				msg =downmsg.getString("错误描述:");
			}
			
			//添加下行要素
			RecordItem item = new RecordItem();
			FieldItem field = new FieldItem();
			field.setFieldTag(tags.TAG_APPENDMSG);
			field.setFieldValue(msg);
			item.addFiledItem(field);
			down.addRecordItem(item);
		}
		catch ( MBException ex ) {
			// Records added before the failure are cleared, so the reply carries only the error
			// message.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			//增加下行错误信息
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);				
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;  //返回失败
		}
		catch ( Exception e ) {
			down.clearAllRecordItems();
			// Any other exception, such as a database or null failure, replies with the fixed code
			// 9 and the text stored for error code "9000".
			down.setRespCode(9);
			//增加下行错误信息
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ge.getErrMsgByCode("9000"));
			item.addFiledItem(fitem);	
			down.addRecordItem(item);				
			LogUtil.log(e, e.getMessage(), "err");
			return -1;  //返回失败			
		}
		return 0;
	}

	public static void main(String[] args)throws SQLException {
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk2211 test = new stk2211();
		up.setMobileNumber("13900000001");
		up.setMobileType(1);
		up.setTranCode("2211");
		up.setPk1("pk11111111111");

		// With auto-commit off, the bill update made by execute stays pending until the commit
		// below, which runs even when execute returns -1.
		test.conn.setAutoCommit(false);
		
		FieldItem item1 = new FieldItem();
		item1.setFieldTag(tags.TAG_BILLNO);
		item1.setFieldValue("2012030520000030");
		FieldItem item2 = new FieldItem();
		item2.setFieldTag(tags.TAG_PAYPWD);
		item2.setFieldValue("000000");

		up.addFiledItem(item1);
		up.addFiledItem(item2);
		
		test.execute(up, down);
		
		//提交事务
		test.conn.commit();
		
		// Each returned record is walked, and each field's tag, length and value is printed.
		Vector vc = down.getRecordItems();
		for ( int i=0 ; i<vc.size() ; i++ ) {
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for ( int ix=0 ; ix<vcx.size() ; ix++) {
				FieldItem fi = (FieldItem)vcx.get(ix);				
				System.out.println("信息体字段TAG=>["+fi.getFieldTag()+"]");
				System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
				System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");
			}
		}		
	}
}
