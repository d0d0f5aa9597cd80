/*
 * Charges users' service fees organisation by organisation, debiting a linked bank account through
 * ConnectToBank and recording the outcome. A static counter admits at most maxThread concurrent
 * runs. Each run walks organisation codes from getNextJgm and pages through each organisation's
 * due users in batches of the configured list size. For every user it gets the fee from AllInOne,
 * tries the user's accounts in turn, then updates the validity date and the transaction and charge
 * records. Character 10 of the status string is the charging flag, and each user is committed or
 * rolled back as a separate transaction.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.chargeDb;
import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class CopyOfautoCharge extends TaskAction {
	/**
	 * Counts runs currently inside the charging loop. It is incremented on admission and
	 * decremented either when the organisation walk ends or in the outer catch. Being static, it
	 * is shared by every instance.
	 */
	private static int batchflag = 0;
	/**
	 * Starts at 3 and is replaced from the MAX_Thread parameter on each admitted run, so a new
	 * value only affects the next admission check.
	 */
	private static int maxThread = 3;	
	/**
	 * Cleared when a run starts while no other run is counted; this class otherwise only writes it
	 * to the log.
	 */
	public static String Ujgm = "";
	public static String alljgm = "";
	
	public CopyOfautoCharge()
	{
		
	}
	
	/* (non-Javadoc)
	 * @see com.solvetec.platform.base.TaskAction#execute()
	 */
	public void execute() throws Exception {
		
		LogUtil.log("现在开始收取服务费......线程数["+(batchflag+1)+"]","auto");
		
		chargeDb db = new chargeDb();
		try{
			// A run that arrives while batchflag has reached maxThread only logs its start and
			// finish. It is never counted, so it is never decremented either.
			if (batchflag<maxThread){				
				if (batchflag==0){
					Ujgm = "";
				}
				batchflag++;
				Global g = new Global(db.getConnection());			
				// parseInt or trim throws on a missing or non-numeric value, and the outer catch
				// then undoes the increment above.
				maxThread = Integer.parseInt(g.getSysParaByString("MAX_Thread").trim());				
				
				alljgm = db.getAllJgm();				
		
				String today = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
				LogUtil.log(today);
				String user_id = "";
				String status = "";
				String reg_jgm = "";
				String mbNum = "";
				String valid_date = "";
				String msg = "";
				String billNo = "";
				String acct = "";			
				String tran_code = "";
				String actIdx = "0";		
				double money = 0;
				double fftmoney = 0;
				boolean flag = false;			
				int result = 0; // result=0,交易成功        result=1,已动账        result=-1,交易失败无动账      result=9,交易超时待处理
				int connect = 0;
				String sJgm = "";//机构码
				String reg_date = "";
				String oJgm = "";
				int count = 0;
				int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ListNumber").trim());
				
				HashMap hm_charge = new HashMap();
				CustomRow crUser = null;
				CustomRow crAcct = null;
				BankUpMsg bank_up = null;
				BankDownMsg bank_down = null;
				ConnectToBank connectBank = null;				
				
				//进入循环
				while (true)
				{
					oJgm = sJgm;
					// The previous code is passed in to fetch the next one; an empty string means
					// no organisations are left and ends this run.
					sJgm = db.getNextJgm(oJgm);
					//退出循环节点
					if (sJgm.equals("")){
						batchflag = batchflag - 1;
						break;
					}
					LogUtil.log("UJGM["+CopyOfautoCharge.Ujgm+"]sJgm["+sJgm+"]oJgm["+oJgm+"]");
					//聚合查询总笔数
					count = db.getUserInfoCT(today,sJgm);
					// count/listnum+1 is the number of batches: a count of 250 with listnum 100
					// gives 3, and a count of 200 also gives 3, in which case the last batch is
					// empty. A listnum of 0 throws ArithmeticException, which the outer catch
					// handles.
					LogUtil.log("count===["+count+"]count/listnum===["+(count/listnum+1)+"]");				
				    // This is the start key for the first getUserInfo call of each organisation.
				    // After that, user_id holds the id of the last row handled, and that value
				    // goes into the next batch's query.
				    user_id = "2010081900000003";//首次查询的起始用户号
				    
				    //分批处理
				    for (int k=0;k<(count/listnum+1);k++) //分批次数
				    {
					    //查询需要扣费的用户信息和服务月数
					    List userInfoList = db.getUserInfo(today,listnum,user_id,sJgm);				
					    
					    for (int i = 0; i < userInfoList.size(); i ++) {
					    	//事务
					    	try{
				    		  	// Auto-commit is turned off so that each user's inserts and status
				    		  	// updates are ended together by the explicit commit or rollback
				    		  	// calls below.
				    		  	db.setAutoCommit(false);				    		  	
					    		crUser = (CustomRow) userInfoList.get(i); 
					    		
				    		  	user_id = crUser.getColValue("user_id").toString();
				    		  	//查询优惠月份信息
				    		  	String DiscountMonth = db.getDiscountMonth(user_id);
								//机构码
				    		  	sJgm = crUser.getColValue("jgm").toString();
								//判断用户DAC第一次操作
								g.CheckUserInfoDac(user_id);
								
								// The locals are declared outside the loops, so they are reset
								// here to stop one user's values leaking into the next.
								valid_date = "";
								money = 0;
								result = 0;
								flag = false;
								connect = 0;
								billNo = "";
								acct = "";
								actIdx = "0";	
								msg = "";
								
								// 获取status
								status = crUser.getColValue("status").toString();
								reg_date = crUser.getColValue("reg_date").toString();
								reg_jgm = crUser.getColValue("reg_jgm").toString();
								mbNum = crUser.getColValue("mb_num").toString();
								
								//status【10】不为1（扣费中）时处理
								if (status.charAt(10)!='1')
								{
									// 返回一次性处理结果
									hm_charge = db.AllInOne(user_id,status, reg_date, today, sJgm,DiscountMonth);
									// HashMap.get returns null for a missing key, and toString on
									// it throws; the per-user catch then logs and rolls back.
									tran_code = hm_charge.get("tran_code").toString().trim();
									money = Double.parseDouble(hm_charge.get("money").toString().trim());
									fftmoney = Double.parseDouble(hm_charge.get("fftmoney").toString().trim());
									
									// Flag '0' means charge now. Flag '2' (set when bookkeeping
									// fails after a debit) gives result 1, which only redoes the
									// bookkeeping. Any other character gives result 2, which only
									// resets the flag.
									if (status.charAt(10)=='0'){
										// A fee of half a cent or less counts as zero: no bank
										// call is made, the user goes straight to the success
										// path, and the same test there skips the
										// transaction-record updates.
										if (money>0.005)
										{			
											List userAcctList = db.getUserAccountInfo(user_id);
											if(userAcctList==null || userAcctList.isEmpty()){
												//查询是否是一费多账户
												if (status.substring(8,9).equals("1")){
													//一费多账户
													userAcctList = db.getUserAccountInfo(db.getFSNum(user_id));
												}
												else{
													LogUtil.log("没有找到"+crUser.getColValue("user_id").toString()+"对应的设置账户","auto");
													continue;
												}
											}
											// This rechecks after the one-fee-many-accounts
											// lookup, so a user with no accounts from either
											// lookup is skipped.
											if(userAcctList==null || userAcctList.isEmpty()){
												LogUtil.log("没有找到"+user_id+"对应的设置账户","auto");
												continue;
											}
											
											result = 0; // result=0,成功        result=1,已动账               result=-1,中心不动账   result=2,无需动账   result=9,中心交易超时待处理
											for (int j = 0; j < userAcctList.size(); j ++) {			
												// Before each further account, the previous
												// attempt's transaction and charge records are
												// deleted and committed. On the first account billNo
												// is "" and result is 0, so this runs only from the
												// second account onward, and then every time.
												if (result == -1 || !billNo.equals("")) {
													db.deleteTransInfo(billNo);
													db.deleteChargeRec(billNo);
													db.commit();
												}
												
												crAcct = (CustomRow) userAcctList.get(j);
												
												// 获取billno
												billNo = g.getBillInfoID();
												db.commit();
												
												// 连接银行发送报文
												bank_up = new BankUpMsg();
												bank_down = new BankDownMsg();
												connectBank = new ConnectToBank();
												
												// 设置扣款账户信息
												acct = crAcct.getColValue("ACCOUNT").toString();
												actIdx = crAcct.getColValue("ACCT_IDX").toString();
												
												bank_up.setString("_jym", String.valueOf(880600));
												bank_up.setString("PayAcct", acct);
												bank_up.setString("PayAcctName", SystemUtilEncoding.getGBK(crAcct.getColValue("ACCT_NAME").toString()));
												bank_up.setString("IdType", crUser.getColValue("idcard_type").toString());
												bank_up.setString("IdNumber", crUser.getColValue("idcard_num").toString()); 
												bank_up.setString("SrvCharges", String.valueOf(money));
												bank_up.setString("BillNo", billNo);
												bank_up.setString("MobileNo", crUser.getColValue("mb_num").toString());
												bank_up.setString("RegJgm", reg_jgm);//机构码
												
												// 插入交易信息
												msg = "";
												db.insertTransInfo(crUser, acct, money, Integer.parseInt(actIdx), billNo, msg, today, 0, reg_jgm, fftmoney);
												// 更新冻结信息
												g.updateUserStatus(10, "1", user_id); // 扣费中,更新冻结信息
												// The transaction record and the '1' flag are
												// committed before the request is sent, so while the
												// flag is '1' the check on character 10 skips this
												// user on any later run.
												db.commit();
												// 向中心发送交易数据
												connect = connectBank.SendToBank(bank_up, bank_down);
												
												// connect 0 means a response arrived. RespCode "0"
												// ends the account loop with success; any other code
												// moves on to the next account with result -1.
												if (connect == 0) {
													if (bank_down.getString("RespCode").equals("0")) {
														// 中心动账成功
														msg = bank_down.getString("RespMsg");
														result = 0; // 成功
														break;
													} else {
														// 中心动账失败
														msg = bank_down.getString("RespMsg");
														LogUtil.log("中心账务处理失败["+msg+"]","auto");
														// 中心失败，继续下一个账户扣费
														result = -1; // 失败，可以执行下次扣费
													}
												} else {
													// Codes 2 and 3 are handled as a timeout: no further
													// accounts are tried and the flag stays '1'.
													if (connect == 2 || connect == 3) {
														// 超时
														LogUtil.log("中心连接超时","auto");
														result = 9; // 超时
														break;
													} else if (connect == 1) {
														// 连接失败
														db.rollback();
														msg = "中心连接失败";
														LogUtil.log(msg,"auto");
														result = -1; // 失败，可以执行下次扣费
													} else {
														// 处理错误
														db.rollback();
														msg = "中心处理错误";
														LogUtil.log(msg,"auto");
														result = -1; // 失败，可以执行下次扣费
													}
												}
												
											} // 中心账户循环查询，中心账户有可能是一费多账
										} // 判断金额是否大于零
										else{
											msg = "交易成功";
											result = 0;
										}
										
									} else if (status.charAt(10)=='2'){
										// 无需动账，不需要执行扣费
										result = 1;
									} else {
										// 冻结状态错误
										result = 2;
									}
									
								// 更新服务费截止时间
								if (result == 0) {
									// 动账成功
									flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(), tran_code, reg_date, today, status,reg_jgm);
									if (!flag) {
										// 记账失败回滚
										db.rollback();
										// When the validity date cannot be updated after a debit,
										// the flag becomes '2'. The next run then takes the
										// result-1 path, retrying only the date update and finding
										// the bill with getLastBillNo.
										g.updateUserStatus(10, "2", user_id);
									} else {
										db.commit();
										msg = "银行业务系统扣费成功";
										//更新用户落地日期
										db.updateMinDate(user_id, mbNum);
										//获取用户截止日期
										valid_date = db.getValidDate(user_id);

										if (money > 0.005) {
											// 更新交易信息表
											db.updateTransInfo(billNo, 1, 1);
											//更新交易记录表
											db.updateChargeRec(billNo, valid_date, 1, msg);
										}
										g.updateUserStatus(10, "0", user_id); // 转账成功,更新冻结信息==0
									}
								} else if (result == 1) {
									// 已动账
									flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(), tran_code, reg_date, today, status,reg_jgm);
									if (!flag) {
										// 记账失败回滚
										db.rollback();
										// continue skips both the flag reset and the final commit,
										// leaving the flag at '2' for another attempt.
										continue;
									} else {
										msg = "银行业务系统扣费成功";
										//更新用户落地日期
										db.updateMinDate(user_id, mbNum);
										//获取用户截止日期
										valid_date = db.getValidDate(user_id);
										if (money > 0.005) {
											// 更新交易信息表
											billNo = db.getLastBillNo(user_id);
											db.updateTransInfo(billNo, 1, 1);
											//更新交易记录表
											db.updateChargeRec(billNo, valid_date, 1, msg);
										}
										g.updateUserStatus(10, "0", user_id); // 转账成功,更新冻结信息
									}
								} else if (result == 2) { // 无需动账（判断后再更新状态）
									g.updateUserStatus(10, "0",  user_id); // 更新冻结信息
								} else if (result==9){
									// On a timeout the records are marked 9 and the flag is not
									// reset, so this run leaves the user at '1'. valid_date is
									// still "" here from the per-user reset.
									msg = "银行业务系统扣费超时";
									db.updateTransInfo(billNo, 9);
									db.updateChargeRec(billNo, valid_date, 9, msg);
								} else {
									// 扣费失败
									db.rollback();
									// If every account failed, the last bill's transaction record
									// is deleted, its charge record is marked 0 with the message,
									// and the flag returns to '0' so a later run charges again.
									msg = "扣款失败,用户["+crUser.getColValue("user_id").toString()+"],"+msg;
									//删除交易信息
									db.deleteTransInfo(billNo);
									//更新交易记录表
									db.updateChargeRec(billNo, today, 0, msg);
									g.updateUserStatus(10, "0", user_id);
								}
								// One commit per user closes that user's transaction.
								db.commit();
								}
					    	}
					    	catch(Exception ex){
								// A failure on one user is logged with the current billNo and
								// rolled back, and the loop continues with the next user.
								LogUtil.log("处理失败["+ex.getMessage()+"]BillNo["+billNo+"]","auto");
								db.rollback();
					    	}				    	
		    			}//整批结束

				    }//循环结束
				
				}
			}
			
		}catch(Exception ex){
			// Reached when a config value or an organisation-level query throws; the decrement
			// balances the increment made on admission.
			batchflag = batchflag - 1;
			LogUtil.log("收取服务费处理失败["+ex.getMessage()+"]线程数["+(batchflag+1)+"]","auto");
		}
		finally{
			db.returnConnection();
		}
		
		LogUtil.log("UJGM["+CopyOfautoCharge.Ujgm+"]");
		LogUtil.log("本次收取服务费操作完成......线程数["+(batchflag+1)+"]","auto");
		
	}
	
	//测试
	public static void main(String [] args) {
		CopyOfautoCharge au = new CopyOfautoCharge();
		// Config must be loaded before execute, which reads ListNumber from it.
		SystemConfigUtil.LoadSystemConfig();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
