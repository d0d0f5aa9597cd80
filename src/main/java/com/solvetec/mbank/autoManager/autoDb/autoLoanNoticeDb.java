/*
 * Records loan repayment reminders in floan_remind. It also supplies the lookups a reminder run
 * needs: a user by ID document, the pending fnotice_ctl tasks for a transaction code, and an
 * existing reminder for a loan account and notice date. Each method builds SQL text and runs it on
 * the inherited connection.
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

public class autoLoanNoticeDb  extends BaseDatabase{
	
	/**
	 * 插入信息
	 * 
	 */
	public boolean insertLoanNotice(HashMap hm) throws Exception{
		
		String pk1 = UuidGenerator.generate();
		// Each row gets a new UUID key and the values are placed by column position. bj and lx are
		// parsed as doubles, and zt and sjlx as ints, so a non-numeric value throws before any SQL
		// runs.
		String sql = "insert into floan_remind values('"+pk1+
		"','"+escapeSql(hm.get("zjlx").toString())+
		"','"+escapeSql(hm.get("zjhm").toString())+
		"','"+escapeSql(hm.get("dkzh").toString())+
		"','"+hm.get("jkrq").toString()+
		"','"+escapeSql(hm.get("dqrq").toString())+
		"',"+Double.parseDouble(hm.get("bj").toString())+
		","+Double.parseDouble(hm.get("lx").toString())+
		","+Integer.parseInt(hm.get("zt").toString())+
		",'"+hm.get("khh").toString()+
		"','"+escapeSql(hm.get("sjh").toString())+
		"',"+Integer.parseInt(hm.get("sjlx").toString())+
		",'"+hm.get("tz_date").toString()+
		"','"+hm.get("bz").toString()+
		"','"+hm.get("jgm").toString()+
		"')";
		// The complete insert statement is logged before it is executed.
		LogUtil.log(sql);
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
			LogUtil.log("没有需要催缴通知的信息.........","auto");
		}
		return list;
	}
	
	
	/**
	 * 查询dkzh = account且tz_date = noticeDate的记录
	 * account 贷款卡帐号
	 * noticeDate 通知日期
	 */
	public CustomRow  getLoanNotice(String account,String noticeDate) throws SQLException{
		// Matches on the loan account column dkzh and the notice date tz_date; a missing row gives
		// null.
		String sql = "select * from floan_remind where dkzh = '"+escapeSql(account)+"' and tz_date = '"+noticeDate+"'";
	
		CustomRow cr = executeQueryByPK(sql,getConnection());
	
		if (cr!=null){
			return cr;
		} else {
			return null;
		}
	}

}
