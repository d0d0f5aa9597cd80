/*
 * Lists transactions of type 6130 found for the caller and an applicant mobile number given in the
 * request, within a recent window of days. execute validates the packet and the caller's user row
 * and runs the shared 6200 status, validity, temporary-authorization, opening and control checks.
 * It then computes a start date and asks stk3111db for matching rows. At most QueryPayCnt rows
 * become reply records through getEachItem. Errors clear the reply and leave a single failure
 * message.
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
import com.solvetec.mbank.stksrv.stksrvdb.stk3111db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 授权支付交易审核列表查询
 * 交易码：3111
 * 业务代码：6200
 */
public class stk3111 extends istkface
{
	/**
     * 入口函数: 授权交易支付审核列表查询
     */
	public int execute(upMsg up, DownMsg down)
	{
		String JYM = "3111";				/** 交易代码 */
		String FUNC_CODE = "6200";			/** 业务代码 */
		String TRAN_CODE = "6200";
		
		stk3111db db = new stk3111db(conn);
		stkPubFunc pubfunc = new stkPubFunc(conn);
		
		CustomRow userInfo = null;
		List  list_accredit = new ArrayList();
        
        Global g= new Global(conn);
        GlobalErr ge = new GlobalErr(conn);
        
        String strMobile = up.getMobileNumber();			/** 上行包中的手机号 */
        int    intMobileType = up.getMobileType();			/** 上行包中的手机类型*/
        String strUpTranCode = up.getTranCode();			/** 上行包中的交易代码*/
        
        // The request identity is echoed first, so error replies reach the same sender.
        down.setTranCode(strUpTranCode);
        down.setMobileNumber(strMobile);
        down.setMobileType(intMobileType);
        down.setRespCode(0);
        
        try
        {
        	pubfunc.checkTransInfo(up);
        	pubfunc.checkJYM(strUpTranCode,JYM);
        	userInfo = pubfunc.getUserInfo(strMobile);
        	String user_id  = userInfo.getColValue("user_id").toString().trim();		/** 用户ID */
        	String status  = userInfo.getColValue("status").toString().trim();		/** 用户状态*/
        	String sJgm  = userInfo.getColValue("reg_jgm").toString().trim();		/** 注册机构号*/
        	
        	// The applicant mobile number from the request narrows the query to that applicant.
        	// Unlike 3110, no pay password is read or checked here.
        	String cor_mbnum = up.getFieldItem(tags.TAG_MOBILENO, "申请手机号").getFieldValue();
        	
        	//判断用户状态是否正常
			pubfunc.checkstatus2(status);
			//判断用户有效期是否正常
			pubfunc.checkValidDate(status, user_id,FUNC_CODE);
			//判断用户是否存在临时授权,在条件控制表
			pubfunc.checkUserInfoDac(user_id);
			//系统是否开通交易
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			//辖属是否开通交易
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, sJgm);
			//该城市是否开通该交易类型
			pubfunc.checkIsBankOff(FUNC_CODE, sJgm);
			//该用户是否开通该交易类型
			pubfunc.checkIsUserOff(user_id,FUNC_CODE, sJgm);
			//是否进行批量交易控制
			pubfunc.checkIsProhibitTran(strMobile,sJgm);
			
			// DhsqQuerydate is a day count. The start date is today, formatted yyyy-MM-dd and
			// moved back that many days, so a value of 7 gives the date seven days ago in the same
			// format.
			int query_date  = g.getSysParaByint("DhsqQuerydate");
			String  date  = new String(CalendarUtil.addDate(new String(CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd")), "yyyy-MM-dd",-query_date));
			
			// The checks above use business code 6200, while the listed records are of transaction
			// type 6130, so TRAN_CODE is switched only for the query.
			TRAN_CODE = "6130";
			
			/** 查询申请手机号在查询期内的交易记录 */
			list_accredit = db.getUserTransInfo(TRAN_CODE, user_id,cor_mbnum,date);
			
			// The reply is capped. With QueryPayCnt 10 and 25 matching rows, count is 10 and rows
			// 0 to 9 are sent, while with 4 rows all 4 are sent. An empty list gives a successful
			// reply with no records.
			int query_size = g.getSysParaByint("QueryPayCnt");
            int count = 0;
            
            if(list_accredit.size() > query_size)
            	count = query_size ;
            else
            	count = list_accredit.size();
            
            RecordItem item = new RecordItem();
            /**循环拼装授权信息内容  */
            for(int i = 0;i<count;i++)
			{
            	// Each row is converted into its own RecordItem and appended in list order.
            	item = db.getEachItem(list_accredit.get(i));
            	down.addRecordItem(item);
			}
		}
		catch(MBException ex)
		{
			// Business errors reply with the exception's response code and the query-failed prefix
			// joined to the exception's message.
			down.clearAllRecordItems();
        	
        	down.setRespCode(ex.getRespCode());/** 返回响应代码 */
        	
            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();

            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue(new StringBuilder("查询失败").append(ex.getRespMsg()).toString());
            item.addFiledItem(fitem);
            down.addRecordItem(item);

            LogUtil.log(ex, ex.getMessage(),"err");
            return -1;
		}
		catch(Exception e)
		{
			// Other exceptions reply with code 9 and the message stored under 9001, whereas 3110
			// uses 9000.
			down.clearAllRecordItems();
            
        	down.setRespCode(9);/** 返回响应代码 */
        	
            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();

            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue(new StringBuilder("查询失败").append(ge.getErrMsgByCode("9001")).toString());
            item.addFiledItem(fitem);
            down.addRecordItem(item);

            LogUtil.log(e, e.getMessage(),"err");
            return -1;
		}
		list_accredit = null;
		return 0;
	}
	
	/**
	 * Runs one query with autocommit off, supplying the applicant number under the plain tag 102.
	 * It then prints each returned field as TAG, LEN and VALUE on a single line.
	 */
	public static void main(String args[]) throws SQLException
    {
        upMsg     up   = new upMsg();
        DownMsg   down = new DownMsg();
        stk3111 test = new stk3111();
        
        up.setMobileNumber("13800000000");
        up.setMobileType(1);
        up.setTranCode("3111");
        
        //--申请手机号
        FieldItem item1 = new FieldItem();
        item1.setFieldTag(102);
        item1.setFieldValue("13900000000");
        
        up.addFiledItem(item1);
        
        test.conn.setAutoCommit(false);
        test.execute(up, down);
        test.conn.commit();
        
		Vector vc = down.getRecordItems();
	    
	    for(int i = 0; i <vc.size(); i++)
	    {
	    	RecordItem ri = (RecordItem)vc.get(i);
 
		   	Vector vcx = ri.getFiledItems();
		   	for(int ix = 0; ix < vcx.size(); ix++)
		   	{        		
		   		FieldItem fi = (FieldItem)vcx.get(ix);
		   		System.out.println(
		   				new StringBuilder("TAG[").append(fi.getFieldTag()).append("],")
		   				.append("LEN[").append(fi.getFieldLen()).append("],")
		   				.append("VALUE[").append(fi.getFieldValue()).append("]").toString()
		   			);
		   	}
	    }
    }
}
