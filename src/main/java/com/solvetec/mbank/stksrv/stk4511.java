/*
 * Handles transaction 4511, which confirms or disputes a balance reconciliation for one of the
 * user's linked accounts on a given date. execute echoes the request header, checks the
 * transaction code and loads the user's row, then maps the requested state 1 or 2 to stored state
 * 2 or 3, resolving the account from its index. It then runs the stkPubFunc status and
 * availability checks with JYM as the function code, after which stk4511db checks the request
 * count and writes the confirmation. Success returns one record with a fixed text; any exception
 * replaces the records with a message prefixed "交易失败" and returns -1.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk4511db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.Vector;

/**
 * @function:余额对账确认
 */
public class stk4511 extends istkface {
    public stk4511() {
        super();
    }

    /**
     * Returns 0 on success and -1 when an exception is caught; down always ends with one message
     * record.
     */
    public int execute(upMsg up, DownMsg down) {
        String JYM = "4511"; /* 手机软交易代码 */
        HashMap acctInfo = null;

        String account = "";
        CustomRow userInfo = null;

        stkPubFunc pubfunc = null;
        stk4511db db = null;
        GlobalErr ge = null;

        String strMobile = up.getMobileNumber(); /* 手机号码 */
        int intMobileType = up.getMobileType(); /* 手机类型 */
        String strUpTranCode = up.getTranCode(); /* 用户上送交易码 */

        pubfunc = new stkPubFunc(conn);
        db = new stk4511db(conn);
        ge = new GlobalErr(conn);

        down.setTranCode(strUpTranCode);
        down.setMobileNumber(strMobile);
        down.setMobileType(intMobileType);
        down.setRespCode(0);
        try {
            pubfunc.checkJYM(strUpTranCode, JYM);

            userInfo = pubfunc.getUserInfo(strMobile);
            // Values are trimmed here, unlike in stk3520, so padded columns compare cleanly in the
            // checks.
            String status = userInfo.getColValue("status").toString().trim();
            String user_id = userInfo.getColValue("user_id").toString().trim();
            String sJgm = userInfo.getColValue("reg_jgm").toString().trim();

            String acct_idx = up.getFieldItem(tags.TAG_PAYACTIDX, "支付帐户序号")
                    .getFieldValue();
            String inq_date = up.getFieldItem(tags.TAG_DZRQ, "对账日期")
                    .getFieldValue();
            String sStatus = up.getFieldItem(tags.TAG_DZZT, "对账状态")
                    .getFieldValue();
            // Maps the client's state to the stored one: "1" becomes "2" and "2" becomes "3";
            // anything else, including an empty value, throws 1083 before any database write.
            if ("1".equals(sStatus)) {
                sStatus = "2";
            } else if ("2".equals(sStatus)) {
                sStatus = "3";
            } else {
                throw new MBException(1, "1083", "", conn);
            }

            // **************判断用户信息是否正确**************
            acctInfo = pubfunc.getUserAcct(acct_idx, user_id);
            // A missing account entry makes toString throw NullPointerException, which is reported
            // as code 9.
            account = acctInfo.get("account").toString();

            // 检查客户状态信息(状态2)
            // 状态2点说明:
            // 客户被挂失时，禁止非查询类业务
            // 若被冻结，禁止转账业务
            // 若被止付，禁止非查询类业务
            // 若被销户，禁止重复销户
            // 若处于账户绑定过程中不能做本交易
            pubfunc.checkstatus2(status);

            // The function code is passed as empty here, whereas the checks below use JYM.
            pubfunc.checkValidDate(status, user_id, "");
            pubfunc.checkUserInfoDac(user_id);
            pubfunc.checkSysIsOpenFfuncCode(JYM);

            // //////////////////////////////////
            // 检查定制是否开通
            // //////////////////////////////////
            pubfunc.checkJgmIsOpenFfuncCode(JYM, sJgm);

            // //////////////////////////////////
            // 检查对飞银行业务是否关闭
            // //////////////////////////////////
            pubfunc.checkIsBankOff(JYM, sJgm);

            // //////////////////////////////////
            // 检查对飞银行用户业务
            // //////////////////////////////////
            pubfunc.checkIsUserOff(user_id, JYM, sJgm);

            // //////////////////////////////////
            // 检查此手机号码是否被禁止交易
            // //////////////////////////////////
            pubfunc.checkIsProhibitTran(strMobile, sJgm);

            // **************判断用户一天之内最大的对账请求次数*************
            db.checkUserInq(userInfo.getColValue("user_id").toString(), up
                    .getMobileNumber(), account, acct_idx, inq_date);

            // **************对账确认日志*************
            db.updateUserInqInfo(userInfo.getColValue("user_id").toString(), up
                    .getMobileNumber(), account, acct_idx, inq_date, sStatus);

            // **************通知上位机*************
            FieldItem field = new FieldItem();
            // The success reply is added only after the confirmation has been written.
            RecordItem item = new RecordItem();
            field.setFieldTag(tags.TAG_APPENDMSG);
            field.setFieldValue("余额对账确认成功！");
            item.addFiledItem(field);
            down.addRecordItem(item);
            return 0;
        } catch (MBException ex) {
            // Any partial records are dropped; the exception's code is kept and its text is
            // prefixed with "交易失败".
            down.clearAllRecordItems();
            down.setRespCode(ex.getRespCode());
            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("交易失败" + ex.getRespMsg());
            item.addFiledItem(fitem);
            down.addRecordItem(item);
            LogUtil.log(ex, ex.getMessage(), "err");
            return -1;
        } catch (Exception e) {
            down.clearAllRecordItems();
            // Non-MBException failures always reply with code 9 and the text for code 9000.
            down.setRespCode(9);
            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("交易失败" + ge.getErrMsgByCode("9000"));
            item.addFiledItem(fitem);
            down.addRecordItem(item);
            LogUtil.log(e, e.getMessage(), "err");
            return -1;
        }

    }

    /**
     * 测试函数
     * 
     * @param args
     */
    public static void main(String[] args) {
        upMsg up = new upMsg();
        DownMsg down = new DownMsg();
        // Test entry point: sends account index 1, a date and state "2", which is stored as "3".
        stk4511 test = new stk4511();

        up.setMobileNumber("13800000002");
        up.setMobileType(1);
        up.setTranCode("4511");

        FieldItem item1 = new FieldItem();
        item1.setFieldTag(tags.TAG_PAYACTIDX);
        item1.setFieldValue("1");
        FieldItem item2 = new FieldItem();
        item2.setFieldTag(tags.TAG_DZRQ);
        item2.setFieldValue("2009-05-05");
        FieldItem item3 = new FieldItem();
        item3.setFieldTag(tags.TAG_DZZT);
        item3.setFieldValue("2");

        up.addFiledItem(item1);
        up.addFiledItem(item2);
        up.addFiledItem(item3);

        // Unlike stk3520's test, no auto-commit change or commit surrounds this call.
        test.execute(up, down);
        Vector vc = down.getRecordItems();
        for (int i = 0; i < vc.size(); ++i) {
            RecordItem ri = (RecordItem) vc.get(i);
            Vector vcx = ri.getFiledItems();
            for (int ix = 0; ix < vcx.size(); ++ix) {
                FieldItem fi = (FieldItem) vcx.get(ix);
                System.out
                        .println("信息体字段TAG=>[" + fi.getFieldTag() + "]");
                System.out
                        .println("信息体字段长度=>[" + fi.getFieldLen() + "]");
                System.out.println("信息体字段内容=>[" + fi.getFieldValue()
                        + "]");
            }
        }
    }
}
