/*
 * Starts the external script ../shell/logmove.sh, resolved against the working directory, without
 * waiting for it to finish; a failure to start it is only logged.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.utils.LogUtil;

public class autoRiZhiClear extends TaskAction {

	public autoRiZhiClear() {
	}

	public void execute() throws Exception {
		LogUtil.log("现在开始数据下发....", "auto");

		try{
			Runtime.getRuntime().exec("../shell/logmove.sh");
		}
		catch(Exception e){
			LogUtil.log(e,e.getMessage(),"err");
		}
		LogUtil.log("数据下发启动完成....", "auto");
		
		return;
	}

	public static void main(String args[]){
		
	}
}
