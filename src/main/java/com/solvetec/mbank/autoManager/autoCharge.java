/*
 * Charges users' service fees. Up to a configured number of concurrent runs walk through the
 * branch codes one at a time, read each branch's due users in pages and choose an action from
 * character 10 of each user's status. For users that owe money, each configured account is tried
 * in turn. Before each bank request, a bill is written and the user is marked as in progress; the
 * bank reply then updates the user's validity dates, the charge records, and the blacklist or
 * retry tables. Each user is handled in its own transaction, and static fields count the active
 * runs.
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

/**
 * <p>
 * Title: 自动收取用户服务费任务
 * </p>
 */
public class autoCharge extends TaskAction {
    /**
     * Number of execute calls currently inside the charging loop; it goes up on entry and down
     * when the branch walk ends or an exception escapes.
     */
    private static int batchflag = 0;

    /**
     * Upper bound on concurrent runs, re-read from the MAX_Thread system parameter by every run
     * that gets past the check.
     */
    private static int maxThread = 3;

    /**
     * Cleared by the first concurrent run (when batchflag is 0) and written to the log at the end.
     */
    public static String Ujgm = "";
    
    public static String alljgm = "";

    /**
     * Loaded from the MAX_BlackCount system parameter each run and kept in a static field.
     */
    public static int maxBlackCount = 0;

    public autoCharge() {

    }

    public void execute() throws Exception {
    	LogUtil.log("现在开始收取服务费......线程数[" + (batchflag + 1) + "]", "auto");
    	
        chargeDb db = new chargeDb();
        try {
            // When maxThread runs are already active, this call only logs and returns the
            // connection.
            if (batchflag < maxThread)
            {
                if (batchflag == 0) {
                    Ujgm = "";
                }

                batchflag++;
                
                Global g = new Global(db.getConnection());               
                
            	// 取得扣服务费的线程数
                maxThread = Integer.parseInt(g.getSysParaByString("MAX_Thread").trim());
                // 取得最大黑名单人数
                maxBlackCount = Integer.parseInt(g.getSysParaByString("MAX_BlackCount").trim());
                // 取得所有存在用户的网点
                alljgm = db.getAllJgm();     

                
                // Today's date as yyyy-MM-dd. It selects the due users and is stored on bills,
                // charge records and retry entries.
                String today = CalendarUtil.getDate_d(new Long(System
                        .currentTimeMillis()), "yyyy-MM-dd");
                String sJgm = "";
                String valid_date = "";
                String billNo = "";
                String acct = "";
                String actIdx = "0";
                String msg = "";
                String user_id = "";
                String userId = "";// 当前处理的用户id
                String tran_code = "";
                String status = "";
                String reg_date = "";
                String mbNum = "";
                String old_jgm = "";
                String reg_jgm = "";
                double fftmoney = 0;
                double money = 0;
                boolean flag = false;
                int result = 0;
                int connect = 0;
                int count = 0;
                // Page size for the user queries; with 0, the division in the page loop throws
                // ArithmeticException and the outer catch decrements batchflag.
                int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ListNumber").trim());
                HashMap hm_charge = new HashMap();
                CustomRow crUser = null;
                CustomRow crAcct = null;
                List userInfoList;
                List userAcctList;
                BankUpMsg bank_up = null;
                BankDownMsg bank_down = null;
                ConnectToBank connectBank = null;
                // Each pass handles one branch code; the loop ends only when getNextJgm returns an
                // empty string, and that exit also decrements batchflag.
                while (true) {
                    // 取得下一个的jgm,如果已经处理完则退出
                    old_jgm = sJgm;
                    
                    // The next branch is looked up relative to the previous one. Because sJgm is
                    // overwritten with each user's jgm further down, the cursor continues from the
                    // last processed user's branch.
                    sJgm = db.getNextJgm(old_jgm);
                    if (sJgm.equals("")) {
                        batchflag--;
                        break;
                    }
                    LogUtil.log("UJGM["+Ujgm+"]sJgm[" + sJgm + "]oJgm["+old_jgm+"]");

                    // 获取用户信息列表
                    count = db.getUserInfoCT(today, sJgm);
                    LogUtil.log("count===[" + count + "]" + "count/listnum==="
                            + "[" + (count / listnum + 1) + "]");
                    user_id = "";
                    // Same paging as the branch count implies: count 250 with listnum 100 gives 3
                    // pages, and user_id carries the last processed id into the next page query.
                    for (int k = 0; k < count / listnum + 1; k++) {
                        userInfoList = db.getUserInfo(today, listnum, user_id, sJgm);
                        for (int i = 0; i < userInfoList.size(); i++) {
                            try {
                                db.setAutoCommit(false);
                                // 真正处理数据（包括连接银行中心）
                                crUser = (CustomRow) userInfoList.get(i);
                                userId = crUser.getColValue("user_id").toString();
                                // 取得为充值的期数
                                String DiscountMonth = db.getDiscountMonth(userId);
                                // Overwrites the branch cursor with this user's own branch; it is
                                // also passed to AllInOne and the blacklist and retry inserts.
                                sJgm = crUser.getColValue("jgm").toString();
                                user_id = userId;					
								// 开始查询用户是否有服务代码集
								g.CheckUserInfoDac(userId);
								// 初始化要扣款的变量
								valid_date = "";
								money = 0;
								result = 0;
								flag = false;
								connect = 0;
								billNo = "";
								acct = "";
								actIdx = "0";
								msg = "";

								// Character 10 of status drives the flow: '1' means the user is in
								// progress and is skipped, '0' means charge, '2' gives result 1
								// and any other value gives result 2. A status shorter than 11
								// characters throws and only this user is rolled back.
								status = crUser.getColValue("status").toString();
								reg_date = crUser.getColValue("reg_date").toString();
								reg_jgm = crUser.getColValue("reg_jgm").toString();
								mbNum = crUser.getColValue("mb_num").toString();
  
								// 如果在对帐中或者已经扣款就不处理
								if (status.charAt(10) != '1') {
								    // 用户状态正常可以扣款
								    hm_charge = db.AllInOne(userId, status, reg_date, today,sJgm,DiscountMonth);
								    // AllInOne must return tran_code, money and fftmoney; a
								    // missing key throws NullPointerException, which the per-user
								    // catch handles.
								    tran_code = hm_charge.get("tran_code").toString().trim();
								    money = Double.parseDouble(hm_charge.get("money").toString().trim());
								    fftmoney = Double.parseDouble(hm_charge.get("fftmoney").toString().trim());
								    
								    // 处于对帐状态或已经扣款的不处理，状态为0的可以处理，其它为错误状态
								    if (status.charAt(10) == '0')
								    {
								        // Amounts of 0.005 or less count as zero: for example,
								        // 0.004 gives result 0 with no bank call, and the bill
								        // updates further down are skipped.
								        if (money > 0.005) {
								            // 取所有账户信息和所要用的
								            userAcctList = db.getUserAccountInfo(userId);
								            // With no own account, a user whose status has '1' at
								            // position 8 is charged through the account of the
								            // number that getFSNum returns; otherwise the user is
								            // skipped.
								            if (userAcctList == null || userAcctList.isEmpty()) {
								                // 如果是允许从他帐户缴费的则找一下	
								                if (!status.substring(8,9).equals("1")) {
								                    // 没有设置账户
								                    LogUtil.log("没有找到"+ crUser.getColValue("user_id").toString()+ "对应的设置账户", "auto");
								                    continue;
								                } else {
								                    userAcctList = db.getUserAccountInfo(db.getFSNum(userId));
								                }
								            }
								            if (userAcctList == null || userAcctList.isEmpty()) {
								                LogUtil.log("没有找到"+ userId + "对应的设置账户", "auto");
								                continue;
								            }
	
								            // 扣款结果: 0成功; -1扣款失败; 9连接中心超时
								            result = 0;
								            // Accounts are tried in order until one succeeds or
								            // times out; a refusal or connection failure leaves
								            // result at -1 and moves on to the next account.
								            for (int j = 0; j < userAcctList.size(); j++) {
								                // From the second account on, billNo still holds the
								                // previous attempt's bill, so its transaction and
								                // charge rows are deleted and committed before a new
								                // bill number is drawn.
								                if (result == -1 || !billNo.equals("")) {
								                    db.deleteTransInfo(billNo);
								                    db.deleteChargeRec(billNo);
								                    db.commit();
	
								                }
	
								                crAcct = (CustomRow) userAcctList.get(j);
								                // 产生billNo
								                billNo = g.getBillInfoID();
								                // The new bill number is committed at once so it
								                // stays taken even if this user's later work is
								                // rolled back.
								                db.commit();
	
								                // 组fromBank 包
								                bank_up = new BankUpMsg();
								                bank_down = new BankDownMsg();
								                connectBank = new ConnectToBank();
	
								                acct = crAcct.getColValue("ACCOUNT")
								                        .toString();
								                actIdx = crAcct.getColValue("ACCT_IDX")
								                        .toString();
	
								                bank_up.setString("_jym", String.valueOf(880600));		                
	
								                bank_up.setString("PayAcct", acct);// 账号
								                bank_up.setString("PayAcctName",
								                        SystemUtilEncoding.getGBK(crAcct
								                                .getColValue("ACCT_NAME")
								                                .toString()));// 账号姓名
								                bank_up.setString("IdType", crUser
								                        .getColValue("idcard_type")
								                        .toString());// 证件类型
								                bank_up.setString("IdNumber", crUser
								                        .getColValue("idcard_num")
								                        .toString());// 证件号码
								                bank_up.setString("SrvCharges", String
								                        .valueOf(money));// 扣款金额
								                bank_up.setString("BillNo", billNo);// 交易流水号
								                bank_up.setString("MobileNo", crUser
								                        .getColValue("mb_num").toString());// 手机号码
								                bank_up.setString("RegJgm", reg_jgm);
								                bank_up.setString("rate", "0");
	
								                msg = "";
								                // 插入收费流水表
								                db
								                        .insertTransInfo(crUser,
								                                acct, money,
								                                Integer
								                                        .parseInt(actIdx),
								                                billNo, msg, today,0,
								                                reg_jgm,fftmoney);
	
								                // 给银行中心提供的接口(修改用户status状态为处理中)
	
								                g.updateUserStatus(10, "1", userId);
								                // The bill row and the in-progress mark ('1' at
								                // status position 10) are committed before the bank
								                // is called. This way a user left waiting on the
								                // bank is skipped by other runs.
								                db.commit();
								                // 第一次处理链接银行中心
								                connect = connectBank.SendToBank(
								                        bank_up, bank_down);
								                // Only connect 0 means the bank answered; RespCode
								                // "0" is a successful debit and stops the account
								                // loop.
								                if (connect == 0) {
								                    // 有服务器的反馈
								                    if (bank_down.getString("RespCode").equals("0")) {
								                        // RespCode = 0 账户扣款成功
								                        msg = bank_down.getString("RespMsg");
								                        result = 0;// 0扣费成功
								                        break;
								                    } else {
								                        // 对于不成功的记录错误
								                        msg = bank_down.getString("RespMsg");
								                        LogUtil.log(
								                                        "中心账务处理失败["+ msg + "]", "auto");
								                        result = -1;// -1扣款失败
								                    }
								                } else if (connect == 2 || connect == 3) // 连接中心超时
								                {
								                    // 记录扣费超时的日志
								                    LogUtil.log("中心连接超时", "auto");
								                    // On a timeout, the user is recorded in the retry
								                    // table and no further accounts are tried, so the
								                    // same fee is not charged twice.
								                    result = 9;
								                    db.insertToChargeUse(userId,today, mbNum, money,reg_jgm,sJgm,msg);
								                    break;
								                } else if (connect == 1) {
								                    // Connection failure: the uncommitted work is rolled
								                    // back and the next account is tried.
								                    db.rollback();
								                    // 中心连接失败
								                    msg = "中心连接失败";
								                    LogUtil.log(msg, "auto");
								                    result = -1;
								                } else {
								                    // 中心处理错误
								                    db.rollback();
								                    msg = "中心处理错误";
								                    LogUtil.log(msg, "auto");
								                    result = -1;
								                }
								            }
								        } else {
								            // 金额小于0.01
								            msg = "交易成功";
								            result = 0;
								        }
								    } else if (status.charAt(10) == '2') {
								        // Status '2' follows the success path without contacting
								        // the bank, using the user's last bill number.
								        result = 1;
								    } else {
								        // Any other status only has position 10 reset to '0'.
								        result = 2;
								    }
								    
								    // 如此产生一次交易，修改用户数据(包括缴费月份，最大黑名单等)或插入黑名单和修改账单
								    if (result == 0) {
								        // 处理收费的信息
								        flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(), tran_code,reg_date, today, status, reg_jgm);
	
								        // If updating the validity dates fails, the work is rolled
								        // back and the status is set to '2'. The next run then
								        // takes the result 1 path for this user.
								        if (!flag) {
								            // 更新失败
								            db.rollback();							            
								            g.updateUserStatus(10, "2", userId);
								        } else {
								            // 证明更新数据成功,删除黑名单的信息
								            db.deleteChargeBlack(userId);
								            db.deleteChargeUse(userId);
								            db.commit();	
								            // 写台帐的信息
								            msg = "银行业务系统扣费成功";
								            // 修改用户的状态minDate
								            db.updateMinDate(userId, mbNum,tran_code);
	
								            // 如果是没有扣款的则不需要修改中心扣账信息
								            valid_date = db.getValidDate(userId);
								            // Bill and charge-record updates run only when money
								            // was actually sent to the bank.
								            if (money > 0.005) {
								                db.updateTransInfo(billNo, 1, 1);
	
								                // 更新台帐信息
								                db.updateChargeRec(billNo, valid_date,1, msg);
	
								            }
	
								            g.updateUserStatus(10, "0", userId);								            
								        }
								    } else if (result == 1) {
								        // 帐户扣款成功
								        flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(), tran_code,reg_date, today, status, reg_jgm);
	
								        // Here a failed date update skips the user with rollback
								        // and no status change.
								        if (!flag) {
								            // 更新失败
								            db.rollback();
								            continue;
								        }
	
								        // 证明更新数据成功,删除黑名单的信息
								        db.deleteChargeBlack(userId);
								        db.deleteChargeUse(userId);
	
								        // 修改用户的状态minDate
								        msg = "银行业务系统扣费成功";
								        db.updateMinDate(userId,mbNum, tran_code);
	
								        // 如果是没有扣款的则不需要修改中心扣账信息
								        valid_date = db.getValidDate(userId);
	
								        if (money > 0.005) {
	
								            // No bill was created in this run, so the user's most
								            // recent bill number is completed instead.
								            billNo = db.getLastBillNo(userId);
	
								            db.updateTransInfo(billNo, 1, 1);
	
								            // 更新台帐信息
								            db
								                    .updateChargeRec(
								                            billNo,valid_date, 1,
								                            msg);
	
								        }
								        
								        g.updateUserStatus(10, "0", userId);
								        
								    } else if (result == 2) {
								        // 其他状态,恢复状态标志
								        g.updateUserStatus(10, "0", userId);
								    } else if (result == 9) {
								        // 连接中心超时
								        msg = "银行业务系统扣费超时";
								        // 先更新中心扣款得到信息
								        db.updateTransInfo(billNo, 9);
								        // 并且更新缴费台帐信息
								        db.updateChargeRec(billNo,valid_date, 9, msg);
	
								    } else {
								        // 扣款失败,仍要删除流水
								        db.rollback();
	
								        // After the rollback, failed connections are put in the
								        // retry table.
								        if (connect == 1|| connect == 2 || connect == 3) {
								            db.insertToChargeUse(userId, today,mbNum, money,reg_jgm,sJgm,msg);
								        }
	
								        msg = "扣款失败,用户["+ crUser.getColValue("user_id").toString()+ "],"+ msg;
								        // When the bank refused the debit, RespCode "1" blacklists
								        // the user and clears the retry entry, and RespCode "3"
								        // adds a retry entry. The failed bill is deleted, the
								        // charge record is marked 0 and the status flag is reset.
								        if (connect == 0) {
								            // 扣款失败的内容
								            if (bank_down.getString("RespCode").equals("1")) {
								                // 插入缴费黑名单
								                db.insertToChargeBlack(userId,today, mbNum, money,reg_jgm,sJgm,msg);

								                db.deleteChargeUse(userId);
								            } else if (bank_down.getString("RespCode").equals("3")) {
								                db.insertToChargeUse(userId,today, mbNum, money,reg_jgm,sJgm,msg);
								            }
								        }
	
								        // 删除银行中心的信息
								        db.deleteTransInfo(billNo);
	
								        // 更新台帐信息
								        db.updateChargeRec(billNo, today, 0, msg);
								        
								        
								        g.updateUserStatus(10, "0", userId);
								    }	
								    
								    // One commit per user covers every branch of the result
								    // handling above.
								    db.commit();																	
								}									
                            } catch (Exception ex) {
                                // 数据库操作错误
                                LogUtil.log("处理失败[" + ex.getMessage() + "]BillNo["+ billNo + "]", "auto");
                                // Any exception rolls back only the current user; the page loop
                                // continues, and the log shows the bill number involved.
                                db.rollback();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An escaping exception ends this run, so the active-run count drops here instead of
            // at the empty-branch exit.
            batchflag--;
            LogUtil.log("收取服务费处理失败[" + ex.getMessage() + "]线程数["+ (batchflag + 1) + "]", "auto");
        } finally {
            // The connection is returned on every path, including when the run count was already
            // at its limit.
            db.returnConnection();
        }
        
        LogUtil.log("UJGM["+Ujgm+"]");
        LogUtil.log("本次收取服务费操作完成......线程数[" + (batchflag + 1) + "]", "auto");
    }

	public static void main(String[] args) {
		autoCharge au = new autoCharge();
		SystemConfigUtil.LoadSystemConfig();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
