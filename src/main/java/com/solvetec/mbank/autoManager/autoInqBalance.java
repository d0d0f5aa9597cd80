/*
 * Turns account balance files into balance-reminder records. It reads the notice control entries
 * for code 994200, and for each file parses lines of mobile number, account and balance. A line
 * becomes one row, committed on its own, only if the user exists, the status starts with 001, no
 * record exists yet for that account and date, and the account index is known. After a file's
 * lines are done, its notice control status is updated and committed. An exception ends the run
 * with only a log entry.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoInqBalanceDb;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.FileUtil;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class autoInqBalance extends TaskAction
{

	public void execute() throws Exception
	{
		autoInqBalanceDb db = null;
		
		db = new autoInqBalanceDb();
		
		try
		{			
			
			LogUtil.log("现在开始获取余额对账信息......", "auto");			
			// pubfunc works on the connection taken from db; its notice status update is committed
			// or rolled back through db below.
			ywqtPubFunc pubfunc = new ywqtPubFunc(db.getConnection());
			
			//获取对账记录
			List listNotice = db.getNoticeCtl("994200");
			
			// Only null means there is nothing to do; an empty list just skips the loop.
			if(listNotice == null)
			{
				LogUtil.log("没有需要对账的信息", "auto");
				return;
			}

			
			String sFileName = "";
			String sAcctDate = "";

			String sJgm 	= "";
			String sMobileNum = "";
			String sAccount = "";
			String sBalance = "";			
			
			// Called once, before any file is read.
			db.updateInqBalanceStatus();
			for (int i = 0; i < listNotice.size(); i++)
			{
				db.setAutoCommit(false);
				
				CustomRow cr = (CustomRow) listNotice.get(i);
				
				sFileName = cr.getColValue("filename").toString();
				sAcctDate = cr.getColValue("date").toString();
				
				//读取对账文件
				Vector vNotice = FileUtil.readNoticeFile(sFileName);
				
				// A missing or empty file is skipped, and its notice status is not updated.
				if (vNotice == null || vNotice.size() == 0)
				{
					LogUtil.log("文件：" + sFileName  + "为空或不存在", "auto");
					continue;
				}
							
				for (int j = 0; j < vNotice.size(); j++)
				{
					// Each entry needs at least three fields (mobile number, account, balance);
					// fewer throws and ends the run.
					String[] str = (String[]) vNotice.get(j);
					
					sMobileNum 	= str[0];
					sAccount 	= str[1];
					sBalance 	= str[2];
					
					//查询会员信息
					CustomRow crUserInfo = db.getUserInfoByMobileNum(sMobileNum);
					if (crUserInfo == null)
					{
						LogUtil.log("无:" + sMobileNum + "手机号对应的用户信息");
						continue;
					}
					
					String sStatus 	= crUserInfo.getColValue("status").toString();
					String sUserId 	= crUserInfo.getColValue("user_id").toString();
					String sMbType 	= crUserInfo.getColValue("mb_type").toString();
					
					sJgm 	= crUserInfo.getColValue("reg_jgm").toString();
					
					//查询会员状态
					if (!(sStatus.substring(0, 3).equals("001")))
					{
						LogUtil.log("用户:" + sUserId + "状态不正常", "auto");
						continue;
					}
					
					// An existing record for this account and accounting date skips the line, so
					// rerunning a file adds no duplicates.
					CustomRow crCheckIsRepeat = db.getInqBalanceByAccount(sAccount, sAcctDate);
					if (crCheckIsRepeat != null)
					{
						LogUtil.log("该账号:" + sAccount + "当日已对账，不能重复对账", "auto");
						continue;
					}
					
					//查询支付账户序号
					String sAcctIdx = db.getAcctIdxByAccount(sAccount, sUserId);
					if (sAcctIdx == null)
					{
						LogUtil.log("提取用户:"+ sUserId + "支付账户序号出错" , "auto");
						continue;
					}
					
					//组装短信内容
					String sInqMsg = "";
					
					// Index 1 selects the main-account text and 2 the backup-account text; any
					// other index leaves the message empty, but the row is still inserted.
					if ("1".equals(sAcctIdx))
					{
						sInqMsg = Global.getBankName() + "提醒您:您的主关联账户【"+sAccount+"】截至"+sAcctDate+"日的余额为【￥"+sBalance+"】请确认!";
					}
							
					if ("2".equals(sAcctIdx))
					{
						sInqMsg = Global.getBankName() + "提醒您:您的备用关联账户【"+sAccount+"】截至"+sAcctDate+"日的余额为【￥"+sBalance+"】请确认!";
					}
					
					//入库
					HashMap hmInqBalance = new HashMap(); 
					
					hmInqBalance.put("user_id", sUserId);
					hmInqBalance.put("mb_num", sMobileNum);
					hmInqBalance.put("mb_type", sMbType);
					hmInqBalance.put("acct_idx", sAcctIdx);
					hmInqBalance.put("account", sAccount);
					hmInqBalance.put("balance", sBalance);
					// inq_date and snd_date both take the accounting date from the notice entry;
					// rec_date and memo start empty and the status fields start at 0.
					hmInqBalance.put("inq_date", sAcctDate); //截止日期
					hmInqBalance.put("inq_status", "0");
					hmInqBalance.put("inq_msg",SystemUtilEncoding.toISO(sInqMsg));
					hmInqBalance.put("snd_date", sAcctDate); //截止日期
					hmInqBalance.put("rec_date", ""); //客户收到日期
					hmInqBalance.put("status", "0");
					hmInqBalance.put("result", "0");
					hmInqBalance.put("memo", "");				
					hmInqBalance.put("jgm", sJgm);
					
					// Each line is its own transaction: commit on success, rollback on failure,
					// then on to the next line.
					boolean flag = db.insertInqBal(hmInqBalance);
					if (flag)
					{
						db.commit();
						LogUtil.log("客户[" + sUserId + "]余额对账成功", "auto");						
					}
					else
					{
						db.rollback();
						LogUtil.log("客户[" + sUserId + "]余额对账失败", "auto");
					}
											
				}
					
				// Runs after every line of the file, even when some lines were skipped or failed.
				boolean bFlag = pubfunc.updateNoticeCtlStatus(sFileName);//更新Notice_Ctl状态
				
				if (bFlag)
				{
					db.commit();
					LogUtil.log("更新文件：" + sFileName + "状态为已处理成功" , "auto");
				}
				else
				{
					db.rollback();
					LogUtil.log("更新文件：" + sFileName + "状态为已处理失败" , "auto");
				}
			}
		}
		catch (Exception ex)
		{
			// There is no rollback here; committed lines and files stay, and the remaining files
			// are not read.
			LogUtil.log("本次获取余额对账信息失败,请查看详细错误日志[" + ex.getMessage() + "]", "auto");
		}
		finally
		{
			db.returnConnection();
		}
		LogUtil.log("本次获取余额对账信息完毕......", "auto");
	}

	public static void main(String[] args)
	{
		autoInqBalance test = new autoInqBalance();

		try
		{
			test.execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
