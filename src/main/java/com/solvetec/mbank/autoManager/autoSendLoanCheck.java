/*
 * Sends a loan reconciliation notice (transaction code 4513) for each row returned by
 * autoSendLoanCheckDb.getAllLoanInfo and marks the rows that were sent. For each row it builds a
 * DownMsg with one RecordItem holding the reconciliation date, the user_id as bill number and the
 * memo text, then passes it to Global.SendToCard. When the send succeeds it calls updateLoanInfo
 * with today's date. A failure in one row is logged and the loop moves on, and the database
 * connection is returned in finally.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoSendLoanCheckDb;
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
 * 自动发送贷款对账通知
 * @Package com.solvetec.mbank.autoManager
 */
public class autoSendLoanCheck extends TaskAction {
	/**
	 * 发送贷款对账通知
	 */
	public void execute() throws Exception {
		autoSendLoanCheckDb db = new autoSendLoanCheckDb();
		LogUtil.log("现在开始发送贷款对账通知......", "auto");
		try {
			boolean flag = false;
			List loanInfo =new ArrayList();
			//从数据库查询用户对账信息
			loanInfo=db.getAllLoanInfo();
			if(loanInfo.size()==0 || loanInfo.isEmpty() || loanInfo == null){
				LogUtil.log("没有对应的发送贷款对账通知信息", "auto");
				return;
			}
			// Today's date as yyyy-MM-dd, computed once before the loop and passed to
			// updateLoanInfo for every row sent in this run.
			String cur_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
			// The three FieldItem objects are created once and re-filled with each row's values
			// before being added to that row's freshly created RecordItem.
			FieldItem fieldDate = new FieldItem();
			FieldItem fieldMsg = new FieldItem();
			FieldItem fieldBillNo = new FieldItem();
			String mobileNum="";
			String mobileType="";
			for(int i=0;i<loanInfo.size();i++){
				// Per-row try: a null column, a non-numeric mb_type or a send error skips only
				// this row, while the outer catch covers failures before the loop.
				try {
				DownMsg down = new DownMsg();
				RecordItem item = new RecordItem();
				CustomRow crLoanInfo = (CustomRow)loanInfo.get(i);
				mobileNum=crLoanInfo.getColValue("mb_num").toString();
				mobileType=crLoanInfo.getColValue("mb_type").toString();
				down.setMobileNumber(mobileNum);
				down.setMobileType(Integer.parseInt(mobileType));
				down.setTranCode("4513");//贷款对账通知
				down.setRespCode(0);

				//组装报文
				//对账日期
				fieldDate.setFieldTag(tags.TAG_DZRQ);
				fieldDate.setFieldValue(crLoanInfo.getColValue("inq_date").toString().trim());
				//借据号
				fieldBillNo.setFieldTag(tags.TAG_BILLNO);
				fieldBillNo.setFieldValue(crLoanInfo.getColValue("user_id").toString().trim());
				//短信内容
				fieldMsg.setFieldTag(tags.TAG_APPENDMSG);//附属短信
				fieldMsg.setFieldValue(((CustomRow)loanInfo.get(i)).getColValue("memo").toString());
				item.addFiledItem(fieldDate);
				item.addFiledItem(fieldMsg);
				item.addFiledItem(fieldBillNo);
				down.addRecordItem(item);
				//发送dmm
				flag = Global.SendToCard(down, 2);
				//根据发送情况,修改表中相应的标志为
				if(flag){
					flag = db.updateLoanInfo(cur_date, ((CustomRow)loanInfo.get(i)).getColValue("user_id").toString());
				}
				} catch (Exception rowEx) {
					LogUtil.log("第" + i + "条贷款对账通知发送失败,继续处理下一条,请查看详细错误信息["+rowEx.getMessage()+"]", "auto");
				}
			}
		}
		catch(Exception ex) {
			LogUtil.log("自动发送贷款对账通知失败,请查看详细错误信息["+ex.getMessage()+"]", "auto");
		}finally{
			// Runs on every exit path, including the early return for an empty result, so the
			// connection always goes back to db.
			db.returnConnection();
		}
		LogUtil.log("本次发送贷款通知对账完毕......", "auto");
	}
	/**
	 * Standalone entry point that runs one pass and prints any exception that escapes execute.
	 */
	public static void main(String[] args){
		autoSendLoanCheck au = new autoSendLoanCheck();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
