/*
 * Collects the database checks and updates used while a mobile-banking transaction request is
 * processed. These cover loading a user by mobile number or id, testing single characters of the
 * user's status string, counting wrong payment-password attempts, enforcing per-transaction and
 * daily amount limits, spotting a repeated request within a configured number of hours, writing
 * ftrans_info rows, turning a bank reply code into a stored transaction status, updating
 * bill-platform rows and computing fees. All queries and updates go through the connection handed
 * to the constructor, which the helper objects g and GMT also receive. Most checks return quietly
 * on success and throw MBException with a numeric category and a message code on failure. Several
 * methods commit on their own before throwing, so the rows they wrote survive the error.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bill.BillDownMsg;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.util.DateUtil;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stkPubFunc extends BaseDatabase {
	
	/**
	 * Orders maps newest first by their "date" entry: dashes are removed, then date2 is compared
	 * with date1, the reverse of natural order. For equal-width digit strings a larger yyyyMMdd
	 * value therefore sorts first. A map with no "date" entry makes toString throw
	 * NullPointerException.
	 */
	static class MapComparator implements Comparator<Map<String,String>>{
 
        public int compare(Map<String,String> o1,Map<String,String> o2){  
        	// Removing the dashes lets yyyy-MM-dd and yyyyMMdd values compare as the same digit
        	// strings.
        	String  date1= o1.get("date").toString().replaceAll("-", "");
        	String  date2= o2.get("date").toString().replaceAll("-", "");
            if(date2 !=null){
                return date2.compareTo(date1);
            }   
            return 0;
         }
    }
	/**
	 * The connection is kept by BaseDatabase and returned by getConnection() for every query,
	 * update and commit below.
	 */
	public stkPubFunc(Connection conn) {
		super(conn);
	}

	/**
	 * Field initializers run after super(conn) returns, so getConnection() already yields the
	 * constructor's connection here and g shares it. g supplies system parameters, cache
	 * refreshes, text notes and new bill numbers.
	 */
	Global g = new Global(getConnection());
    /**
     * GMT gets the same connection; only checkVersion uses it, to send update messages.
     */
    GlobalMT GMT = new GlobalMT(getConnection());
    


    /**
     * 查询单条记录
     * @param sql
     * @return
     * @throws Exception
     */

    public CustomRow getSingleRow(String sql) throws Exception{
        CustomRow cr = null;
        // The row from executeQueryByPK is returned as is; callers in this class treat a null
        // result as no matching row.
        cr = this.executeQueryByPK(sql, this.getConnection());
        return cr;
    }

    /**
     * 查询多条记录，将所有结果放入list 返回
     * @param sql
     * @return
     * @throws Exception
     */
    public List getMultiRow(String sql) throws Exception{
        List list = null;
        // The list from executeQueryByList is returned unchanged.
        list = this.executeQueryByList(sql, this.getConnection());
        return list;
    }

    /**
     * 通过手机号码 获取客户信息
     *
     * @param mb_num
     * @return
     * @throws Exception
     */
    public CustomRow getUserInfo(String mb_num) throws Exception, MBException{
        // Only rows whose status starts with '0' count as a usable user, and mb_num passes through
        // escapeSql before being quoted. No match throws 1001 with the mobile number as detail, so
        // callers never receive null.
        String sql = "select * from fuser_info where mb_num='" + escapeSql(mb_num) + "' and substr(status,1,1) = " + " '0'";
        CustomRow cr = null;
        cr = this.getSingleRow(sql);
        if(cr == null){
            throw new MBException(1, "1001", mb_num, this.getConnection());
        }
        return cr;
    }

    /**
     * 通过用户ＩＤ 获取客户信息
     *
     * @param user_id
     * @return
     * @throws Exception
     */
    public CustomRow getUserInfo1(String user_id) throws Exception, MBException{
        // Unlike getUserInfo there is no status filter, so a user whose status does not start with
        // '0' is still returned. No row throws 1078 with an empty detail.
        String sql = "select * from fuser_info where user_id='" + user_id + "'";
        CustomRow cr = null;
        cr = this.getSingleRow(sql);
        if(cr == null){
            throw new MBException(1,
                                  "1078", "", this.getConnection());
        }
        return cr;
    }

    /**
     * 通过用户ＩＤ 获取渠道用户信息
     *
     * @param user_id
     * @return
     * @throws Exception
     */
    public CustomRow getUserInfoBc(String user_id) throws Exception, MBException{
        // Same lookup against fuser_info_bc; here the 1078 error carries the user id as detail.
        String sql = "select * from fuser_info_bc where user_id='" + user_id + "'";
        CustomRow cr = null;
        cr = this.getSingleRow(sql);
        if(cr == null){
            throw new MBException(1,
                                  "1078", user_id, this.getConnection());
        }
        return cr;
    }

    /**
     * 检查客户是否冻结或挂失
     *
     * @param status
     * @throws MBException
     */
    public void checkstatus(String status) throws MBException{
        // Reads index 1 of status, so the string needs at least two characters or charAt throws
        // StringIndexOutOfBoundsException. For example "01..." throws 1002, "02..." throws 1003,
        // and any other second character passes.
        if(status.charAt(1) == '1'){
            throw new MBException(1, "1002", "", this.getConnection());
        }
        if(status.charAt(1) == '2'){
            throw new MBException(1, "1003", "", this.getConnection());
        }
    }

    /**
     * 检查指定功能客户是否冻结或挂失
     *
     * @param status
     * @throws MBException
     */
    public void checkstatus2(String status) throws MBException{
        // Needs at least seven characters. The tests run in order and the first failing one
        // decides the code: second character '1' or '2' gives 1002 or 1003, third character '0'
        // gives 1012, seventh character '1' gives 1013.
        if(status.charAt(1) == '1'){
            throw new MBException(1, "1002", "", this.getConnection());
        }
        if(status.charAt(1) == '2'){
            throw new MBException(1, "1003", "", this.getConnection());
        }
        if(status.charAt(2) == '0'){
            throw new MBException(1, "1012", "", this.getConnection());
        }
        if(status.charAt(6) == '1'){
            throw new MBException(1, "1013", "", this.getConnection());
        }
    }

    /**
     * 检查营销人员状态
     *
     * @param status
     * @throws MBException
     */
    public void checkstatus3(String status) throws MBException{
        // Same positions and order as checkstatus2, but the failures use codes 1021 to 1024.
        if(status.charAt(1) == '1'){
            throw new MBException(1,
                                  "1021", "", this.getConnection());
        }
        if(status.charAt(1) == '2'){
            throw new MBException(1,
                                  "1022", "", this.getConnection());
        }
        if(status.charAt(2) == '0'){
            throw new MBException(1,
                                  "1023", "", this.getConnection());
        }
        if(status.charAt(6) == '1'){
            throw new MBException(1,
                                  "1024", "", this.getConnection());
        }
    }

    /**
     * 检查商户编号与数据库是否一致
     *
     * @param mbs_num
     * @param DBmbs_num
     * @throws MBException
     */
    public void checkMbs_num(String mbs_num, String DBmbs_num) throws MBException{
        // Exact, case-sensitive String.equals; a null mbs_num throws NullPointerException rather
        // than MBException.
        if(!mbs_num.equals(DBmbs_num)){
            throw new MBException(1, "1020", mbs_num, this.getConnection());
        }
    }

    /**
     * 改变字符串的指定字符
     *
     * @param str
     */
    public String setCharOfString(String str, int index, char ch){
        // Returns a new string and leaves str untouched. index must lie in 0..length-1; for
        // example ("0000", 1, '1') gives "0100".
        StringBuffer strbuf = new StringBuffer(str);
        strbuf.setCharAt(index, ch);
        return strbuf.toString();
    }

    /**
     * 检查交易校验密码
     *
     * @param _jym
     * @param JYM
     * @throws MBException
     */
    public void checkJYM(String _jym, String JYM) throws MBException{
        // Plain equality of the supplied and stored values; the supplied value becomes the
        // exception detail.
        if(!_jym.equals(JYM)){
            throw new MBException(1,
                                  "1032", _jym, this.getConnection());
        }
    }

    /**
     * 获取用户账户
     *
     * @param user_id
     * @return
     */
    public List getUserAccount(String user_id) throws Exception, MBException{
        // The placeholder name is converted with toISO so it is compared in the same encoding the
        // other methods write with. Accounts with that name are left out and the rest are sorted
        // by acct_idx. Only a null result throws 1007, so a non-null empty list reaches the
        // caller.
        String sql = "select * from facct_reg where  user_id = '" + user_id
                     + "' and acct_name!='" + SystemUtilEncoding.toISO("未设置")
                     + "' order by acct_idx";
        List list = this.executeQueryByList(sql, this.getConnection());
        if(list == null){
            throw new MBException(1,
                                  "1007", "", this.getConnection());

        }
        return list;
    }

    /**
     * 取当前支付密码输入错误次数
     *
     * @param user_id
     * @return
     */
    public int getMMWrgCnt(String user_id) throws Exception{

        // Counts only status 1 rows, which are the rows insertPayPwdWT writes; clearPayPwdWT
        // brings the count back to zero. COUNT(*) without GROUP BY always yields one row, so cr is
        // not null here.
        String sql = "SELECT COUNT(*) as a FROM fpwd_wrg_rec WHERE user_id='" + user_id + "' and status = 1";
        CustomRow cr = getSingleRow(sql);
        int cnt = Integer.parseInt(cr.getColValue("a").toString());
        return cnt;
    }

    /**
     * 纪录支付密码错误
     *
     * @param userId
     * @param mb_num
     * @throws Exception
     * @throws MBException
     */
    public void insertPayPwdWT(String userId, String mb_num) throws Exception,
            MBException{
        String pk1 = "";
        pk1 = UuidGenerator.generate();
        // Positional insert, so the values must follow the table's column order: a fresh UUID key,
        // user id, mobile number, the literal 2, today's date, the current time and status 1. Each
        // call therefore raises getMMWrgCnt by one.
        String sql = "insert into FPWD_WRG_REC values ('" + pk1 + "','" + userId +
                     "','" + mb_num + "'," + "2" + ",'" +
                     CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),
                                            "yyyy-MM-dd") + "','" +
                     CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),
                                "HH:mm:ss") + "'," + "1" +
                     ")";
        // A false result from executeSql is reported as error 5000 in category 5; the update
        // methods below follow the same pattern.
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result){
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }

    }

    /**
     * 更新客户状态
     *
     * @param user_id
     * @throws Exception
     * @throws MBException
     */
    public void updateUserStatus(String user_id, String status) throws Exception,
            MBException{
        // status is the full status string and replaces the stored one as given; callers can build
        // it with setCharOfString. The cache refresh after it runs only when the update succeeded.
        String sql = "UPDATE fuser_info SET status = '" + status + "' WHERE user_id ='" + user_id + "'";
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result){
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }
        //更新dac缓存
        g.updateUserInfoDac(user_id);
    }

    /**
     * 清除交易密码错误记录
     *
     * @param user_id
     * @throws Exception
     * @throws MBException
     */
    public void clearPayPwdWT(String user_id) throws Exception, MBException{
        // Deletes every record for the user, whatever its status, so getMMWrgCnt returns 0
        // afterwards.
        String sql = "delete from fpwd_wrg_rec where user_id = '" + user_id + "'";
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result){
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }
    }

    /**
     * 交易密码修改
     *
     * @param user_id
     * @throws Exception
     * @throws MBException
     */
    public void changePayPwd(String user_id, String pay_pwd) throws Exception,
            MBException{
        // Stores pay_pwd exactly as passed. checkPayPwd compares this column with
        // Global.getUserPayPwd(input, user_id), so the value written here must already be in that
        // derived form for later checks to pass.
        String sql = "UPDATE fuser_info SET pay_pwd = '" + pay_pwd + "'" +
                     " WHERE user_id = '" + user_id + "'";
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result){
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }
    }

    /**
     * 检查交易功能有效期
     *
     * @param status
     * @param user_id
     * @throws Exception
     * @throws MBException
     */
    public void checkValidDate(String status, String user_id, String func_code) throws Exception,
            MBException{
        
        // The whole check is skipped when the sixth status character is '3', the same case in
        // which getFftFee charges a fee. A status shorter than six characters throws
        // StringIndexOutOfBoundsException.
        if( !"3".equals( status.charAt(5) + "") ){
    	
    	
        String sql = "", valid_date = "";
        CustomRow cr = null;
        String cnname = "";
        // Same yyyy-MM-dd pattern as the compareDate calls below, so both sides are parsed alike.
        String today = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
        // A non-blank func_code is checked against its own ffunc_ctl row, while a blank one falls
        // back to the row with tran_code '9999'. A null func_code throws NullPointerException at
        // trim.
        if(!func_code.trim().equals("")){ //若当前交易类型不为空
            // The function name is looked up first so later errors can include it; an unknown code
            // stops here with 1015.
            sql = "SELECT cnname FROM ffunc_type WHERE tran_code = '" + func_code + "'";
            cr = this.executeQueryByPK(sql, this.getConnection());
            if(cr == null){
                throw new MBException(1,
                                      "1015", func_code,
                                      this.getConnection());
            }
            cnname = SystemUtilEncoding.getGBK(cr.getColValue("cnname").toString());
            // Only a status 1 row counts. Without one, 1016 is thrown with the decoded function
            // name.
            sql = "SELECT valid_date FROM ffunc_ctl WHERE user_id = '" + user_id +
                  "' and tran_code = '" + func_code + "' and status = 1";
            cr = this.executeQueryByPK(sql, this.getConnection());
            if(cr == null){
                throw new MBException(1,
                                      "1016", cnname,
                                      this.getConnection());
            } else{
                // If the user has an FCHARGE_USE row and compareDate(today, END_DATE) is zero or
                // negative, the method returns at once and valid_date is never examined. Otherwise
                // the FCHARGE_USE row has no effect.
                String sqls = "select * from FCHARGE_USE where user_id ='" +
                              user_id + "'";
                CustomRow cr1 = this.executeQueryByPK(sqls, this.getConnection());
                if(cr1 != null){
                    if(CalendarUtil.compareDate(today,
                                                cr1.getColValue("END_DATE").
                                                toString(), "yyyy-MM-dd") <=
                       0){
                        return;
                    }
                }
                // A negative compareDate(valid_date, today) is treated as expired and throws 1018
                // with the function name; a zero result passes.
                valid_date = cr.getColValue("valid_date").toString();
                if(CalendarUtil.compareDate(valid_date, today, "yyyy-MM-dd") <
                   0){
                    throw new MBException(1,
                                          "1018", cnname,
                                          this.getConnection());
                }
            }
        } else{ //若当前交易类型为空
            // The fallback row must exist and hold a non-blank first column, otherwise 1018 is
            // thrown with an empty detail.
            sql = "SELECT valid_date FROM ffunc_ctl WHERE user_id = '" + user_id + "' and tran_code='9999' ";
            cr = this.executeQueryByPK(sql, this.getConnection());
            if(cr == null || cr.getColValue(1).toString().trim().equals("")){
                throw new MBException(1,
                                      "1018", "",
                                      this.getConnection());
            } else{
                String sqls = "select * from FCHARGE_USE where user_id ='" +
                              user_id + "'";
                CustomRow cr1 = this.executeQueryByPK(sqls, this.getConnection());
                if(cr1 != null){
                    if(CalendarUtil.compareDate(today,
                                                cr1.getColValue("END_DATE").
                                                toString(), "yyyy-MM-dd") <=
                       0){
                        return;
                    }
                }
                // getColValue(1) reads the single selected column, valid_date, by position. The
                // expiry rule is the same as in the other branch.
                valid_date = cr.getColValue(1).toString();
                if(CalendarUtil.compareDate(valid_date, today, "yyyy-MM-dd") <
                   0){
                    throw new MBException(1,
                                          "1018", "",
                                          this.getConnection());
                }
            }
        }
       }
    }

    /**
     * 检查交易密码
     *
     * @param userInfo
     * @param pay_pwd
     */
    public void checkPayPwd(CustomRow userInfo, String pay_pwd) throws Exception,
            MBException{
        // All four columns must be present in userInfo, since toString on a missing value throws
        // NullPointerException. The checks run in a fixed order: forced-change flag, attempt
        // limit, then the password itself. A locked user is therefore refused before the password
        // is compared.
        String status = userInfo.getColValue("status").toString();
        String user_pay_pwd = userInfo.getColValue("pay_pwd").toString();
        String user_id = userInfo.getColValue("user_id").toString();
        String mb_num = userInfo.getColValue("mb_num").toString();
        int mmWrgCnt = 0, mmAutoUnLock = 0, usermmWrgCnt = 0;
        String isForceModifyPwd = g.getSysParaByString("ForceModifyPWD");
        /*判断强制修改密码标志*/
        if("1".equals(isForceModifyPwd)){
            // When system parameter ForceModifyPWD is "1", a fourth status character of '0'
            // refuses the payment with 1045 whatever password was given. Any other parameter value
            // skips this test.
            if(status.charAt(3) == '0'){
                /*必须强制修改密码*/
                throw new MBException(1,
                                      "1045", "", this.getConnection());
            }
        }
        /*检查支付密码错误上限和是否自动解锁*/
        mmWrgCnt = g.getSysParaByint("MMWRGCNT");
        mmAutoUnLock = g.getSysParaByint("MMAutoUnLock");
        usermmWrgCnt = getMMWrgCnt(user_id);
        // Both limit tests use >= and differ only in the code: 1046 when MMAutoUnLock is 0, 1047
        // when it is 1. Any other MMAutoUnLock value skips the limit entirely. With MMWRGCNT 3, a
        // user with 3 recorded failures is refused here without the password being compared.
        if(mmAutoUnLock == 0 && usermmWrgCnt >= mmWrgCnt){
            /*不允许自动解锁,且当前用户支付密码错误次数大于等于密码输入限制次数*/
            throw new MBException(1,
                                  "1046", mmWrgCnt + "次", this.getConnection());
        }
        if(mmAutoUnLock == 1 && usermmWrgCnt >= mmWrgCnt){
            /*允许自动解锁，且当前用户支付密码错误次数大于等于密码输入限制次数*/
            throw new MBException(1,
                                  "1047", mmWrgCnt + "次", this.getConnection());
        }
        // The input is transformed with Global.getUserPayPwd together with the user id before it
        // is compared with the stored column. On a mismatch a failure row is written and committed
        // before the throw, so it is already saved when the exception reaches the caller. With 2
        // earlier failures and a limit of 3, the message reports 3 of 3, and the next attempt is
        // refused at the limit test.
        if(!Global.getUserPayPwd(pay_pwd, user_id).equals(user_pay_pwd)){
            /*支付密码验证错误，纪录错误并返回原因*/
            insertPayPwdWT(userInfo.getColValue("user_id").toString(), mb_num);
            this.commit();
            throw new MBException(1,
                                  "1048", "您已输入错误" +
                                  (usermmWrgCnt + 1) + "次,上限" +
                                  mmWrgCnt + "次!", this.getConnection()
                                  );
        }
        /*清空支付密码错误次数*/
        clearPayPwdWT(user_id);
        // A correct password deletes all recorded failures and commits, so the count restarts from
        // zero.
        this.commit();
    }

    /**
     * 检查当日累计交易金额
     *
     * @param day_limit
     * @param user_id
     * @param tran_type
     * @param tran_amt
     */
    public void checkDayAmt(double day_limit, String user_id, String tran_type,
                            double tran_amt) throws Exception, MBException{
        String sql;
        double amount = 0, amount_sum = 0;
        //不同机构对应不同的每日累计交易金额
        String sSql = "select reg_jgm from fuser_info where user_id='" + user_id + "'";
        // reg_jgm is needed for the department limit. A missing user row makes getColValue fail
        // with NullPointerException rather than MBException.
        CustomRow crUserInfo = this.executeQueryByPK(sSql, this.getConnection());
        String   sJgm = crUserInfo.getColValue("reg_jgm").toString();
        // Today's total for this code is read without a tran_flag condition, so whichever
        // ftran_sum row executeQueryByPK returns is used, whatever its flag.
        sql = "select * from ftran_sum where user_id = '" + user_id +
              "' and tran_code = '" + tran_type + "'  and  tran_date = '" +
              CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),
                                     "yyyy-MM-dd") + "'";
        CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
        // Without a row for today, the running total is just this amount. For example, day_limit
        // 5000 with 4800 stored and tran_amt 300 gives 5100, which exceeds 5000 and throws 1036. A
        // total exactly equal to the limit passes.
        if(cr != null){
            amount = Double.parseDouble(cr.getColValue("amount").toString());
            amount_sum = tran_amt + amount;
        } else{
            amount_sum = tran_amt;
        }
        if(amount_sum > day_limit){
            throw new MBException(1,
                                  "1036", "", this.getConnection());
        }
        //按客户签约机构的每日累计交易限额判断
        double bank_limit = Double.parseDouble(g.getSysParaDeptByString("TranDayLimit", sJgm));
        if(amount_sum > bank_limit){
            throw new MBException(1, "1037", "",
                                  this.getConnection());
        }
    }

    /**
     * 检查客户交易功能权限，根据交易金额确定是否接受交易
     *
     * @param user_id
     * @param tran_code
     * @throws Exception
     * @throws MBException
     */
    public void checkCtlIsOpen(String user_id, String tran_code, double tran_amt) throws Exception,
            MBException{
        // Only an active row grants the function, and tran_limit and day_limit are read from that
        // same row.
        String sql = "select * from ffunc_ctl where user_id = '" + user_id +
                     "' and tran_code = '" + tran_code + "' and status = 1 ";
        CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
        if(cr == null){
            // This lookup only fills the 1016 message. If ffunc_type also lacks the code, crName
            // is null and a NullPointerException is thrown instead of the MBException.
            String sSqlTranName = "select cnname from ffunc_type where tran_code = '" + tran_code + "'";
            CustomRow crName = this.executeQueryByPK(sSqlTranName, this.getConnection());
            throw new MBException(1,
                                  "1016", SystemUtilEncoding.getGBK(crName.getColValue("cnname").toString()),
                                  this.getConnection());

        }
        // A negative tran_amt skips every amount rule, so passing a negative value checks only the
        // permission. Amounts below 0.005, zero included, throw 1034: 0.004 fails while 0.01
        // passes. After that come the single-transaction limit (1035) and then the daily totals,
        // in that order.
        if(tran_amt >= 0){
            if(tran_amt < 0.005){
                throw new MBException(1,
                                      "1034", "", this.getConnection());
            }
            if(tran_amt > Double.parseDouble(cr.getColValue("tran_limit").
                                             toString())){
                throw new MBException(1,
                                      "1035", "", this.getConnection());
            }
            checkDayAmt(Double.parseDouble(cr.getColValue("day_limit").toString()),
                        user_id, tran_code, tran_amt);
        }
    }

    /**
     * No active account row throws 1042 for index "1" and 1043 for index "2". For any other index
     * msg stays empty and the exception is built with an empty code. The map holds the raw column
     * values, not decoded with getGBK.
     */
    public HashMap getUserAcct(String acct_idx, String user_id) throws Exception,
            MBException{
        String msg = "";
        String sql = "select * from facct_reg where user_id = '" + user_id + "' and acct_idx = '" + escapeSql(acct_idx) + "' and  status = 1";
        CustomRow cr = this.executeQueryByPK(sql, this.getConnection());

        HashMap hm = new HashMap();
        if(cr == null){
            if(acct_idx.equals("1")){
                msg = "1042";
            } else if(acct_idx.equals("2")){
                msg = "1043";
            }
            throw new MBException(1,
                                  msg, "", this.getConnection());
        }
        hm.put("account", cr.getColValue("account"));
        hm.put("acct_name", cr.getColValue("acct_name"));
        hm.put("acct_jgm", cr.getColValue("acct_jgm"));
        hm.put("acct_type", cr.getColValue("acct_type"));
        return hm;
    }

    /**
     * 更新表 ftran_sum 用户当日累计交易情况
     *
     * @param user_id
     * @param tran_type
     * @param tran_amt
     * @param tran_flag
     * @throws Exception
     * @throws MBException
     */
    public void updateUserTranSum(String user_id, String tran_type,
                                  double tran_amt, int tran_flag) throws Exception,
            MBException{
        // An upsert keyed by user, transaction code, today's date and tran_flag. The first call of
        // the day inserts, and later calls add tran_amt inside SQL; for example 100 and then 50
        // leave amount 150. tran_amt is appended as Java's double text, such as 100.0.
        String pk1;
        boolean result = false;
        pk1 = "";
        String sql = "select * from ftran_sum where user_id = '" + user_id +
                     "' and tran_code = '" + tran_type + "' and tran_date = '" +
                     CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),
                                            "yyyy-MM-dd") + "' and tran_flag = " +
                     tran_flag + " ";
        CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
        if(cr != null){
            sql = "UPDATE ftran_sum SET amount = amount +" + tran_amt +
                  " WHERE  user_id = '" + user_id + "' and tran_code = '" +
                  tran_type + "'" + "and  tran_date = '" +
                  CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),
                        "yyyy-MM-dd") + "' and tran_flag = " + tran_flag + " ";
            result = this.executeSql(sql, this.getConnection());
            if(!result){
                throw new MBException(5,
                                      "5000", "",
                                      this.getConnection());
            }
        } else{
            pk1 = UuidGenerator.generate();
            // Positional insert: key, user id, code, date, amount and flag must follow the table's
            // column order.
            sql = "INSERT INTO ftran_sum VALUES ('" + pk1 + "','" + user_id +
                  "','" + tran_type + "','" +
                  CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),
                                         "yyyy-MM-dd") + "'," + tran_amt + "," +
                  tran_flag + ")";
            result = this.executeSql(sql, this.getConnection());
            if(!result){
                throw new MBException(5,
                                      "5000", "",
                                      this.getConnection());
            }
        }
    }
    /**
     * 检查日期是否合法
     *
     * @param begin_date
     * @param end_date
     * @throws Exception
     */
    public void checkDate(String begin_date, String end_date) throws Exception{
        // Both dates use yyyyMMdd. Equal dates pass, and only a positive compareDate(begin_date,
        // end_date) throws 1081.
        if(CalendarUtil.compareDate(begin_date, end_date, "yyyyMMdd") > 0){
            throw new MBException(1,
                                  "1081", "", this.getConnection());

        }
    }

    /**
     * 检查日期间隔是否超过31天
     *
     * @param begin_date
     * @param end_date
     * @throws Exception
     */
    public void checkDateLong(String begin_date, String end_date) throws Exception{
        // Adds 31 days to begin_date (only the local parameter changes) and compares the result
        // with end_date. A negative result throws 1082, so an end_date exactly 31 days after
        // begin_date still passes.
        begin_date = CalendarUtil.addDate(begin_date, "yyyyMMdd", 31);
        if(CalendarUtil.compareDate(begin_date, end_date, "yyyyMMdd") < 0){
            throw new MBException(1,
                                  "1082", "", this.getConnection());
        }
    }

    /**
     * Writes one ftrans_info row from the map. pk1, bill_no, user_id, mb_num, tran_code, tran_amt,
     * acct_idx, account, acct_name, status and chk_status are required, and a missing one throws
     * NullPointerException. Other keys fall back to the defaults below, and the date and time
     * always come from the clock rather than the map.
     */
    public void insertTransInfo(HashMap hm) throws Exception, MBException{

        String pk1 = hm.get("pk1").toString();
        String bill_no = hm.get("bill_no").toString();
        String tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
        String tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
        String user_id = hm.get("user_id").toString();
        String mb_num = hm.get("mb_num").toString();
        String tran_code = hm.get("tran_code").toString();
        String tran_amt = hm.get("tran_amt").toString();
        String acct_idx = hm.get("acct_idx").toString();
        String account = hm.get("account").toString();
        String acct_name = hm.get("acct_name").toString();
        String status = hm.get("status").toString();
        String cor_billno = "";
        if(hm.get("cor_billno") != null){
            cor_billno = hm.get("cor_billno").toString();
        }
        String cor_userid = "";
        if(hm.get("cor_userid") != null){
            cor_userid = hm.get("cor_userid").toString();
        }
        String cor_idx = "0";
        if(hm.get("cor_idx") != null){
            cor_idx = hm.get("cor_idx").toString();
        }

        String cor_info = "";
        if(hm.get("cor_info") != null){
            cor_info = hm.get("cor_info").toString();
        }

        String cor_name = "";
        if(hm.get("cor_name") != null){
            cor_name = hm.get("cor_name").toString();
        }

        String cor_bank = "";
        if(hm.get("cor_bank") != null){
            cor_bank = hm.get("cor_bank").toString();
        }

        String cor_date = "";
        if(hm.get("cor_date") != null){
            cor_date = hm.get("cor_date").toString();
        }
        // charge and fee default to "0.00", and refund, payflag and cor_idx default to "0". These
        // columns are written unquoted as numbers, and an empty string would leave a gap in the
        // statement.
        String charge = "0.00";
        if(hm.get("charge") != null){
            charge = hm.get("charge").toString();
        }
        String tran_note = "";
        if(hm.get("tran_note") != null){
            tran_note = hm.get("tran_note").toString();
        }
        String chk_status = hm.get("chk_status").toString();

        String refund = "0";
        if(hm.get("refund") != null){
            refund = hm.get("refund").toString();
        }

        String payflag = "0";
        if(hm.get("payflag") != null){
            payflag = hm.get("payflag").toString();
        }
        String fee = "0.00";
        if(hm.get("fee") != null){
            fee = hm.get("fee").toString();
        }

        String memo = "";
        if(hm.get("memo") != null){
            memo = hm.get("memo").toString();
        }
        String memo2 = "";
        if(hm.get("memo2") != null){
            memo2 = hm.get("memo2").toString();
        }
        String memo3 = "";
        if(hm.get("memo3") != null){
            memo3 = hm.get("memo3").toString();
        }
        String jgm = "";
        if(hm.get("jgm") != null){
            jgm = hm.get("jgm").toString();
        }
        String Reserve1 = "";
        if(hm.get("Reserve1") != null){
            Reserve1 = hm.get("Reserve1").toString();
        }
        String Reserve2 = "";
        if(hm.get("Reserve2") != null){
            Reserve2 = hm.get("Reserve2").toString();
        }
        String Reserve3 = "";
        if(hm.get("Reserve3") != null){
            Reserve3 = hm.get("Reserve3").toString();
        }
        // All 32 values are positional and must follow the table's column order. tran_amt,
        // acct_idx, status, cor_idx, charge, chk_status, refund, payflag and fee go in unquoted,
        // so they must hold numeric text. acct_name, cor_name, cor_bank and tran_note pass through
        // escapeSql.
        String sql = "INSERT INTO ftrans_info VALUES('" + pk1 + "','" + bill_no + "','" +
                     tran_date + "','" + tran_time + "','" +
                     user_id + "','" + mb_num + "','" + tran_code + "'," +
                     tran_amt + "," + acct_idx + ",'" + account + "','" +
                     escapeSql(acct_name) + "'," + status + ",'" + cor_billno + "','" +
                     cor_userid + "'," + cor_idx + ",'" + cor_info + "','" +
                     escapeSql(cor_name) + "','" + escapeSql(cor_bank) + "','" + cor_date + "'," +
                     charge + ",'" + escapeSql(tran_note) + "'," + chk_status + "," +
                     refund + "," + payflag + "," + fee + ",'" + memo + "','" +
                     memo2 + "','" + memo3 + "','" + jgm + "','" + Reserve1 +
                     "','" + Reserve2 + "','" + Reserve3 + "')";
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result){
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }
    }


    /**
     * Refuses a request that repeats a recent one. It loads the user's ftrans_info rows for the
     * same code within the last CheckTransTime hours and compares each one, newest first, with the
     * request fields. On the first match it records the attempt with status 5, commits and throws
     * 1041. Codes without a branch in the loop never match, so for them the method just returns.
     */
    public void checkTransInfo(upMsg up) throws Exception, MBException{
        String tran_code = up.getTranCode();
        String mb_num = up.getMobileNumber();
        HashMap hmAcct;
        HashMap hmTransInfo = new HashMap();
        CustomRow userInfo = null;
        CustomRow tranInfo = null;
        String cor_account = "", cor_acctname = "";
        double tran_amt = 0;
        String pay_account = "", cor_bank = "", cor_info = "", tran_note = "";
        String pay_acctidx = "", cor_date = "";
        String account = "";
        boolean isDuplicate = false;
        userInfo = getUserInfo(mb_num);
        String user_id = userInfo.getColValue("user_id").toString();
        String sql = "";
        List listTran = null;
        String[] maxdate;
        String minDate, minYYYYMMDDHHMMSS, maxYYYYMMDDHHMMSS, maxDate, minTime, maxTime, where;
        // CheckTransTime must be a whole number of hours, since Integer.parseInt reads it below.
        String hours = g.getSysParaByString("CheckTransTime");
        maxYYYYMMDDHHMMSS = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss");
        maxdate = maxYYYYMMDDHHMMSS.split(" ");
        maxDate = maxdate[0];
        maxTime = maxdate[1];
        // The window runs from the current time minus the configured hours up to now, and each end
        // is split into a date part and a time part.
        minYYYYMMDDHHMMSS = DateUtil.getDateBySubHours(maxYYYYMMDDHHMMSS, Integer.parseInt(hours), "yyyy-MM-dd HH:mm:ss");
        String[] mindate = minYYYYMMDDHHMMSS.split(" ");
        minDate = mindate[0];
        minTime = mindate[1];
        where = "";
        // A same-day window uses one date with an inclusive time range. A window that crosses
        // midnight has three parts: the start day after minTime, the end day up to maxTime, and
        // any whole days between. For example, 2 hours at 00:30:00 covers the previous day after
        // 22:30:00 or today up to 00:30:00. Plain string comparison works because yyyy-MM-dd and
        // HH:mm:ss are fixed-width and zero-padded.
        if(CalendarUtil.compareDate(maxDate, minDate, "yyyy-MM-dd") == 0){
            where = " and tran_date = '" + maxDate.trim() +
                    "' and (tran_time between '" + minTime.trim() +
                    "' and '" + maxTime.trim() + "')  ";
        } else{
            where = " and ((tran_date = '" + minDate.trim() +
                    "' and tran_time > '" + minTime.trim() + "') or " +
                    "(tran_date = '" + maxDate.trim() +
                    "' and tran_time <= '" + maxTime.trim() + "') or " +
                    "(tran_date > '" + minDate + "' and " +
                    "tran_date < '" + maxDate + "'))  ";
        }
        //查询当前时间n小时前用户交易信息
        sql = "SELECT * FROM ftrans_info where 1=1 " + where +
              " and user_id=?" +
              " and mb_num=?" +
              " and ((" +
              "(tran_code='"+ "3220" +"' or tran_code = '"+ "6130" +"') and (status=0 or status = 4)" +
              ") or " +
              "(" +
              "tran_code!='"+ "3220" +"' and tran_code != '"+ "6130" +"' and (status=0 or status =1 or status=3 or status=9)" +
              "))" +
              " and tran_code = ?" + " order by tran_date desc,tran_time desc";
        // User id, mobile number and code are bound as parameters. For 3220 and 6130 only rows
        // with status 0 or 4 count; for other codes, status 0, 1, 3 or 9.
        listTran = executeQuery(sql, new Object[]{user_id, mb_num, tran_code}, this.getConnection());
        if(listTran == null || listTran.size() == 0){
            return;
        }
        // The request fields are read again on each pass. Once isDuplicate is true, the record
        // block throws before the next row, so at most one repeat is recorded.
        for(int i = 0; i < listTran.size(); i++){
            tranInfo = (CustomRow) listTran.get(i);
            if(tran_code.equals("3410")){
                cor_account = up.getFieldItem(tags.TAG_GATACCOUNT,
                                              "收款方账号").
                              getFieldValue();
                cor_acctname = up.getFieldItem(tags.TAG_GATACTNAME,
                                               "收款方户名").
                               getFieldValue();
                // The amount field is divided by 100 and then compared with the stored tran_amt
                // using ==. For example, a field of "12345" matches a row holding 123.45.
                tran_amt = Double.
                           parseDouble(up.getFieldItem(tags.TAG_TRANAMT,
                                "交易金额").
                                       getFieldValue()) / 100;
                pay_acctidx = up.getFieldItem(tags.TAG_PAYACTIDX,
                                              "关联账户序号").
                              getFieldValue();
                pay_account = up.getFieldItem(tags.TAG_ZFZH,
                                              "关联账户账号").
                              getFieldValue();
                // The stored payee name is decoded with getGBK before comparing; payee account,
                // amount and paying account must also match.
                if(cor_account.equals(tranInfo.getColValue("cor_info")) &&
                   cor_acctname.equals(SystemUtilEncoding.getGBK((tranInfo.getColValue("cor_name").toString()))) &&
                   tran_amt == Double.parseDouble(tranInfo.getColValue("tran_amt").toString()) &&
                   pay_account.equals(tranInfo.getColValue("account"))){
                    isDuplicate = true;
                }
            }
            if(tran_code.equals("6100")){

                cor_bank = up.getFieldItem(tags.TAG_GATBANK, "收款方行名").getFieldValue(); //开户银行
                cor_account = up.getFieldItem(tags.TAG_GATACCOUNT,
                                              "收款方账号").
                              getFieldValue();
                cor_acctname = up.getFieldItem(tags.TAG_GATACTNAME,
                                               "收款方户名").
                               getFieldValue();
                tran_amt = Double.
                           parseDouble(up.getFieldItem(tags.TAG_TRANAMT,
                                "交易金额").
                                       getFieldValue()) / 100;
                pay_account = up.getFieldItem(tags.TAG_ZFZH,
                                              "关联账户账号").
                              getFieldValue();
                pay_acctidx = up.getFieldItem(tags.TAG_PAYACTIDX,
                                              "关联账户序号").
                              getFieldValue();
                // The 6100 branch also compares the payee bank name, again decoded with getGBK.
                if(cor_bank.equals(SystemUtilEncoding.getGBK((tranInfo.getColValue("cor_bank").toString()))) &&
                   cor_account.equals(tranInfo.getColValue("cor_info")) &&
                   cor_acctname.equals(SystemUtilEncoding.getGBK((tranInfo.getColValue("cor_name").toString()))) &&
                   tran_amt == Double.parseDouble(tranInfo.getColValue("tran_amt").toString()) &&
                   pay_account.equals(tranInfo.getColValue("account"))){
                    isDuplicate = true;
                }
            }
            if(tran_code.equals("6110")){
                // 6110 and 6130 compare the bank number field TAG_BANKID instead of a bank name.
                cor_bank = up.getFieldItem(tags.TAG_BANKID, "收款方行号").getFieldValue(); //开户银行
                cor_account = up.getFieldItem(tags.TAG_GATACCOUNT,
                                              "收款方账号").
                              getFieldValue();
                cor_acctname = up.getFieldItem(tags.TAG_GATACTNAME,
                                               "收款方户名").
                               getFieldValue();
                tran_amt = Double.
                           parseDouble(up.getFieldItem(tags.TAG_TRANAMT,
                                "交易金额").
                                       getFieldValue()) / 100;
                pay_account = up.getFieldItem(tags.TAG_ZFZH,
                                              "关联账户账号").
                              getFieldValue();
                pay_acctidx = up.getFieldItem(tags.TAG_PAYACTIDX,
                                              "关联账户序号").
                              getFieldValue();
                if(cor_account.equals(tranInfo.getColValue("cor_info")) &&
                   cor_acctname.equals(SystemUtilEncoding.getGBK((tranInfo.getColValue("cor_name").toString()))) &&
                   tran_amt == Double.parseDouble(tranInfo.getColValue("tran_amt").toString()) &&
                   pay_account.equals(tranInfo.getColValue("account")) &&
                   cor_bank.equals(SystemUtilEncoding.getGBK(tranInfo.getColValue("cor_bank").toString()))){
                    isDuplicate = true;
                }
            }
            if(tran_code.equals("6120")){
                cor_account = up.getFieldItem(tags.TAG_GATACCOUNT,
                                              "收款方账号").
                              getFieldValue();
                cor_acctname = up.getFieldItem(tags.TAG_GATACTNAME,
                                               "收款方户名").
                               getFieldValue();
                tran_amt = Double.
                           parseDouble(up.getFieldItem(tags.TAG_TRANAMT,
                                "交易金额").
                                       getFieldValue()) / 100;

                // 6120 has no bank field and does not set pay_acctidx.
                pay_account = up.getFieldItem(tags.TAG_ZFZH,
                                              "关联账户账号").
                              getFieldValue();
                if(cor_account.equals(tranInfo.getColValue("cor_info")) &&
                   cor_acctname.equals(SystemUtilEncoding.getGBK((tranInfo.getColValue("cor_name").toString()))) &&
                   tran_amt == Double.parseDouble(tranInfo.getColValue("tran_amt").toString()) &&
                   pay_account.equals(tranInfo.getColValue("account"))){
                    isDuplicate = true;
                }
            }
            if(tran_code.equals("6130")){
                cor_bank = up.getFieldItem(tags.TAG_BANKID, "收款方行号").getFieldValue(); //开户银行
                cor_account = up.getFieldItem(tags.TAG_GATACCOUNT,
                                              "收款方账号").
                              getFieldValue();
                cor_acctname = up.getFieldItem(tags.TAG_GATACTNAME,
                                               "收款方户名").
                               getFieldValue();
                tran_amt = Double.
                           parseDouble(up.getFieldItem(tags.TAG_TRANAMT,
                                "交易金额").
                                       getFieldValue()) / 100;

                pay_account = up.getFieldItem(tags.TAG_ZFZH,
                                              "关联账户账号").
                              getFieldValue();
                // Here cor_name and cor_bank are compared with the stored values directly, without
                // getGBK.
                if(cor_account.equals(tranInfo.getColValue("cor_info")) &&
                   cor_acctname.equals(tranInfo.getColValue("cor_name")) &&
                   tran_amt == Double.parseDouble(tranInfo.getColValue("tran_amt").toString()) &&
                   pay_account.equals(tranInfo.getColValue("account")) &&
                   cor_bank.equals(tranInfo.getColValue("cor_bank"))){
                    isDuplicate = true;
                }
            }
            if(tran_code.equals("3220")){
                // 3220 matches on amount, the paying mobile number held in cor_info, and the
                // reason held in tran_note.
                tran_amt = Double.parseDouble(up.getFieldItem(tags.TAG_TRANAMT,
                        "交易金额").
                        getFieldValue()) / 100;
                cor_info = up.getFieldItem(tags.TAG_PAYMPNUM, "付款手机号").
                           getFieldValue();
                tran_note = up.getFieldItem(tags.TAG_REASON, "收款事由").
                            getFieldValue();
                if(tran_amt == Double.parseDouble(tranInfo.getColValue("tran_amt").toString()) &&
                   cor_info.equals(tranInfo.getColValue("cor_info").toString()) &&
                   tran_note.equals(SystemUtilEncoding.getGBK(tranInfo.getColValue("tran_note").toString())
                                    )){
                    isDuplicate = true;
                }

            }
            if(tran_code.equals("5110")){
                // 5110 resolves the account through getUserAcct, which throws 1042 or 1043 when
                // the index has no active account. It then matches on amount, account and
                // cor_date.
                pay_acctidx = up.getFieldItem(tags.TAG_PAYACTIDX,"关联帐户序号").getFieldValue();
                account = getUserAcct(pay_acctidx, user_id).get("account").toString();
                tran_amt = Double.parseDouble(up.getFieldItem(tags.TAG_PRINCIPAL,"贷款本金").getFieldValue()) / 100;
                cor_date = up.getFieldItem(tags.TAG_DUEDATE,"贷款到期日期").getFieldValue();

                if(tran_amt == Double.parseDouble(tranInfo.getColValue("tran_amt").toString()) &&
                   account.equals(tranInfo.getColValue("account").toString()) &&
                   cor_date.equals(tranInfo.getColValue("cor_date").toString())){
                    isDuplicate = true;
                } 
            }
            if(isDuplicate){    //设定小时数内存在相关信息相同的交易，记录本次重复交易
                // pk1 comes from the request, while the bill number is a new one from
                // g.getReckoningID().
                hmTransInfo.put("pk1", up.getPk1());
                hmTransInfo.put("bill_no", g.getReckoningID());
                hmTransInfo.put("user_id", user_id);
                hmTransInfo.put("mb_num", mb_num);
                hmTransInfo.put("tran_code", tran_code);
                if(!(tran_code.equals("3220"))){
                    // pay_acctidx is set only in the 3410, 6100, 6110 and 5110 branches; otherwise
                    // the matched row's acct_idx is used. getUserAcct supplies only acct_name
                    // here. The recorded account is pay_account, which is assigned only for 3410,
                    // 6100, 6110, 6120 and 6130 and stays empty for other codes.
                    if(pay_acctidx.equals("")){
                        pay_acctidx = tranInfo.getColValue("acct_idx").toString();
                    }
                    hmAcct = getUserAcct(pay_acctidx, user_id);
                    hmTransInfo.put("acct_idx", pay_acctidx);
                    hmTransInfo.put("account", pay_account);
                    hmTransInfo.put("acct_name", hmAcct.get("acct_name"));
                }
                if(tran_code.equals("3410") || tran_code.equals("6110") ||
                   tran_code.equals("6100") || tran_code.equals("6120") ||
                   tran_code.equals("6130")){
                    if(tran_code.equals("3220")){
                        hmTransInfo.put("cor_info", cor_info);
                    } else{
                        hmTransInfo.put("cor_info", cor_account);
                    }
                    // The payee name is converted back with toISO, the reverse of the getGBK
                    // decoding used when comparing.
                    hmTransInfo.put("cor_name",
                                    SystemUtilEncoding.toISO(cor_acctname));
                }
                if(tran_code.equals("6110") || tran_code.equals("6100") ||
                        tran_code.equals("6130")){
                         // The remittance purpose field is stored as tran_note, converted with
                         // toISO.
                         hmTransInfo.put("tran_note",
                                         SystemUtilEncoding.
                                         toISO(up.getFieldItem(tags.TAG_RMTPURPOSE).
                                               getFieldValue()));
                     }
                // 6100 stores the converted bank name and 6110 and 6130 store the raw bank number,
                // matching the field each branch compared.
                if(tran_code.equals("6100")){
                    hmTransInfo.put("cor_bank",
                            SystemUtilEncoding.
                            toISO(up.getFieldItem(tags.TAG_GATBANK).
                                  getFieldValue()));
                }                
                if(tran_code.equals("6110") || tran_code.equals("6130")){
                    hmTransInfo.put("cor_bank",up.getFieldItem(tags.TAG_BANKID).getFieldValue());
                }
                // 3220 records account index "1" and that account's number and name.
                if(tran_code.equals("3220")){
                    hmAcct = getUserAcct("1", user_id);
                    hmTransInfo.put("acct_idx", "1");
                    hmTransInfo.put("account", hmAcct.get("account"));
                    hmTransInfo.put("acct_name", hmAcct.get("acct_name"));
                    hmTransInfo.put("tran_note", SystemUtilEncoding.toISO(tran_note));
                    hmTransInfo.put("cor_info", cor_info);
                }
                hmTransInfo.put("jgm", userInfo.getColValue("reg_jgm").toString());
                // tran_amt is the divided amount as double text, e.g. "123.45".
                hmTransInfo.put("tran_amt", tran_amt + "");
                // Status 5 is outside both status filters of the query above, so a recorded repeat
                // cannot itself trigger a later match.
                hmTransInfo.put("status", "5");
                hmTransInfo.put("chk_status", "1");
                insertTransInfo(hmTransInfo);
                // The commit comes before the throw so the recorded attempt persists. The message
                // detail is the hours value followed by "小时内".
                this.commit();
                throw new MBException(1,
                                      "1041", hours + "小时内",
                                      this.getConnection());
            }
        }
    }

    /**
     * For types 2, 3 and 4 the handset version is compared with a configured one: JFEI_VERSION
     * read per jgm for type 2, and the global HZZC_VERSION and TYZR_VERSION for types 3 and 4. A
     * match returns. On a mismatch GMT.sendUpdateMT is asked to push an update: if it fails, 1067,
     * 1068 or 1069 is thrown; if it succeeds, the method waits one second and throws a plain-text
     * message asking the user to run the transaction again.
     */
    public void checkVersion(int type, String mb_num, String sim_version, String mbType, String jgm) throws Exception,
            MBException{
        String sys_version = "";
        switch(type){
        case 2:
            //按机构取版本号
            sys_version = g.getSysParaDeptByString("JFEI_VERSION", jgm).trim();
            // Both versions are logged before comparing.
            LogUtil.log("sys_version==================" + sys_version);
            LogUtil.log("sim_version==================" + sim_version);
            if(!sim_version.equals(sys_version)){ //与系统版本号不符
                if(!GMT.sendUpdateMT(type, mb_num, mbType, 0)){
                    throw new MBException(1,
                                          "1067", "",
                                          this.getConnection());
                }
                Thread.sleep(1000);
                throw new MBException(1, "系统已升级,请重新执行本交易!");
            }
            break;
        case 3:
            sys_version = g.getSysParaByString("HZZC_VERSION").trim();
            if(!sim_version.equals(sys_version)){ //与系统版本号不符
                if(!GMT.sendUpdateMT(type, mb_num, mbType, 0)){
                    throw new MBException(1,
                                          "1068", "",
                                          this.getConnection());
                }
                Thread.sleep(1000);
                throw new MBException(1, "系统已升级,请重新执行本交易!");
            }
            break;
        case 4:
            sys_version = g.getSysParaByString("TYZR_VERSION").trim();
            if(!sim_version.equals(sys_version)){ //与系统版本号不符
                if(!GMT.sendUpdateMT(type, mb_num, mbType, 0)){
                    throw new MBException(1,
                                          "1069", "",
                                          this.getConnection());
                }
                Thread.sleep(1000);
                throw new MBException(1, "系统已升级,请重新执行本交易!");
            }
            break;

        // Type 8 does no comparison: it always sends the update and then throws, so it needs no
        // break.
        case 8:
            if(!GMT.sendUpdateMT(type, mb_num, mbType, 0)){
                throw new MBException(1,
                      "1070", "",
                      this.getConnection());
                }
                Thread.sleep(1000);
                throw new MBException(1, "系统已升级,请重新执行本交易!");
            
        // Any other type throws 1071.
        default:
            throw new MBException(1, "1071", "", this.getConnection());
        }
    }

    /**
     * Removes all fuser_cnt rows for the user.
     */
    public void deleteUserCount(String user_id) throws Exception, MBException{
        String sql = "delete from fuser_cnt where user_id = '" + user_id + "'";
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result){
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }
    }

    public void updateTranStatus(String bill_no, String status) throws
            Exception, MBException{

        // status is written unquoted, so it must be numeric text. Every row with this bill_no is
        // changed.
        String sql = "update ftrans_info set status = " + status +
                     " where bill_no = '" + bill_no + "'";
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result){
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }
    }

    /**
     * 更新交易结果和对帐文件状态
     * @param bill_no
     * @param status
     * @param chk_status
     * @throws Exception
     * @throws MBException
     */
    public void updateTranStatus(String bill_no, String status, String chk_status) throws
            Exception, MBException{
        // Also sets chk_status; both values go in unquoted.
        String sql = "update ftrans_info set status = " +  status
                	 + ",chk_status = " + chk_status 
                	 + " where bill_no = '" + bill_no + "'";
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result){
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }
    }

    /**
     * 判断当前日期是否是节假日
     * @throws SQLException
     * @throws MBException
     */

    public void checkFholiday() throws SQLException, MBException {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // date follows the JVM's default time zone, and any fholiday row for today throws 1095.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String rq = formatter.format(new Date());
        String sql = "select * from fholiday where rq='" + rq + "'";
        List list = this.executeQueryByList(sql, this.getConnection());
        if(list.size() > 0){
            throw new MBException(1,
                    "1095", "", this.getConnection());
        }
    }
    
    /**
     * 检查用户DAC信息
     * @param user_id
     * @throws Exception
     * @throws MBException
     */
    public void checkUserInfoDac(String user_id) throws Exception, MBException{
    	// Delegates entirely to Global.CheckUserInfoDac.
    	g.CheckUserInfoDac(user_id);
    }

    /**
     * 获取缴费类型
     * @return
     * @throws Exception
     */
    public List getBillType(String jgm) throws Exception {
        // The subquery maps the given jgm to its groupjgm in fm_jgm, so types are looked up per
        // group; the same mapping recurs in the blacklist, department, bank-off, user-off,
        // function-list and fee queries. With no fm_jgm row the subquery yields NULL and nothing
        // matches. GROUP BY collapses repeated type and name pairs.
        String sql = "select bill_type,bill_name from fbill_type where status = 1 and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') group by bill_type,bill_name";
        return this.executeQueryByList(sql, this.getConnection());
    }
    
    /**
     * 检查客户是否允许交易
     * @param status
     * @throws MBException
     */
    public void checkIsPrivate(String status) throws MBException{
    	// Needs at least nine characters; a ninth character other than '0' throws 1044.
    	if(!"0".equals(status.charAt(8) + "")){
    		throw new MBException(1,
                    "1044", "", this.getConnection());
    	} 
    	
    }
    
    /**
     * 检查客户是否被列入黑名单
     * @param strMobile
     * @param jgm
     * @throws Exception
     */
    public void checkIsProhibitTran(String strMobile, String jgm) throws Exception{
    	
    	// Only level '1' entries within the user's jgm group block the number, with 1006.
    	String sBlackSql = "select * from fblacklist where mb_num='" + strMobile + "' and level='1'  and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
    	CustomRow cr = this.executeQueryByPK(sBlackSql, this.getConnection());
    	if(cr != null){
   			throw new MBException(1,
   					"1006", "", this.getConnection());
    	}
    }
    
	
	/**
	 * 检查功能是否被系统开通
	 * @param funcCode
	 * @throws SQLException
	 * @throws MBException
	 */
	public void checkSysIsOpenFfuncCode(String funcCode) throws SQLException, MBException {
		
		// Only functions with status 1 in ffunc_type pass; otherwise 1108 is thrown.
		String sSql = "select * from ffunc_type where tran_code = '" + funcCode + "' and status = 1 ";
		 CustomRow cr = this.executeQueryByPK(sSql, this.getConnection());
		if(cr == null){
			throw new MBException(
					1, "1108", "",
					this.getConnection());
			
		}
	}
    
    /**
     * 检查功能是否被部门开通
     * @param funcCode
     * @param jgm
     * @throws SQLException
     * @throws MBException
     */
    public void checkJgmIsOpenFfuncCode(String funcCode, String jgm) throws SQLException,
    		MBException {
		
		// Requires an active ffunc_dept_detail row for the jgm group, else 1109.
		String sSql = "select * from ffunc_dept_detail where tran_code = '" + funcCode
						+ "' and status = 1  and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
		CustomRow cr = this.executeQueryByPK(sSql, this.getConnection());
		if(cr == null){
			throw new MBException(
					1, "1109", "",
					this.getConnection());
		}
	}
    
    /**
     * 检查功能是否被银行停用
     * @param funcCode
     * @param jgm
     * @throws Exception
     * @throws MBException
     */
    public void checkIsBankOff(String funcCode, String jgm) throws Exception, MBException{
    	
    	// The name is fetched first, so an unknown code throws 1015 before ffunc_bankoff is read.
    	// Any matching ffunc_bankoff row throws 1038 naming the function.
    	String sCnname = getCnnameByTranCode(funcCode);
    	String sBankOffSql = "select * from ffunc_bankoff where func_code='" + funcCode
    							+ "' and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
    	CustomRow cr = this.executeQueryByPK(sBankOffSql, this.getConnection());
    	if(cr != null){
   			throw new MBException(1,
   					"1038", sCnname, this.getConnection());
    	}
    }
    
    /**
     * 检查用户功能是否被停用
     * @param strUserId
     * @param funcCode
     * @param jgm
     * @throws Exception
     * @throws MBException
     */
    public void checkIsUserOff(String strUserId, String funcCode, String jgm) throws Exception, MBException {
        // Same pattern per user. ffunc_useroff is matched on tran_code, whereas ffunc_bankoff uses
        // func_code. A matching row throws 1039.
        String sCnname = getCnnameByTranCode(funcCode);
        String sUserOffSql = "select * from ffunc_useroff where user_id='" + strUserId	+ "' and tran_code='" + funcCode + "'and "
        		+ " jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
        CustomRow cr = this.executeQueryByPK(sUserOffSql, this.getConnection());
        if (cr != null) {
            throw new MBException(1,
            		"1039", sCnname,
                    this.getConnection());
            
        }
    }
    
	/**
	 * 取得功能中文名称
	 * @param funcCode
	 * @return
	 * @throws SQLException
	 * @throws MBException
	 */
	public String getCnnameByTranCode(String funcCode) throws SQLException,
			MBException {
		
		String sSql = "select cnname from ffunc_type where tran_code = '" + funcCode + "'";
		CustomRow cr = this.executeQueryByPK(sSql, this.getConnection());

		if(cr == null){
			throw new MBException(1,
                    "1015", "", this.getConnection());
		}
		// The stored name is decoded with getGBK before being returned for use in messages.
		return SystemUtilEncoding.getGBK(cr.getColValue("cnname").toString());
	}
	
	public List getBankType() throws Exception {
		// The cast sorts bnktype numerically, so "10" comes after "9" rather than before "2". Only
		// status 1 rows are read, and an empty result throws 1019.
		String sSql = "select * from F_HMHBDZ where status=1 order by cast(bnktype as signed)" ;
        List list = this.executeQueryByList(sSql, this.getConnection());
        if(list == null || list.size() == 0){
        	throw new MBException(1,
                    "1019", "", this.getConnection());
        }
        return list;
    }
	
	public List getAllMBType() throws Exception {
		// Returns every FMB_TYPE row; a null or empty result throws 1096, the same code getMBType
		// uses.
		String sSql = "select * from FMB_TYPE" ;
        List list = this.executeQueryByList(sSql, this.getConnection());
        if(list == null || list.size() == 0){
        	throw new MBException(1,
                    "1096", "", this.getConnection());
        }
        return list;
    }
	
	public List getMBType() throws Exception {
		// Reads the mbType entries of FM_DIC whose flag is '1'.
		String sSql = "select * from FM_DIC where type = 'mbType' and flag = '1'" ;
        List list = this.executeQueryByList(sSql, this.getConnection());
        if(list == null || list.size() == 0){
        	throw new MBException(1,
                    "1096", "", this.getConnection());
        }
        return list;
    }
	
	public List getAllFunc(String stype, String jgm) throws Exception {
		int itype;
		// Only "0" maps to type 1; any other stype maps to 2, so "5" selects type 0 and type 2
		// functions. Type 0 rows come back in both cases. A null stype throws
		// NullPointerException, and an empty result throws 1117.
		if(stype.equals("0")){
			itype = 1;
		}else{
			itype = 2;
		}
        String sql = "Select * From FFUNC_DEPT_DETAIL WHERE status = 1 "
        		+ "  and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')"
        		+ " and (type=0 or type="+itype+") ";
        List list = this.executeQueryByList(sql, this.getConnection());
        if(list == null || list.size() == 0) {
            throw new MBException(1,
                    "1117", "", this.getConnection());
        }
        
        return list;
    }
	
	/**
	 * 验证密码是否过于简单
	 * @param password
	 * @throws MBException
	 */
	public void checkPwdIsSimple(String password) throws MBException {
		// Rejects passwords shorter than six characters, and passwords in which every run of three
		// consecutive digits fits one of the patterns below. A non-digit character makes
		// Integer.parseInt throw NumberFormatException.
		int flag = 0,i;
		int digit1,digit2,digit3,step;
		if(password.length()<6){
    		throw new MBException(1,
    				"2079", "", this.getConnection());
    	}
		// Each window of three digits gets a step of d2-d1, replaced by 10-d2 when d1 is 0. A
		// window passes if d3-d2 equals the step; or if d2 is 0 and d3-10 equals the step; or if a
		// positive step equals 10-d2; or if a non-positive step equals -d2.
		for(i = 0;i<(password.length()-2);i++){
			digit1 = Integer.parseInt(password.substring(i, i+1));
	    	digit2 = Integer.parseInt(password.substring(i+1, i+2));
	    	digit3 = Integer.parseInt(password.substring(i+2, i+3));
	    	step = digit2 - digit1;
	    	if(digit1 == 0){
	    		step = 10-digit2;
	    	}
	    	if(
	    		(digit3 - digit2) == step ||
	    		(digit2 == 0 && (digit3 -10) == step) ||
	    		(step>0 && (10-digit2) == step) ||
	    		(step<=0 && digit2 == -step)
	    	){
	    		// flag stays 1 only while every window passes; the first failing window clears it
	    		// and ends the loop. "123456", "654321" and "111111" are rejected. "890123" is
	    		// rejected too, because (8,9,0), (9,0,1) and (0,1,2) pass through the wrap-around
	    		// rules. "135790" is accepted because (7,9,0) fits none of the patterns.
	    		flag = 1;
	    	}else{
	    		flag = 0;
	    		break;
	    	}
		}
		if(flag==1){
			throw new MBException(1,
    				"2079", "", this.getConnection());
		}
	}
	
    /**
     * 根据银行返回结果更新交易状态
     * @param bill_no
     * @param bank_down
     * @param iToBank
     * @param funcCode 
     * @param oldBillNo 原交易的订单号
     * @throws Exception
     * @throws MBException
     * @throws SQLException
     */
    public void updateTransStatus(String bill_no, BankDownMsg bank_down,int iToBank, String funcCode, String oldBillNo) 
    		throws Exception, MBException, SQLException{
    	
    	
    	// When iToBank is 0, the RespCode field decides the outcome. iToBank 1, 2, 3 and any other
    	// value each end in a commit and an exception, so only a successful reply returns
    	// normally.
    	if(iToBank == 0){
    		// A RespCode other than "0" stores status 8 with chk_status 1, commits, and then
    		// throws 4000 carrying the reply's RespMsg.
    		if(!bank_down.getString("RespCode").equals("0")){  // 失败
        		updateTranStatus(bill_no, "8", "1");
        		
        		this.commit();
        		String respMsg = bank_down.getString("RespMsg","响应信息");
        		throw new MBException(4,
            			"4000", respMsg, this.getConnection());
        	} else {  // 成功
        		// On success, 3410, 6100, 6110, 2210 and 5210 also set chk_status 1, while other
        		// codes change only status. For 3320 and 6200 the earlier transaction oldBillNo is
        		// also marked 1, with chk_status 1 only for 3320.
        		if(!"3410".equals(funcCode) && !"6100".equals(funcCode)
        				&& !"6110".equals(funcCode) && !"2210".equals(funcCode)
        				&& !"5210".equals(funcCode)){
        			updateTranStatus(bill_no, "1");
        		}else{
        			updateTranStatus(bill_no, "1", "1");
        		}
        		//同时更新原交易的状态
        		if("3320".equals(funcCode)){
        			updateTranStatus(oldBillNo, "1", "1");
        		}
        		if("6200".equals(funcCode)){
        			updateTranStatus(oldBillNo, "1");
        		}
        		
        		this.commit();
        	}
    	}else if(iToBank == 1){  // 取消
    		// For 6100 and 6110, iToBank 1 stores status 8 with chk_status 1 and sends the bill
    		// number to every channel number registered under the reply's reg_jgm. Other codes
    		// store only status 8. In both cases 3002 is thrown after the commit.
    		if("6100".equals(funcCode) || "6110".equals(funcCode)){
    			updateTranStatus(bill_no, "8", "1");

            	String reg_jgm = bank_down.getString("reg_jgm","客户签约机构");
            	//取渠道注册号
            	List gyMbNums = getGyMbNumByJgm(reg_jgm);
            	String msg = "";
            	if("6100".equals(funcCode))
            		msg = "有新的委托汇款银行超时等待您处理,账单号:"+bill_no+",请联系银行.";
            	else if("6110".equals(funcCode))
            		msg = "有新的快速汇款银行超时等待您处理,账单号:"+bill_no+",请联系银行.";
            	// Rows missing mb_num or mb_type are skipped, and mb_type must parse as an int.
            	for(int i=0;i<gyMbNums.size();i++){
        			CustomRow cr = (CustomRow)gyMbNums.get(i);
        			if(cr != null && cr.getColValue("mb_num") != null && cr.getColValue("mb_type") != null)
        				g.SendNoteByControl(cr.getColValue("mb_num").toString(),Integer.parseInt(cr.getColValue("mb_type").toString()),msg,2);
        		}
        	}else{
        		updateTranStatus(bill_no, "8");
        	}
        	
    		this.commit();
    		throw new MBException(3,
        			"3002", "", this.getConnection());
    	}else if(iToBank == 2 
    			|| iToBank == 3){
    		// Codes 2 and 3 leave the transaction at status 9. 6110 sets chk_status to 0 and 6100
    		// sets it to 1; both notify as above. 3000 is thrown after the commit.
    		if("6100".equals(funcCode) || "6110".equals(funcCode)){
    			if("6110".equals(funcCode)){
    				updateTranStatus(bill_no, "9", "0");
    			}else{
    				updateTranStatus(bill_no, "9", "1");
    			}
            	String reg_jgm = bank_down.getString("reg_jgm","客户签约机构");
            	//取渠道注册号
            	List gyMbNums = getGyMbNumByJgm(reg_jgm);
            	String msg = "";
            	if("6100".equals(funcCode))
            		msg = "有新的委托汇款银行超时等待您处理,账单号:"+bill_no+",请联系银行.";
            	else if("6110".equals(funcCode))
            		msg = "有新的快速汇款银行超时等待您处理,账单号:"+bill_no+",请联系银行.";
            	for(int i=0;i<gyMbNums.size();i++){
        			CustomRow cr = (CustomRow)gyMbNums.get(i);
        			if(cr != null && cr.getColValue("mb_num") != null && cr.getColValue("mb_type") != null)
        				g.SendNoteByControl(cr.getColValue("mb_num").toString(),Integer.parseInt(cr.getColValue("mb_type").toString()),msg,2);
        		}
        	}else{
        		updateTranStatus(bill_no, "9");
        	}
    		this.commit();
        	throw new MBException(3,
        			"3000", "", this.getConnection());
        	
    	}else{// 系统错误
    		// Any other iToBank stores status 8 (with chk_status 1 for 6100 and 6110) and throws
    		// 9000 after the commit.
    		if(!"6100".equals(funcCode) && !"6110".equals(funcCode)){
    			updateTranStatus(bill_no, "8");
    		}else{
        		updateTranStatus(bill_no, "8", "1");
        	}
    		this.commit();
    		throw new MBException(9,
        			"9000", "", this.getConnection());
    	}
    	
    }
    
    /**
     * 汇款推送单流水状态修改
     * @param bill_no
     * @param bank_down
     * @param iToBank
     * @param funcCode 
     * @param PushDownBillNo 推送单流水号
     * @throws Exception
     * @throws MBException
     * @throws SQLException
     */
    public int  updateTransStatusForPush(String bill_no, BankDownMsg bank_down,int iToBank, String funcCode, String PushDownBillNo) 
    		throws Exception, MBException, SQLException{
    	// Only iToBank 0 and 1 reach the return, so callers receive 1, 2 or 3. The other values
    	// commit and then throw. Through updateBillInfo, the FBILL_PUSH_DOWN row moves to 5 on
    	// success, 6 on failure or cancellation, and 7 otherwise.
    	int flag = 0;	//处理结果标志，1：成功；2：失败；3：取消；4：受理中或系统错误
    	if(iToBank == 0){
    		if(!bank_down.getString("RespCode").equals("0")){  // 失败
        		// Failure and cancellation both store status 8 with chk_status 1, but return
        		// different flags, 2 and 3.
        		updateTranStatus(bill_no, "8", "1");
        		updateBillInfo(6,PushDownBillNo);
        		this.commit();
        		flag = 2;
        	} else {  // 成功
            		updateTranStatus(bill_no, "1", "1");
            		updateBillInfo(5,PushDownBillNo);
            		this.commit();
            		flag = 1;
        	}
    	}else if(iToBank == 1){  // 取消
    		updateTranStatus(bill_no, "8", "1");
        	updateBillInfo(6,PushDownBillNo);
        	this.commit();
        	flag = 3;
    	}else if(iToBank == 2 || iToBank == 3){
    		updateTranStatus(bill_no, "9");
        	updateBillInfo(7,PushDownBillNo);
        	this.commit();
        	flag = 4;
    		throw new MBException(3,
        			"3000", "", this.getConnection());
    	}else{// 系统错误
    		updateTranStatus(bill_no, "9");
        	updateBillInfo(7,PushDownBillNo);
        	
        	this.commit();
        	flag = 4;
    		throw new MBException(9,
        			"9000", "", this.getConnection());
    	}
    	return flag;
    }

    
    /**
     * 检查根据对帐文件对帐结果返回记录数
     * @param iRecNum
     * @param obj
     * @throws MBException
     */
    public void checkBankRecNum(int iRecNum, Object obj) throws MBException {
    	// obj must be a Vector or a ClassCastException follows; its size must equal iRecNum or
    	// 1099 is thrown.
    	Vector vTemp = (Vector) obj;
    	if(vTemp.size() != iRecNum) {
    		throw new MBException(1,
                    "1099", "", this.getConnection());
    	}
    }
    
    /**
     * 查对帐文件对帐结果返回记录数是否为1
     * @param iRecNum
     * @throws MBException
     */
    public void checkBankRecNum(int iRecNum) throws MBException {
    	// Only exactly one record passes; 0 or several throw 1099.
    	if(iRecNum != 1) {
    		throw new MBException(1,
                    "1099", "", this.getConnection());
    	}
    }
    
    /**
     * 取费率
     * @param jgm
     * @param status
     * @param tran_amt
     * @param tran_code
     * @return
     * @throws Exception
     * @throws MBException
     */
    public HashMap getFftFee(String jgm, String status, double tran_amt,
                             String tran_code) throws Exception, MBException {
        // A fee applies only when the sixth status character is '3'. Otherwise the map holds fee
        // "0.0" and fee_flag "0".
        double money = 0;
        String flag = "0";
        String sql = "";
        HashMap hm = new HashMap();
        if(status.charAt(5) == '3') {
            // The fifth status character is inserted unquoted as the target, so it must be a
            // digit; rows with target 2 match whatever that character is. Type 1 rows apply when
            // money_ll < tran_amt <= money_hl, and type 2 rows apply at any amount. There is no
            // ORDER BY, so when several rows match, the one executeQueryByPK returns is used.
            sql = "select * from ftrans_fee_set where tran_code = '" + tran_code +
                  "' and (target = "
                  + status.substring(4, 5) + " or target = 2) and "
                  + "((type = 1 and money_ll <" + tran_amt + " and money_hl >= " + tran_amt
                  + ") or (type = 2 )) and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
            CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
            if (cr == null) {
                throw new MBException(1,
                                      "1101", "", this.getConnection());
            }
            int type = Integer.parseInt(cr.getColValue("type").toString());
            double fee_ll = Double.parseDouble(cr.getColValue("fee_ll").toString());
            flag = cr.getColValue("flag").toString();
            // Type 1 charges tran_amt * discount / 100, clamped to [fee_ll, fee_hl]. With discount
            // 0.1, fee_ll 2 and fee_hl 50, an amount of 10000 gives 10; 500 gives 0.5, raised to
            // 2; 100000 gives 100, cut to 50. Type 2 charges fee_ll flat.
            if(type == 1) {
                double fee_hl = Double.parseDouble(cr.getColValue("fee_hl").toString());
                double discount = Double.parseDouble(cr.getColValue("discount").toString());
                money = (tran_amt * discount)/100;
                money = Math.max(money, fee_ll);
                money = Math.min(money, fee_hl);
            } else {
                money = fee_ll;
            }
        } 
        // fee is the double's text, e.g. "10.0".
        hm.put("fee", money+"");
        hm.put("fee_flag", flag);
        return hm;
    }
    
    public void checkHkLimitTime() throws Exception {
    	
    	// Both times use HH:mm:ss. Only a compareDate result of exactly 1 lets the method return;
    	// any other result throws 1102 with the configured time in the message.
    	String workTime = g.getSysParaByString("hkLimitTime");
        String curTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");
    	
    	if(CalendarUtil.compareDate(workTime, curTime, "HH:mm:ss") != 1){
    		throw new MBException(1,
                    "1102", workTime+"不予受理", this.getConnection());
    	}
    	return;
    }
    /**
     * Runs checkHkLimitTime once on a connection from DBConnection; the outcome shows only as a
     * normal exit or an exception.
     */
    public static void main(String[] args)throws Exception {
    	Connection con=DBConnection.getConnection();
    	stkPubFunc p=new stkPubFunc(con);
    	p.checkHkLimitTime();
    	
    	
    }
    /**
     * Only iToBank 1 to 4 throw: 1 gives 3002, 2 and 3 give 3001, and 4 gives 9001, all in
     * category 3. 0 and every other value return normally.
     */
    public void checkBankRespStatus(int iToBank) throws MBException {
    	if(iToBank == 1) {
    		throw new MBException(3,
                    "3002", "", this.getConnection());
    	} else if(iToBank == 2 || iToBank == 3) {
    		throw new MBException(3,
                    "3001", "", this.getConnection());
    	}else if(iToBank == 4){
    		throw new MBException(3,
                    "9001", "", this.getConnection());
    	}
    }    
    
    /**
     * 取机构下渠道的手机号列表，以便给手机推送消息
     * @param reg_jgm
     * @return
     * @throws SQLException 
     */
	public List getGyMbNumByJgm(String reg_jgm) throws SQLException {
		// Matches jgm directly rather than through groupjgm. updateTransStatus reads mb_num and
		// mb_type from each row.
		String sSql = "select * from finf_mb_reg where jgm='" + reg_jgm + "'";
		List cr = this.executeQueryByList(sSql, this.getConnection());
		return cr;
	}
	
	/**
	 * 更新缴费接口缴费账单信息表
	 * @param downmsg
	 * @param PAY_STATUS
	 * @param bill_no
	 * @throws Exception
	 * @throws MBException
	 */
    public void updateFBILL_PLATF_INFO(BillDownMsg downmsg, int PAY_STATUS, String bill_no) 
    		throws Exception, MBException{
    	String sql1 = "";
		// Only PAY_STATUS 1 also stores the platform bill number, read from the reply field
		// labelled "账单流水号:" and escaped. Other values update PAY_STATUS alone, written unquoted.
		if(PAY_STATUS == 1){
			String PLATFBILL_NO = downmsg.getString("账单流水号:");
			sql1 = "PLATFBILL_NO = '" + escapeSql(PLATFBILL_NO) + "'" 
				+ ", PAY_STATUS= " + PAY_STATUS ;
		}else{
			sql1 = "PAY_STATUS= " + PAY_STATUS ;
		}
		String sql = "UPDATE FBILL_PLATF_INFO SET " + sql1 
				+ " WHERE bill_no ='" + bill_no + "'";
		boolean result = this.executeSql(sql, this.getConnection());
		if(!result){
			throw new MBException(5,
					"5000", "", this.getConnection());
		}
	}
	
	/**
	 * 可退货查询,更新费率描述，费率返回
	 * @param downmsg
	 * @param PAY_STATUS
	 * @param bill_no
	 * @throws Exception
	 * @throws MBException
	 */    
	
    public void updateFBILL_PLATF_INFO1(BillDownMsg downmsg, int PAY_STATUS, String bill_no) 
    		throws Exception, MBException{
    	String sql1 = "";
		// Only PAY_STATUS 0 parses the reply, and in that branch PAY_STATUS itself is not written.
		// Any other value writes PAY_STATUS alone.
		if(PAY_STATUS == 0){
			String REFUND_NOTE = downmsg.getString("费率描述:");
			String Reserve1 = downmsg.getString("费率规则:").trim();
			LogUtil.log("费率规则======" + Reserve1);
			// REFUND_NOTE needs at least five '|'-separated parts, or an
			// ArrayIndexOutOfBoundsException follows. The first five characters of part 0 and the
			// first three of the other parts are dropped; for example, a part "ab:10" yields "10".
			String[] parts = REFUND_NOTE.split("\\|");
			String FEE = parts[0].substring(5).trim();
			String IR = parts[1].substring(3).trim();
			//第三、四段不使用，仅校验其存在
			parts[2].substring(3).trim();
			parts[3].substring(3).trim();
			String pp = parts[4].substring(3).trim();
			LogUtil.log("费率RATES======" + FEE);
			String RATES = FEE ;
			String PAY_DATE = "0";
			String PAY_TIME = "0";
			// Only the rule "00013204001004" fills PAY_DATE with the fifth part and PAY_TIME with
			// the second part minus the fifth, as double text; for example, 12 and 3 give "9.0".
			// For every other rule both stay "0".
			if(Reserve1.equals("00013204001004")){
				PAY_DATE = pp;
				PAY_TIME = Double.parseDouble(IR)-Double.parseDouble(pp)+"";
			}else if(Reserve1.equals("00013204001005")){
				
			}
			// RATES is the first part's value and the full note is kept; all four values are
			// escaped.
			sql1 = "RATES = '" + escapeSql(RATES) + "'" 
				+ " ,REFUND_NOTE = '" + escapeSql(REFUND_NOTE)+"'" 
				+ " ,PAY_DATE = '" + escapeSql(PAY_DATE)+"'" 
				+ " ,PAY_TIME = '" + escapeSql(PAY_TIME)+"'" ;
		}else{
			sql1 = "PAY_STATUS= " + PAY_STATUS ;
		}
		String sql = "UPDATE FBILL_PLATF_INFO SET " + sql1 
				+ " WHERE bill_no ='" + bill_no + "'";
		boolean result = this.executeSql(sql, this.getConnection());
		if(!result){
			throw new MBException(5,
					"5000", "", this.getConnection());
		}
	}
    
    /**
     * 检查交易权限
     * @param user_id
     * @param tran_code
     * @throws Exception
     * @throws MBException
     */
    public void checkCtlIsOpen(String user_id, String tran_code) throws Exception, MBException{
        // Same active-row test and 1016 message as the amount-checking checkCtlIsOpen, without any
        // amount checks.
        String sql = "select * from ffunc_ctl where user_id = '" + user_id +
                     "' and tran_code = '" + tran_code + "' and status = 1 ";
        CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
        if (cr == null) {
            String sSqlTranName = "select cnname from ffunc_type where tran_code = '" + tran_code + "'";
            CustomRow crName = this.executeQueryByPK(sSqlTranName, this.getConnection());
            throw new MBException(1,
                                  "1016", SystemUtilEncoding.getGBK(crName.getColValue("cnname").toString()),
                                  this.getConnection());

        }
    }
    
    /**
     * 可退货查询对帐返回记录处理方法
     * @param bill_no
     * @param downmsg
     * @param iToBank
     * @throws Exception
     * @throws MBException
     * @throws SQLException
     */
    
    public void checkBankRespStatusBy2212(String bill_no, BillDownMsg downmsg,int iToBank) 
    		throws Exception, MBException, SQLException{
    	// For this reply, iToBank 1, 2, 3 and 4 each set PAY_STATUS 2 and commit before throwing.
    	// 1 gives 1701 and 4 gives 1708, both in category 9; 2 and 3 give 1702 in category 2.
    	// iToBank 0 and any other value leave the row unchanged and return.
    	if(iToBank == 1){
    		updateFBILL_PLATF_INFO(bill_no, "2");
    		this.commit();
    		throw new MBException(9,"1701","",this.getConnection());
    	}
    	if(iToBank == 3||iToBank == 2){
    		updateFBILL_PLATF_INFO(bill_no, "2");
    		this.commit();
    		String msg="创建账单失败";
    		throw new MBException(2,"1702","",this.getConnection());
    	}
    	if(iToBank == 4){
    		updateFBILL_PLATF_INFO(bill_no, "2");
    		this.commit();
    		throw new MBException(9,"1708","",this.getConnection());
    	}
    	
    }
    
    
    /**
     * 支付对帐返回记录处理方法
     * @param bill_no
     * @param downmsg
     * @param iToBank
     * @throws Exception
     * @throws MBException
     * @throws SQLException
     */
    
    public void checkBankRespStatusBy2211(String bill_no, BillDownMsg downmsg,int iToBank) 
    		throws Exception, MBException, SQLException{
    	// Same handling as checkBankRespStatusBy2212.
    	if(iToBank == 1){
    		updateFBILL_PLATF_INFO(bill_no, "2");
    		this.commit();
    		throw new MBException(9,"1701","",this.getConnection());
    	}
    	if(iToBank == 3||iToBank == 2){
    		updateFBILL_PLATF_INFO(bill_no, "2");
    		this.commit();
    		String msg="创建账单失败";
    		throw new MBException(2,"1702","",this.getConnection());
    	}
    	if(iToBank == 4){
    		updateFBILL_PLATF_INFO(bill_no, "2");
    		this.commit();
    		throw new MBException(9,"1708","",this.getConnection());
    	}    	
    }
    
    /**
     * 更新缴费账单支付状态
     * @param bill_no
     * @param status
     * @throws Exception
     * @throws MBException
     */    
    public void updateFBILL_PLATF_INFO(String bill_no, String status)
    		throws Exception, MBException{
    	// status goes in unquoted and must be numeric text.
    	String sql = "update FBILL_PLATF_INFO set PAY_STATUS = " + status
                	 + " where bill_no = '" + bill_no + "'";
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result) {
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }	
    }
    
    /**
     * Same outcomes as the 2212 and 2211 handlers.
     */
    public void checkBankRespStatusBy2122(String bill_no, BillDownMsg downmsg,int iToBank) 
    		throws Exception, MBException, SQLException{
    	if(iToBank == 1){
    		updateFBILL_PLATF_INFO(bill_no, "2");
    		this.commit();
    		throw new MBException(9,"1701","",this.getConnection());
    	}
    	if(iToBank == 3||iToBank == 2){
    		updateFBILL_PLATF_INFO(bill_no, "2");
    		this.commit();
    		String msg="创建账单失败";
    		throw new MBException(2,"1702","",this.getConnection());
    	}
    	if(iToBank == 4){
    		updateFBILL_PLATF_INFO(bill_no, "2");
    		this.commit();
    		throw new MBException(9,"1708","",this.getConnection());
    	}
    	
    }
    
    /**
     * 通过流水号得到账单信息
     * @param BILL_NO
     * @return
     * @throws Exception
     */
    public CustomRow getFBILL_PLATF_INFO(String BILL_NO) throws Exception{
	    // A missing bill throws category 100, code 5000, with detail text.
	    String sql = "SELECT * FROM FBILL_PLATF_INFO WHERE BILL_NO = '" 
	    		+ BILL_NO + "'";
	    CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
	    if(cr == null) {
	        throw new MBException(100, "5000", "数据库无此流水", this.getConnection());
	    }
	    return cr;
	}
    
    /**
     * 取机构有效的费率类型
     * @param groupjgm
     * @return
     * @throws Exception
     */
    public CustomRow checkRateType(String groupjgm) throws Exception {
		// Matches jgm exactly, so the caller passes the group code. Only status '1' rows count;
		// with none, 1899 is thrown.
		String sql = "SELECT * FROM  rate_type WHERE jgm = '" + 
		groupjgm + "' and status ='1'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if(cr == null){
			throw new MBException(1,
					"1899", "", this.getConnection());	
		}

		return cr;
	}
    //按日期倒序排序
    public List sortList(List list)throws Exception{

        // Sorts the given list in place and returns the same object; elements must be
        // Map<String,String> with a "date" entry. Collections.sort is stable, so rows with equal
        // dates keep their order.
        Collections.sort(list,new MapComparator());
        return list;
    }
    
	/**
	 * 更新推送单状态
	 * @param status
	 * @param bill_no
	 * @throws Exception
	 * @throws MBException
	 */
	public void updateBillInfo(int status,String bill_no) throws   MBException,Exception{
		
		// status goes in unquoted; updateTransStatusForPush uses 5, 6 and 7.
		String sql = "update FBILL_PUSH_DOWN set status = " + status 
        + " where bill_no = '" + bill_no + "'";
        boolean result = this.executeSql(sql, this.getConnection());
        if(!result) {
            throw new MBException(5,
                                  "5000", "", this.getConnection());
        }
	}
    
	/**
	 * 通过用户Id取用户等级信息
	 * 
	 * @param userId
	 * @return
	 */
	public CustomRow getUserAuthByUserId(String userId) throws Exception, MBException{
		// Returns null instead of throwing when no row with user_type '1' and status other than
		// '2' exists, so callers must check for null.
		String sql = "select * from fuser_auth where user_id='" + userId
					  + "' and user_type='" + "1" + "' and status!='2'";
		return this.executeQueryByPK(sql, this.getConnection());
	}

    
}
