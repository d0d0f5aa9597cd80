/*
 * Handles transaction 7633. It loads the user by mobile number and runs the same status, validity,
 * dac and function-switch checks through stkPubFunc, then lists the authorization rows stored for
 * one bill number and this user. The number of rows returned is capped by the system parameter
 * QueryPayCnt read through Global. stk7630db.getEachItem7630 turns each kept row into one response
 * record. Errors clear the records and put a response code and a "查询失败" message into down,
 * returning -1.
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
import com.solvetec.mbank.stksrv.stksrvdb.stk7630db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class stk7633  extends istkface{

	/**
	 * 功       能：代多渠道查询接口
	 * 参       数：upMsg
	 * 返    回   值：int
	 */
	public int execute(upMsg up, DownMsg down) {
		
		//1.获得上送的参数还有一些公用参数
		String mobile_num = up.getMobileNumber();
		int mobile_type = up.getMobileType();
		String tran_code = up.getTranCode();
		
		//上送字段参数
		String bill_no=up.getFieldItem(tags.TAG_BILLNO).getFieldValue();//订单号

		stkPubFunc pubfunc =new stkPubFunc(conn); 
		GlobalErr ge= new GlobalErr(conn);
		ywqtPubFunc ywqtfunc = new ywqtPubFunc(conn);
		stk7630db db7630 = new stk7630db(conn);
		Global g=new Global(conn);
		
		CustomRow userInfo=null;
		// Number of rows copied into the reply: the list size, or QueryPayCnt when the list is
		// longer.
		int count = 0;
		List<CustomRow> list_authTrans_bill= new ArrayList<CustomRow>(); //当前订单下对应的所有签约
		
		down.setTranCode(tran_code);
		down.setMobileNumber(mobile_num);
		down.setMobileType(mobile_type);
		try {
			userInfo = ywqtfunc.getUserInfoMo(mobile_num);
		    String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();//注册机构
				
			pubfunc.checkstatus2(status);
			pubfunc.checkValidDate(status,user_id, "");
			pubfunc.checkUserInfoDac(user_id);
			// 判断交易功能码是否开通
			pubfunc.checkSysIsOpenFfuncCode("3321");
			pubfunc.checkJgmIsOpenFfuncCode("3321", reg_jgm);
			// 是否全行关闭
			pubfunc.checkIsBankOff("3321", reg_jgm);
			// 是否客户关闭
			pubfunc.checkIsUserOff(user_id, "3321", reg_jgm);
			pubfunc.checkIsProhibitTran(mobile_num,reg_jgm);
			
			int query_size = g.getSysParaByint("QueryPayCnt");
            list_authTrans_bill=db7630.getTransInfoWapByBillNo(bill_no,user_id);
            // The list is sorted only when it is over the cap. For example, 25 rows with
            // QueryPayCnt 20 are sorted and the first 20 are sent, while 5 rows are sent in the
            // order the query returned them.
            if(list_authTrans_bill.size()>query_size){//超过系统参数的查询条数时，排序后只取前query_size条
            	count = query_size;
            	list_authTrans_bill = pubfunc.sortList(list_authTrans_bill);
            }else{
            	count = list_authTrans_bill.size();
            }
					
			RecordItem item = new RecordItem();
			// One map is reused for every row and cleared after each, so no key carries over to
			// the next row. A null in any of the four columns makes toString throw, which is
			// reported as code 9.
			HashMap<String,String> param=new HashMap<String,String>();
			// With an empty list count is 0, so no records are added and execute returns 0.
			for(int i=0;i<count;i++){
				CustomRow cr = list_authTrans_bill.get(i);
				param.put("bill_no", cr.getColValue("INN_BILL_NO").toString()); //账单号码
				param.put("tran_amt", cr.getColValue("TRAN_AMT").toString()); //订单金额
				param.put("channel_code", cr.getColValue("CHANNELSCODE").toString()); //渠道编号
				param.put("additional", cr.getColValue("ADDITIONAL").toString()); //附加信息
				// The RecordItem created before the loop is replaced by the one built for each
				// row.
				item = db7630.getEachItem7630(param); //组装响应报文的每条记录
					
				down.addRecordItem(item);
				param.clear();
			}
		} catch (MBException e) {
			down.clearAllRecordItems();
			down.setRespCode(e.getRespCode());	
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败"+e.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			e.printStackTrace();
			LogUtil.log(e, e.getMessage(), "err");
			return -1;

		} catch (Exception e) {
			// Any exception other than MBException is reported as code 9 with GlobalErr's text for
			// "9001".
			down.clearAllRecordItems();
			down.setRespCode(9);	
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败"+ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			e.printStackTrace();
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		} finally{
			// Runs on every path, after the reply has been built or the error recorded.
			list_authTrans_bill = null;
		}
		
		return 0;
	}
	/**
	 * Runs execute once on a hand-built request holding a fixed mobile number and a bill number.
	 */
	public static void main(String args[]){
		
		upMsg up=new upMsg();
		DownMsg down=new DownMsg();
		up.setMobileNumber("10000000000");
		up.setMobileType(1);
		up.setTranCode("7633");
		FieldItem fitems =new FieldItem();
		fitems.setFieldTag(tags.TAG_BILLNO);
		fitems.setFieldValue("2017010620000002");
		
		up.addFiledItem(fitems);
		stk7633 test=new stk7633();
		test.execute(up, down);
	}
	
	
}
