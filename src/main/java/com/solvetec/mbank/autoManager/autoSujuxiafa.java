/*
 * Starts the external script sujuxiafa.sh and logs before and after; a launch failure is logged to
 * the err channel.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.utils.LogUtil;

/**
 * 子类：数据下发任务
 * @Package com.solvetec.mbank.autoManager
 */
public class autoSujuxiafa extends TaskAction {

	/* (non-Javadoc)
	 * @see com.solvetec.platform.base.TaskAction#execute()
	 * 执行方法
	 */
	public void execute() throws Exception {
		LogUtil.log("现在开始数据下发....", "auto");
		try{
			Runtime.getRuntime().exec("sujuxiafa.sh");
		}
		catch(Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
		}
		// Runtime.exec does not wait for the script, so this line only means the process was
		// started.
		LogUtil.log("数据下发启动完成....", "auto");
	}

}
