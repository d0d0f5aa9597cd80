/*
 * Reads and maintains per-user mobile banking function controls on the connection handed to the
 * constructor: user status from fuser_info, per-transaction switches and limits in ffunc_ctl, and
 * a change log in ffunc_chg_rec. updateUserFunc is the main path; enabling a function resolves its
 * charge group through fcharge_set and fm_jgm, computes an effective date, then updates or inserts
 * the ffunc_ctl row, while disabling goes through updateFunc_ctl. updateMinDate copies the
 * earliest enabled date back to fuser_info, and checkUserFuncChange logs a request only when it
 * differs from the stored row.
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

public class ywqt990500db extends BaseDatabase{
	
	/**
	 * Field initializers run right after super(conn) returns, so this Global is built from
	 * whatever getConnection yields at that point and shares it for system-parameter lookups and
	 * user-info updates.
	 */
	Global global = new Global(this.getConnection());

	public ywqt990500db(Connection conn) {
		super(conn);
	}

	/**
	 * 查询用户账户状态及卡号
	 * @param user_id - 用户ID
	 * @throws Exception
	 */
	public HashMap getUserStatus(String user_id) throws Exception{
		
		String sql = "";
		CustomRow cr;
		HashMap hm = null;
		
		sql = "select * from fuser_info where user_id = '"+escapeSql(user_id)+"'";
		
		cr = this.executeQueryByPK(sql, this.getConnection());
		
		// No matching user gives null rather than an empty map, so callers must null-check before
		// reading status or mb_num.
		if(cr == null) return null;
		
		hm = new HashMap();
		hm.put("status",cr.getColValue("status"));
		hm.put("mb_num", cr.getColValue("mb_num"));
		
		return hm;
	}
	
	/**
	 * 验证用户ID是否存在
	 * @param user_id - 用户ID
	 * @return false - 不存在 | true - 存在
	 * @throws Exception
	 */
	public boolean checkUserId(String user_id) throws Exception{
		
		String sql = "";
		CustomRow cr;
		
		sql = "select user_id from fuser_info where user_id = '"+escapeSql(user_id)+"'";
		
		cr = this.executeQueryByPK(sql, this.getConnection());
		
		if(cr == null) return false;
		
		return true;
	}
	
	/**
	 * 检查限额的合法性
	 * @param dayLimit - 日限额
	 * @return
	 * @throws Exception
	 */
	public boolean checkLimit(String dayLimit) throws Exception{

		// A non-numeric TranDayLimit parameter throws NumberFormatException here, before the input
		// is even looked at.
		double bankLimt = Double.parseDouble(global.getSysParaByString("TranDayLimit"));
		
		// The fraction is cut off before comparing, so with a limit of 2000 the input "2000.9"
		// becomes "2000" and passes.
		if(dayLimit.indexOf(".")!=-1){
			dayLimit = dayLimit.substring(0,dayLimit.indexOf("."));
		}
		if(Double.parseDouble(dayLimit)<=bankLimt){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 更新交易的开关信息
	 * @param hm - 功能控制信息
	 * @return
	 * @throws Exception
	 */
	public boolean updateFunc_ctl(HashMap hm) throws Exception{
		
		String sql = "";
		boolean result;
		
		// Every key must be present and status, tran_limit and day_limit must parse as numbers,
		// otherwise an exception is thrown before any SQL runs; the row is matched by the
		// func_code key, not tran_code.
		sql = "update ffunc_ctl set status = "+Integer.parseInt(hm.get("status").toString())+",tran_limit = "+Float.parseFloat(hm.get("tran_limit").toString())+",day_limit = "+Float.parseFloat(hm.get("day_limit").toString())+" where user_id = '"+escapeSql(hm.get("user_id").toString())+"' and tran_code = '"+escapeSql(hm.get("func_code").toString())+"'";
		
		result = this.executeSql(sql, this.getConnection());
		
		return result;
	}
	
	/**
	 * 查询该用户的某个交易是否存在
	 * @param user_id - 用户ID
	 * @param trancode - 交易代码
	 * @return
	 * @throws Exception
	 */
	public boolean checkUserFuncCtl(String user_id,String trancode) throws Exception{
		
		String sql = "";
		CustomRow cr;

		sql = "select user_id from ffunc_ctl where user_id = ? and tran_code = ?";
		
		cr = this.executeQueryByPK(sql, new Object[]{user_id, trancode}, this.getConnection());
		
		if(cr == null) return false;
		
		return true;
	}
	
	/**
	 * 新增一条用户交易控制
	 * @param hm - 功能控制信息
	 * @return
	 * @throws Exception
	 */
	public boolean insertFunc_ctl(HashMap hm) throws Exception{
		
		String sql = "";
		boolean result;
		
		// Values are positional: pk1, user_id, mb_num, tran_code, status, tran_limit, day_limit,
		// valid_date; here tran_code is read from the tran_code key and parsed as an integer.
		sql = "Insert Into ffunc_ctl values('"+escapeSql(hm.get("pk1").toString())+"','"+escapeSql(hm.get("user_id").toString())+"','"+escapeSql(hm.get("mb_num").toString())+"',"+Integer.parseInt(hm.get("tran_code").toString())+","+Integer.parseInt(hm.get("status").toString())+","+Float.parseFloat(hm.get("tran_limit").toString())+","+Float.parseFloat(hm.get("day_limit").toString())+",'"+escapeSql(hm.get("valid_date").toString())+"')";
		
		result = this.executeSql(sql, this.getConnection());
		
		return result;
	}
	
	/**
	 * 更新用户信息表最小生效日
	 * @param userId - 用户ID
	 * @param mbnum - 卡号
	 * @throws Exception
	 */
	public void updateMinDate(String userId, String mbnum)throws Exception{
		String sql="";
		CustomRow cr;
		String date = "";		
		boolean result;
		
		// Only enabled rows (status=1) for this user and card count toward the earliest effective
		// date.
		sql="select min(valid_date) from ffunc_ctl where user_id = '"+escapeSql(userId)+"' and mb_num ='"+escapeSql(mbnum)+"' and status=1";
		
		cr = this.executeQueryByPK(sql, this.getConnection());
		
		date = cr.getColValue(1).toString();
		
		if(date!=null && !"".equals(date.trim())){
			sql="update fuser_info set valid_date = '"+escapeSql(date)+"' where user_id = '"+escapeSql(userId)+"'";
			result = this.executeSql(sql, this.getConnection());
			
			// A failed update raises error 5000, and updateUserInfoDac is reached only after a
			// successful write.
			if(!result)	throw new MBException(1, 	"5000", "", this.getConnection());    
			global.updateUserInfoDac(userId);
		}	
	}
	
	/**
	 * 更新用户交易开关
	 * @param hm - 功能控制信息
	 * @return
	 * @throws Exception
	 */
	public boolean updateUserFunc(HashMap hm)throws Exception{
		String status = hm.get("status").toString();
		boolean flag = false;
		String today ="";
		
		today = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		
		// Only "1" and "0" do any work; any other status returns false without touching the
		// database.
		if(status.equals("1")){
			String userId = hm.get("user_id").toString();
			String funcCode = hm.get("func_code").toString();
			String sql ="";
			
			sql="select * from fuser_info where user_id = '"+userId+"'";
			CustomRow crUser = this.executeQueryByPK(sql, this.getConnection());
			
			// Characters at index 4 and 5 of the user's status string pick TARGET and mode, e.g.
			// status "000012" gives TARGET 1 and mode 2, and the branch code is the group code of
			// the user's reg_jgm.
			sql="select * from fcharge_set where  TARGET = "+crUser.getColValue("status").toString().substring(4, 5)+" and mode = "+crUser.getColValue("status").toString().substring(5, 6)+" and jgm = ( select groupjgm from fm_jgm where jgm= '"+crUser.getColValue("reg_jgm").toString()+"')";			
			List chargeList = this.executeQueryByList(sql, this.getConnection());

			if(chargeList==null || chargeList.size()==0)
				throw new MBException(1, "2047", "", this.getConnection());
			
			String dbFunc="";
			// The first charge item whose text contains funcCode wins; the match is by substring,
			// and that whole item later becomes the IN list.
			for(int i=0;i<chargeList.size();i++){
				String item = ((CustomRow) chargeList.get(i)).getColValue("item").toString();
				if(item.indexOf(funcCode)!=-1){
					dbFunc = item;
					break;
				}				
			}
			
			if("".equals(dbFunc)) throw new MBException(1, "2048", funcCode, this.getConnection());
			
			String validDate_max = "";
			String validDate_me = "";
			String validDate = "";
			
			///获取本权限原始生效日期
			sql = "SELECT valid_date FROM ffunc_ctl WHERE user_id = ? and tran_code = ?";
			CustomRow crValidDate_me = this.executeQueryByPK(sql,new Object[]{userId, funcCode},this.getConnection());
			// With no existing row or a blank date, the function's own date starts as today.
			if(crValidDate_me == null || crValidDate_me.getColValue(1).toString().trim().equals("")){
				validDate_me = today;
			}
			else{
				validDate_me = crValidDate_me.getColValue(1).toString().trim();
			}
			
			//同组其他权限的最大生效日期
			sql="select max(valid_date) from ffunc_ctl where user_id = ? and tran_code in ("+dbFunc+") and tran_code != ?";
			CustomRow crValidDate = this.executeQueryByPK(sql, new Object[]{userId, funcCode}, this.getConnection());
			if(crValidDate == null || crValidDate.getColValue(1).toString().trim().equals("")){
				validDate_max = today;
			}	
			else{
				validDate_max = crValidDate.getColValue(1).toString();
			}			
			
			// The branches together pick the latest of today, the function's own date and the
			// group maximum; e.g. own date three days ahead and group maximum five days ahead
			// gives the group maximum, while both in the past gives today.
			if(CalendarUtil.compareDate(validDate_max, today, "yyyy-MM-dd")>=0){
				if(CalendarUtil.compareDate(validDate_me, today, "yyyy-MM-dd")>=0){					
					if(CalendarUtil.compareDate(validDate_me, validDate_max, "yyyy-MM-dd")>=0){
						validDate = validDate_me;
					}else{
						validDate = validDate_max;
					}					
				}else{
					validDate = validDate_max;
				}				
			}
			else{
				if(CalendarUtil.compareDate(validDate_me, today, "yyyy-MM-dd")<0){
					validDate = today;					
				}
				else{
					validDate = validDate_me;
				}
			}
			
			Object[] params;
			// An existing row is updated in place; otherwise a new row is inserted with pk1,
			// user_id and mb_num taken from the map and funcCode as tran_code.
			if(checkUserFuncCtl(userId,funcCode)){
				sql = "update ffunc_ctl set valid_date = '"+validDate+"',status = "+Integer.parseInt(hm.get("status").toString())+",tran_limit = "+Float.parseFloat(hm.get("tran_limit").toString())+",day_limit = "+Float.parseFloat(hm.get("day_limit").toString())+"  where user_id = ? and tran_code = ?";
				params = new Object[]{userId, funcCode};
			}	
			else{
				sql = "Insert Into ffunc_ctl values(?,?,?,?,"+Integer.parseInt(hm.get("status").toString())+","+Float.parseFloat(hm.get("tran_limit").toString())+","+Float.parseFloat(hm.get("day_limit").toString())+",'"+validDate+"')";
				params = new Object[]{hm.get("pk1").toString(), hm.get("user_id").toString(), hm.get("mb_num").toString(), funcCode};
			}	
			flag = this.executeSql(sql, params, this.getConnection());
			
			return flag;
		}
		else if(status.equals("0")){
			return updateFunc_ctl(hm);
		}
		else
			return false;
	}
	
	/**
	 * 功能控制信息有变更时记录变更
	 * @param hm - 功能控制信息
	 * @return
	 * @throws Exception
	 */
	public boolean checkUserFuncChange(HashMap hm) throws Exception{
		
		// The UUID is only used when a change record is actually inserted.
		String pk1 = UuidGenerator.generate();
		
		String userId = hm.get("user_id").toString();
		String tranCode = hm.get("func_code").toString();
		double tranLimit = Double.parseDouble(hm.get("tran_limit").toString());
		double dayLimit = Double.parseDouble(hm.get("day_limit").toString());
		String status = hm.get("status").toString();
		String sOperJgm = hm.get("oper_jgm").toString();
		String sOperGy = hm.get("operGy").toString();
		
		// An exact match on status and both limits means nothing changed, so no record is written
		// and true is returned.
		String sql = "select * from ffunc_ctl where user_id = '"+escapeSql(userId)+"' and tran_code = '"+escapeSql(tranCode)+"' and status = "+status+" and tran_limit = "+tranLimit+" and day_limit = "+dayLimit+" ";
		
		CustomRow crUserFunc = this.executeQueryByPK(sql, this.getConnection());
		
		if(crUserFunc==null){
			// Date and time are stored in separate columns, each from its own clock read, along
			// with the operator's branch and teller taken from oper_jgm and operGy.
			sql = "insert into ffunc_chg_rec values ('"+pk1+"','"+escapeSql(userId)+"','"+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd")+"','"+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss")+"','"+escapeSql(tranCode)+"',"+tranLimit+","+dayLimit+","+status+",2,'"+escapeSql(sOperJgm)+"','"+escapeSql(sOperGy)+"','')";
			return this.executeSql(sql, this.getConnection());
		}
		else
			return true;
	}
}
