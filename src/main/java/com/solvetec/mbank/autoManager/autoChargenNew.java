/*
 * Runs one pass of automatic service-fee collection. For each value returned by
 * chargeNewDb.getNextJgm, it pages through the users due today, works out the fee with AllInOne,
 * and sends a charge request to the bank through ConnectToBank, trying the user's accounts in
 * turn. Character 10 of each user's status string steers the work and is written back through
 * Global.updateUserStatus: it is set to '1' before the bank call and set again once the outcome is
 * known. Static counters shared by all instances cap how many passes run at once. Every database
 * step is committed or rolled back by hand on the one connection from chargeNewDb.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.chargeNewDb;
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


public class autoChargenNew extends TaskAction {
    /**
     * Counts execute calls currently inside the main block, shared across instances. It is
     * incremented on entry and decremented when getNextJgm returns empty or when the outer catch
     * runs.
     */
    private static int batchflag = 0;
    /**
     * Upper bound on batchflag. It starts at 3 and is replaced by the MAX_Thread system parameter
     * in each run that gets past the check, so a changed limit applies to later calls.
     */
    private static int maxThread = 3;

    /**
     * Reset to empty only when no other run is active (batchflag 0); in this class it is otherwise
     * only written to the log.
     */
    public static String Ujgm = "";
    /**
     * Refreshed from db.getAllJgm() on every run that passes the limit check.
     */
    public static String alljgm = "";
 

    /**
     * Loaded from the MAX_BlackCount system parameter on every run that passes the limit check.
     * Being public and static, the last loaded value is shared by all instances.
     */
    public static int maxBlackCount = 0;

    public void execute() throws Exception {

    	LogUtil.log("现在开始收取服务费......线程数["+(batchflag+1)+"]", "auto");
        chargeNewDb db = new chargeNewDb();
        try {
            // Runs beyond the limit do no work and only log. A non-numeric MAX_Thread or
            // MAX_BlackCount below throws into the outer catch, which undoes the increment.
            if (batchflag < maxThread) {
                if (batchflag == 0) {
                    Ujgm = "";
                }
                batchflag++;
                Global g = new Global(db.getConnection());


                maxThread = Integer.parseInt(g.getSysParaByString("MAX_Thread").trim());
                maxBlackCount = Integer.parseInt(g.getSysParaByString("MAX_BlackCount").trim());

                alljgm = db.getAllJgm();

                String today = "";    
                String userId = "";
                String sJgm = "";
                String valid_date = "";
                String billNo = "";
                String acct = "";
                String actIdx = "0";
                String msg = "";
                String status = "";
                String reg_date = "";
                String mbNum = "";
                String user_id = "";
                String tran_code = "";
                String old_jgm = ""; 
                String reg_jgm = "";
                double fftmoney = 0.00;
                double money = 0.00;

                boolean flag = false;
                int result = 0;
                int connect = 0;
                int i,j,count,k;
                // Page size for getUserInfo, read from the project config. It must be a positive
                // integer because it is used as a divisor for the page count.
                int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ListNumber").trim());
                
                HashMap hm_charge = new HashMap();

                CustomRow crUser = null;
                CustomRow crAcct = null;

                List userInfoList;
                List userAcctList;

                BankUpMsg bank_up = null;
                BankDownMsg bank_down = null;

                ConnectToBank connectBank = null;
                // Due users are selected against today's date as a yyyy-MM-dd string.
                today = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
        
                LogUtil.log("121212121212");

                // Walks the jgm values one at a time. Each getNextJgm call receives whatever is
                // left in sJgm, and the user loop overwrites sJgm with the jgm column of the last
                // user it processed.
                while(true)
                {
                	old_jgm=sJgm; 
                	
                    sJgm = chargeNewDb.getNextJgm(old_jgm);
                    // An empty string means there is no further jgm. This is the normal way out of
                    // the loop and the only place batchflag is decremented on success.
                    if(sJgm.equals("")) {
                        LogUtil.log("capcapcapcapcp");
                        batchflag--;
                        break;
                    }

                    LogUtil.log("UJGM["+Ujgm+"]sJgm["+sJgm+"]oJgm["+old_jgm+"]");  

                    count = db.getUserInfoCT(today,sJgm);
                    LogUtil.log("count===["+count+"]"+"count/listnum===["+((count/listnum)+1)+"]");

                    user_id = "";
                    // Runs count/listnum + 1 pages, so count 250 with listnum 100 gives 3 pages,
                    // and count 200 also gives 3, the last one possibly empty. user_id carries the
                    // last user seen into the next getUserInfo call as the paging key, and is
                    // reset per jgm.
                    for ( k = 0; k < (count/listnum) + 1; k++) {
                    	                   	
                        userInfoList = db.getUserInfo(today, listnum, user_id, sJgm);

                        for (i = 0; i < userInfoList.size(); i++) {
                            try {    	
                                // Each user's work is committed in explicit steps; the catch for
                                // this try rolls back only what has not yet been committed.
                                db.setAutoCommit(false);
                                crUser = (CustomRow) userInfoList.get(i);
                                userId = crUser.getColValue("user_id").toString();
                                String DiscountMonth = db.getDiscountMonth(userId);
                                sJgm = crUser.getColValue("jgm").toString();

                                user_id = userId;
                                g.CheckUserInfoDac(userId);

                                // These variables live outside the loops and are read by the
                                // outcome branches below, so they are cleared for every user.
                                valid_date = "";
                                money = 0.00;
                                result = 0;
                                flag = false;
                                connect = 0;
                                billNo = "";
                                acct = "";
                                actIdx = "0";
                                msg = "";

                                status = crUser.getColValue("status").toString();
                                reg_date = crUser.getColValue("reg_date").toString();
                                reg_jgm = crUser.getColValue("reg_jgm").toString();
                                mbNum = crUser.getColValue("mb_num").toString();

                                // Character 10 of status drives the flow: '1' skips the user
                                // entirely, '0' charges the bank, '2' only finishes the date
                                // update, and any other value is just reset to '0'. status needs
                                // at least 11 characters, otherwise charAt throws and the user is
                                // handled by the catch.
                                if (status.charAt(10) != '1') {

                                    // AllInOne returns the transaction code and the amounts under
                                    // the keys tran_code, money and fftmoney. A missing key fails
                                    // on toString, and a non-numeric amount fails in parseDouble;
                                    // either one lands in the catch.
                                    hm_charge = db.AllInOne(userId, status, reg_date, today, sJgm,DiscountMonth);
                                    tran_code = hm_charge.get("tran_code").toString().trim();
                                    money = Double.parseDouble(hm_charge.get("money").toString().trim());
                                    fftmoney = Double.parseDouble(hm_charge.get("fftmoney").toString().trim());

                                    if (status.charAt(10) == '0') {

                                    	 
                                    	
                                        // Amounts of half a cent or less count as nothing to
                                        // charge; they go straight to result 0 without contacting
                                        // the bank.
                                        if (money > 0.005) {                                      
                                        	
                                            userAcctList = db.getUserAccountInfo(userId);

                                            if ((userAcctList == null) || (userAcctList.isEmpty())) {

                                                // A user with no own accounts falls back to the
                                                // accounts of the number returned by getFSNum if
                                                // status has '1' at index 8; other such users are
                                                // skipped with a log line.
                                                if (!status.substring(8,9).equals("1"))
                                                {
                                                    {
                                                   	    LogUtil.log("没有找到" + crUser.getColValue("user_id").toString() + "对应的设置账户", "auto");                                                  
                                                        continue;
                                                    }

                                                }
                                                else
                                                {
                                                     userAcctList = db.getUserAccountInfo(db.getFSNum(userId)); 
                                                }
                                            }

                                            // Checked again because the fallback lookup can also
                                            // come back empty.
                                            if ((userAcctList == null) || (userAcctList.isEmpty())) {
                                                LogUtil.log("没有找到" + userId + "对应的设置账户", "auto");
                                                continue;
                                            }

                                            result = 0;
                                            // Tries each account in order until one succeeds or
                                            // the link times out. A refusal or a failed connection
                                            // moves on to the next account, and result keeps the
                                            // outcome of the last attempt.
                                            for (j = 0; j < userAcctList.size(); j++) {
                                                // Before a retry, the transaction and charge records
                                                // of the previous bill number are deleted and
                                                // committed. On the first account billNo is empty
                                                // and result is 0, so nothing is deleted.
                                                if ((result == -1) || (!billNo.equals(""))){
                                                    db.deleteTransInfo(billNo);
                                                    db.deleteChargeRec(billNo);
                                                    
                                                    db.commit();
                                                }
                                            	

                                                crAcct = (CustomRow) userAcctList.get(j);

                                                // Each attempt gets a fresh bill number, committed
                                                // at once so later rollbacks cannot undo it.
                                                billNo = g.getBillInfoID();
                                                db.commit();

                                                bank_up = new BankUpMsg();
                                                bank_down = new BankDownMsg();
                                                connectBank = new ConnectToBank();

                                                acct = crAcct.getColValue("ACCOUNT").toString();
                                                actIdx = crAcct.getColValue("ACCT_IDX").toString();
                                                bank_up.setString("_jym",String.valueOf(880600));
                                                bank_up.setString("PayAcct",acct); 
                                                bank_up.setString("PayAcctName",
                                                        SystemUtilEncoding.getGBK(
                                                                crAcct.getColValue("ACCT_NAME").toString()));
                                                bank_up.setString("IdType",
                                                        crUser.getColValue("idcard_type").toString());
                                                bank_up.setString("IdNumber",
                                                        crUser.getColValue("idcard_num").toString());
                                                // The amount is sent in Double's string form, so
                                                // 12.5 goes out as 12.5 and 10 goes out as 10.0.
                                                bank_up.setString("SrvCharges", String.valueOf(money));
                                                bank_up.setString("BillNo", billNo);
                                                bank_up.setString("MobileNo", crUser.getColValue("mb_num").toString());

                                                bank_up.setString("RegJgm",reg_jgm);

                                                bank_up.setString("rate","0.5");

                                                msg = "";
                                                // The transaction row with status 0 and the status
                                                // change to '1' are committed before the bank call,
                                                // so both stay whatever the call returns. While
                                                // index 10 stays '1', the status check skips this
                                                // user on later passes.
                                                db.insertTransInfo(crUser, acct, money, Integer.parseInt(actIdx), billNo, msg, today, 0, reg_jgm,fftmoney);

                                                g.updateUserStatus(10, "1", userId);
                                                db.commit();


                                                // Judging by the branches below, 0 means a reply
                                                // arrived, 2 or 3 a timeout, 1 a failed connection,
                                                // and any other value a processing error.
                                                connect = connectBank.SendToBank(bank_up, bank_down);
                                                if (connect == 0) {
                                                    // RespCode "0" is success and ends the account loop;
                                                    // any other code goes on to the next account.
                                                    if (bank_down.getString("RespCode").equals("0")) {
                                                        msg = bank_down.getString("RespMsg");
                                                        result = 0;
                                                        
                                                        break;
                                                    } else {
                                                        msg = bank_down.getString("RespMsg");
                                                        LogUtil.log("中心账务处理失败[" + msg + "]", "auto");
                                                        result = -1;
                                                    }
                                                } else if ((connect == 2) || (connect == 3)) {
                                                    LogUtil.log("中心连接超时", "auto");
                                                    // After a timeout the outcome is unknown, so no
                                                    // other account is tried. The user is recorded with
                                                    // insertToChargeUse and the loop stops with result
                                                    // 9.
                                                    result = 9;

                                                    db.insertToChargeUse(userId, today, mbNum, money, reg_jgm,sJgm, msg);
                                                    break;
                                                } else if (connect == 1) {
                                                    // Only uncommitted work is rolled back here; the
                                                    // bill number, the transaction row and the '1'
                                                    // status were already committed.
                                                    db.rollback();
                                                    msg = "中心连接失败";
                                                    LogUtil.log(msg, "auto"); 
                                                    result = -1;
                                                } else {
                                                    db.rollback();
                                                    msg = "中心处理错误";
                                                    LogUtil.log(msg, "auto"); 
                                                    result = -1;
                                                }
                                            }
                                        } else {
                                            msg = "交易成功";
                                            result = 0;
                                        }
                                    } else if (status.charAt(10) == '2') {
                                        result = 1;
                                    } else {
                                        result = 2;
                                    }

                                    // result 0 means the bank accepted the charge or nothing was
                                    // owed.
                                    if (result == 0) {
                                        // If the validity date cannot be updated, status index 10
                                        // is set to '2' and committed below. A later run then
                                        // takes the result 1 path and repeats only the date
                                        // update.
                                        flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(),tran_code, reg_date, today, status, reg_jgm);
                                        if (!flag) {
                                            db.rollback();
                                            g.updateUserStatus(10, "2", userId);
                                        } else {
                                            // A successful charge removes the user from the black
                                            // and use lists.
                                            db.deleteChargeBlack(userId);
                                            db.deleteChargeUse(userId);
                                            db.commit();

                                            msg = "银行业务系统扣费成功";
                                            db.updateMinDate(userId, mbNum,tran_code);

                                            valid_date = db.getValidDate(userId);
                                            // Only a real charge has a bill, whose transaction and
                                            // charge records are then marked 1 with the new valid
                                            // date.
                                            if (money > 0.005) {
                                                db.updateTransInfo(billNo, 1, 1);

                                                db.updateChargeRec(billNo, valid_date, 1, msg);
                                            }
                                            // Setting index 10 back to '0' lets the user be
                                            // charged again on a later due date.
                                            g.updateUserStatus(10, "0", userId);
                                        }
                                    } else if (result == 1) {
                                        // Retry path for users left at '2'. The date update is
                                        // repeated, and for a positive amount the bill is found
                                        // with getLastBillNo, since no bank call is made in this
                                        // run. On failure the user is skipped and keeps status
                                        // '2'.
                                        flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(),tran_code, reg_date, today, status, reg_jgm);
                                        if (!flag) {
                                            db.rollback();
                                            continue;
                                        } else {
                                            db.deleteChargeBlack(userId);
                                            db.deleteChargeUse(userId);

                                            msg = "银行业务系统扣费成功";
                                            db.updateMinDate(userId, mbNum,tran_code);

                                            valid_date = db.getValidDate(userId);
                                            if (money > 0.005) {
                                                billNo = db.getLastBillNo(userId);
                                                db.updateTransInfo(billNo, 1, 1);

                                                db.updateChargeRec(billNo, valid_date, 1, msg);
                                            }

                                            g.updateUserStatus(10, "0", userId);
                                        }
                                    } else if (result == 2) {
                                        // Status values other than '0', '1' and '2' are reset to
                                        // '0' without charging.
                                        g.updateUserStatus(10, "0", userId);
                                    } else if (result == 9) {
                                        // Timed-out charges keep status index 10 at '1' and have
                                        // their records marked 9, so later passes skip them while
                                        // that status stays.
                                        msg = "银行业务系统扣费超时";
                                        db.updateTransInfo(billNo, 9);

                                        db.updateChargeRec(billNo, valid_date, 9, msg);
                                    } else {
                                        // Failure path (result -1): the last attempt's transaction
                                        // row is deleted, its charge record is marked 0 with the
                                        // reason, and the user is reset to '0'.
                                        db.rollback();

                                        // Connection problems put the user on the use list.
                                        if ((connect == 1) || (connect == 2) || (connect == 3)) {
                                            db.insertToChargeUse(userId, today, mbNum,money, reg_jgm, sJgm,msg);
                                        }

                                        msg = "扣款失败,用户[" + crUser.getColValue("user_id").toString() + "]," + msg;

                                        // When the bank did reply, RespCode "1" puts the user on
                                        // the black list and takes them off the use list, and "3"
                                        // puts them on the use list; any other code changes
                                        // neither list.
                                        if (connect == 0) {
                                            if (bank_down.getString("RespCode").equals("1")) {
                                                db.insertToChargeBlack(userId, today,mbNum, money, reg_jgm, sJgm,msg);
                                                db.deleteChargeUse(userId);
                                            } else if (bank_down.getString("RespCode").equals("3")) {
                                                db.insertToChargeUse(userId, today,mbNum, money, reg_jgm, sJgm,msg);
                                            }
                                        }
                                        db.deleteTransInfo(billNo);
                                        db.updateChargeRec(billNo, today, 0, msg);

                                        g.updateUserStatus(10, "0", userId);
                                    }

                                    // Commits whichever outcome branch ran. The result 1 failure
                                    // path never reaches this point, because it continues after
                                    // its own rollback.
                                    db.commit();
                                }
                            } catch (Exception ex) {
                                // An exception for one user is logged with the current bill number
                                // and rolled back, and the loop moves on to the next user. Work
                                // already committed, such as the '1' status written before a bank
                                // call, stays.
                                LogUtil.log("处理失败[" + ex.getMessage() + "]BillNo[" + billNo + "]", "auto");
                                db.rollback();
                            }
                        }
                    }
                }
                }
        } catch (Exception ex) {
             // Releases this run's slot so a failed run does not count against maxThread.
             batchflag--;
             LogUtil.log("收取服务费处理失败[" + ex.getMessage() + "]线程数[" + (batchflag+1) + "]", "auto");
        } finally {
            // The connection is returned on every path, including when the limit was reached.
            db.returnConnection();
        }
    	LogUtil.log("UJGM["+Ujgm+"]");
        LogUtil.log("本次收取服务费操作完成......线程数[" + (batchflag+1) + "]", "auto");

    }

    /**
     * Builds the task, loads the system config and runs a single pass.
     */
    public static void main(String[] args) {
        autoChargenNew au = new autoChargenNew();
        SystemConfigUtil.LoadSystemConfig();
        try {
            au.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
