/*
 * Reads organisation rows from fm_jgm, builds a zero-padded year-month string some months back,
 * and inserts one row into f_n15fygyear, all through SQL text handed to the BaseDatabase query and
 * execute helpers with a connection from getConnection(). The methods share no state and can be
 * called in any order; getTime is pure string arithmetic with no database access.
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

public class autoN15fygYearDb extends BaseDatabase {

	public CustomRow getUserJgm(String currentJgm) throws SQLException, MBException {
		String s = "select * from fm_jgm where jgm ='" + currentJgm + "'";
		return executeQueryByPK(s, getConnection());
	}

	/**
	 * Moves back i months from year/month, then pads the year to four digits and the month to two.
	 * Example: year 7, month 2, i 3 gives month -1, the loop lifts it to 11 and year to 6, so the
	 * result is "0006-11".
	 */
	public String getTime(int year, int month,int i) {
        String time="";
        month -= i;// 为上n个月.
        // Each pass adds 12 months and takes one year off until the month is at least 1, so a
        // shift of many years still works.
        for (; month <= 0; month += 12) {
            year--;
        }

		// A year that already has four or more digits gets no padding, because the bound is then
		// zero or negative.
		for(int j=0;j<4-String.valueOf(year).length();j++){
			time += "0";
		}
		time += year;
		time += "-";
		for(int j=0;j<2-String.valueOf(month).length();j++){
			time += "0";
		}
		time += month;

        return time;
    }
	
	public List getJgms(String jgm) throws SQLException, MBException {
		String sql = "select * from Fm_Jgm  where superjgm='" + jgm + "'";
		LogUtil.log("JGMsql================>"+sql);
		List list = executeQueryByList(sql, getConnection());
		// An empty or null result is only logged and is still returned to the caller.
		if (list == null || list.size() == 0) {
			LogUtil.log("没有相关的机构的信息.........","auto");
		}
		return list;
	}
	
	/**
	 * If the query throws, the error is logged and the fresh CustomRow made above is returned, so
	 * callers get an empty row instead of an exception.
	 */
	public CustomRow getCustomRow(String sql) {
		CustomRow cr = new CustomRow();
		try {
			cr = JBaseDao.executeQueryByPK(sql, getConnection());
		} catch (SQLException e) {
			LogUtil.log(e,e.getMessage(),"auto");
		} catch (Exception e) {
			LogUtil.log(e,e.getMessage(),"auto");
		}
		return cr;
	}
	
	/**
	 * 将数据插入到表f_n15fygyear中
	 * @param hm
	 * @throws Exception
	 */
	public void insertfn15fygyear(HashMap hm) throws Exception {
		// Values go in by position, so the key order here must match the column order of
		// f_n15fygyear. A missing key makes toString() throw before any SQL runs.
		String sql = "Insert Into  f_n15fygyear values ('" +
		hm.get("pk1").toString()+"','" +
		hm.get("jgm").toString()+"','" +
		hm.get("jgmc").toString()+"','" +
		hm.get("create_date").toString()+"','" +
		hm.get("ljfkl").toString()+"','" +
		hm.get("ljxkl").toString()+"','" +
		hm.get("less15").toString()+"','" +
		hm.get("more15").toString()+"')";
		boolean result = executeSql(sql, getConnection());
		// A false result from executeSql becomes an MBException with code "5000".
		if (!result) {
			throw new MBException(5, "5000", "",getConnection());
		}
	}
	
	public CustomRow getLsJgm() throws SQLException, MBException {
		String sql = "select * from fm_jgm where level  ='0'";
		return executeQueryByPK(sql, getConnection());
	}
}
