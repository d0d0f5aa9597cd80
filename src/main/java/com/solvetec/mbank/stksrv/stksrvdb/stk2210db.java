/*
 * Reads and writes bill records in fbill_rec, and looks up bill type settings in fbill_type. It
 * uses the inherited BaseDatabase query and execute helpers on the connection given to the
 * constructor. A lookup that finds no row raises MBException rather than returning an empty
 * result, and so does a write whose executeSql call reports false. getUserCurBill returns one
 * pending record's columns under caller-facing keys. getBillType and getBillTypeInfo resolve the
 * bill type row, either from a record or from an explicit type, limited to the group code that
 * fm_jgm maps the given jgm to.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk2210db extends BaseDatabase {
	
	public stk2210db(Connection conn){
		 super(conn);
	}

	/**
	 * Turns a value into a SQL literal. Null becomes the unquoted keyword null, so the column is
	 * stored as NULL. Any other value is escaped and wrapped in single quotes.
	 */
	private static String quotedSql(Object v) {
		return v == null ? "null" : "'" + escapeSql(v.toString()) + "'";
	}
	
	public HashMap getUserCurBill(String bill_info_no) throws Exception,MBException{
	
		// Matches only records whose status starts with 0, so a bill whose status begins with any
		// other character is reported as not found.
		String sql = "select * from fbill_rec where bill_no = '"+ escapeSql(bill_info_no) +"' and substr(status,1,1) = '0'" ; 
        CustomRow cr =	executeQueryByPK(sql,getConnection());
        
		// A null result or an empty row raises code 1049.
		if(cr == null || cr.size() == 0){
			throw new MBException(1,"1049","",getConnection());
		}	
		
		HashMap hm = new HashMap();
		
			// Some keys differ from the column names: query_no is returned as OldBillNo, beg_date
			// as begDate and end_date as endDate, so callers must read these keys.
			hm.put("bill_no",cr.getColValue("bill_no"));
			hm.put("OldBillNo",cr.getColValue("query_no"));
		 	hm.put("user_code",cr.getColValue("user_code"));
			hm.put("bill_id", cr.getColValue("bill_id"));
			hm.put("bill_amt", cr.getColValue("bill_amt"));
			hm.put("user_type", cr.getColValue("user_type"));
			hm.put("bill_type", cr.getColValue("bill_type"));
			hm.put("begDate", cr.getColValue("beg_date"));
			hm.put("endDate", cr.getColValue("end_date"));
            hm.put("bill_date", cr.getColValue("bill_date"));
            hm.put("user_name",cr.getColValue("user_name"));
            hm.put("area_name",cr.getColValue("area_name"));
            hm.put("bill_name",cr.getColValue("bill_name"));
            hm.put("area_id",cr.getColValue("area_id"));
		return hm;	
	}

	public String getBillTypeInfo(String billType, String area_id, String jgm) throws Exception,MBException {
		
		// The fbill_type row must have status 1 and a jgm equal to the groupjgm that fm_jgm lists
		// for the given jgm. A jgm with no fm_jgm entry therefore matches nothing and raises code
		// 1040.
		String sql = "select * from fbill_type where bill_type = "+ quotedSql(billType) +" and area_id = "+ quotedSql(area_id) +" and status = 1"
                     +  " and jgm = ( select groupjgm from fm_jgm where jgm= '"+ escapeSql(jgm) +"')" ;
		CustomRow cr =	executeQueryByPK(sql,getConnection());
		
		if(cr == null || cr.size() == 0){
			       throw new MBException(1,"1040","",getConnection());		
		}
	 
		return cr.getColValue("bill_name").toString();
	}

	public void updateBillInfo(String status,String tran_amt,String bill_no) throws Exception,MBException {
		
		// Updates every fbill_rec row with this bill_no. A null tran_amt writes NULL through
		// quotedSql.
		String sql = "update fbill_rec set status = '"+ escapeSql(status) +"',tran_amt = "+ quotedSql(tran_amt) +" where bill_no = '"+escapeSql(bill_no)+"'" ;		 
				 
		boolean result = this.executeSql(sql,this.getConnection());
		if (!result)
			throw new MBException(
					5,
					"5000",
					"",
					this.getConnection());
		
	}

	public void insertFbill_rec(HashMap hm) throws Exception,MBException {

		// Every map value has toString called on it before escaping, so a missing key throws
		// NullPointerException. Only tran_amt is handed to quotedSql unconverted, so a missing
		// tran_amt inserts NULL. The status column is filled from the map key stauts.
		String sql = "insert into fbill_rec(pk1,bill_no,query_no,area_id,area_name,bill_type,bill_name,bill_id,user_code,user_name,user_type,"
		           + "bill_date,bill_amt,beg_date,end_date,status,tran_amt) values ('"+ escapeSql(hm.get("pk1").toString())+ "','" + escapeSql(hm.get("bill_no").toString()) +"','" + escapeSql(hm.get("query_no").toString())+ "'," 
		           + quotedSql(hm.get("area_id").toString()) + ",'"+  escapeSql(hm.get("area_name").toString()) +"',"+ quotedSql(hm.get("bill_type").toString()) + ",'" + escapeSql(hm.get("bill_name").toString()) +"','"+ escapeSql(hm.get("bill_id").toString())+ "','"
		           + escapeSql(hm.get("user_code").toString()) +"','"+ escapeSql(hm.get("user_name").toString()) +"'," +  quotedSql(hm.get("user_type").toString())+ ",'" + escapeSql(hm.get("bill_date").toString()) + "',"
		           + quotedSql(hm.get("bill_amt").toString()) + ",'" + escapeSql(hm.get("beg_date").toString()) +"','" + escapeSql(hm.get("end_date").toString()) +"','"+ escapeSql(hm.get("stauts").toString()) +"'," + quotedSql(hm.get("tran_amt")) +")" ;	
		boolean result = this.executeSql(sql,this.getConnection());
		if (!result)
			throw new MBException(
					5,
					"5000",
					"",
					this.getConnection());
	}



	public HashMap getBillType(String bill_info_no,String jgm) throws Exception,MBException {
		// The bill type and area come from the fbill_rec rows with this bill number, through IN
		// subqueries. The same status 1 and group code filter as getBillTypeInfo applies, and no
		// match raises code 1040.
		String sql = "select * from fbill_type where bill_type in (select bill_type from fbill_rec where bill_no = '"+ escapeSql(bill_info_no) +"')"
			       + " and area_id in (select area_id from fbill_rec where bill_no = '"+ escapeSql(bill_info_no) +"') and status = 1" 
			       + " and jgm = ( select groupjgm from fm_jgm where jgm= '"+ escapeSql(jgm) +"')" ;
		
		CustomRow cr =	executeQueryByPK(sql,getConnection());
		
		if(cr == null || cr.size() == 0){
	       throw new MBException(1,"1040","",getConnection());		
		}
		
		HashMap hm = new HashMap();
		hm.put("mer_id", cr.getColValue("mer_id"));
		hm.put("bill_name", cr.getColValue("bill_name"));
		hm.put("area_name", cr.getColValue("area_name"));
		hm.put("mer_name", cr.getColValue("mer_name"));
		hm.put("prj_name", cr.getColValue("prj_name"));
		hm.put("prj_id", cr.getColValue("prj_id"));
		hm.put("money_flag", cr.getColValue("money_flag"));
 
		return hm ;
	}
}
