/*
 * Reads single rows through the connection passed to the constructor: a transaction record chosen
 * by bill number and user, and the flag in the fm_dic dictionary for a numeric mbType. Each lookup
 * throws MBException with its own code when no row is found.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;

public class stk2000db extends BaseDatabase
{
	int errNum = 99;
	public stk2000db(Connection conn)
	{
		super(conn);
	}
	
	/**
	 * 根据流水号 获取流水记录内容
	 * @param billNo
	 * @return
	 */
	public CustomRow getTransInfo(String billNo, String userId) throws Exception, MBException
	{
		String sql = "select * from ftrans_info where bill_no = ? and user_id = ?";
		CustomRow cr= null;
		// Bind values follow placeholder order, so billNo fills bill_no and userId fills user_id.
		cr = this.executeQueryByPK(sql,new Object[]{billNo, userId},getConnection());
		if (cr == null){
			throw  new MBException(1,"1033",billNo,getConnection());
			}		
		return cr;
	}
	/**
     * 返回mbType 对应的flag
     * @param mbType
     * @return flag
     */
	public String getflag(int mbType) throws Exception, MBException{
		//根据mbType到fm_dic表中取flag
        //查询表：fm_dic 字典表
        String sql = "select flag from fm_dic where type = 'mbType' and name ='"+mbType+"'";
		CustomRow cr= null;
		// mbType is written into the SQL text, so type 3 is matched as name '3'.
		cr = this.executeQueryByPK(sql,getConnection());
		if (cr == null){
			throw  new MBException(5,"1106","",getConnection());
			}	
			
		return cr.getColValue("flag").toString();
	}

}
