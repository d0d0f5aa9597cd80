/*
 * Lists a user's status-0 transfer records from ftrans_info and turns each row into a RecordItem
 * of tagged fields. A caller first gets the row list from getUserTransInfo, then passes each
 * element, which must be a CustomRow, to getEachItem.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;

import java.sql.Connection;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk3111db extends BaseDatabase{
    
    int errNum=99;
	
	public stk3111db(Connection conn){
		 super(conn);
	}
	
	public List getUserTransInfo(String tran_type, String user_id, String mb_num,String date) throws Exception,MBException {
		// A row must have tran_date on or after date and match the mobile number, transaction code
		// and user. Ordering by bill_no descending puts the highest bill numbers first.
		String sql = "SELECT * FROM ftrans_info WHERE  tran_date >= '"+escapeSql(date)+"' AND mb_num = '"+ escapeSql(mb_num) + "' AND tran_code='" 
			       + escapeSql(tran_type) +"'  AND status = 0    AND user_id = '"+ escapeSql(user_id)  + "'   ORDER BY bill_no DESC";	
		List list =	executeQueryByList(sql,getConnection());
		// Only a null list raises code 1057; a non-null list is returned even when empty.
		if (list == null) {			
            throw new MBException(1,"1057","",this.getConnection());
		}

		return list;
	}
	
	public RecordItem getEachItem(Object obj) throws Exception {
		// Fields are added in a fixed order from bill_no, mb_num, tran_amt, cor_bank, cor_info,
		// cor_name, tran_date, account and acct_name. Each column is read with toString, so a null
		// value throws NullPointerException.
		RecordItem item = new RecordItem();
		CustomRow cr = (CustomRow)obj;
		
	
		FieldItem field_billno = new FieldItem();
		field_billno.setFieldTag(tags.TAG_BILLNO);
		field_billno.setFieldValue(cr.getColValue("bill_no").toString());
		item.addFiledItem(field_billno);
		
		FieldItem field_mobile = new FieldItem();
		field_mobile.setFieldTag(tags.TAG_MOBILENO);
		field_mobile.setFieldValue(cr.getColValue("mb_num").toString());
		item.addFiledItem(field_mobile);
		
		FieldItem field_tran_amt = new FieldItem();
		// amount in cents, without decimals
		String amt=String.format("%.0f", Arith.mul(Double.parseDouble(cr.getColValue("tran_amt").toString()), 100.0,0));
		// For a stored tran_amt of 12.34, the scaled product is formatted by %.0f with no fraction
		// digits, so the field carries 1234.
		field_tran_amt.setFieldTag(tags.TAG_TRANAMT);
		field_tran_amt.setFieldValue(amt);
		item.addFiledItem(field_tran_amt);
		
		FieldItem field_bank = new FieldItem();
		field_bank.setFieldTag(tags.TAG_BANKID);
		field_bank.setFieldValue(cr.getColValue("cor_bank").toString());
		item.addFiledItem(field_bank);
		
		FieldItem field_cor_acct = new FieldItem();
		field_cor_acct.setFieldTag(tags.TAG_GATACCOUNT);
		field_cor_acct.setFieldValue(cr.getColValue("cor_info").toString());
		item.addFiledItem(field_cor_acct);
		
		FieldItem field_cor_acctname = new FieldItem();
		field_cor_acctname.setFieldTag(tags.TAG_GATACTNAME);
		// cor_name passes through SystemUtilEncoding.getGBK before it is set, and acct_name below
		// is treated the same way.
		field_cor_acctname.setFieldValue(SystemUtilEncoding.getGBK(cr.getColValue("cor_name").toString()));
		item.addFiledItem(field_cor_acctname);
		
		FieldItem field_note = new FieldItem();
		field_note.setFieldTag(tags.TAG_RMTPURPOSE);
		field_note.setFieldValue(cr.getColValue("tran_date").toString());
		item.addFiledItem(field_note);
		
		FieldItem field_account = new FieldItem();
		field_account.setFieldTag(tags.TAG_PAYACCOUNT);
		field_account.setFieldValue(cr.getColValue("account").toString());
		item.addFiledItem(field_account);
		
		FieldItem field_acctname = new FieldItem();
		field_acctname.setFieldTag(tags.TAG_PAYACTNAME);
		field_acctname.setFieldValue(SystemUtilEncoding.getGBK(cr.getColValue("acct_name").toString()));
		item.addFiledItem(field_acctname);

		return item;
	}

}
