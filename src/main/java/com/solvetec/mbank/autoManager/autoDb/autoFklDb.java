/*
 * Database helper for organisation lookups, caller-supplied user queries, month arithmetic and
 * inserts into lessthan15month. Organisation lookups build SQL against fm_jgm and let SQLException
 * and MBException reach the caller. The user-query helpers run the SQL string they are given and
 * catch every exception. On an exception they log to the "auto" channel and return an empty
 * result. Every query takes its connection from getConnection() at the moment it runs.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.database.jdbc.JBaseDao;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class autoFklDb extends BaseDatabase {
	
	
   //获取用户的机构
	public CustomRow getUserJgm(String currentJgm)throws SQLException, MBException{
		// The organisation code is spliced between quotes into the query, and the row from
		// executeQueryByPK is cast to CustomRow.
		String sql="select * from fm_jgm where jgm ='"+currentJgm+"'";
        return (CustomRow)executeQueryByPK(sql,getConnection());
	   }
	//获取往前推若干月的月份值（yyyy-MM）
	public String getTime(int year,int month,int monthsBack){
		String time = "";
		// Subtracting first and then adding 12 per loop step carries the shortfall into earlier
		// years. For example, year 2024, month 2, monthsBack 3 gives month -1, then 11 with year
		// 2023, so the result is "2023-11". Only month values at or below zero are wrapped.
		month -= monthsBack;
		while(month<=0){
			month+=12;
			year--;
		}
		for (int j = 0; j < 4 - String.valueOf(year).length(); j++) {//年不足四位补“0”；
			time += "0";
		}
		time += year;
		time += "-";
		// A one-digit month gets one leading zero, so month 3 becomes "03".
		for (int j = 0; j < 2 - String.valueOf(month).length(); j++) {//月不足二位补“0”；
			time += "0";
		}
		time += month;
		return time;
	}
	//获取该机构的下级机构
	public List getJgms(String jgm) throws SQLException, MBException{
	  String sql="select * from Fm_Jgm  where superjgm='"+jgm+"'";
	  List list=executeQueryByList(sql, getConnection());
		// The log line is only a notice: the null or empty list is still returned unchanged.
		if(list==null||list.size()==0){
			LogUtil.log("没有相关的机构的信息.........", "auto");
	   }
		return list;
   }
	 /**
	  * Splits each row of the caller's query into three parallel lists, so index i in every list
	  * comes from the same row. The query must return columns named userId, operDate and regDate.
	  */
	 public HashMap getUserContent(String sql){
		 List listUserId=new ArrayList();
		 List listOperDate=new ArrayList();
		 List listRegDate=new ArrayList();
		 
		 HashMap PmMap=new HashMap();
		 try {
			  List user_list=JBaseDao.executeQueryByList(sql, getConnection());
			  for (int i = 0; i < user_list.size(); i++) {
				  CustomRow rs = (CustomRow)user_list.get(i);
				  listUserId.add(rs.getColValue("userId"));
				  listOperDate.add(rs.getColValue("operDate"));
				  listRegDate.add(rs.getColValue("regDate"));
			}
			  // The keys are put only after the whole loop finishes. If anything throws, the error
			  // is logged and an empty map with no keys is returned, so callers must handle
			  // missing keys.
			  PmMap.put("listUserId", listUserId);
			  PmMap.put("listOperDate", listOperDate);
			  PmMap.put("listRegDate", listRegDate);
			 
		  }catch (SQLException e) {
			 LogUtil.log((Exception)e, e.getMessage(), "auto");
		 }	 catch (Exception e) {
			 LogUtil.log((Exception)e, e.getMessage(), "auto");
		 }
		return PmMap;
	  }

	 // 计算相差月份（beginDate减endDate，格式yyyyMM）
	  public int  getMonthCount(int beginDate,int endDate){    
	     
	    // Both ints are parsed as yyyyMM text. Calendar.MONTH is zero-based, but the offset
	    // cancels in the subtraction. Example: begin 202403, end 202311 gives years 1, then month
	    // 12 + 2 - 10 = 4. A parse failure is logged and 0 is returned.
	    SimpleDateFormat  df   =   new SimpleDateFormat("yyyyMM");
	    Calendar   c1   =   Calendar.getInstance();    
	    Calendar   c2   =   Calendar.getInstance();  
	    int month=0;
	    
	    try   {    
	       c1.setTime(df.parse(endDate+"")   );   
	        c2.setTime(df.parse(beginDate+""));        
      int years=c2.get(Calendar.YEAR)-c1.get(Calendar.YEAR);    
      if(years!=0){    
        month=years*12+c2.get(Calendar.MONTH);    
	             month=month-c1.get(Calendar.MONTH);    
	        }else{    
	         //同年    
	        month=month+c2.get(Calendar.MONTH)-c1.get(Calendar.MONTH);    
	        }    
	    }catch(ParseException   e1)    {    
	    	 LogUtil.log((Exception)e1, e1.getMessage(), "auto");
	    } 
	    
	    return month;
	  }
		 /**
		  * Works like getUserContent but collects only userId and regDate, so the map has just
		  * those two keys.
		  */
		 public HashMap getUserManyContent(String sql){
			 List listUserId=new ArrayList();
			 List listOperDate=new ArrayList();
			 List listRegDate=new ArrayList();
			 
			 HashMap PmMap=new HashMap();
			 try {
				  List user_list=JBaseDao.executeQueryByList(sql, getConnection());
				  for (int i = 0; i < user_list.size(); i++) {
					  CustomRow rs = (CustomRow)user_list.get(i);
					  listUserId.add(rs.getColValue("userId"));
					  listRegDate.add(rs.getColValue("regDate"));
				}
				  PmMap.put("listUserId", listUserId);
				  PmMap.put("listRegDate", listRegDate);
				 
			  }catch (SQLException e) {
				 LogUtil.log((Exception)e, e.getMessage(), "auto");
			 }	 catch (Exception e) {
				 LogUtil.log((Exception)e, e.getMessage(), "auto");
			 }
			return PmMap;
		  }
		 /**
		  * Returns the raw rows. On an exception it logs and returns the empty list created here.
		  */
		 public List getUserOneContent(String sql){
			List user_list = new ArrayList();
			 try {
				  user_list=JBaseDao.executeQueryByList(sql, getConnection());
			  }catch (SQLException e) {
				 LogUtil.log((Exception)e, e.getMessage(), "auto");
			 }	 catch (Exception e) {
				 LogUtil.log((Exception)e, e.getMessage(), "auto");
			 }
			return user_list;
		  }
		 //执行SQL
		 public List getListBySql(String shql){
			 // Same fallback as getUserOneContent: the empty list is returned whenever the query
			 // throws.
			 List user_list = new ArrayList();
			 try{
				 user_list = JBaseDao.executeQueryByList(shql, getConnection());
			 }catch (SQLException e) {
				 LogUtil.log((Exception)e, e.getMessage(), "auto");
			 }catch (Exception e) {
				 LogUtil.log((Exception)e, e.getMessage(), "auto");
			 }
			 return user_list;
		 }
		 //插入表
		 public void insertlessthan15month(HashMap hm)throws Exception{
		     // Values are inserted by position, so their order must match the columns of
		     // lessthan15month: pk1, jgm, jgmc, create_date, then m3month through m14month. Every
		     // key must be present, because toString on a missing one throws NullPointerException
		     // before any SQL runs.
		     String sql="Insert Into lessthan15month values ('"+hm.get("pk1").toString()+"','"+hm.get("jgm").toString()+"','"+hm.get("jgmc").toString()+"','"+hm.get("create_date").toString()+"','"+hm.get("m3month").toString()+"','"+hm.get("m4month").toString()+"','"+hm.get("m5month").toString()+"','"+hm.get("m6month").toString()+"','"+hm.get("m7month").toString()+"','"+hm.get("m8month").toString()+"','"+hm.get("m9month").toString()+"','"+hm.get("m10month").toString()+"','"+hm.get("m11month").toString()+"','"+hm.get("m12month").toString()+"','"+hm.get("m13month").toString()+"','"+hm.get("m14month").toString()+"')";
		      boolean result=executeSql(sql, getConnection());
		      // A false result from executeSql becomes an MBException with code 5 and "5000".
		      if(!result)
			     throw new MBException(5, "5000", "", getConnection());
	          
			}
		 //获取等级为0的机构
		 public CustomRow getLsJgm()throws SQLException,MBException{
	     // The result of executeQueryByPK for the level '0' rows is cast to a single CustomRow.
	     String sql="select * from fm_jgm where level  ='0'";
	     return (CustomRow)executeQueryByPK(sql,getConnection());
	    }
}
