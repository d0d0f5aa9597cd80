/*
 * Handles users whose account is under a verbal loss report, marked by the first two status
 * characters being 01. getSpokenLoseUser lists them, and getSpokenLoseResult fetches a user's
 * latest report record (oper_type 1). UnchainSpokenLoseByUser lifts the report by clearing the
 * second status character, then logs an oper_type 2 record with the institution and teller codes
 * from configuration. Each method logs SQL errors instead of throwing them and returns null or
 * false.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * 
 * 口头挂失用户解挂摸版
 *
 */
public class UnchainSpokenLoseDB extends BaseDatabase{
	
	public static void main(String[] args) {

		
	}
	
	/**
	 * 全部口头挂失用户信息
	 * @return
	 */
	public List getSpokenLoseUser(){
		String sql="select * from fuser_info where substr(status,1,2)='01'";
		List l=null;
		try{
			// On an SQLException the error is logged and null is returned, so callers must handle
			// null.
			l=executeQueryByList(sql,getConnection());
		}catch(SQLException e){
			LogUtil.log(e,e.getMessage(),"err");
		}
		return l;
	}
	
		
	/**
	 * 按用户名得到口头挂失的操作
	 * 
	 */
	
	public CustomRow getSpokenLoseResult(String user_id){
		// Rows are sorted newest first, so the first row is the latest report. user_id is trimmed
		// before use.
		String sql="select * from frpt_lost_rec where user_id='"+user_id.trim()+"' and oper_type=1 order by oper_date desc,oper_time desc";
		CustomRow cr=null;
		try{
			List l=executeQueryByList(sql,getConnection());
			if(l==null||l.size()<=0){
				return null;
			}
			cr=(CustomRow)l.get(0);
		}catch(SQLException e){
			LogUtil.log(e,e.getMessage(),"err");
		}
		return cr;
	}
	
	
	
	
	/**
	 * 按用户名解挂口头挂失用户信息
	 */
	
	public boolean UnchainSpokenLoseByUser(String user_id,String mb_num,String mbs_num){
		// Date and time are formatted separately, as yyyy-MM-dd and HH:mm:ss, for the oper_date
		// and oper_time columns.
		String CurDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		String CurTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
		String mjgm=SystemConfigUtil.getConfigValue("SystemConfig.BankInfo._jgm");
		
		String mgym = SystemConfigUtil.getConfigValue("SystemConfig.BankInfo._gyh");
		// Keeps status character 1, sets character 2 to 0 and keeps the 14 characters from
		// position 3. A status starting 01 becomes 00, and at most 16 characters remain.
		String sql="update  fuser_info set status=substr(status,1,1)||'0'||substr(status,3,14) where user_id='"+user_id+"'";
		//status 字段前2位:主副卡状态，01：口头挂失
		String sql2="insert into frpt_lost_rec(user_id,mb_num,old_mbs_num,new_mbs_num,oper_type,oper_date,oper_time,oper_jgm,oper_gy1,oper_gy2) values('"+user_id+"','"+mb_num+"','"+mbs_num+"','',2,'"+CurDate+"','"+CurTime+"','"+mjgm+"','"+mgym+"','')";
		try{
			// The insert runs only if the update returned true; a false from either statement, or
			// any exception, gives false.
			if(!executeSql(sql,getConnection())||!executeSql(sql2,getConnection()))//执行sql，插入一条解挂记录
				return false;
			else
				return true;
		}catch(Exception e){
			LogUtil.log(e,e.getMessage(),"err");
			return false;
		}
		
	}
	
	
	
	

}
