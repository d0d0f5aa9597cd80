/*
 * Answers a history query for one mobile user. It first checks the request and the user's status,
 * permissions and working-hours rules. It then reads the begin and end dates from the request,
 * loads that user's transactions with code 6130 between them, and adds at most QueryPayCnt of them
 * to the reply as records. The checks, the query and the reply all run on the inherited connection
 * conn. Any exception replaces the reply with one error record and returns -1.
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
import com.solvetec.mbank.stksrv.stksrvdb.stk3112db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class stk3112 extends istkface{
	public int execute(upMsg up, DownMsg down){
		String JYM = "3112";
		String FUNC_CODE = "6200";
		String TRAN_CODE = "6200";
		stk3112db db = new stk3112db(conn);
		stkPubFunc pubfunc = new stkPubFunc(conn);
		CustomRow userInfo=null;
		List list_accredit=new ArrayList();
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		//获取手机号码
		String strMobile = up.getMobileNumber();
		//获取UNL类型
		int intMobileType = up.getMobileType();
		//获取交易代码
		String strUpTranCode = up.getTranCode();
		
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		// Response code 0 is set before any check and stays only if nothing throws; both catch
		// blocks overwrite it.
		down.setRespCode(0);
		
		try{
			//通用检查
			//检查报文信息
			pubfunc.checkTransInfo(up);
			//检查交易码
			pubfunc.checkJYM(strUpTranCode, JYM);
			//获取用户信息
			userInfo = pubfunc.getUserInfo(strMobile);
			// Each column value goes through toString, so a null value ends in the generic handler
			// with response code 9.
			String user_id = userInfo.getColValue("user_id").toString().trim();
 	 		String status = userInfo.getColValue("status").toString().trim();
			String sJgm = userInfo.getColValue("reg_jgm").toString().trim();
			//获取交易信息
			
			String begin_date= up.getFieldItem(tags.TAG_BEGDATE, "起始日期").getFieldValue();
			// Each date is parsed to a millisecond value and printed back as yyyy-MM-dd, the same
			// format as the lower limit computed from Query_date below.
			begin_date = CalendarUtil.getDate_d(CalendarUtil.getLong_d(begin_date), "yyyy-MM-dd");
			String end_date     = up.getFieldItem(tags.TAG_ENDDATE, "结束日期").getFieldValue();
			end_date = CalendarUtil.getDate_d(CalendarUtil.getLong_d(end_date), "yyyy-MM-dd");
			
			pubfunc.checkstatus2(status);
			
			//检查用户是否有效(是否有该功能权限，用户级是否开通，删除)
			pubfunc.checkValidDate(status, user_id, FUNC_CODE);
			//检查用户是否被锁定
			pubfunc.checkUserInfoDac(user_id);
			//检查功能代码是否开通
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			//检查机构是否开通
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, sJgm);
			//检查机构是否下班
			pubfunc.checkIsBankOff(FUNC_CODE, sJgm);
			//检查绑定用户是否下班
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, sJgm);
			//检查该工作时间用户或手机号是否被禁止交易
			pubfunc.checkIsProhibitTran(strMobile, sJgm);
			
			int query_date =g.getSysParaByint("Query_date"); 
			// This is today's date minus Query_date days, as yyyy-MM-dd; with Query_date 90 it is
			// the date 90 days back, and it is passed to getUserTransInfo together with the
			// requested range.
			String date =  new String(CalendarUtil.addDate(new String (CalendarUtil.getDate_d(new Long (System.currentTimeMillis()),"yyyy-MM-dd")),"yyyy-MM-dd",-query_date)); 
			// The query filters on transaction code 6130, while 6200 stays the function code used
			// by the permission checks above.
			TRAN_CODE="6130";
			list_accredit=db.getUserTransInfo(TRAN_CODE, user_id, begin_date, end_date, date);
			
			int query_size=g.getSysParaByint("QueryPayCnt");	
			// count is the smaller of the row count and QueryPayCnt: 25 rows with a limit of 10
			// give 10 records, and a limit of 0 or below gives none.
			int count = 0;
			if(list_accredit.size()>query_size)
				count=query_size;
			else
			count=list_accredit.size();
			RecordItem item=new RecordItem();
			for(int i=0;i<count;i++)
			{
				// Rows are taken in the order getUserTransInfo returns them, so the limit keeps
				// the first count rows.
				item=db.getEachItem(list_accredit.get(i));
				down.addRecordItem(item);
			}
		}
		catch(MBException ex){
			// Records already added are dropped, so the error reply holds just one APPENDMSG
			// record with the exception's code and message.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item=new RecordItem();
			FieldItem fitem=new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败"+ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
		}
		catch(Exception e){
			down.clearAllRecordItems();
			// Any other exception maps to response code 9 with the text stored for error 9001.
			down.setRespCode(9);
			RecordItem item=new RecordItem();
			FieldItem fitem=new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败"+ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
		list_accredit=null;
		return 0;
		
	}
	/**
	 * Runs the query once for a fixed test number and a one-day range, with autocommit off and a
	 * commit afterwards, then prints the tag, length and value of every returned field.
	 */
	public static void main(String[] args) throws SQLException{
		upMsg up=new upMsg();
		DownMsg down=new DownMsg();
		stk3112 test = new stk3112();
		up.setMobileNumber("13800000001");
		up.setMobileType(1);
		up.setTranCode("3112");
		FieldItem item1=new FieldItem();
		item1.setFieldTag(5);
		item1.setFieldValue("20090622");
		FieldItem item2=new FieldItem();
		item2.setFieldTag(6);
		item2.setFieldValue("20090622");
		up.addFiledItem(item1);
		up.addFiledItem(item2);
	
		test.conn.setAutoCommit(false);
		test.execute(up, down);		
		test.conn.commit();
		
		
		
		Vector vc = down.getRecordItems();
		for(int i=0;i<vc.size();i++){
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for(int ix=0;ix<vcx.size();ix++){
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("TAG["+fi.getFieldTag()+"]"+",LEN["+fi.getFieldLen()+"]"+",VALUE["+fi.getFieldValue()+"]");
			}
		}
		
	}

}
