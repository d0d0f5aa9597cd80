/*
 * Database helper that looks up organisations in fm_jgm, runs single-row queries and writes
 * statistics rows into f_fkltj. Organisation lookups and the insert pass exceptions to the caller.
 * getCustomRow instead logs any failure to the "auto" channel and returns an empty row.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.database.jdbc.JBaseDao;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class autoFkltjDb extends BaseDatabase {
	
	
   //获取用户的机构
	public CustomRow getUserJgm(String currentJgm)throws SQLException, MBException{
		String sql="select * from fm_jgm where jgm ='"+currentJgm+"'";
        return (CustomRow)executeQueryByPK(sql,getConnection());
	   }
	//获取往前推若干月的月份值（yyyy-MM）
	public String getTime(int year,int month,int monthsBack){
		String time = "";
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
		for (int j = 0; j < 2 - String.valueOf(month).length(); j++) {//月不足二位补“0”；
			time += "0";
		}
		time += month;
		return time;
	}
	//获取该机构的下级机构
	public List getJgms(String jgm) throws SQLException, MBException{
	  String sql="select * from Fm_Jgm  where superjgm='"+jgm+"'";
	  // The built statement is logged before it runs. When nothing matches, a notice is logged but
	  // the null or empty list is still returned.
	  LogUtil.log("JGMsql================>"+ sql);
    List list=executeQueryByList(sql, getConnection());
	if(list==null||list.size()==0){
		LogUtil.log("没有相关的机构的信息.........", "auto");
	   }
		return list;
   }
	 public CustomRow getCustomRow(String sql){
		 // This new empty row is the fallback: if the query throws, the error is logged and this
		 // row is returned instead.
		 CustomRow cr = new CustomRow();
		 try {
			cr =  JBaseDao.executeQueryByPK(sql, getConnection());
		} catch (SQLException e) {
			LogUtil.log((Exception)e, e.getMessage(), "auto");
		} catch (Exception e){
			LogUtil.log((Exception)e, e.getMessage(), "auto");
		}
		 return cr;
	 }
	 //插入表
	 public void insertfkltj(HashMap hm)throws Exception{
	     // Eleven values go in by position: pk1, jgm, jgmc, create_date, then the seven count
	     // fields in this order. A missing map key throws NullPointerException, and a false
	     // executeSql result becomes MBException code 5.
	     String sql="Insert Into  f_fkltj values ('"+hm.get("pk1").toString()+"','"+hm.get("jgm").toString()+"','"+hm.get("jgmc").toString()+"','"+hm.get("create_date").toString()+"','"+hm.get("zfks").toString()+"','"+hm.get("zxksl").toString()+"','"+hm.get("zygksl").toString()+"','"+hm.get("less15fygkmonth").toString()+"','"+hm.get("more3less15fygkmonth").toString()+"','"+hm.get("less15fygkyear").toString()+"','"+hm.get("more15fygksl").toString()+"')";
	      boolean result=executeSql(sql, getConnection());
	      if(!result)
		     throw new MBException(5, "5000", "", getConnection());
          
		}
	 //获取等级为0的机构
	 public CustomRow getLsJgm()throws SQLException,MBException{
     String sql="select * from fm_jgm where level  ='0'";
     return (CustomRow)executeQueryByPK(sql,getConnection());
    }
}
