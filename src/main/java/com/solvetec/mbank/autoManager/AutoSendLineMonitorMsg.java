/*
 * Sends a line-monitoring text message over each of two mobile lines, each to a destination number
 * read from a system parameter. The content is the configured bank name, a line label, and the
 * current date and time, joined by '|'. A Global built on one pooled connection reads the
 * parameters, and finally returns that connection whether or not sending fails.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.util.Date;

public class AutoSendLineMonitorMsg extends TaskAction{
	public void execute() {
		Connection conn = DBConnection.getConnection();
		Global g = new Global(conn);
		String sDate = CalendarUtil.formatDateByFormat(new Date(), "yyyy-MM-dd");
		String sTime = CalendarUtil.formatDateByFormat(new Date(), "HH:mm:ss");
		LogUtil.log(sDate + " " + sTime + "开始发送线路监控短信!","auto");
		String sBankName = SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name");
		try{
			String sLmMobileNumYd = g.getSysParaByString("lmDestNumYd");
			// When the parameter equals this literal, this line is not sent. The second SendNote
			// argument differs per line: 1 here, 2 for the other line.
			if (!"13000000000".equals(sLmMobileNumYd)){
				String sContent = sBankName + ",移动线路!|" + sDate + "|" + sTime;
				Global.SendNote(sLmMobileNumYd, 1, sContent, 2);
			}
			String sLmMobileNumLt = g.getSysParaByString("lmDestNumLt");
			if (!"13000000000".equals(sLmMobileNumLt)){
				String sContent = sBankName + ",联通线路!|" + sDate + "|" + sTime;				
				Global.SendNote(sLmMobileNumLt, 2, sContent, 2);
			}
		}catch(Exception e){
			// Any failure while reading a parameter or sending is only logged. If the first send
			// throws, the second line is not attempted.
			LogUtil.log(sDate + " " + sTime + "线路监控发送失败!","auto");
			return ;
		}finally{
			g.returnConnection();
		}
	}
	public static void main(String[] args){		
		// Config must be loaded before execute because execute reads the bank name from it.
		SystemConfigUtil.LoadSystemConfig();
		AutoSendLineMonitorMsg send = new AutoSendLineMonitorMsg();
		try {
			send.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
