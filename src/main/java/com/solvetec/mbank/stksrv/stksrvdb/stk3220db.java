/*
 * Enforces a per-transaction limit and a daily limit for a user and transaction code.
 * checkPayCTLIsOpen reads the enabled control row from ffunc_ctl, rejects an amount above its
 * tran_limit, and passes its day_limit to checkDayAmt. checkDayAmt adds today's total from
 * ftran_sum to the amount. Neither method writes the totals.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;

public class stk3220db extends BaseDatabase {
    
    int errNum=99;
	
	public stk3220db(Connection conn){
		 super(conn);
	}


	public void checkDayAmt(String pay_mb_num, double day_limit,
			String user_id, String tran_type, double tran_amt) throws Exception,MBException {
		
		double amount= 0,amount_sum = 0d;
		
		String sql = "select * from ftran_sum where user_id = '"+ user_id +"' and tran_code = '"+ tran_type +"' "
		           + " and  tran_date = '"+ CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd") +"'";
		
		CustomRow cr =	executeQueryByPK(sql,getConnection());
        
		// add today's already summed amount, if any
		if(cr != null){
			amount = Double.parseDouble(cr.getColValue("amount").toString());
			amount_sum = tran_amt + amount ;		
		}else{
			amount_sum  = tran_amt ;
		}
		
		 // The limit is inclusive. With day_limit 5000 and a stored amount of 4800, tran_amt 200
		 // gives a sum of 5000, which passes; tran_amt 300 gives 5100 and raises code 1062.
		 if(amount_sum > day_limit)
		      throw new MBException(1,"1062",pay_mb_num,getConnection());

		
	}


	public void checkPayCTLIsOpen(String user_id, String pay_mb_num,
			String tran_code, double tran_amt) throws Exception,MBException {
		
		String sql = "select * from ffunc_ctl where user_id = '"+ user_id +"' and tran_code = '"+ tran_code +"' and status = 1 "; 
		
		CustomRow cr =	executeQueryByPK(sql,getConnection());
        // If no control row with status 1 exists for this user and code, code 1060 is raised. An
        // amount above tran_limit raises 1061 before the daily check runs.
        if(cr == null)
		      throw new MBException(1,"1060",pay_mb_num,getConnection());
        
        if(tran_amt > Double.parseDouble(cr.getColValue("tran_limit").toString()))
            throw new MBException(1,"1061",pay_mb_num,getConnection());
         
        checkDayAmt(pay_mb_num,Double.parseDouble(cr.getColValue("day_limit").toString()),user_id,tran_code,tran_amt);
	} 
}
