/*
 * Records loan reconciliation rows in floan_check. It also supplies the lookups a reconciliation
 * run uses: a user by ID document type and number, the pending fnotice_ctl tasks for a transaction
 * code, and an existing floan_check row for an account and inquiry date. Each method builds SQL
 * text and runs it on the inherited connection.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * 自动任务:贷款对账
 * 
 */

public class autoLoanCheckDb extends BaseDatabase {
	
	/**
	 * 插入信息
	 * 
	 */
	public boolean insertLoanCheck(HashMap hm) throws Exception{
		
		String pk1 = UuidGenerator.generate();
		// Each row gets a new UUID key. Columns are filled by position: two fields are always
		// empty and status is always 0. balance goes in unquoted, so it must be numeric text, and
		// mb_type must parse as an int.
		String sql = "insert into floan_check values('"+pk1+
		"','"+hm.get("user_id").toString()+
		"','"+hm.get("mb_num").toString()+
		"',"+Integer.parseInt(hm.get("mb_type").toString())+
		",'"+hm.get("account").toString()+
		"',"+hm.get("balance").toString()+
		",'"+escapeSql(hm.get("inq_date").toString())+
		"','','"+escapeSql(hm.get("snd_date").toString())+
		"','',0"+//status
		",'"+escapeSql(hm.get("memo").toString())+
		"','"+hm.get("jgm").toString()+
		"')";
		return executeSql(sql,getConnection());
	}
	 
	/**
	 * 根据证件信息，查询userid
	 * 
	 */
	public CustomRow getUserInfoByIdNum(String idType, String idNumber) throws SQLException{
		String sql="Select * from fuser_info where idcard_type='"+escapeSql(idType)+"' and idcard_num='"+escapeSql(idNumber)+"'";

		return executeQueryByPK(sql,getConnection());	
	}  
	
	/**
	 * 获取任务
	 */
	public List getNoticeCtl(String jym) throws SQLException{
		
		String sql = "select * from fnotice_ctl where jym='" + jym + "' and status = 0";
		// A null or empty result is only logged and is returned as it is.
		List list = executeQueryByList(sql, getConnection());
		if (list == null || list.size() == 0) {
			LogUtil.log("没有需要对账的信息.........","auto");
		}
		return list;
	}
	
	/**
	 * 查询account = userId且inq_date = acctDate的记录
	 * userId 贷款卡帐号
	 * acctDate 对账时间
	 */
	public CustomRow  getLoanCheck(String userId,String acctDate) throws SQLException{
		// The userId argument is matched against the account column, not a user column.
		String sql = "select * from floan_check where account = '"+userId+"' and inq_date = '"+escapeSql(acctDate)+"'";
	
		CustomRow cr = executeQueryByPK(sql,getConnection());
	
		if (cr!=null){
			return cr;
		} else {
			return null;
		}
	}
}
