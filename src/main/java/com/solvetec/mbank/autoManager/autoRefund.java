/*
 * Confirms paid bills with the bill platform, one pending record at a time. A static flag is set
 * to 1 while the body runs and put back to 0 on each exit from it. For each record from
 * autoRefundDb, a confirmation request is built and sent through ConnectToBill, and the bill
 * status is updated and committed according to the outcome. When the platform answers, the user is
 * also sent an SMS through Global carrying the reply's text. A failure on one record is logged and
 * rolled back, and the loop goes on with the rest.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoRefundDb;
import com.solvetec.mbank.bill.BillDownMsg;
import com.solvetec.mbank.bill.BillUpMsg;
import com.solvetec.mbank.bill.ConnectToBill;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.List;

/**
 * 与账单平台对账
 */
public class autoRefund extends TaskAction {
	/**
	 * 0 means idle and 1 means the body is running. If execute finds 1, it skips the body and then
	 * sets the flag back to 0.
	 */
	private static int flag = 0;

	public autoRefund() {
	}

	/**
	 * 与账单平台对账
	 */
	public void execute() throws Exception {
		autoRefundDb db = new autoRefundDb();
		Global g = new Global(db.getConnection());
		LogUtil.log("现在开始与账单平台对账......" + flag, "auto");

		try {
			if (flag == 0) {
				flag = 1;
				String msg = "";
				int count = db.getTransInfoCT();
				
				// ListNumber is only used in the log below: with count 45 and listnum 20 it prints
				// 3. A zero or non-numeric setting throws, and the outer handler then resets the
				// flag.
				int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ListNumber").trim());
				LogUtil.log("count===["+count+"]count/listnum===["+(count/listnum+1) + "]");
				String bill_no = "";
				String billNo = "";
				String TranAmt = "";
				String RegJgm = "";
				// bill_no is still empty at this call; inside the loop it is overwritten only to
				// serve as each request's id.
				List TransInfo = db.getTransInfo(count,bill_no);
				// This return still passes through finally, so the connection goes back to the
				// pool.
				if (TransInfo == null || TransInfo.isEmpty()) {
					flag = 0;
					msg = new String("没有符合条件的账单信息!");
					LogUtil.log(msg, "auto");
					return;	
				}
				//处理信息
				for (int i=0;i<TransInfo.size();i++) {
					// Each record runs in its own transaction. The status update is committed
					// before the SMS is sent, so a rollback after a later failure leaves that
					// status in place.
					try {
						//开始事务
						db.setAutoCommit(false);
						billNo = ((CustomRow) TransInfo.get(i)).getColValue("bill_no").toString();//中心流水
						TranAmt = ((CustomRow) TransInfo.get(i)).getColValue("tran_amt").toString();//交易金额
						String strMobile = ((CustomRow) TransInfo.get(i)).getColValue("mb_num").toString();//手机号
						String acct_name = ((CustomRow) TransInfo.get(i)).getColValue("acct_name").toString();//持卡人姓名
						String account = ((CustomRow) TransInfo.get(i)).getColValue("account").toString();//持卡人卡号
						String bill_No = ((CustomRow) TransInfo.get(i)).getColValue("pay_bill_no").toString();//关联的中心流水
						String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");//交易日期
						String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");//交易时间
						bill_no=billNo;
						String cur_bill_no = ((CustomRow) TransInfo.get(i)).getColValue("bill_no").toString();
						
						String platfbill_no = ((CustomRow) TransInfo.get(i)).getColValue("platfbill_no").toString();//平台流水
						// An int plus a String concatenates, so the identifier is the text 11211
						// followed by the mobile number.
						String PAYER = 11211 + strMobile.toString();//用户标识
						BillUpMsg upmsg = new BillUpMsg();
						BillDownMsg downmsg = new BillDownMsg();
						//组上行包体
						upmsg.setString("signMethod", "RSA");//签名方法
						upmsg.setString("from", PAYER + "<"+SystemUtilEncoding.getGBK(acct_name)+"名下账号"+account+">");//帐户标识
						upmsg.setString("to", "10201<账单平台>");//平台标识
						upmsg.setString("type", "request");//请求访问类型
						upmsg.setString("id", bill_no);//请求号
						upmsg.setString("contentType", "keyvalue");//内容的格式（语言格式）
						upmsg.setString("keepliver", "null");//保持连接
						upmsg.setString("contentCharset", "gb2312");//解码采用的字符集
						upmsg.setString("content:", "");//请求内容开始
						upmsg.setString("命令:", "账单/24交易确认");//命令
						upmsg.setString("请求类型:", "支付");//请求类型
						upmsg.setString("请求流水号:", cur_bill_no);//请求流水
						upmsg.setString("关联流水号:", bill_No);//中心流水
						upmsg.setString("持卡人:", PAYER + "<"+SystemUtilEncoding.getGBK(acct_name)+">");//持卡人标识
						upmsg.setString("操作结果:", "0");//操作结果
						upmsg.setString("错误描述:", "银行扣款成功");//错误描述
						upmsg.setString("请求时间:", tran_date + "|" + tran_time);//请求时间
						//与账单平台通讯
						ConnectToBill ConnectToBill = new ConnectToBill();
						int iToBank = ConnectToBill.SendToBill(upmsg, downmsg);
						// Every nonzero result sets status 12. Codes 2 and 3 log a timeout and
						// other codes log a center error, while code 1 logs whatever msg already
						// holds.
						LogUtil.log("iToBank=====>"+iToBank);
						//通讯未成功
						if (iToBank != 0) {
							//账单状态置为12（终态失败）
							if(iToBank==1)
							{
								db.updateBillInfo1("12",cur_bill_no,platfbill_no);
								db.commit();
							}
							//通讯超时
							else if((iToBank==2)||(iToBank==3))
							{
								db.updateBillInfo1("12",cur_bill_no,platfbill_no);
								db.commit();
								msg = new String("与账单平台通讯超时");
							}
							//其它所有错误
							else
							{
								db.updateBillInfo1("12",cur_bill_no,platfbill_no);
								db.commit();
								msg = new String("中心处理错误，请联系银行");
							}
							LogUtil.log(msg, "auto");
						}	//通讯成功
						else {
							// The reply's 操作结果 field decides the status: 0 gives status 6 and
							// anything else gives 7. Either way, the reply's 错误描述 value becomes
							// the SMS text.
							int result=0;
							//平台返回失败，账单状态置为7
							if(!downmsg.getString("操作结果:").equals("0"))
							{
								db.updateBillInfo1("7",cur_bill_no,platfbill_no);
								db.commit();
								msg=downmsg.getString("错误描述:", "响应信息");
								result=-1;
							}
							//平台返回成功，账单状态置为6
							else
							{
								db.updateBillInfo1("6",cur_bill_no,platfbill_no);
								db.commit();
								msg=downmsg.getString("错误描述:", "响应信息");
								result=1;
							}
							LogUtil.log("strMobile=====>"+strMobile);
							LogUtil.log("msg=====>"+msg);
							//发短信通知用户
							g.SendNoteByControl(strMobile, 4, msg, 0);
							LogUtil.log(msg, "auto");
							//结束事务
							db.commit();
						}
					}
					catch (Exception ex) {
						LogUtil.log("处理失败["+ex.getMessage()+"]", "auto");
						db.rollback();
					}
				}
			}
			flag = 0;
		}
		catch (Exception ex) {
			flag = 0;
			LogUtil.log("对账处理失败["+ex.getMessage()+"]", "auto");
			
		}
		finally
		{
			db.returnConnection();
		}
		
		LogUtil.log("本次对账操作完成......"
				+ flag, "auto");
	
		return;
	}
	
	/**
	 * Sends one test SMS through Global over a fresh pooled connection and prints any exception.
	 */
	public static void main(String args[]){
			autoRefundDb db = new autoRefundDb();
			Global g = new Global(db.getConnection());
		try {
			g.SendNoteByControl("13800000000", 1, "收到了么", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
}
