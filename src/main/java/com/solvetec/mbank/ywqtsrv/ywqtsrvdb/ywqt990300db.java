/*
 * Data-access helpers for the loss-report table frpt_lost_rec and the user table fuser_info, all
 * run on the connection handed to the constructor. Records are written with insertFrptLostRec and
 * read newest-first by oper_date then oper_time. checkUserLost and updateLostStatus work only on
 * rows whose status is '0', and updateLostStatus moves the matching rows to '1'. After a
 * successful status change on fuser_info, the user cache is refreshed through the shared Global
 * helper. doCheckStatus validates an operation code against a two-character status string and
 * throws a coded MBException on the first conflict.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * 其他查询方法
 *
 */
public class ywqt990300db extends BaseDatabase{

	public ywqt990300db(Connection conn) {
		super(conn);
	}
	
	int errNum=Integer.parseInt(ywqtCommand.RespCode_fail);
	/**
	 * Field initializers run after super(conn) returns, so Global is built from the connection the
	 * base constructor has already taken.
	 */
	Global global = new Global(this.getConnection()); 

	/**
	 * 插入记录
	 * @param hm
	 * @throws Exception
	 */
	public void insertFrptLostRec(HashMap hm) throws Exception{
		boolean result;
		String sql="";

		// oper_type is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException before any SQL runs. A missing oper_type key throws
		// NullPointerException.
		sql = "Insert into frpt_lost_rec(pk1,user_id,mb_num,old_mbs_num,oper_type,oper_date,oper_time,oper_jgm,status,oper_gy1,oper_gy2) values ('"+escapeSql(hm.get("pk1"))+"','"+
					escapeSql(hm.get("user_id"))+"','"+
					escapeSql(hm.get("mb_num"))+"','"+
					escapeSql(hm.get("old_mbs_num"))+"',"+
					Integer.parseInt(hm.get("oper_type").toString())+",'"+
					escapeSql(hm.get("oper_date"))+"','"+
					escapeSql(hm.get("oper_time"))+"','"+
					escapeSql(hm.get("oper_jgm"))+"','"+
					escapeSql(hm.get("status"))+"','"+
					escapeSql(hm.get("oper_gy1"))+"','"+
					escapeSql(hm.get("oper_gy2"))+"') ";

		result = this.executeSql(sql, this.getConnection());
		
		// A false result from executeSql becomes MBException type 5 with code "5000", so callers
		// never see a silent insert failure.
		if (!result) throw new MBException(5, "5000", "", this.getConnection());
	}
	
	/**
	 * 获取机构修改的信息
	 * @param user_id
	 * @param oper_type
	 * @return
	 * @throws Exception
	 */
	public String getUserLostJgm(String user_id,int oper_type) throws Exception{
	
		List result;
		String sql="";
		
		// Ordering by date then time puts the most recent record for this user and oper_type in
		// row 0.
		sql="select oper_jgm from frpt_lost_rec where user_id = '"+user_id+"' and oper_type = "+oper_type+" order by oper_date desc,oper_time desc";
		
		result = this.executeQueryByList(sql,this.getConnection());
		
		// No matching record returns null rather than throwing, so callers must null-check the
		// result.
		if(result==null||result.size()==0) return null;
		
		CustomRow cr = (CustomRow)result.get(0);
		if(cr==null) throw new MBException(1, "2030", "", this.getConnection());
		
		return (String)cr.getColValue("oper_jgm");
	}
	
	/**
	 * 更新帐户状态
	 * @param user_id
	 * @param stats
	 * @return
	 * @throws Exception
	 */
	public boolean updateUserStats(String user_id,String stats) throws Exception{
		String sql = "";
		boolean result;
		
		sql="update fuser_info set status = '"+stats+"' where user_id = '"+user_id+"'";
		
		result = this.executeSql(sql, this.getConnection());
		
		// The cache refresh runs only after a successful update; a failed update returns false
		// without throwing.
		if(result){
			global.updateUserInfoDac(user_id);
		}
		return result;
	}
	
	/**
	 * 检查用户是否挂失
	 * @param userId
	 * @throws Exception
	 */
	public void checkUserLost(String userId) throws Exception{		
		String sql = "";
		List result;
		
		sql = "select * from frpt_lost_rec where user_id = '"+userId+"' and status = '0' order by oper_date desc,oper_time desc";
		
		result = this.executeQueryByList(sql, this.getConnection());
		
		// Throws code 2033 when the user has no record with status '0'. The method returns
		// normally only if at least one such record exists, and the ordering does not affect that.
		if(result==null || result.size()==0) throw new MBException(1, "2033", userId, this.getConnection());
	}	

    /**
     * 更新发卡批量信息主表的挂失状态
     * @param user_id
     */
    public void updateLostStatus(String user_id) throws Exception{
        boolean result;
        String sql = "";

        // Only rows that are still open (status '0') with oper_type 1 or 4 are closed to '1', so
        // rows of other types keep their status.
        sql="UPDATE frpt_lost_rec SET status = '1' WHERE user_id ='" + user_id +  "'" + 
        		"AND (oper_type = 4 or oper_type = 1) AND status = '0'";
        
        result = this.executeSql(sql, this.getConnection());
        
        if(!result) throw new MBException(5, "5000", "", this.getConnection());
    }	

	/**
	 * Status must have at least two characters, or charAt throws StringIndexOutOfBoundsException.
	 * A first character of '1' rejects every operCode with code 2022. Otherwise the second
	 * character and operCode are tested in order, and the first matching pair throws. For example,
	 * status "02" with operCode "3" throws 2027, while "00" with "3" passes.
	 */
	public void doCheckStatus(String user_id, String operCode, String status)throws MBException
	{
		if(status.charAt(0) == '1')
			throw new MBException(1,"2022",user_id, this.getConnection());
		
		if(status.charAt(1) == '0' && (operCode.equals("2") || operCode.equals("4")))
			throw new MBException(1,"2024",user_id, this.getConnection());
		
		if(status.charAt(1) == '1' && operCode.equals("1"))
			throw new MBException(1,"2025",user_id, this.getConnection());
		
		if(status.charAt(1) == '1' && operCode.equals("4"))
			throw new MBException(1,"2026",user_id, this.getConnection());
		
		if(status.charAt(1) == '2' && operCode.equals("3"))
			throw new MBException(1,"2027",user_id, this.getConnection());
		
		if(status.charAt(1) == '2' && operCode.equals("1"))
			throw new MBException(1,"2028",user_id, this.getConnection());
		
		if(status.charAt(1) == '2' && operCode.equals("2"))
			throw new MBException(1,"2029",user_id, this.getConnection());

	}
	
}
