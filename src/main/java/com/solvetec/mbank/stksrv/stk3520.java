/*
 * Handles mobile transaction 3520, which moves funds from a securities account to a linked bank
 * account. execute copies the request header into the response, checks the transaction code and
 * holidays, loads the user's row and checks the client version, then branches on the transfer kind
 * field; only kind 1 is handled. Kind 1 runs a sequence of stkPubFunc checks, commits, inserts a
 * transaction row keyed by a new bill number, commits again, calls the bank, then records the bank
 * outcome and updates the user's running total. Any exception skips the remaining steps and
 * replaces the response records with one error message, returning -1. main builds a sample request
 * and prints the response fields.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * 
 * <pre>
 * 
 * 功能说明：证券转入银行
 * 模块功能：STK3520
 * 应用目录：STKSRV
 * </pre>
 * 
 */
public class stk3520 extends istkface {

    public stk3520() {
        super();
    }

    /**
     * Returns 0 on success and -1 on any caught exception; in both cases down is filled with the
     * header and exactly one record holding a message under TAG_APPENDMSG.
     */
    public int execute(upMsg up, DownMsg down) {
        // The code uploaded by the client must match this value in checkJYM.
        String JYM = "3520"; /* 手机软交易代码 */
        String FUNC_CODE = "";
        // Stored as tran_code in the transaction row, while FUNC_CODE drives the permission checks
        // and the later status and total updates.
        String TRAN_CODE = ""; // 转发给银行的交易代码;

        stkPubFunc stkObjPubFun = null;
        Global g = null;
        GlobalMT gm = null;
        GlobalErr ge = null;

        String msg = "";
        HashMap hm_userTran = new HashMap();
        HashMap hm_userAcct = new HashMap();
        CustomRow userInfo = null;
        boolean flag = false;

        String strMobile = up.getMobileNumber(); /* 手机号码 */
        int intMobileType = up.getMobileType(); /* 手机类型 */
        String strUpTranCode = up.getTranCode(); /* 用户上送交易码 */

        // All four helpers are built on the same conn, so the two commits below also cover
        // whatever they wrote through it.
        stkObjPubFun = new stkPubFunc(conn);
        g = new Global(conn);
        gm = new GlobalMT(conn);
        ge = new GlobalErr(conn);

        // The header is set before the try block, so error responses also echo the client's code,
        // mobile number and type.
        down.setTranCode(strUpTranCode);
        down.setMobileNumber(strMobile);
        down.setMobileType(intMobileType);
        // Preset to 0; both catch blocks overwrite it on failure.
        down.setRespCode(0);
        // ///////////////////////////////////////////////////////////////////////////////////////
        // 0. 获取接口交易代码和手机号码
        // ///////////////////////////////////////////////////////////////////////////////////////
        try {
            // ////////////////////////////////////////////////////////////////////////////////////
            // 1. 检查交易代码和手机号码
            // ////////////////////////////////////////////////////////////////////////////////////
            stkObjPubFun.checkJYM(strUpTranCode, JYM);
            stkObjPubFun.checkFholiday(); /* 检查节假日问题 */

            // ////////////////////////////////////////////////////////////////////////////////////
            // 2. 获取用户CIF信息
            // ////////////////////////////////////////////////////////////////////////////////////
            userInfo = stkObjPubFun.getUserInfo(strMobile);
            // Each column is converted with toString, so a null column throws
            // NullPointerException, which the generic handler reports as code 9.
            String user_id = userInfo.getColValue("user_id").toString();
            String status = userInfo.getColValue("status").toString();
            String reg_jgm = userInfo.getColValue("reg_jgm").toString();
            // The status string is read by position. The character at index 4 is sent to the bank
            // as Emp, and later the character at index 8 must be "0", otherwise 1044 is thrown. A
            // status shorter than 9 characters throws StringIndexOutOfBoundsException, which ends
            // in the generic code 9 reply.
            String isEmp = status.substring(4, 5);
            String IdType = userInfo.getColValue("idcard_type").toString();
            String IdNumber = userInfo.getColValue("idcard_num").toString();

            /**
             * 交易所版本号变化统一校验流程
             */
            stkObjPubFun.checkVersion(4, strMobile, up
                    .getFieldItem(tags.TAG_SYSVERSION, "版本号").getFieldValue()
                    .trim(), intMobileType + "", reg_jgm);

            // ////////////////////////////////////////////////////////////////////////////////////
            // 3. 获取请求报文中各字段值
            // ////////////////////////////////////////////////////////////////////////////////////
            int hzzl = Integer.parseInt(up.getFieldItem(tags.TAG_RMPTYPE1,
                    "汇转种类" + "编号").getFieldValue()); // 客户汇转种类编号

            // 初始化
            double tran_amt = 0; // 交易金额

            // These defaults are a single space. cor_account, cor_acctname, bank_code and
            // bank_name are not reassigned below, so that value is what goes into the transaction
            // row and the bank request.
            String acct_pwd = " ";
            String cor_account = " ";
            String cor_acctname = " ";
            String bank_code = " ";
            String bank_name = " ";
            String note = " ";
            String acctidx = " ";
            String account = " ";

            // Only kind 1 reaches a case; any other number goes to default and throws 1072. A
            // non-numeric field has already failed in Integer.parseInt, which gives a code 9
            // reply.
            switch (hzzl) {

                // ////////////////////////////////////////////////////////////////
                // 证券转入银行
                // ///////////////////////////////////////////////////////////////
                case 1:
                    TRAN_CODE = "6300";
                    FUNC_CODE = "6300";
                    acct_pwd = up.getFieldItem(tags.TAG_AACPWD, "账户密码")
                            .getFieldValue();
                    // The field carries the amount in cents. For example, "150000" becomes 1500.0,
                    // which is then passed to checkCtlIsOpen, stored and sent to the bank.
                    tran_amt = Double.parseDouble(up.getFieldItem(
                            tags.TAG_TRANAMT, "交易金额").getFieldValue()) / 100;
                    note = up.getFieldItem(tags.TAG_NOTE).getFieldValue();

                    acctidx = up.getFieldItem(tags.TAG_PAYACTIDX, "关联账户序号")
                            .getFieldValue();
                    account = up.getFieldItem(tags.TAG_ZFZH, "关联账户账号")
                            .getFieldValue();

                    // Overwrites the request's code so that checkTransInfo sees 6300 instead of
                    // 3520; checkJYM has already run against the original code.
                    up.setTranCode(FUNC_CODE);
                    // //////////////////////////////////
                    // 检查交易系统相关信息
                    // /////////////////////////////////
                    stkObjPubFun.checkTransInfo(up);

                    // //////////////////////////////////
                    // 检查客户状态信息(状态2)
                    // 状态2点说明:
                    // 客户被挂失时，禁止非查询类业务
                    // 若被冻结，禁止转账业务
                    // 若被止付，禁止非查询类业务
                    // 若被销户，禁止重复销户
                    // /////////////////////////////////
                    stkObjPubFun.checkstatus2(status);

                    // //////////////////////////////////
                    // 检查此业务可否进行交易
                    // /////////////////////////////////
                    stkObjPubFun.checkCtlIsOpen(user_id, FUNC_CODE, tran_amt);
                    // //////////////////////////////////
                    // 检查有效期问题
                    // /////////////////////////////////
                    stkObjPubFun.checkValidDate(status, user_id, FUNC_CODE);
                    // //////////////////////////////////
                    // 检查用户销退户状况
                    // /////////////////////////////////
                    stkObjPubFun.checkUserInfoDac(user_id);
                    // //////////////////////////////////
                    // 检查系统是否关闭交易
                    // //////////////////////////////////
                    stkObjPubFun.checkSysIsOpenFfuncCode(FUNC_CODE);
                    // //////////////////////////////////
                    // 检查定制是否开通
                    // //////////////////////////////////
                    stkObjPubFun.checkJgmIsOpenFfuncCode(FUNC_CODE, reg_jgm);
                    // //////////////////////////////////
                    // 检查对飞银行业务是否关闭
                    // //////////////////////////////////
                    stkObjPubFun.checkIsBankOff(FUNC_CODE, reg_jgm);
                    // //////////////////////////////////
                    // 检查对飞银行用户业务
                    // //////////////////////////////////
                    stkObjPubFun.checkIsUserOff(user_id, FUNC_CODE, reg_jgm);
                    // //////////////////////////////////
                    // 检查此手机号码是否被禁止交易
                    // //////////////////////////////////
                    stkObjPubFun.checkIsProhibitTran(strMobile, reg_jgm);

                    // 是否处于证券银行转账中 0:非证券银行转账中
                    if (!status.substring(8, 9).equals("0"))
                        throw new MBException(1, "1044", "", conn);

                    // Looks up the account bound at the client's index. If its number differs from
                    // the one the client sent, the client's copy is stale.
                    hm_userAcct = stkObjPubFun.getUserAcct(acctidx, user_id);
                    // On a mismatch an update MT message is sent to the handset and the
                    // transaction stops either way, so the user retries with refreshed bindings.
                    if (!hm_userAcct.get("account").toString().equals(account)) {
                        // 发送MT消息
                        flag = gm.sendUpdateMT(1, up.getMobileNumber(),
                                intMobileType + "", 0);
                        // If the update message could not be sent, error 1073 is thrown instead of
                        // the retry message.
                        if (!flag) {
                            throw new MBException(1, "1073", "", conn);
                        }
                        // The retry text is passed directly rather than looked up by code.
                        throw new MBException(1, "账户绑定信息已更新,请重新执行本交易!");
                    }
                    // //////////////////////////////////
                    // 检查本业务是否可以进行
                    // //////////////////////////////////
                    // 证券不能转给自己
                    if (account.equals(cor_account))
                        throw new MBException(1, "1074", "", conn);
                    // //////////////////////////////////
                    // 获取交易流水号
                    // //////////////////////////////////
                    String bill_no = g.getReckoningID();
                    // //////////////////////////////////
                    // 对外交易提交
                    // //////////////////////////////////
                    conn.commit();

                    // //////////////////////////////////
                    // 添加用户请求交易记录
                    // //////////////////////////////////
                    hm_userTran.put("pk1", up.getPk1());
                    // bill_no keys this row; updateTransStatus later uses the same value to record
                    // the bank's answer, and it is also sent to the bank as BillNo.
                    hm_userTran.put("bill_no", bill_no);
                    hm_userTran.put("user_id", user_id);
                    hm_userTran.put("mb_num", strMobile);
                    hm_userTran.put("tran_code", TRAN_CODE);
                    // The double is stringified, so 1500.0 is stored as "1500.0".
                    hm_userTran.put("tran_amt", tran_amt + "");
                    hm_userTran.put("acct_idx", acctidx);
                    hm_userTran.put("account", account);
                    // The account name is stored as returned by getUserAcct, while the free-text
                    // fields below pass through toISO first.
                    hm_userTran.put("acct_name", hm_userAcct.get("acct_name"));
                    hm_userTran.put("status", "0");
                    hm_userTran.put("cor_info", cor_account);
                    hm_userTran.put("cor_name", SystemUtilEncoding.toISO(cor_acctname));
                    hm_userTran.put("cor_bank", bank_code);
                    hm_userTran.put("tran_note", SystemUtilEncoding.toISO(note));
                    hm_userTran.put("chk_status", "0");
                    hm_userTran.put("Resever1", SystemUtilEncoding.toISO(bank_name));

                    // The row starts with status "0" and chk_status "0"; the bank result is
                    // written over it later by bill_no.
                    stkObjPubFun.insertTransInfo(hm_userTran);
                    hm_userTran = null;

                    // Committed before the bank call, so the pending row persists even if the call
                    // or a later step throws. The catch blocks do not roll it back.
                    conn.commit();

                    // ///////////////////////////////////////////////////////////////////////////////////////////
                    // 5.与银行业务中心通信
                    // ///////////////////////////////////////////////////////////////////////////////////////////
                    String pay_acct_pwd = acct_pwd;

                    // Fresh message and connection objects are used for each request.
                    BankDownMsg bank_down = new BankDownMsg();
                    BankUpMsg bank_up = new BankUpMsg();
                    ConnectToBank connectBank = new ConnectToBank();

                    if (hzzl == 1) {
                        // 证券转入
                        bank_up.setString("_jym", "" + 882100); // 交易码
                        bank_up.setString("PayAcct", cor_account); // 证券原账户
                        bank_up.setString("PayAcctName", cor_acctname); // 证券原账户名称
                        bank_up.setString("PayAcctPwd", pay_acct_pwd); // 证券原账户密码
                        bank_up.setString("TranAmt", "" + tran_amt); // 交易金额
                        // The receiving account is the bound account from getUserAcct, which the
                        // check above has already matched against the client's account field.
                        bank_up.setString("AcptAcct", hm_userAcct.get("account")
                                .toString());// 证券目标账户
                        // 证券转入不需要对应流水号,置""
                        bank_up.setString("cor_billno", ""); // 证券转账对应流水
                        // For the bank the name is converted with getGBK, unlike the toISO
                        // conversion used for the database row.
                        bank_up.setString("AcptAcctName", SystemUtilEncoding
                                .getGBK(hm_userAcct.get("acct_name").toString())); // 证券目标账户的账户名称
                        bank_up.setString("BillNo", bill_no); // 流水号
                        bank_up.setString("IdType", IdType); // 证件类型
                        bank_up.setString("IdNumber", IdNumber); // 证件号码
                        bank_up.setString("MobileNo", strMobile);
                        bank_up.setString("RegJgm", reg_jgm);
                        // Emp is the character at index 4 of the user's status.
                        bank_up.setString("Emp", isEmp);
                    }

                    // execute does not branch on iToBank itself; the value and the bank reply go
                    // to updateTransStatus together with bill_no. The running-total update and the
                    // success message follow whenever no exception is thrown.
                    int iToBank = connectBank.SendToBank(bank_up, bank_down); // 连接银行
                    stkObjPubFun.updateTransStatus(bill_no, bank_down, iToBank,
                            FUNC_CODE, "");
                    // ////////////////////////////////////////////////////////////////////////////////////////
                    // 6. 修改用户当前金额
                    // //////////////////////////////////////////////////////////////////////////////////////////

                    // 更新用户交易累计金额(tflag:2)
                    stkObjPubFun.updateUserTranSum(user_id, FUNC_CODE, tran_amt,
                            2);

                    // ////////////////////////////////////////////////////////////////////////////////////////
                    // 返回交易结果
                    // ////////////////////////////////////////////////////////////////////////////////////////
                    if (hzzl == 1) {
                        // A fee is mentioned only when Charge is non-null, non-blank and not
                        // exactly "0". For example, "2.00" yields the fee sentence with [2.00],
                        // while "0.00" would also yield it because only "0" is excluded.
                        if (bank_down.getString("Charge") != null
                                && !bank_down.getString("Charge").trim()
                                        .equals("")
                                && !bank_down.getString("Charge").trim()
                                        .equals("0")) {
                            msg = "证券转入交易成功!" + "账单号:" + bill_no + ","
                                    + "请记录以备查询;" + "手续费["
                                    + bank_down.getString("Charge") + "]元已从您账户中扣除。";
                        } else {
                            msg = "证券转入交易成功!" + "账单号:" + bill_no + ","
                                    + "请记录以备查询。";
                        }
                    }

                    // 通知上位机
                    RecordItem item = new RecordItem();
                    // The reply is one record with one field carrying the success text.
                    FieldItem field = new FieldItem();
                    field.setFieldTag(tags.TAG_APPENDMSG);// 附加信息
                    field.setFieldValue(msg);
                    item.addFiledItem(field);
                    down.addRecordItem(item);
                    break;
                // Any transfer kind other than 1 is rejected with code 1072.
                default:
                    throw new MBException(1, "1072", "", conn);
            }// end switch

            // ////////////////////////////////////////////////////////////////////////////////////////
            // 组织返回信息
            // ////////////////////////////////////////////////////////////////////////////////////////
            return 0;
        } // end try
        catch (MBException ex) {
            // Records added before the failure are discarded, so the reply holds only the error
            // message.
            down.clearAllRecordItems();
            // The response code and text come from the MBException itself.
            down.setRespCode(ex.getRespCode());
            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue(ex.getRespMsg());
            item.addFiledItem(fitem);
            down.addRecordItem(item);
            LogUtil.log(ex, ex.getMessage(), "err");
            return -1;
        } catch (Exception e) {
            // Every other exception maps to response code 9, with the text for code 9000 read
            // through GlobalErr.
            down.clearAllRecordItems();
            down.setRespCode(9);
            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue(ge.getErrMsgByCode("9000"));
            item.addFiledItem(fitem);
            down.addRecordItem(item);
            LogUtil.log(e, e.getMessage(), "err");
            return -1;
        }

    }// execute

    /**
     * 
     * @param args
     * @throws SQLException
     */
    public static void main(String[] args) throws SQLException {
        // Test entry point: builds a request for 3520, runs execute on a new instance's conn and
        // prints every returned field.
        System.out.println("开始测试stk3520");
        DownMsg down = new DownMsg();
        upMsg up = new upMsg();
        stk3520 test;
        test = new stk3520();
        up.setMobileNumber("13800000001");/* 手机号码设置 */
        up.setMobileType(1);/* 手机类型 */
        up.setTranCode("3520");/* 用户上送交易码 */

        // Fields are added with raw numeric tags, while execute reads them through tags constants,
        // so the request only parses if these numbers equal those constants.
        FieldItem fitem = new FieldItem();
        fitem.setFieldTag(44);
        fitem.setFieldValue("1");
        up.addFiledItem(fitem);

        FieldItem fitem1 = new FieldItem();
        fitem1.setFieldTag(50);
        fitem1.setFieldValue("11111111110000023");
        up.addFiledItem(fitem1);

        FieldItem fitem2 = new FieldItem();
        fitem2.setFieldTag(51);
        fitem2.setFieldValue("测试用户3");
        up.addFiledItem(fitem2);

        FieldItem fitem3 = new FieldItem();
        fitem3.setFieldTag(91);
        fitem3.setFieldValue("1721141456462105012");
        up.addFiledItem(fitem3);

        FieldItem fitem4 = new FieldItem();
        fitem4.setFieldTag(15);
        fitem4.setFieldValue("1111");
        up.addFiledItem(fitem4);

        FieldItem fitem5 = new FieldItem();
        fitem5.setFieldTag(28);
        fitem5.setFieldValue("1");
        up.addFiledItem(fitem5);

        FieldItem fitem6 = new FieldItem();
        fitem6.setFieldTag(9);
        fitem6.setFieldValue("888888");
        up.addFiledItem(fitem6);

        FieldItem fitem7 = new FieldItem();
        fitem7.setFieldTag(35);
        fitem7.setFieldValue("建湖农合行");
        up.addFiledItem(fitem7);

        FieldItem fitem8 = new FieldItem();
        fitem8.setFieldTag(53);
        fitem8.setFieldValue("备注");
        up.addFiledItem(fitem8);

        /*
         * 版本校验
         */
        FieldItem fnbisedi = new FieldItem();
        fnbisedi.setFieldTag(tags.TAG_SYSVERSION);
        fnbisedi.setFieldValue("1");
        up.addFiledItem(fnbisedi);

        FieldItem pin = new FieldItem();
        pin.setFieldTag(10);
        pin.setFieldValue("1234567890");
        up.addFiledItem(pin);

        FieldItem payt = new FieldItem();
        payt.setFieldTag(39);
        payt.setFieldValue("用途");
        up.addFiledItem(payt);

        FieldItem fc = new FieldItem();
        fc.setFieldTag(25);
        fc.setFieldValue("1234567890");
        up.addFiledItem(fc);

        FieldItem dsn = new FieldItem();
        dsn.setFieldTag(97);
        dsn.setFieldValue("XX证券");
        up.addFiledItem(dsn);

        // Auto-commit is switched off so the commits inside execute control the transaction; the
        // final commit persists anything written after the last of them.
        test.conn.setAutoCommit(false);
        test.execute(up, down);
        test.conn.commit();

        Vector vc = down.getRecordItems();
        // Each field is printed with its tag in hexadecimal, its length and its value.
        for (int i = 0; i < vc.size(); ++i) {
            RecordItem ri = (RecordItem) vc.get(i);
            Vector vcx = ri.getFiledItems();
            for (int ix = 0; ix < vcx.size(); ++ix) {
                FieldItem fi = (FieldItem) vcx.get(ix);
                System.out.println("信息体字段TAG=>[0x"
                        + Integer.toHexString(fi.getFieldTag()) + "]");
                System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
                System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
            }
        }
    }
}
