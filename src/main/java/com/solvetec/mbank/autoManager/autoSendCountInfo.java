/*
 * Runs the card count job for today's date through sendCountInfoDb.CountCardInfo and turns a false
 * result into an exception. That exception and any other failure are only logged, so execute never
 * reports them to its caller. The connection is returned in finally.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.sendCountInfoDb;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

public class autoSendCountInfo extends TaskAction {

	/**
	 * 发送卡片统计信息
	 * @throws Exception 
	 */
	public void execute() throws Exception {
		//初始化数据库连接池
		sendCountInfoDb db = new sendCountInfoDb();
		
		LogUtil.log("现在开始发送统计信息......", "auto");
		
		try {
			String cur_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");//当前日期
			boolean flag = false;
			flag = db.CountCardInfo(cur_date);
			if(!flag){
				// Caught by the generic handler below, which logs this message.
				throw new Exception("计算卡片数量信息错误!");
			}
		} catch (MBException e) {
			LogUtil.log("本次发送统计信息失败["+e.getMessage()+"]", "auto");
		} catch (Exception ex) {
			LogUtil.log("本次发送统计信息失败["+ex.getMessage()+"]", "auto");
		} finally {
			//归还连接
			db.returnConnection();
		}
		
		LogUtil.log("本次发送统计信息完毕......", "auto");
		
		return;		
	}
	
	public static void main(String args[]){
		//test
		autoSendCountInfo au = new autoSendCountInfo();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
