/*
 * Rewrites the memo of every finfo_chg_rec row, replacing each occurrence of ycontent with
 * hcontent through the database's replace function; no where clause limits the rows.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.platform.base.BaseDatabase;

public class autoUpdateCIRDb extends BaseDatabase {
	public void updateFinfoChgRec(String ycontent,String hcontent) throws Exception {
		String sql = "update  finfo_chg_rec set  memo = replace (memo,'"+ycontent+"','"+hcontent+"')";
		executeSql(sql, this.getConnection());
	}
}
