/*
 * Data access for a report job over institutions. It reads the root institution (level '0') and
 * the children of an institution via superjgm, and computes a year-month some months back. It runs
 * caller-supplied SQL either into three index-aligned lists or into a single row, and writes a
 * summary row into fcharge_76tj. The query helpers log errors and return empty results, while the
 * insert throws MBException when the statement fails.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.database.jdbc.JBaseDao;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 第76条第一万未来（最近12个月内无过消费的储值卡）
 */

public class auto76ContentDb extends BaseDatabase{

	/**
	 * Returns the single institution row whose level is '0'.
	 */
	public CustomRow getLsJgm()throws SQLException,MBException{
		String sql="select * from fm_jgm where level  ='0'";
		CustomRow cr =executeQueryByPK(sql,getConnection());
		return cr;
	}
	
	/**
	 * 得到指定年月往前推 i 个月的年月（yyyy-MM）
	 * @param i
	 * @return
	 */
	public String getTime(int year,int month,int i){
		// Subtracts i months, then adds 12 to the month and takes one from the year until the
		// month is positive. The year is zero-padded to four digits and the month to two. For
		// example, year 5, month 3, i 5 gives month -2, then month 10 with year 4, so "0004-10".
		// Nothing wraps upward, so a negative i that pushes the month past 12 yields a month such
		// as 14.
		String time="";
		month=month-i;
		while(true){
			if(month>0){
				break;
			}else{
				year=year-1;
				month=month+12;
			}
		}
		for(int j=0;j<4-String.valueOf(year).length();j++){
			time+="0";
		}
		time+=year;
		time+="-";
		for(int j=0;j<2-String.valueOf(month).length();j++){
			time+="0";
		}
		time+=month;
		return time;
	}
	
	public List getJgms(String jgm)throws SQLException,MBException{
		/***************************************************************************************************************
		 * 得到下级机构的集合
		 ***************************************************************************************************************/
		
		String sql="select * from Fm_Jgm  where superjgm='"+jgm+"'";
		LogUtil.log("JGMsql================>"+sql);
		List list=executeQueryByList(sql,getConnection());
		// An empty or null result is only logged; the list is returned as it is either way.
		if(list==null||list.size()==0){
			LogUtil.log("没有相关的机构的信息.........","auto");
			return list;
		}
		return list;
	}

	/**
	 * The query must alias its columns as userId, operDate and regDate. The three lists stay
	 * index-aligned, with one entry per row.
	 */
	public HashMap getUserContent(String sql){
		
		List listUserId=new ArrayList();
		List listOperDate = new ArrayList();
		List listRegDate = new ArrayList();
		HashMap PmMap = new HashMap(); 
		try { 
			List user_list = JBaseDao.executeQueryByList(sql,getConnection()); 
			for(int i=0;i<user_list.size();i++){
				CustomRow rs=(CustomRow) user_list.get(i); 
				listUserId.add(rs.getColValue("userId"));
				listOperDate.add(rs.getColValue("operDate"));
				listRegDate.add(rs.getColValue("regDate"));
			} 
			// The map entries are added only after every row is read, so after an exception the
			// returned map is empty rather than partly filled.
			PmMap.put("listUserId", listUserId); 
			PmMap.put("listOperDate", listOperDate);
			PmMap.put("listRegDate", listRegDate);
		} catch (SQLException e) { 
			LogUtil.log(e,e.getMessage(),"auto"); 
		} catch (Exception e) { 
			LogUtil.log(e,e.getMessage(),"auto"); 
		}     
		return PmMap;  
	}
    
	public CustomRow getCustomRow(String sql){
		CustomRow cr =new  CustomRow() ; 
		try {  
			// If the query throws, the empty row created above is returned instead.
			cr = JBaseDao.executeQueryByPK(sql,getConnection()); 
		} catch (SQLException e) { 
			LogUtil.log(e,e.getMessage(),"auto"); 
		} catch (Exception e) { 
			LogUtil.log(e,e.getMessage(),"auto"); 
		}    
		return cr; 
	}
	/**
      * 插入 fcharge_76tj
      * @param hm
      * @throws Exception
      */
	public void insertf76tj(HashMap hm) throws Exception{ 
		// Values go in table column order. The three amounts are parsed as doubles first, so a
		// non-numeric amount throws NumberFormatException before any SQL runs.
		String sql = "Insert Into  fcharge_76tj values ('"+
		hm.get("pk1").toString()+"','"+
		hm.get("jgm").toString()+"','"+
		hm.get("jgmc").toString()+"','"+
		hm.get("create_date").toString()+"','"+
		hm.get("fkl").toString()+"',"+
		Double.parseDouble(hm.get("paymoney").toString())+","+
		Double.parseDouble(hm.get("FFTMoney").toString())+","+
		Double.parseDouble(hm.get("BankMoney").toString())+")"; 
		boolean result = executeSql(sql, getConnection()); 
		// A failed insert is reported as MBException with code 5000.
		if (!result) { 
			throw new MBException(5, "5000", "", getConnection());
		} 
	}
}
