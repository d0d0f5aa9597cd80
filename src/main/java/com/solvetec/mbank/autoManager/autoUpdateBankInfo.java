/*
 * Runs updateBankInfo.sh with the file name from SystemConfig.project.updateFileName to refresh
 * the bank name and number table, and waits for it to finish.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.LogUtil;

/**
 * @Class com.solvetec.mbank.autoManager
 * @Description: 更新行名行号对照表
 */
public class autoUpdateBankInfo extends TaskAction{

	public void execute() throws Exception {
		try{
			LogUtil.log("开始更新行名行号对照表", "auto");
			String fileName = SystemConfigUtil.getConfigValue("SystemConfig.project.updateFileName");
			Process p = Runtime.getRuntime().exec("updateBankInfo.sh  "+fileName);
			// waitFor blocks until the script exits; a nonzero exit code is logged as an error,
			// while zero logs nothing extra.
			int tmp = p.waitFor();
			if( tmp!=0 ){
				LogUtil.log("更新行名行号对照表出错", "auto");
			}
		}
		catch(Exception ex) {
			LogUtil.log("更新行名行号对照表处理失败,请查看详细错误信息["+ex.getMessage()+"]", "auto");
		}
		LogUtil.log("更新行名行号对照表结束", "auto");
	}
}
