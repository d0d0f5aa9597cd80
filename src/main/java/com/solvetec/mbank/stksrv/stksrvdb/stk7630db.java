/*
 * Reads rows of F_EXTAUTH_TRANS whose AUTOFLAG is 0 for one user, filtered by bill number, amount,
 * date range, or only the latest row by TRAN_DATE, and builds tagged RecordItem values from a map.
 * Every query method throws MBException with code "2054" when nothing matches, so a caller never
 * receives an empty list. The two record builders differ only in the sign data value they set.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

public class stk7630db extends BaseDatabase{
	/**
	 * The connection goes to the base class, and getConnection() later supplies it both to the
	 * queries and to the MBException thrown on no match.
	 */
	public stk7630db(Connection conn){
		super(conn);
	}
	
	/**
	 * Returns every row for the user, with the highest EXT_BILL_NO first.
	 */
	public List<CustomRow> getTransInfoWap(String user_id)throws Exception,MBException{
		String sql = "SELECT CHANNELSCODE,INN_BILL_NO,TRAN_AMT,ADDITIONAL FROM F_EXTAUTH_TRANS WHERE USER_ID =? AND AUTOFLAG = 0 ORDER BY EXT_BILL_NO DESC";
		String param[]=new String[] {user_id};
		List<CustomRow> list = executeQuery(sql,param, getConnection());
		if(list==null||list.size()==0){
			throw new MBException(1,"2054","",getConnection());
		}
		return list;
	}
	
	/**
	 * Adds four fields in a fixed order: bill number, channel, sign data, append message. The map
	 * must hold non-null values under bill_no, channel_code and additional, otherwise toString()
	 * throws NullPointerException.
	 */
	public RecordItem getEachItem7630(HashMap hm) throws Exception{
		RecordItem item = new RecordItem();
				
		FieldItem field_billno = new FieldItem();
		field_billno.setFieldTag(tags.TAG_BILLNO);
		field_billno.setFieldValue(hm.get("bill_no").toString());
		item.addFiledItem(field_billno); 
		
		FieldItem field_channel_code = new FieldItem();
		field_channel_code.setFieldTag(tags.TAG_CHANNEL);
		field_channel_code.setFieldValue(hm.get("channel_code").toString());
		item.addFiledItem(field_channel_code); 
		
		FieldItem field_sign_data = new FieldItem();
		field_sign_data.setFieldTag(tags.TAG_SIGNDATA);
		// Sign data is the constant "1" here, while getEachItem7633 sets an empty string.
		field_sign_data.setFieldValue("1");
		item.addFiledItem(field_sign_data); 
		
		FieldItem field_additional = new FieldItem();
		field_additional.setFieldTag(tags.TAG_APPENDMSG);
		field_additional.setFieldValue(hm.get("additional").toString());
		item.addFiledItem(field_additional); 
		
		return item;
	}
	
	/**
	 * Adds the bill number to the user filter, and more than one row can still come back, ordered
	 * the same way.
	 */
	public List<CustomRow> getTransInfoWapByBillNo(String bill_no,String user_id)throws Exception,MBException{
		String sql = "SELECT CHANNELSCODE,INN_BILL_NO,TRAN_AMT,ADDITIONAL FROM F_EXTAUTH_TRANS WHERE INN_BILL_NO =? AND USER_ID =? AND AUTOFLAG = 0 ORDER BY EXT_BILL_NO DESC";
		String param[]=new String[] {bill_no,user_id};
		List<CustomRow> list = executeQuery(sql,param, getConnection());
		if(list==null||list.size()==0){
			throw new MBException(1,"2054","",getConnection());
		}
		return list;
	}
	
	public RecordItem getEachItem7633(HashMap hm) throws Exception{
		RecordItem item = new RecordItem();
				
		FieldItem field_billno = new FieldItem();
		field_billno.setFieldTag(tags.TAG_BILLNO);
		field_billno.setFieldValue(hm.get("bill_no").toString());
		item.addFiledItem(field_billno); 
		
		FieldItem field_channel_code = new FieldItem();
		field_channel_code.setFieldTag(tags.TAG_CHANNEL);
		field_channel_code.setFieldValue(hm.get("channel_code").toString());
		item.addFiledItem(field_channel_code); 
		
		FieldItem field_sign_data = new FieldItem();
		field_sign_data.setFieldTag(tags.TAG_SIGNDATA);
		// This is the only field that differs from getEachItem7630.
		field_sign_data.setFieldValue("");
		item.addFiledItem(field_sign_data); 
		
		FieldItem field_additional = new FieldItem();
		field_additional.setFieldTag(tags.TAG_APPENDMSG);
		field_additional.setFieldValue(hm.get("additional").toString());
		item.addFiledItem(field_additional); 
		
		return item;
	}
	
	/**
	 * Keeps only rows whose TRAN_AMT equals the given amount, for the same user.
	 */
	public List<CustomRow> getTransInfoWapByTranAmt(String tran_amt,String user_id)throws Exception,MBException{
		String sql = "SELECT CHANNELSCODE,INN_BILL_NO,TRAN_AMT,ADDITIONAL FROM F_EXTAUTH_TRANS WHERE TRAN_AMT =? AND USER_ID =? AND AUTOFLAG = 0 ORDER BY EXT_BILL_NO DESC";
		String param[] = new String[] {tran_amt,user_id}; 
		List<CustomRow> list = executeQuery(sql,param, getConnection());
		if(list==null||list.size()==0){
			throw new MBException(1,"2054","",getConnection());
		}
		return list;
	}
	
	/**
	 * BETWEEN includes both ends, so dates from 1 to 5 match rows dated 1 and 5. A start after the
	 * end matches nothing and leads to error 2054.
	 */
	public List<CustomRow> getTransInfoWapByDate(String startDate,String endDate,String user_id)throws Exception,MBException{
		String sql = "SELECT CHANNELSCODE,INN_BILL_NO,TRAN_AMT,ADDITIONAL FROM F_EXTAUTH_TRANS WHERE TRAN_DATE BETWEEN ? AND ? AND USER_ID =? AND AUTOFLAG = 0 ORDER BY EXT_BILL_NO DESC";
		String param[] = new String[]{startDate,endDate,user_id};
		List<CustomRow> list = executeQuery(sql,param, getConnection());
		if(list==null||list.size()==0){
			throw new MBException(1,"2054","",getConnection());
		}
		return list;
	}
	
	public List<CustomRow> getTransInfoWapByOnlyDate(String user_id)throws Exception,MBException{
		// ROW_NUMBER numbers the user's rows from 1 in descending TRAN_DATE order, and the outer
		// filter keeps number 1. The result is one row with the latest date, and ties on that date
		// pick any one.
		String sql = "SELECT CHANNELSCODE,INN_BILL_NO,TRAN_AMT,ADDITIONAL,ROWNUM FROM (SELECT ROW_NUMBER() OVER(ORDER BY TRAN_DATE DESC) AS ROWNUM,CHANNELSCODE,INN_BILL_NO,TRAN_AMT,ADDITIONAL FROM F_EXTAUTH_TRANS WHERE USER_ID =? AND AUTOFLAG = 0 ) t WHERE ROWNUM =1 ";
		String param[] = new String[]{user_id};
		List<CustomRow> list = executeQuery(sql,param, getConnection());
		if(list==null||list.size()==0){
			throw new MBException(1,"2054","",getConnection());
		}
		return list;
	}
}
