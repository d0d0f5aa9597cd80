/*
 * Stores and updates transfer records in ftrans_info, and reads a user's mb_type from fuser_info.
 * isnertUserTranInfo inserts a record, and getBillInfo fetches it only while its status is 0.
 * updateBillInfo then sets the status and counterpart bill number and stamps the current date. The
 * insert reports failure only as a boolean; the other write and the bill lookup raise MBException.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk3110db extends BaseDatabase {
    
    int errNum=99;
	
	public stk3110db(Connection conn){
		super(conn);
	}
	
     
	public String getUserMBType(String user_id) throws Exception{

		// toString is called on the mb_type value, so the user row and that column must exist.
		String sql ="select * from fuser_info where user_id = '"+ escapeSql(user_id) +"'";
		CustomRow cr =	executeQueryByPK(sql,getConnection());
		
		return cr.getColValue("mb_type").toString() ;

	}


	public boolean isnertUserTranInfo(HashMap hm) throws Exception {
	
		// tran_amt, acct_idx, status and chk_status are written unquoted and must hold numeric
		// text. Every key must be present, because toString is called on each value.
		String sql = "insert into ftrans_info(pk1,bill_no,tran_date,tran_time,user_id,mb_num,tran_code,tran_amt,acct_idx,account,acct_name,status,"
			       + "cor_billno,cor_userid,cor_info,cor_name,tran_note,chk_status) values ('"+ escapeSql(hm.get("pk1").toString()) +"','"+ escapeSql(hm.get("bill_no").toString()) 
			       + "','"+ escapeSql(hm.get("tran_date").toString()) +"','"+ escapeSql(hm.get("tran_time").toString()) +"','"+ escapeSql(hm.get("user_id").toString()) +"','"+ escapeSql(hm.get("mb_num").toString())
			       + "','"+ escapeSql(hm.get("tran_code").toString()) +"',"+ hm.get("tran_amt").toString() +","+  hm.get("acct_idx").toString() +",'"+ escapeSql(hm.get("account").toString()) 
			       + "','" + escapeSql(hm.get("acct_name").toString()) +"'," + hm.get("status").toString() +",'" 
			       + escapeSql(hm.get("cor_billno").toString()) +"','" +  escapeSql(hm.get("cor_userid").toString()) + "','"+ escapeSql(hm.get("cor_info").toString()) +"','"+ escapeSql(hm.get("cor_name").toString()) 
			       + "','"+ escapeSql(hm.get("tran_note").toString()) +"',"+ hm.get("chk_status").toString() +")" ;	
	
		// Returns the executeSql result as is, so a failed insert shows up only as false, never as
		// an exception.
		return this.executeSql(sql,this.getConnection());
	}


	public CustomRow getBillInfo(String bill_no) throws Exception,MBException {
		
		CustomRow cr = null;
		
		// Returns only records with status 0. A null result raises code 1056 and passes the bill
		// number along.
		String sql = "select * from ftrans_info where bill_no = '"+ escapeSql(bill_no)  +"' and status = 0" ;
		cr =	executeQueryByPK(sql,getConnection()); 
	     if(cr == null)
				throw new MBException(
						1,
						"1056",
						bill_no,
						this.getConnection());
	     
	     return cr;
	}
	
	public void updateBillInfo(String status,String cor_billno, String bill_no) throws Exception,MBException {
		
		
		// status is written unquoted and so must be numeric text. cor_date is set to today's date
		// in yyyy-MM-dd form, and every row with this bill_no is updated.
		String sql = "update ftrans_info set status = "+ status +" ,cor_billno = '"+escapeSql(cor_billno)+"',cor_date = '"+ CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd") +"' where bill_no = '"+ escapeSql(bill_no) +"'";		 
		
		boolean result = this.executeSql(sql,this.getConnection());
		if (!result)
			throw new MBException(
					5,
					"5000",
					"",
					this.getConnection());
		
	}

}
