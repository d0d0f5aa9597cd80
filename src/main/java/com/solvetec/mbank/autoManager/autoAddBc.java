/*
 * Passes a query to autoAddBcDb.getUserContent that selects every fuser_info row whose user_id has
 * no row in fuser_info_bc. Any exception is logged rather than rethrown, so a scheduled run never
 * fails outward.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoAddBcDb;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.LogUtil;

public class autoAddBc extends TaskAction {

    public void execute() throws Exception {
    	LogUtil.log("现在开始补充用户信息补充表....", "auto");
    	autoAddBcDb db = new autoAddBcDb();
    	try {
			//取得补充表中还没有的用户
			String sql = "select * from fuser_info where user_id not in (select user_id from fuser_info_bc)";
			// All row handling happens inside getUserContent; this task only supplies the
			// selection query.
			db.getUserContent(sql);
			LogUtil.log("补充用户信息补充表完成....", "auto");
		} catch (Exception ex) {
			// 数据库操作错误
			LogUtil.log(
				"补充用户信息补充表处理失败,请查看详细错误信息[" + ex.getMessage() + "]",
				"auto");
		}        
    }
    
    public static void main(String[] args) {
    	autoAddBc au = new autoAddBc();
    	SystemConfigUtil.LoadSystemConfig();
    	try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
