/*
 * Data access for a report job over institutions. It reads the root institution (level '0') and
 * the children of an institution via superjgm, and computes a year-month some months back. It runs
 * caller-supplied SQL either into three index-aligned lists or into a single row. It writes report
 * rows into lessthan15month and fcharge_15fyg. The query helpers log errors and return empty
 * results, while both inserts throw MBException with code 5000 when a statement fails.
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

public class autoCharge15FygDb extends BaseDatabase{
	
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
		// month is positive. For example, year 10, month 1, i 14 gives month -13, then -1 with
		// year 9, then 11 with year 8, so "0008-11". A month that ends above 12 is not wrapped.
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
		// Pads the year to four digits and the month to two; longer values are written unchanged.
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
      * 插入3--14月的用户数
      * @param hm
      * @throws Exception
      */
	public void insertlessthan15month(HashMap hm) throws Exception{ 
		// Sixteen values in column order: key, institution code and name, creation date, then the
		// values for months 3 through 14. All are written as quoted strings, and a missing key
		// throws NullPointerException from toString.
		String sql = "Insert Into lessthan15month values ('"+
		hm.get("pk1").toString()+"','"+
		hm.get("jgm").toString()+"','"+
		hm.get("jgmc").toString()+"','"+
		hm.get("create_date").toString()+"','"+
		hm.get("m3month").toString()+"','"+
		hm.get("m4month").toString()+"','"+
	    hm.get("m5month").toString()+"','"+
	    hm.get("m6month").toString()+"','"+
	    hm.get("m7month").toString()+"','"+
	    hm.get("m8month").toString()+"','"+
	    hm.get("m9month").toString()+"','"+
	    hm.get("m10month").toString()+"','"+
	    hm.get("m11month").toString()+"','"+
	    hm.get("m12month").toString()+"','"+
	    hm.get("m13month").toString()+"','"+
	    hm.get("m14month").toString()+"')";
		
		boolean result = executeSql(sql, getConnection()); 
		// A failed insert is reported as MBException with code 5000.
		if (!result) { 
			throw new MBException(5, "5000", "", getConnection());
		} 
	}
	 public void insertfcharge15fyg(HashMap hm) throws Exception{ 
		 // The first six values, including both rates, are quoted strings. The four amounts are
		 // parsed as doubles, so a non-numeric amount throws NumberFormatException before the
		 // insert runs.
		 String sql = "Insert Into  fcharge_15fyg values ('"+
			hm.get("pk1").toString()+"','"+
			hm.get("jgm").toString()+"','"+
			hm.get("jgmc").toString()+"','"+
			hm.get("create_date").toString()+"','"+
			hm.get("ljfkl").toString()+"','"+//累计放款率
			hm.get("wsffkl").toString()+"',"+//五天放款率
			Double.parseDouble(hm.get("liksje").toString())+","+//累计拨款金额
			Double.parseDouble(hm.get("paymoney").toString())+","+//放款金额
			Double.parseDouble(hm.get("bankpay").toString())+","+//他行代收金额
			Double.parseDouble(hm.get("fftpay").toString())+")";//福汇通代收金额
			boolean result = executeSql(sql, getConnection()); 
			// A failed insert is reported as MBException with code 5000, as for lessthan15month.
			if (!result) { 
			throw new MBException(5, "5000", "", getConnection());
			} 
	 }

}
