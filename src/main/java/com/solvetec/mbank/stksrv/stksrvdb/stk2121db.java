/*
 * Loads bill-type settings and stores bill records. getBillTypeInfo finds the active fbill_type
 * row for a bill type and area whose jgm is the group jgm of the given jgm, and copies seven
 * columns into a map. insertFbill_rec writes one fbill_rec row from a caller-built map. Every
 * value is quoted through quotedSql, which turns null into SQL NULL and doubles single quotes.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;

public class stk2121db extends BaseDatabase
{	
	public stk2121db(Connection conn)
	{
		super(conn);
	}

    /**
     * Used only to fetch the error text for code 2000 when an insert fails.
     */
    GlobalErr ge = new GlobalErr(getConnection());

	/**
	 *根据账单类型和红种，获得红种对应的mer_id,包括红种字符串
	 * @param billType
	 * @param area_id
	 * @param jgm
	 * @return
	 * @throws Exception  
	 */
	public HashMap getBillTypeInfo(String billType,String area_id,String jgm) throws Exception,MBException{
			//拿账单类型，得到红种
		String sql = "select * from fbill_type where bill_type = "+quotedSql(billType)+" and area_id = "+quotedSql(area_id)+" and status = 1" //状态为激活的，包括发起账单和接受账单的账单类型 
	    + " and jgm = ( select groupjgm from fm_jgm where jgm= "+quotedSql(jgm)+")";//过滤条件
		
		// executeQueryByPK reads a single row, and the subquery limits the match to the group jgm
		// of the given jgm.
		CustomRow cr = this.executeQueryByPK(sql,getConnection());
		// Both a null row and an empty row mean no active bill type matches, and either one raises
		// error 1040.
		if(cr == null || cr.size() == 0){
			throw new MBException(1,"1040","",getConnection());	
		}
		
		// The map holds the raw column values, not strings converted with toString, so null
		// columns stay null.
		HashMap hm = new HashMap<String, String>();
		hm.put("mer_id", cr.getColValue("mer_id"));//红种id
		hm.put("bill_name", cr.getColValue("bill_name"));//账单名称(红种名称)
		hm.put("area_name", cr.getColValue("area_name")); //区域(单位名称)
		hm.put("mer_name", cr.getColValue("mer_name")); //红种中文名称
		hm.put("prj_name", cr.getColValue("prj_name")); //项目名称
		hm.put("prj_id", cr.getColValue("prj_id")); //项目所属区域对应的项目ID
		hm.put("money_flag", cr.getColValue("money_flag")); //缴费标记
		
		return hm;

	}
	
	
	/**
	 * insertFbill_rec
	 * 添加记录到fbill_rec表中
	 * @param hm
	 * @return void
	 */
	public void insertFbill_rec(HashMap hm) throws Exception,MBException{
	
		// The status column is read from the key "stauts". Every key except tran_amt is converted
		// with toString before quoting, so a missing key throws, while a missing tran_amt becomes
		// SQL NULL. Numeric columns are quoted as strings too.
		String sql = "insert into fbill_rec(pk1,bill_no,query_no,area_id,area_name,bill_type,bill_name," +
				"bill_id,user_code,user_name,user_type,bill_date,bill_amt,beg_date,end_date,status,tran_amt) values ("
		+quotedSql(hm.get("pk1").toString())+","+quotedSql(hm.get("bill_no").toString())+","+quotedSql(hm.get("query_no").toString()) //查询流水号
		+","+quotedSql(hm.get("area_id").toString())+","+quotedSql(hm.get("area_name").toString())+","
		+quotedSql(hm.get("bill_type").toString())+","+quotedSql(hm.get("bill_name").toString())+","
		+quotedSql(hm.get("bill_id").toString())+"," + quotedSql(hm.get("user_code").toString())+","
		+quotedSql(hm.get("user_name").toString())+","+quotedSql(hm.get("user_type").toString())+","
		+quotedSql(hm.get("bill_date").toString())+","+quotedSql(hm.get("bill_amt").toString())+","
		+quotedSql(hm.get("beg_date").toString())+","+quotedSql(hm.get("end_date").toString())+","
		+quotedSql(hm.get("stauts").toString())+","
		+quotedSql(hm.get("tran_amt"))+")";
		
		boolean result = executeSql(sql,getConnection());
		if (!result){
			// This failure uses the message for code 2000 and not the 5000 code used elsewhere.
			throw  new MBException(5, ge.getErrMsgByCode("2000"));			
		}
	}

	private static String quotedSql(Object v){
		// null becomes the bare word null. Otherwise each single quote is doubled and the value is
		// wrapped in quotes, so a'b becomes 'a''b'.
		return v == null ? "null" : "'" + v.toString().replace("'", "''") + "'";
	}


}
