/*
 * Database steps for reporting a card lost and releasing it, built on frpt_lost_rec (loss records,
 * oper_type 4 for a loss and 5 for the release entry), fuser_info, fuser_cnt and fuser_info_bc.
 * Most readers pick the latest oper_type 4 record for a user by sorting on oper_date then
 * oper_time descending. Several steps depend on such a record existing: updateUserLostInfo copies
 * its fields into a new oper_type 5 row, and checkLostDays measures elapsed time from its date.
 * checkUserLost reports whether such a record exists. Writes throw MBException code "5000" when
 * executeSql returns false, and updateUserInfo refreshes the user cache through the shared Global
 * helper afterwards.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * 该类描述的是：挂失解挂服务
 *
 */
public class ywqt990400db extends BaseDatabase {

	public ywqt990400db(Connection conn) {
		super(conn);
	}
	
	/**
	 * Initialized after super(conn) completes, so it shares this object's connection.
	 */
	Global global = new Global(this.getConnection());

	/**
	 * 检查mbs_num卡号是否已存在不可用
	 * @param mbs_num
	 * @throws Exception
	 */
	public void checkMbs_num(String mbs_num) throws Exception{
	
		String sql = "";
		CustomRow cr;
		
		// Counts users already holding this card number whose status begins with '0'; any count
		// above zero raises code 2006 with the card number as detail.
		sql = "select count(*) as c from fuser_info where mbs_num = '"+escapeSql(mbs_num)+"' and substr(status,1,1) = '0'";
		
		cr = this.executeQueryByPK(sql, this.getConnection());
		
		if(Integer.parseInt(cr.getColValue("c").toString())>0) throw new MBException(1, "2006", mbs_num, this.getConnection());	
	}
	
	/**
	 * 获取用户当前的mbs_num卡号
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public String getUserOldMbsNum(String user_id) throws Exception{
		
		String sql="";
		CustomRow cr;
		
		sql = "select mbs_num from fuser_info where user_id = '"+user_id+"'";
		
		cr = this.executeQueryByPK(sql, this.getConnection());
		// A null row (no such user) returns null instead of throwing.
		if(cr==null) return null;
		
		return (String)cr.getColValue("mbs_num");
	}
	
	/**
	 * 检查用户帐户状态
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public String getUserStatus(String user_id) throws Exception{

		String sql = "";
		CustomRow st;
		
		sql = "select status from fuser_info where user_id ='"+user_id+"'";
		
		st = this.executeQueryByPK(sql, this.getConnection());
		if(st==null) return null;
		
		return (String)st.getColValue("status");
	}

	/**
	 * 检查用户是否有挂失记录
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public boolean checkUserLost(String user_id) throws Exception{
		
		String sql = "";
		List result;
		
		// Only oper_type 4 rows count; the ordering does not change the boolean result.
		sql = "select * from frpt_lost_rec where user_id = '"+user_id+"' and oper_type = 4 order by oper_date desc,oper_time desc";
		
		result = this.executeQueryByList(sql, this.getConnection());
		
		if(result==null || result.size()==0)
			return false;
		else
			return true;
	}
		
	/**
	 * 获取最近一次挂失的机构码
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public String getUserLostJgm(String user_id) throws Exception{
	
		List result;
		String sql="";
		
		sql="select oper_jgm from frpt_lost_rec where user_id = '"+user_id+"' and oper_type = 4 order by oper_date desc,oper_time desc";
		
		result = this.executeQueryByList(sql,this.getConnection());
		
		// Row 0 is the latest oper_type 4 record by date then time. Null is returned when the user
		// has none.
		if(result==null || result.size()==0) return null;
		else return (String)((CustomRow)result.get(0)).getColValue("oper_jgm");
	}
	
	/**
	 * 获取最近一次挂失的日期
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public String getUserLostDate(String user_id) throws Exception{
		
		List result;
		String sql="";
		
		sql="select oper_date from frpt_lost_rec where user_id = '"+user_id+"' and oper_type = 4 order by oper_date desc,oper_time desc";
		
		result = this.executeQueryByList(sql,this.getConnection());
		
		if(result==null || result.size()==0) return null;
		
		return (String)((CustomRow)result.get(0)).getColValue("oper_date");
	}
	
	/**
	 * 根据最近一次挂失记录插入一条操作类型为5的记录
	 * @param user_id
	 * @param _jgm
	 * @param gyh
	 * @throws Exception
	 */
	public void updateUserLostInfo(String user_id,String _jgm,String gyh) throws Exception{
		
		boolean flag;
		String sql_select;
		String sql_insert;
		List result;
		String pk1="";
		CustomRow cr_1;
		
		sql_select="select * from frpt_lost_rec where user_id = '"+user_id+"' and oper_type = 4 order by oper_date desc,oper_time desc";	
		result=this.executeQueryByList(sql_select,this.getConnection());
		
		// Takes the newest oper_type 4 row without checking for an empty result, so a user with no
		// such record makes get(0) throw.
		cr_1=(CustomRow)result.get(0);
		
		pk1 = UuidGenerator.generate();
		// The new oper_type 5 row copies user_id, mb_num and old_mbs_num from that loss row and
		// stamps the current date and time. oper_jgm comes from _jgm, status is '0', oper_gy1
		// comes from gyh, and oper_gy2 is empty. The values list is positional, so it must keep
		// the column list's order.
		sql_insert = "Insert into frpt_lost_rec(pk1,user_id,mb_num,old_mbs_num,oper_type,oper_date,oper_time,oper_jgm,status,oper_gy1,oper_gy2) values ('"+pk1+"','"+
									cr_1.getColValue("user_id").toString()+"','"+
									cr_1.getColValue("mb_num").toString()+"','"+
			                        cr_1.getColValue("old_mbs_num").toString()+"',5,'"+
			                        CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd")+"','"+
			                        CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss")+"','"+
			                        _jgm+"','"+
			                        0+"','"+
			                        gyh+"','"+
			                        "') ";
			            
		
		flag = this.executeSql(sql_insert, this.getConnection());
		
		if(!flag) throw new MBException(5, "5000","",this.getConnection());
	}
	
	/**
	 * 检查用户挂失天数是否达到系统允许的天数
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public boolean checkLostDays(String user_id) throws Exception{

		// Null when the user has no oper_type 4 record; the date arithmetic below then runs on
		// null.
		String lostDate = this.getUserLostDate(user_id);
		String nowDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		
		// Shifts the loss date forward by the LostLimitDays system parameter. For example, a loss
		// on day D with a limit of 7 becomes D+7. The method returns true when compareDate of D+7
		// against today is at most zero.
		lostDate = CalendarUtil.addDate(lostDate,"yyyy-MM-dd",global.getSysParaByint("LostLimitDays"));
		
		if(CalendarUtil.compareDate(lostDate, nowDate, "yyyy-MM-dd")<=0) return true; 
			else return false;
	}	
	
	/**
	 * 插入 frpt_lost_rec 数据表
	 * @param hm
	 * @throws Exception
	 */
	public void insertLost(HashMap hm) throws Exception{		
		String sql_insert = "";
		boolean flag;
			
		// Inserts without a column list, so the twelve values (including new_mbs_num, which the
		// other insert in this package does not carry) must match the table's column order. Every
		// key must be present in hm, or toString throws NullPointerException, and oper_type must
		// be numeric.
		sql_insert = "Insert into frpt_lost_rec values ('"+hm.get("pk1").toString()+"','"+
		hm.get("user_id").toString()+"','"+
		hm.get("mb_num").toString()+"','"+
		hm.get("old_mbs_num").toString()+"','"+
		escapeSql(hm.get("new_mbs_num").toString())+"',"+
		Integer.parseInt(hm.get("oper_type").toString())+",'"+
		hm.get("oper_date").toString()+"','"+
		hm.get("oper_time").toString()+"','"+
		hm.get("oper_jgm").toString()+"','"+
		hm.get("status").toString()+"','"+
		hm.get("oper_gy1").toString()+"','"+
		hm.get("oper_gy2").toString()+"') ";
		            	
    	flag = this.executeSql(sql_insert, this.getConnection());
    		
		if(!flag) throw new MBException(5, "5000","",this.getConnection());
	}
		
	/**
	 * 更新fuser_info数据表
	 * @param user_id - 用户ID
	 * @param mbs_num - 新卡卡号
	 * @param status - 状态
	 * @throws Exception
	 */
	public void updateUserInfo(String user_id,String mbs_num,String status) throws Exception{
		String sql="";
		boolean result;
		
		// Replaces the card number and the whole status string in one statement.
		sql="update fuser_info set mbs_num = '"+escapeSql(mbs_num)+"',status = '"+status+"' where user_id = '"+user_id+"'";
		
		result = this.executeSql(sql,this.getConnection());
		
		if(!result) throw new MBException(5, "5000","",this.getConnection());
		
		// Reached only after a successful update, because a failure has already thrown.
		global.updateUserInfoDac(user_id);
	}

	/**
	 * 通过用户id获取其卡号
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public String getUserMbNumber(String user_id) throws Exception{
		String sql="";
		CustomRow cr;
		
		sql="select mb_num from fuser_info where user_id = '"+user_id+"'";
		
		cr = this.executeQueryByPK(sql,this.getConnection());
		if(cr==null) return null;
		
		return (String)cr.getColValue("mb_num");
	}
	
	/**
	 * 重置计数器为初始值
	 * @param user_id
	 * @throws Exception
	 */
	public void resetUserCounter(String user_id) throws Exception{
		
		String sql="";		
		boolean result;
		
		// Removes every fuser_cnt row for the user rather than writing values back.
		sql = "Delete From fuser_cnt where user_id = '"+user_id+"'";
		
		result = this.executeSql(sql,this.getConnection());
		
		if(!result) throw new MBException(5, "5000","",this.getConnection());
	}
	
	/**
	 * 发卡方挂失解除后要更新其挂失主数据表中该用户的挂失状态为1，表示已解挂
	 * @param user_id
	 * @throws Exception
	 */
	public void updateUserInfoLostStatus(String user_id) throws Exception{
		
		String sql="";
		boolean result;
		
		// Closes only the still-open ('0') oper_type 4 rows, leaving earlier closed ones and other
		// types untouched.
		sql="update frpt_lost_rec set status='1' where user_id = '"+user_id+"' and oper_type = 4 and status ='0'";
		
		result=this.executeSql(sql, this.getConnection());
		
		if(!result) throw new MBException(5, "5000","",this.getConnection());
	}
	
	/**
	 * 更新 fuser_info_bc 数据表
	 * @param operType
	 * @param user_id
	 * @param charge
	 * @param deposit
	 * @throws Exception
	 */
	public void updateUserInfoBc(String operType,String user_id,String charge,String deposit) throws Exception{
		
		CustomRow cr;
		String sql="";
		boolean flag = false;
		String sqlUpdate="";
		
		sql = "select * from fuser_info_bc where user_id = '"+user_id+"'";
		
		// Assumes the user has a fuser_info_bc row; a null row makes the charge read below throw
		// NullPointerException.
		cr = this.executeQueryByPK(sql,this.getConnection());
		
		// The new charge is added to the stored charge: stored 10 plus charge "5" gives 15.0.
		double dCharge=Double.parseDouble(charge)+Double.parseDouble(cr.getColValue("charge").toString());
		
		// Deposit is overwritten when operType is "1", or when operType is "0" and the deposit
		// exceeds 0.005. The 0.005 threshold keeps zero-like amounts such as "0.00" from clearing
		// the stored deposit. For any other operType, deposit is never parsed.
		if(("0".equals(operType) && Double.parseDouble(deposit)>0.005)||"1".equals(operType)){
			double dDeposit = Double.parseDouble(deposit);
			sqlUpdate ="update fuser_info_bc set charge="+dCharge+",deposit="+dDeposit+" where user_id = '"+user_id+"'";
		}
		else{
			// Otherwise only charge changes; the stored deposit keeps its value.
			sqlUpdate ="update fuser_info_bc set charge="+dCharge+" where user_id = '"+user_id+"'";
		}
			
		flag = this.executeSql(sqlUpdate,this.getConnection());
				
		if(!flag) throw new MBException(5, "5000","",this.getConnection());
	}
}
