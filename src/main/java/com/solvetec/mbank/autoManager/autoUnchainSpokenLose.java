/*
 * Automatically lifts verbal loss reports once they have been held for the configured number of
 * days. For each user from getSpokenLoseUser it looks up that user's verbal loss record and checks
 * OPER_DATE plus SpokenLoseDays against today. A due user is updated in the database through
 * UnchainSpokenLoseByUser, then transaction 882200 with operType 2 is sent to the bank through
 * ConnectToBank. Because auto-commit is off, each user's database change is committed only when
 * the bank replies RespCode "0" and is rolled back otherwise.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.UnchainSpokenLoseDB;
import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.List;

/**
 * @Package com.solvetec.mbank.autoManager
 * 控制口头挂失解挂处理
 */
public class autoUnchainSpokenLose extends TaskAction{

	public void execute() throws Exception {
		UnchainSpokenLoseDB db = new UnchainSpokenLoseDB();
		LogUtil.log("开始口挂自动解挂处理", "auto");
		try {
			Global g = new Global(db.getConnection());
			// Number of days a verbal loss stays in force, read as the system parameter
			// SpokenLoseDays through a Global bound to db's connection.
			int SpokenLoseDays = g.getSysParaByint("SpokenLoseDays");								//口头挂失有效期天数
			String CurDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");	//系统当前日期
			// Must come before the per-user updates so that the rollback calls below can undo
			// UnchainSpokenLoseByUser when the bank call fails.
			db.setAutoCommit(false);
			//找到口头挂失用户
			List userList = db.getSpokenLoseUser();
			for(int i=0;i<userList.size();i++){
				CustomRow user = (CustomRow)userList.get(i);
				//找到用户的口头挂失流水
				CustomRow SpokenRow = db.getSpokenLoseResult(user.getColValue("user_id").toString());
				if( SpokenRow!=null ){
					String SpokenLoseDate = SpokenRow.getColValue("OPER_DATE").toString();							//用户口头挂失日期
					// The compared date is OPER_DATE shifted by SpokenLoseDays, so with 5 days the
					// lift happens once that shifted date compared with today does not yield 1.
					// Users not yet due are left untouched, with neither commit nor rollback.
					if( CalendarUtil.compareDate(CalendarUtil.addDate(SpokenLoseDate, "yyyy-MM-dd", SpokenLoseDays),CurDate,"yyyy-MM-dd")!=1 ){
						if( db.UnchainSpokenLoseByUser(user.getColValue("user_id").toString(),user.getColValue("MB_NUM").toString(),user.getColValue("MBS_NUM").toString())){
							//解口挂
							BankUpMsg bank_up = new BankUpMsg();
							BankDownMsg bank_down = new BankDownMsg();
							ConnectToBank connectBank = new ConnectToBank();
							bank_up.setString("_jym", "882200");
							bank_up.setString("UserId", user.getColValue("user_id").toString());
							bank_up.setString("mb_num", user.getColValue("MB_NUM").toString());
							bank_up.setString("operType", "2");							//解除
							// A nonzero return from SendToBank means the call itself failed, so
							// the local change is rolled back.
							if(connectBank.SendToBank(bank_up, bank_down)!=0){
								LogUtil.log("中心处理错误"+bank_down.getString("RespCode"), "auto");
								db.rollback();
							}
							else if(!bank_down.getString("RespCode").equals("0")){
								LogUtil.log("银行中间业务平台解口挂"+user.getColValue("user_id").toString()+"失败", "auto");
								db.rollback();
							}else{
								db.commit();
								LogUtil.log("解除用户["+user.getColValue("user_id").toString()+"]口头成功!", "auto");
							}

						}else{
							db.rollback();
							LogUtil.log("解除用户["+user.getColValue("user_id").toString()+"]口头失败!", "auto");
						}
					}
				}else{
					// A user marked as verbally lost but without a matching record is only logged,
					// and processing moves on to the next user.
					LogUtil.log("口挂用户["+user.getColValue("user_id").toString()+"]没有找到口头流水，请查询！", "auto");
				}
			}
		}
		catch(Exception ex) {
			LogUtil.log("口挂自动解挂处理失败,请查看详细错误信息["+ex.getMessage()+"]", "auto");
		}finally{
			db.returnConnection();
		}
		LogUtil.log("结束口挂自动解挂处理", "auto");
	}
	/**
	 * Loads system configuration before execute when the task is run on its own.
	 */
	public static void main(String[] args){
		autoUnchainSpokenLose auto = new autoUnchainSpokenLose();
		SystemConfigUtil.LoadSystemConfig();
		try {
			auto.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
