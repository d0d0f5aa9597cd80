/*
 * Sends each listed user a balance-reconciliation notice and records that it went out. Each row
 * from getAllInqInfo is turned into a DownMsg with transaction code 4510. The message carries the
 * reconciliation date, the account index and the message text as tagged fields, and is passed to
 * Global.SendToCard. Only when sending reports success is the row updated with the current date,
 * keyed by user id and account. A failure on one row is logged and the loop moves on, and the
 * pooled connection is returned in finally.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoSendBalanceDb;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class autoSendBalance extends TaskAction {
	/**
	 * 发送余额通知对账银行
	 * @throws Exception 
	 */
	public void execute() throws Exception {
		//初始化数据库连接池
		autoSendBalanceDb db = new autoSendBalanceDb();
		
		LogUtil.log("现在开始发送余额对账通知......", "auto");
		
		try {
			//对账标志
			boolean flag = false;
			List inqInfo = new ArrayList();
			inqInfo = db.getAllInqInfo();
			if(inqInfo == null || inqInfo.size() == 0 || inqInfo.isEmpty()){
				//如果没有信息
				LogUtil.log("没有对应的发送余额对账通知的用户帐户信息", "auto");
				// Returning inside try still runs finally, so the connection goes back to the
				// pool.
				return;
			} else {
				String cur_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");//余额日期
				// These three field objects are created once and refilled for every row, while the
				// DownMsg and RecordItem are new for each row.
				FieldItem field_acctidx = new FieldItem();	//账号索引
				FieldItem field_date = new FieldItem();	//余额对账日期
				FieldItem field_msg = new FieldItem();	//验证短信
				String mobileNum = "";		//手机号
				String mobileType = "";		//手机类型
				
				for( int i = 0 ; i < inqInfo.size(); i++){
					try {
					DownMsg down = new DownMsg();
					RecordItem item = new RecordItem();		//记录项（一行数据）
					//处理每条数据
					//获取手机号
					mobileNum = ((CustomRow) inqInfo.get(i)).getColValue("mb_num").toString();
					//获取手机类型
					mobileType = ((CustomRow) inqInfo.get(i)).getColValue("mb_type").toString();
					down.setMobileNumber(mobileNum);
					down.setMobileType(Integer.parseInt(mobileType));
					down.setTranCode("4510");
					down.setRespCode(0);
					//对账日期
					field_date.setFieldTag(tags.TAG_DZRQ);
					// Dashes are stripped, so a yyyy-MM-dd value becomes yyyyMMdd.
					field_date.setFieldValue(((CustomRow) inqInfo.get(i)).getColValue("inq_date").toString().trim().replaceAll("-", ""));
					//账号索引
					field_acctidx.setFieldTag(tags.TAG_PAYACTIDX);
					field_acctidx.setFieldValue(((CustomRow) inqInfo.get(i)).getColValue("acct_idx").toString());
					//验证短信
					field_msg.setFieldTag(tags.TAG_APPENDMSG);
					field_msg.setFieldValue(SystemUtilEncoding.getGBK(((CustomRow) inqInfo.get(i)).getColValue("inq_msg").toString()));

					
					item.addFiledItem(field_date);
					item.addFiledItem(field_acctidx);
					item.addFiledItem(field_msg);
					down.addRecordItem(item);
					
					//发送余额通知
					flag = Global.SendToCard(down , 2);
					//更新对账信息
					if(flag){
						flag = db.updateInqInfo(cur_date,((CustomRow) inqInfo.get(i)).getColValue("user_id").toString(),((CustomRow) inqInfo.get(i)).getColValue("account").toString());
					} 
					} catch (Exception rowEx) {
						// i is zero-based, so the first row is reported as 第0条.
						LogUtil.log("第" + i + "条余额对账通知发送失败,继续处理下一条,请查看详细错误信息["+rowEx.getMessage()+"]", "auto");
					}
				}
			}
		} catch (Exception ex) {
			LogUtil.log("本次发送余额通知对账失败,请查看详细错误信息["+ex.getMessage()+"]", "auto");
		} finally {
			//归还连接
			db.returnConnection();
		}
		
		LogUtil.log("本次发送余额通知对账完毕......", "auto");
		
		return;
	}
	
	/**
	 * Runs one pass directly without loading the system configuration first.
	 */
	public static void main(String args[]){
		//test
		autoSendBalance au = new autoSendBalance();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
