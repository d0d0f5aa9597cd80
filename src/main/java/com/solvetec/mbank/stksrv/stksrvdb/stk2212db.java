/*
 * Records payment platform bill details in FBILL_PLATF_INFO. It also offers two checks that raise
 * MBException with category 100 on failure: a duplicate test on the payment bill number, and a
 * case-insensitive match between two strings.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk2212db extends BaseDatabase {

	public stk2212db(Connection conn){
		 super(conn);
	}

	public void insertFBILL_PLATF_INFO(HashMap hm) throws Exception,MBException {
		// Initiator, BILL_TYPE, PAY_TYPE, CURRENCY_TYPE, TRAN_AMT, CHAEGE and PAY_STATUS are
		// written without quotes, so their map values must be numeric text. rates is always
		// written as 0.00, and any missing key throws NullPointerException from toString.
		String sql = "insert into FBILL_PLATF_INFO(pk1,BILL_NO,PLATFBILL_NO,PAY_BILL_NO,Initiator,BILL_TYPE,CREATOR,PAYER,RECIPIENT,PAY_TYPE,"
			+"CURRENCY_TYPE,TRAN_AMT,CHAEGE,PAY_STATUS,rates,CREATE_DATE,CREATE_TIME,VALID_DATE,BILL_NOTE) values ('"+ escapeSql(hm.get("pk1").toString())+ "','" + escapeSql(hm.get("BILL_NO").toString()) +"','" 
			+ escapeSql(hm.get("PLATFBILL_NO").toString())+ "','" + escapeSql(hm.get("PAY_BILL_NO").toString()) +"'," + hm.get("Initiator").toString()+ "," + hm.get("BILL_TYPE").toString()
			+ ",'" + escapeSql(hm.get("CREATOR").toString()) +"','" + escapeSql(hm.get("PAYER").toString()) +"','"+ escapeSql(hm.get("RECIPIENT").toString())+ "'," + hm.get("PAY_TYPE").toString() +","
			+ hm.get("CURRENCY_TYPE").toString() + "," + hm.get("TRAN_AMT").toString() +"," + hm.get("CHAEGE").toString() +"," + hm.get("PAY_STATUS").toString() 
			+ "," + "0.00,"  + "'" + escapeSql(hm.get("CREATE_DATE").toString()) +"','" + escapeSql(hm.get("CREATE_TIME").toString()) +"','"+ escapeSql(hm.get("VALID_DATE").toString()) +"','" +  escapeSql(hm.get("BILL_NOTE").toString()) + "'"  + ")" ;
		// Logs the complete statement, values included, before it runs.
		LogUtil.log("SQL111=="+sql);
		boolean result = this.executeSql(sql,this.getConnection());
		if (!result)
			throw new MBException(
					5,
					"5000",
					"",
					this.getConnection());
	}

	// Rejects a payment bill number that has already been recorded.
	public void checkAgainBillNo(String PAY_BILL_NO) throws Exception,MBException {
		String sql = "SELECT * FROM FBILL_PLATF_INFO WHERE PAY_BILL_NO = '" + escapeSql(PAY_BILL_NO) +"'";
		CustomRow cr =	executeQueryByPK(sql,getConnection());
		
		// Only a null result lets the call pass; any returned row raises code 1706.
		if(cr != null){
	       	    throw new MBException(100,"1706","",getConnection());		
		}		
	}

	public void checkMyMobile(String strMobile, String billContractNO) throws Exception,MBException {
		
		// The comparison ignores case and reads no table. A null strMobile throws
		// NullPointerException, while a null billContractNO fails the match with code 1707.
		if(!strMobile.equalsIgnoreCase(billContractNO)){
		      throw new MBException(100,"1707","",getConnection());		
		}	
	}

}
