/*
 * Writes one balance-inquiry record per call into the finq_balance table. It builds the row from a
 * map of field values and runs the insert through the inherited database helpers.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;
import java.util.HashMap;

/**
 * DAC业务功能相关
 */
public class ywqt994200db extends BaseDatabase
{
    public ywqt994200db(Connection iConnection)
    {
        
    }


    /**
     * 插入余额查询记录
     * @param hm
     * @throws Exception
     */
    public void insertInqBalance(HashMap hm) throws Exception{    	
    	// A freshly generated id fills the first column as the row key.
    	String pk1 = UuidGenerator.generate();
    	// There is no column list, so the sixteen values must follow the table's column order.
    	String sql="insert into finq_balance values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    	// Every key must be present and non-null, or toString throws. Integer fields such as
    	// mb_type throw NumberFormatException on text like "1.0".
    	Object[] params = new Object[]{pk1,hm.get("user_id").toString(),
    							hm.get("mb_num").toString(),Integer.parseInt(hm.get("mb_type").toString()),Integer.parseInt(hm.get("acct_idx").toString()),
    							hm.get("account").toString(),hm.get("balance").toString(),hm.get("inq_date").toString(),
    							Integer.parseInt(hm.get("inq_status").toString()),hm.get("inq_msg").toString(),hm.get("snd_date").toString(),
        						hm.get("rec_date").toString(),Integer.parseInt(hm.get("status").toString()),Integer.parseInt(hm.get("result").toString()),
        						hm.get("memo").toString(), hm.get("jgm").toString()};
    	// Runs on the connection returned by the base class's getConnection.
    	executeSql(sql,params,getConnection());    	    
    }    
}
