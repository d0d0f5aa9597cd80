/*
 * Clears stored wrong-password records for the users returned by getUserRegJgm, deciding for each
 * user from the MMAutoUnLock and MMWRGCNT system parameters.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoClearDataDb;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class autoClearData extends  TaskAction{

	public autoClearData() {
	}

	public void execute() throws SQLException {
		autoClearDataDb clearDb = new autoClearDataDb();
		String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		LogUtil.log("现在进行删除密码错误信息......" + date, "auto");
		try{
			Global g = new Global(clearDb.getConnection());

			List listUserPwdWrg = clearDb.getUserRegJgm();
			int mmAutoUnLock = 0;
			int mmWrgCnt = 0;
									
			String sJgm = "";
			String sUserId = "";
			
			if(listUserPwdWrg == null || listUserPwdWrg.size() == 0){				
					LogUtil.log("没有需要清除的密码错误记录", "auto");
			}else{
				for(int i = 0;i<listUserPwdWrg.size();i++){
					int iWrgCount=0;
						sJgm = ((CustomRow) listUserPwdWrg.get(i)).getColValue("reg_jgm").toString();
						try{
							// Both parameters are re-read for every user; if either lookup fails,
							// that user is skipped.
							mmAutoUnLock = g.getSysParaByint("MMAutoUnLock");
							mmWrgCnt = g.getSysParaByint("MMWRGCNT");
						}catch(Exception e){
							LogUtil.log("获取系统参数失败", "auto");
							continue;
						}
						sUserId = ((CustomRow) listUserPwdWrg.get(i)).getColValue("user_id").toString();
						// With MMAutoUnLock 1, every listed user's records are cleared. With 0,
						// only users whose error count is below MMWRGCNT are cleared, so a limit
						// of 5 clears a count of 4 but keeps a count of 5. Any other value clears
						// nothing.
						if(1 == mmAutoUnLock){
							try {
								clearDb.clearFpwdWrgRec(sUserId);
							} catch (Exception e) {
								// A failure for one user is logged and the loop moves on to the
								// next user.
								LogUtil.log(date + "删除用户:" + sUserId + "密码错误信息失败", "auto");
							}
						}else if(mmAutoUnLock == 0)  {
								try{
									iWrgCount = clearDb.getUserWrgCount(sUserId);
									if(iWrgCount<mmWrgCnt){
										clearDb.clearFpwdWrgRec(sUserId);
									}
								} catch (Exception e) {
									LogUtil.log(date + "删除用户:" + sUserId + "密码错误信息失败", "auto");
								}
						}
				}

			}
		}catch(Exception ex){
			LogUtil.log("本次进行删除密码错误信息处理失败,请查看详细错误日志[" + ex.getMessage() + "]", "auto");
		}finally{
			// The connection is returned even after a failure.
			clearDb.returnConnection();
		}
		LogUtil.log("本次进行删除密码错误信息结束......" + date, "auto");
	}

	public static void main(String[] args) throws SQLException {
		
		autoClearData d = new autoClearData();
		d.execute();

	}

}
