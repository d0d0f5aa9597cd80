/*
 * Answers a request for the caller's spending records that match an amount given in the request.
 * execute copies the header, loads the user by mobile number and runs the same ordered status,
 * function-availability and block-list checks. It then asks stk7630db for rows with that amount,
 * keeps at most QueryPayCnt of them and adds one record per kept row via getEachItem7630. An
 * MBException or any other exception clears the records, adds one error-message record and returns
 * -1, while success returns 0. main runs execute with a sample amount.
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

/**
 * 界面输入金额，显示相符查询结果
 *
 */
public class stk7635 extends istkface  {

	/**
	 * The return value is 0 for a filled record list and -1 for an error response.
	 */
	@Override
	public int execute(upMsg up, DownMsg down) {

		String mobile_num;
		int mobile_type;
		String tran_code; //功能编号
		String tran_amt;

		stkPubFunc pubfunc ;//公共类
		GlobalErr ge;//错误信息
		ywqtPubFunc ywqtfunc;
		stk7630db db7630; //消费轨迹
		Global g;
		CustomRow userInfo = null ;

		int count = 0;
		List<CustomRow> list_authTrans_bill = new ArrayList<CustomRow>();

		mobile_num = up.getMobileNumber();
		mobile_type = up.getMobileType();
		tran_code = up.getTranCode();
		// The amount is read before the try block, so a failure here is not turned into an error
		// response.
		tran_amt =  up.getFieldItem(tags.TAG_TRANAMT).getFieldValue();

		pubfunc = new stkPubFunc(conn);
		ge = new GlobalErr(conn);
		ywqtfunc = new ywqtPubFunc(conn);
		db7630 = new stk7630db(conn);
		g = new Global(conn);

		//1.返回头赋值
		down.setTranCode(tran_code);
		// The header is set before any check, so it is present whether the request succeeds or
		// fails.
		down.setMobileNumber(mobile_num);
		down.setMobileType(mobile_type);

		try
		{
			//1.获取user信息
			userInfo = ywqtfunc.getUserInfoMo(mobile_num);
			// A null column value makes toString throw NullPointerException, which ends in the
			// generic handler with response code 9.
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();

			//2.检查用户状态
			pubfunc.checkstatus2(status);
			// The first check that throws ends the request; the function-availability and
			// block-list steps all use function code "3321".
			pubfunc.checkValidDate(status,user_id,"");
			pubfunc.checkUserInfoDac(user_id);

			//3.检查机构是否开放该功能
			pubfunc.checkSysIsOpenFfuncCode("3321");//消费轨迹检查
			pubfunc.checkJgmIsOpenFfuncCode("3321",reg_jgm);
			pubfunc.checkIsBankOff("3321",reg_jgm);

			//4.检查是否黑名单
			pubfunc.checkIsUserOff(user_id, "3321", reg_jgm);
			pubfunc.checkIsProhibitTran(mobile_num,reg_jgm);

			//5.获取查询参数
			int query_size = g.getSysParaByint("QueryPayCnt");


			//5.查询消费列表
			list_authTrans_bill = db7630.getTransInfoWapByTranAmt(tran_amt, user_id);

			// Example: QueryPayCnt 5 and 8 matching rows give count 5, and sortList reorders the
			// list before the first 5 are sent; 3 rows give count 3 in query order.
			if(list_authTrans_bill.size() > query_size ){
				count = query_size;
				list_authTrans_bill = pubfunc.sortList(list_authTrans_bill);
			}
			else{
				count = list_authTrans_bill.size();
			}

			RecordItem item = new RecordItem();
			HashMap<String,String> param = new HashMap<String,String>();

			CustomRow cr = null;
			// Each of the first count rows becomes one response record that getEachItem7630 builds
			// from four of the row's columns.
			for(int i = 0;i < count;i++){

				cr = list_authTrans_bill.get(i);
				param.put("bill_no", cr.getColValue("INN_BILL_NO").toString());
				param.put("tran_amt", cr.getColValue("TRAN_AMT").toString());
				param.put("channel_code",cr.getColValue("CHANNELSCODE").toString());
				param.put("additional", cr.getColValue("ADDITIONAL").toString());

				item = db7630.getEachItem7630(param);
				down.addRecordItem(item);
				// The parameter map is shared across iterations and is emptied before the next
				// row.
				param.clear();
			}
		}
		catch(MBException e){

			// Partial results are dropped so the client receives only the error record.
			down.clearAllRecordItems();
			//根据查询的错误码返回到客户端
			down.setRespCode(e.getRespCode());

			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			// The error text is a fixed prefix followed by the exception's response message, sent
			// in one TAG_APPENDMSG field.
			fitem.setFieldValue("查询失败" + e.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			e.printStackTrace();
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
		catch (Exception e) {
			down.clearAllRecordItems();
			// Unexpected exceptions are answered with response code 9 and the message stored for
			// code "9001".
			down.setRespCode(9);

			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" +ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			e.printStackTrace();
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
		finally {
			list_authTrans_bill = null;
		}


		return 0;
	}


	/**
	 * Runs execute once for the amount "20"; nothing reads the response afterwards.
	 */
	public static void main(String[] args){

        upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		up.setMobileNumber("13900000000");
		up.setMobileType(1);
		up.setTranCode("7635");

		FieldItem fitems = new FieldItem();
		fitems.setFieldTag(tags.TAG_TRANAMT);
		fitems.setFieldValue("20");
		up.addFiledItem(fitems);

		stk7635 test = new stk7635();
		test.execute(up, down);
	}

}
