package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;

public class stk4514db extends BaseDatabase {

	public stk4514db(Connection conn){
		super(conn);
	}
	
	public void updateUserLoanInfo(String user_id, String mb_num,String account, String inq_date,String status) throws Exception{
		String sql = "update floan_check set status = "+status+",rec_date = '"+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd")+"' where user_id = '" + user_id + "' and mb_num = '" + mb_num + "' and account = '" + account + "'"+
					 "and inq_date = '"+inq_date+"'";
		
		if(!executeSql(sql, getConnection())){
			throw new MBException(5,"5000","",getConnection());
		}
	}
	
	public void checkUserLoanCheck(String user_id, String mb_num, String account, String inq_date) throws Exception{
        String sql = "select * from floan_check where user_id = '" + user_id + "' and mb_num = '" + mb_num + "' and account = '" + account + "'"+
					 " and inq_date = '"+inq_date+"' and status=1";
        CustomRow cr = executeQueryByPK(sql, getConnection());
        if(cr==null)throw new MBException(1,"1088","",getConnection());

        if("2".equals(cr.getColValue("status").toString())) throw new MBException(1,"1089","",getConnection());

        if("3".equals(cr.getColValue("status").toString())) throw new MBException(1,"1090","",getConnection());
	}
}
