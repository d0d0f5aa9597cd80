/*
 * Runs the batch service-fee return-file job, steered by the PLFlag and PLDZFlag system
 * parameters. PLFlag's paravalue decides whether any work is due, and its remark column holds the
 * name of the file to read. When work is due, PLFlag is first set to in progress, the file is
 * counted and read line by line through autoPlRecvDb, and then PLFlag is set back to 0 with
 * PLDZFlag at 1. Any exception resets PLFlag to 0 and sets PLDZFlag to 2, and the pooled
 * connection is returned in every case.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoPlRecvDb;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

public class autoPlRecv extends TaskAction {
	/**
	 * Shared by every instance; it appears in logs as batchflag+1 and is lowered by one in each
	 * failure handler.
	 */
	private static int batchflag = 0;

	public autoPlRecv() {
	}

	/**
	 * 收取服务费批量处理
	 */
	public void execute() throws Exception {
		LogUtil.log("现在开始更新批量服务费有效日期......"
				+ "线程数[" + (batchflag + 1) + "]", "auto");
		//初始化数据库连接池
		autoPlRecvDb db = new autoPlRecvDb();
		//获取系统时间
		String cur_date=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
		try {
			//从配置文件得到收取服务费的返回处理文件
			String filePath = SystemConfigUtil.getConfigValue("SystemConfig.project.pLRecvfilePath").trim();
			//获得数据库的连接
			Global g = new Global(db.getConnection());
			/**
			 * 2:处理中／1/需要处理／0：无需处理
			 */
			CustomRow cr = g.getSysParaByCustomRow("PLFlag");
			String PLFlag = cr.getColValue("paravalue").toString();
			// The remark is joined to the configured path with no separator between them, so the
			// configured path must end with one.
			String filename = cr.getColValue("remark").toString();
			//判断是否需要处理批量数据
			if(!PLFlag.equals("1")){
				String ms = "";
				// Only paravalue 1 reaches the processing branch; 2 also sets PLDZFlag to 2, while
				// 0 or any other value only logs.
				if(PLFlag.equals("2"))
				{
					ms = "批量正在处理中";
					//RI_System_Para
					//paraname("PLDZFlag")==>paravalue设置正在处理
					db.setSysParaByString("PLDZFlag", "2");
					LogUtil.log("自动运行收取服务费返回文件处理结束[" + ms + "]","auto");
				}
				else if(PLFlag.equals("0"))
				{
					ms = "批量状态为无需处理";
					LogUtil.log("自动运行收取服务费返回文件处理结束[" + ms + "]","auto");
				}
				else
				{
					ms = "批量状态未知";
					LogUtil.log("自动运行收取服务费返回文件处理结束[" + ms + "]","auto");
				}
			}else{
				//设置批量开始处理(处理中)
				//RI_System_Para
				//把paraname("PLFlag")==>paravalue改为2
				//把paraname("PLFlag")==>remark改为空
				db.setSysParaByStringPl("PLFlag", "2","");
				//RI_System_Para
				//把paraname("PLDZFlag")==>paravalue改为0
				db.setSysParaByString("PLDZFlag", "0");
				
				//实现行处理
				//获取文本文件的总行数(文件中所有的记录数)
				int	totalNo=autoPlRecvDb.getTotalLines(filePath+filename);
				LogUtil.log("There are "+totalNo+" lines in the text!");
				//从第一行开始逐行处理文件
				int	lineNumber= 1;
				db.readLineVarFile(filePath+filename, lineNumber);
				//更新批量完成
				db.setSysParaByStringPl("PLFlag", "0","");
                //设置未进行对账
				db.setSysParaByString("PLDZFlag", "1");
			}
		}
		catch (MBException e) { 
			// Both handlers leave PLFlag at 0 and PLDZFlag at 2, even when the failure came before
			// any flag was changed, such as while reading the configuration.
			batchflag--;
			LogUtil.log(e,e.getMessage(), "err");
			LogUtil.log("收取服务费处理失败["+e.getMessage()+"]"+"线程数["+(batchflag + 1)+"]", "auto");
			//设置对账失败
			db.setSysParaByString("PLDZFlag", "2");
			//更新批量状态为初始化
			db.setSysParaByStringPl("PLFlag", "0","");
		} 
		catch (Exception ex) {
			batchflag--;
			LogUtil.log(ex,ex.getMessage(), "err");
			LogUtil.log("收取服务费处理失败["+ex.getMessage()+"]"+"线程数["+(batchflag + 1)+"]", "auto");
			db.setSysParaByString("PLDZFlag", "2");
			db.setSysParaByStringPl("PLFlag", "0","");
		}
		finally
		{
			db.returnConnection();
		}
		
		LogUtil.log("本次收取服务费操作完成......"
				+ "线程数[" + (batchflag + 1) + "]", "auto");
	
		return;
	}
	public static void main(String args[]){
		// Loads the system configuration, then runs execute on an autoCharge instance and prints
		// any exception.
		autoCharge au = new autoCharge();
		SystemConfigUtil.LoadSystemConfig();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
