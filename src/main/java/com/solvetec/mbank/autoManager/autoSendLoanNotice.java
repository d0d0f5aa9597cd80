/*
 * Sends a loan repayment reminder (transaction code 1900) for each row from
 * autoSendLoanNoticeDb.getAllLoanNoticeInfo and records which reminders were sent. Each row's
 * phone number, phone type, loan account, due date, principal and interest are read and composed
 * into one SMS text. That text goes into a single append-message field of a DownMsg, which is
 * passed to Global.SendToCard. A successful send is followed by updateLoanNoticeInfo with today's
 * date and the row's khh; errors in one row are logged and skipped, and the connection is returned
 * in finally.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoSendLoanNoticeDb;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动发送贷款催缴通知
 * @Package com.solvetec.mbank.autoManager
 */
public class autoSendLoanNotice extends TaskAction {

	/**
	 * 发送贷款催缴通知
	 */
	public void execute() throws Exception {
		boolean flag = false;
		List loanInfo = new ArrayList();
		autoSendLoanNoticeDb db = new autoSendLoanNoticeDb();
		try {
			LogUtil.log("现在开始发送贷款催缴通知......", "auto");
			//获取贷款信息(手机号\手机类型\贷款账号\到期日期\还款本金\还款利息)
			loanInfo=db.getAllLoanNoticeInfo();
			if(loanInfo.size()==0 || loanInfo.isEmpty() || loanInfo == null){
				LogUtil.log("没有对应的发送贷款催缴通知信息", "auto");
				return;
			}
			String cur_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
			FieldItem fieldDate = new FieldItem();
			FieldItem fieldMsg = new FieldItem();
			FieldItem fieldBillNo = new FieldItem();
			String mobileNum="";
			String mobileType="";
			String memo = "";		//自动发送的短信内容
			String sAccount = "";	//贷款账号
			String sDueDate = "";	//到期日期
			String dAmount = "";	//归还本金
			String dInterest = "";	//归还利息
			for(int i=0;i<loanInfo.size();i++){
				try {
				DownMsg down = new DownMsg();
				RecordItem item = new RecordItem();
				CustomRow crLoanInfo = (CustomRow)loanInfo.get(i);
				mobileNum=crLoanInfo.getColValue("sjh").toString();
				mobileType=crLoanInfo.getColValue("sjlx").toString();
				sAccount=crLoanInfo.getColValue("dkzh").toString();
				sDueDate=crLoanInfo.getColValue("dqrq").toString();
				dAmount=crLoanInfo.getColValue("bj").toString();
				dInterest=crLoanInfo.getColValue("lx").toString();

				// Only the last four characters of the account appear, so dkzh "0012345678" shows
				// as "5678". An account shorter than four characters makes subSequence throw, and
				// the per-row catch logs and skips that row.
				memo = Global.getBankName()+"提醒您:你贷款账号尾号为"+sAccount.subSequence(sAccount.length()-4, sAccount.length())+"将于"+sDueDate+"到期,请尽快归还本金【￥"+dAmount+"】利息【￥"+dInterest+"】请确认!";

				down.setMobileNumber(mobileNum);
				// sjlx must parse as an int; otherwise a NumberFormatException goes to the per-row
				// catch and this row is not sent.
				down.setMobileType(Integer.parseInt(mobileType));
				down.setTranCode("1900");//贷款催缴通知
				down.setRespCode(0);

				//附属短信
				fieldMsg.setFieldTag(tags.TAG_APPENDMSG);//附属短信
				fieldMsg.setFieldValue(memo);
				item.addFiledItem(fieldMsg);
				down.addRecordItem(item);
				//调用发送dmm通讯方法
				flag = Global.SendToCard(down, 2);
				//根据发送情况,修改表中相应的标志为
				if(flag){
					// The update is keyed by khh, not by the loan account, and it runs only after
					// SendToCard returns true.
					flag = db.updateLoanNoticeInfo(cur_date, crLoanInfo.getColValue("khh").toString());
				}
				} catch (Exception rowEx) {
					LogUtil.log("第" + i + "条贷款催缴通知发送失败,继续处理下一条,请查看详细错误信息["+rowEx.getMessage()+"]", "auto");
				}
			}
		}
		catch(Exception ex) {
			LogUtil.log("发送贷款通知催缴失败,请查看详细错误信息["+ex.getMessage()+"]", "auto");
		}finally{
			// Returns the connection on every exit, including the early return when no rows are
			// found.
			db.returnConnection();
		}
		LogUtil.log("本次发送贷款通知催缴完毕......", "auto");
	}
	public static void main(String[] args){
		autoSendLoanNotice au = new autoSendLoanNotice();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
