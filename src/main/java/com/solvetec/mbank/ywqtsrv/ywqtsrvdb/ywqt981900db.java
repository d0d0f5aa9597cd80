/*
 * Reads member numbers and types from FUSER_INFO and FM_MBNUM, counts them, and builds numbered
 * strings. Paging is keyed: the caller passes the last mb_num it saw and gets rows with a greater
 * mb_num in mb_num order. The batch size num is handed to executeQueryByList. An empty key starts
 * from the beginning. The count methods return 0 on any exception, so an error cannot be told
 * apart from an empty result.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * ywqt981900命令数据库函数集合
 */
public class ywqt981900db extends BaseDatabase{

	public ywqt981900db(Connection myconn) {
		super(myconn);
	}

	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private static String sqlNumber(String value) {
		return String.valueOf(Long.parseLong(value.trim()));
	}

	/**
	 * 按用户类型列出会员号和会员类型
	 * 
	 * 
	 * @param userType
	 * @return List
	 * @throws Exception
	 */
	public List getUserInfo(String userType) throws Exception {
		String where = "";
		// "0" and any unlisted value add no filter. "1" keeps statuses starting with '0', and "-1"
		// keeps statuses starting with '1'. A null userType throws. The group by collapses
		// duplicate mb_num and mb_type pairs.
		if(userType.equals("0")){
			where = " ";
		}else if(userType.equals("1")){
			where = " and substr(status,1,1) = '0'";
		}else if(userType.equals("-1")){
			where = " and substr(status,1,1) = '1'";
		}
		String sql = "select mb_num,mb_type from FUSER_INFO where 1=1 "+ where +" group by mb_num,mb_type";
		return executeQueryByList(sql, getConnection());
	}

	/**
	 * 统计机构下指定类型的用户数, 出错时返回0
	 * 
	 * @param flag
	 * @param jgm
	 * @return
	 * @throws Exception
	 */
	public int getUserInfoCT(String flag,String jgm) throws Exception {
		 try {
			 // Counts users whose status starts with '001' and whose mb_type equals flag parsed as
			 // a long. A non-numeric flag lands in the catch and yields 0.
			 String sql = "select count(*) as c from FUSER_INFO where "
					+ " jgm='" + sqlText(jgm) + "' and substr(status,1,3)='001' and mb_type="
					+ sqlNumber(flag);
		
			 CustomRow cr = executeQueryByPK(sql, getConnection());
	            return Integer.parseInt(cr.getColValue("c").toString().trim());
	        } catch (Exception e) {
	            return 0;
	        }
	}

	/**
	 * 分批列出机构下指定类型的用户, 从mb_num之后开始
	 * 
	 * @param flag
	 * @param jgm
	 * @param mb_num
	 * @param num
	 * @return
	 * @throws Exception
	 */
	public List getUserInfo(String flag,String jgm,String mb_num, int num)throws Exception {
		String sql = "";
		// An empty mb_num starts the first batch. Otherwise the quoted comparison continues after
		// the previous batch's last mb_num as a string. A null mb_num throws here, unlike in
		// getSmsMbNum.
		if(mb_num.equals("")){
			sql = "select mb_num,mb_type from FUSER_INFO where "
			    + " jgm='" + sqlText(jgm) + "' and substr(status,1,3)='001' and mb_type=" +
			      sqlNumber(flag) + " order by mb_num";
		}else{
			sql = "select mb_num,mb_type from FUSER_INFO where "
			    + " jgm='" + sqlText(jgm) + "' and substr(status,1,3)='001' and mb_type=" +
			     sqlNumber(flag) + " and mb_num > '" + sqlText(mb_num) + "' order by mb_num";
		}
	return executeQueryByList(sql, num, getConnection());
	}

	/**
	 * 
	 * @return
	 * @throws Exception
	 */
	public List getUserInfo() throws Exception {
		// Same status filter as the batched query, but with no type, institution or batch limit.
		String sql = "select mb_num,mb_type from FUSER_INFO where substr(status,1,3)='001'";
	return executeQueryByList(sql, getConnection());
	}

	/**
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getSmsMbNumCT() throws Exception {
		String sql = "select count(*) as c from FM_MBNUM";
		 try {
			 CustomRow cr = executeQueryByPK(sql, getConnection());
	            return Integer.parseInt(cr.getColValue("c").toString().trim());
	        } catch (Exception e) {
	            return 0;
	        }
	}

	/**
	 * 
	 * @return
	 * @throws Exception
	 */
	public List getSmsMbNum(String mb_num, int num) throws Exception {
		String sql = "select mb_num,mb_type from FM_MBNUM";
		// Null and empty are both treated as the start of the list.
		if(mb_num == null || mb_num.equals("")){
			sql = sql + " order by mb_num";
		}else{
			sql = sql + " where mb_num > '" + sqlText(mb_num) + "' order by mb_num";
		}
	return executeQueryByList(sql, num, getConnection());
	}

	/**
	 * 按序号区间生成号码列表, 最多取到begXuHao+num
	 * 
	 * 
	 * @param begXuHao
	 * @param endXuHao
	 * @param mbnum
	 * @param num
	 * @return
	 */
	
	public synchronized List sendMsgByBetween(int begXuHao, int endXuHao,String mbnum,int num) {
		List list = new ArrayList();
		// If begXuHao+num reaches endXuHao, the list runs to endXuHao inclusive. Otherwise it
		// stops at begXuHao+num inclusive, giving num+1 entries. Example: 5, 100, num 10 gives i
		// from 5 to 15, 11 entries. 5, 8, num 10 gives 5 to 8, four entries.
		if(begXuHao+num >= endXuHao){
			// The index is left-padded with zeros to four digits, so 5 becomes mbnum+"0005" and 42
			// becomes mbnum+"0042". Indexes of four or more digits are appended unpadded.
			for (int i = begXuHao; i <= endXuHao; i++) {
				// 序号左补0至4位
				if((new StringBuilder(String.valueOf(i))).toString().length()==1)
					list.add(mbnum+"000"+i);
				else if((new StringBuilder(String.valueOf(i))).toString().length()==2)
					list.add(mbnum+"00"+i);
				else if((new StringBuilder(String.valueOf(i))).toString().length()==3)
					list.add(mbnum+"0"+i);
				else
					list.add(mbnum+""+i);
			}
					
			return list;
		}else{
			// Same padding as the first loop, applied over the capped range begXuHao to
			// begXuHao+num.
			for (int i = begXuHao; i <= (begXuHao+num); i++) {
				if((new StringBuilder(String.valueOf(i))).toString().length()==1)
					list.add(mbnum+"000"+i);
				else if((new StringBuilder(String.valueOf(i))).toString().length()==2)
					list.add(mbnum+"00"+i);
				else if((new StringBuilder(String.valueOf(i))).toString().length()==3)
					list.add(mbnum+"0"+i);
				else
					list.add(mbnum+""+i);
			}
			return list;
		}
	}
}
