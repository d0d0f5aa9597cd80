/*
 * Database helpers for a batch run over ftrans_info bills. getTranInfo lists status-1 bills with
 * tran_code 6100, and getUserInfo returns a user's mb_num and mb_type from fuser_info.
 * updateBillStatus and updateBillInfo move one bill_no to status 2 or 3. updateLastRemitDay stores
 * the run date in the LastRemitDay row of fsys_para.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.util.HashMap;
import java.util.List;

public class batchDb extends BaseDatabase{
	
	/**
	 * 获取记账明细
	 * @return
	 */
	public List getTranInfo() throws Exception{
		// Only status-1 bills are listed. The two update methods below move a bill to status 2 or
		// 3, so a bill handled by either one is not returned by the next call.
		String func_code = "6100";
		String sql = "select * from ftrans_info" +
				" where tran_code = '" + func_code + "'" +
				" and status = 1";
		return executeQueryByList(sql, this.getConnection());
	}
	

	
	/**
	 * 获取客户信息
	 * @param user_id
	 * @return
	 */
	public HashMap getUserInfo(String user_id) throws Exception{
		String sql = "select * from fuser_info where user_id = '" + user_id + "'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		HashMap hm = new HashMap();
		// When the lookup finds no row, the user is reported through an exception, not an empty
		// map, so a batch caller must catch it to skip that user and go on.
		if (cr == null) {
			throw new Exception("没有该用户相关信息,用户尚未签约或已解约");
		}
		hm.put("mb_num", cr.getColValue("mb_num"));
		hm.put("mb_type", cr.getColValue("mb_type"));
		return hm;
	}
	
	/**
	 * 根据账单编号更新账单状态
	 * @param bill_no
	 * @return
	 */
	public boolean updateBillStatus(String bill_no,String status) throws Exception{
		String sql = "update ftrans_info set status = 2 where bill_no = '" + bill_no + "'";
		return executeSql(sql, this.getConnection());
	}
	
	/**
	 * 更新账单状态
	 * @param bill_no
	 * @param status
	 * @param msg
	 * @return
	 * @throws Exception 
	 */
	public boolean updateBillInfo(String bill_no,String status, String msg) throws Exception {
		String sql = "update ftrans_info set status = 3 where bill_no = '" + bill_no + "'";
		return executeSql(sql, this.getConnection());
	}


	/**
	 * 更新日批量文件日期
	 * @param cur_date
	 * @return
	 */
	public boolean updateLastRemitDay(String cur_date) throws Exception{
		String sql = "update fsys_para set " +
				"paravalue = '" + cur_date + "' " +
				"where paraname = 'LastRemitDay'";
		return executeSql(sql, this.getConnection());
	}
}
