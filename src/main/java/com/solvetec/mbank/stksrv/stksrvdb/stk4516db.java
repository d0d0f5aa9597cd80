/*
 * Resolves the parts of a bank lookup by name. It maps a name to a node code in f_nodedz, maps a
 * city or region name to a city code in f_citydz, and gets the f_hmhbdz row for a bank type.
 * getBankInfo then finds the single FPMBANKINF branch matching those codes and a name pattern.
 * Name lookups match either the lname or the sname column. Every failure uses code 1199, and where
 * a name is involved it is converted by SystemUtilEncoding.getGBK and carried in the message.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk4516db extends BaseDatabase {
	int errNum =99;
	public stk4516db(Connection conn){
		super(conn);
	}

	public String getNodeCodeByProName(String proName)throws SQLException,MBException{
		// Matches proName against either lname or sname. No row raises 1199 with the converted
		// proName.
		String sql = "select node from f_nodedz where lname='"+escapeSql(proName)+"' or sname='"+escapeSql(proName)+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr != null)
			return cr.getColValue("node").toString();
		else
			throw new MBException(5,"1199",SystemUtilEncoding.getGBK(proName),getConnection());
	}
	
	public String getCityCodeByCityName(String cityName)throws SQLException,MBException{
		// Same pattern as getNodeCodeByProName, applied to f_citydz.
		String sql = "select citycode from f_citydz where lname='"+escapeSql(cityName)+"' or sname='"+escapeSql(cityName)+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr != null)
			return cr.getColValue("citycode").toString();
		else
			throw new MBException(5,"1199",SystemUtilEncoding.getGBK(cityName),getConnection());
	}
	//如果Region不存在，就用城市名
	public String getCityCodeByRegionName(String regionName,String cityName)throws SQLException,MBException{
		String sql = "select citycode from f_citydz where lname='"+escapeSql(regionName)+"' or sname='"+escapeSql(regionName)+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// A row with no columns (size 0) counts as no row and triggers the city-name retry. 1199
		// is raised with the city name only when both lookups fail.
		if(cr==null||cr.size()==0){
			sql ="select citycode from f_citydz where lname='"+escapeSql(cityName)+"' or sname='"+escapeSql(cityName)+"'";
			cr = executeQueryByPK(sql, getConnection());
			if(cr==null||cr.size()==0){
				throw new MBException(5,"1199",SystemUtilEncoding.getGBK(cityName),getConnection());
			}		
		}	
		return cr.getColValue("citycode").toString();
	}
	
	public CustomRow getBankNameByHbNum(String hbNum)throws SQLException,MBException{
		
		// Matches hbNum against bnktype and returns the whole row. No match raises 1199 with an
		// empty message.
		String sql = "select * from f_hmhbdz where bnktype='"+escapeSql(hbNum)+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr != null)
			return cr;
		else
			throw new MBException(5,"1199","",getConnection());
	}
	
	public CustomRow getBankInfo(String nodeCode,String cityCode,String bankName,String sZhName,String sHbNum,int flag)throws Exception{
		String str="";
		String sSql="";
		// bankName must not be null. If it is blank, the pattern is just sZhName. Otherwise
		// bankName and sZhName are joined by %, so "ABC" and "Branch" give like '%ABC%Branch%'.
		if(bankName.trim().equals("")){
			str=sZhName;
		}else{
			str=bankName+"%"+sZhName;
		}
		// With flag 0, cityCode is compared to characters 4 to 7 of cnapsno (substr is 1-based).
		// Any other flag compares characters 1 to 7 with sHbNum followed by cityCode, e.g. "102" +
		// "3310" must equal "1023310".
		if(flag==0){
			sSql = "select * from FPMBANKINF where ccpcid='"+escapeSql(nodeCode)+"' "+"and substr(cnapsno,4,4)='"+escapeSql(cityCode)+"' and banknm  like '%" +escapeSql(str)+"%'";
		}else{
			sSql = "select * from FPMBANKINF where ccpcid='"+escapeSql(nodeCode)+"' "+"and substr(cnapsno,1,7)='"+escapeSql(sHbNum+cityCode)+"' and banknm  like '%" +escapeSql(str)+"%'";
		}	
		List listBankInfo = executeQueryByList(sSql, getConnection());		
		// Exactly one match is required: more than one row or none both raise 1199.
		if(listBankInfo.size()>1){
			throw new MBException(1,"1199","",getConnection());
		}
		if(listBankInfo==null||listBankInfo.size()==0){
			throw new MBException(1,"1199","",getConnection());
		}
		return (CustomRow)listBankInfo.get(0);

	}
	
}
