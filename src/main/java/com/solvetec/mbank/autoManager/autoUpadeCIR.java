/*
 * Swaps two card-type texts in the customer info change table through db.updateFinfoChgRec, with
 * each Chinese text passed through SystemUtilEncoding.toISO first.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoUpdateCIRDb;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.utils.LogUtil;

/**
 * @Package com.solvetec.mbank.autoManager
 * 更新客户信息修改表
 */
public class  autoUpadeCIR extends TaskAction{

	public void execute() throws Exception {
		LogUtil.log("现在开始更新客户信息修改表....", "auto");
		//获取连接
		autoUpdateCIRDb db = new autoUpdateCIRDb();
		try {
			//互换员工卡与非员工卡的卡片类型,先借用临时值aaaaa/bbbbb
			//字符集转码
			String ycontent = SystemUtilEncoding.toISO("原卡片类型员工卡");
			String zjcontent = "aaaaa";
			//更新表
			db.updateFinfoChgRec(ycontent, zjcontent);
			String ycontent2 = SystemUtilEncoding.toISO("原卡片类型非员工卡");
			String zjcontent2 = "bbbbb";
			db.updateFinfoChgRec(ycontent2, zjcontent2);
			//aaaaa  -> 原卡片类型非员工卡
			String ycontent3 = "aaaaa";
			String zjcontent3 = SystemUtilEncoding.toISO("原卡片类型非员工卡");
			//更新表
			db.updateFinfoChgRec(ycontent3, zjcontent3);
			//bbbbb  -> 原卡片类型员工卡
			String ycontent4 = "bbbbb";
			String zjcontent4 = SystemUtilEncoding.toISO("原卡片类型员工卡");
			//更新表
			db.updateFinfoChgRec(ycontent4, zjcontent4);
			//写入成功日志
			LogUtil.log("更新客户信息修改表完成....", "auto");
		}
		catch(Exception ex) {
			// An exception in any step stops the remaining updates and is only logged.
			LogUtil.log("更新客户信息修改表处理失败,请查看详细错误信息["+ex.getMessage()+"]", "auto");
		}
	}
}
