/*
 * Reads a registered user by mobile account number, and reads the user's discount row. getUserInfo
 * queries fuser_info with the highest user_id first, prefers an active record, and splits the
 * character-coded status column into separate flags in the returned HashMap. getUserInfoBc returns
 * the fuser_info_bc row as it is.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * 注册服务数据操作。
 * 
 */
public class ywqt990201db extends BaseDatabase {
	/**
	 * 构造函数。
	 * 
	 * @param conn
	 */
	public ywqt990201db(Connection conn) {
		super(conn);
	}

	/**
	 * Parsed when each instance is created; a non-numeric RespCode_fail makes construction throw
	 * NumberFormatException.
	 */
	int errNum = Integer.parseInt(ywqtCommand.RespCode_fail);

	/**
	 * 获取用户信息。
	 * 
	 * @param mb_num
	 * @return 包含用户ID、用户名、状态、证件号、证件类型、手机号等信息的散列表。
	 * @throws Exception
	 */
	public HashMap getUserInfo(String mb_num) throws Exception {
		String sql = "";

		CustomRow cr;
		List result;
		String status, userStatus = "";

		sql = "Select * from fuser_info where mb_num = '" + escapeSql(mb_num) +"' order by user_id desc";
		result = executeQueryByList(sql, getConnection());

		// A number with no registration ends in MBException code "2023" carrying that number.
		if (result == null || result.size() == 0) {
			throw new MBException(1, "2023", mb_num,
					getConnection());
		}

		cr = (CustomRow)result.get(0);

		// 优先取有效状态的记录，否则取第一条
		status = cr.getColValue("status").toString();
		// The first row whose status starts with '0' wins; if none does, the first row, the one
		// with the highest user_id, is kept.
		for (int i = 0; i < result.size(); i++) {
			CustomRow cr1 = (CustomRow) result.get(i);
			String status1 = cr1.getColValue("status").toString();
			if (status1.charAt(0) == '0') {
				cr = (CustomRow) result.get(i);
				status = cr.getColValue("status").toString();
				break;
			}
		}
		// An active status gives its second character as userStatus, e.g. "012010000" gives "1";
		// any other record gives "3".
		if (status.charAt(0) == '0'){
		  userStatus = Character.toString(status.charAt(1));
		  }
		else{
		  userStatus = "3";
		}

		HashMap hm = new HashMap();
		hm.put("user_id", cr.getColValue("user_id"));
		hm.put("user_name", cr.getColValue("user_name"));
		hm.put("userStatus", userStatus);
		hm.put("idType", cr.getColValue("idcard_type"));
		hm.put("idNumber", cr.getColValue("idcard_num"));
		hm.put("mb_type", cr.getColValue("mb_type"));
		hm.put("mbs_num", cr.getColValue("mbs_num"));
		hm.put("address", cr.getColValue("address"));
		// Reads fixed positions of status: index 4 as emp, 5 as payKind and 8 as CardType. For
		// "012010000" these are "1", "0" and "0". A status shorter than nine characters throws
		// StringIndexOutOfBoundsException.
		hm.put("emp", status.substring(4, 5));
		hm.put("payKind", status.substring(5, 6));
		hm.put("reg_jgm", cr.getColValue("reg_jgm"));
		hm.put("CardType", Character.toString(cr.getColValue("status").toString().charAt(8)));
		hm.put("status", status);

		return hm;
	}

	/**
	 * 获取用户的打折信息。
	 * 
	 * @param user_id
	 * @return 包含用户打折信息的查询类。
	 * @throws Exception
	 */
	public CustomRow getUserInfoBc(String user_id) throws Exception {
		String sql = "";

		// The other lookups in this code treat a null row from executeQueryByPK as no match, so
		// callers of this method should be ready for null.
		sql = "Select * from fuser_info_bc where user_id = '" + user_id + "'";
		CustomRow crUserBc = executeQueryByPK(sql, getConnection());

		return crUserBc;
	}

}
