/*
 * Copies users from a caller-supplied query into fuser_info_bc, one row per result. Each row gets
 * a new UUID key, an auth code derived from its mb_num and fixed default values, and is inserted
 * through insertUserInfoBC. The first failing lookup or insert stops the loop and makes the method
 * return false; rows already inserted are not removed here.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.database.jdbc.JBaseDao;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class autoAddBcDb extends BaseDatabase{
	 
	/**
	 * The query must return user_id, user_name and mb_num columns; a null in any of them throws
	 * NullPointerException, which ends the run.
	 */
	public boolean getUserContent(String sql) {
		List listUserId = new ArrayList(); 
		List listTranSmp = new ArrayList(); 
		List listTranOut = new ArrayList(); 
		boolean success = true; 
		try { 
			List user_list = JBaseDao.executeQueryByList(sql, getConnection()); 
			// One map is reused for all rows. Every key is overwritten on each pass before the
			// insert, so no value from a previous row carries over.
			HashMap hm_user = new HashMap(); 
			for(int i = 0 ; i < user_list.size() ; i ++) { 
				CustomRow rs = (CustomRow) user_list.get(i); 
				String pk1 = UuidGenerator.generate(); 
				hm_user.put("pk1", pk1); 
				hm_user.put("user_id", rs.getColValue("user_id").toString());
				hm_user.put("user_name", rs.getColValue("user_name").toString()); 
				hm_user.put("mb_num", rs.getColValue("mb_num").toString());
				// The auth code is derived per row from that row's mb_num.
				String auth_code=Global.getUserVerifyID(rs.getColValue("mb_num").toString());
				hm_user.put("auth_code", auth_code);
				// Fixed defaults for every copied user: discount 1, Deposit and Charge 0, khjl and
				// operGy 0001, and discount_month 9999.
				hm_user.put("discount", "1");
				hm_user.put("khjl", "0001");
			    hm_user.put("Deposit", "0");
				hm_user.put("Charge", "0");
				hm_user.put("operGy", "0001");
				hm_user.put("discount_month", "9999");
				insertUserInfoBC(hm_user);
			} 
		} catch (SQLException e) { 
			success = false; 
			LogUtil.log(e,e.getMessage(),"auto"); 
		} catch (Exception e) { 
			success = false; 
			LogUtil.log(e,e.getMessage(),"auto"); 
		} return success; 
		}
	
	//插入用户信息备份表
	 public void insertUserInfoBC(HashMap hm) throws Exception{
	      // Only user_name is escaped before concatenation; the other values go in as given. Empty
	      // strings, 0.00 and a single space fill the columns not taken from the map.
	      // discount_month is unquoted, so it must be numeric text.
	      String sql="Insert Into fuser_info_bc values ('"+
	                  hm.get("pk1").toString()+"','"+
				      hm.get("user_id").toString()+"','"+
				      escapeSql(hm.get("user_name").toString())+"','"+
				      hm.get("mb_num").toString()+"','"+
				      hm.get("auth_code").toString()+"',"+
				      Double.parseDouble(hm.get("discount").toString())+",'"+				      
				      hm.get("khjl").toString()+"','',"+
				      Double.parseDouble(hm.get("Deposit").toString())+","+
				      Double.parseDouble(hm.get("Charge").toString())+",'"+
				      hm.get("operGy").toString()+"','',0.00,"+
				      hm.get("discount_month").toString()+",' ')";	      
	      
	      boolean result=executeSql(sql,getConnection());
	      // The MBException with code 5000 propagates to getUserContent, which logs it and stops
	      // the loop.
	      if(!result){
	        throw new MBException(5,"5000","",getConnection());
	      }
	    }

}
