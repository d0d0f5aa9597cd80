/*
 * Handles a pay request for a bill. It resolves the payer from the phone number embedded in the
 * payer field and checks the payee's collection account against a system parameter. It then stores
 * a FBILL_PUSH_DOWN row for the request, fills the reply, pushes a transaction 3321 message to the
 * payer's handset and marks the bill. The row is inserted and the success reply set before the
 * push, so a failure in the push turns the result into -1 while the row stays stored. Any
 * exception becomes a -1 reply carrying the error text and the current time.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.billsrv.billface;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stksrv.stksrvdb.stk3321db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 请求支付
 * 
 */
public class ywqt970600 extends billface
{
    @Override
    public int execute(UpMsg InMsg, DownMsg OutMsg)
    {
        ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
        stk3321db db = new stk3321db(conn);
        Global g = new Global(db.getConnection());
        CustomRow userInfo = null;

        OutMsg.setValue("signMethod", InMsg.getValueByKey("signMethod"));
        OutMsg.setValue("from", InMsg.getValueByKey("to"));
        OutMsg.setValue("to", InMsg.getValueByKey("from"));
        OutMsg.setValue("type", "response");
        OutMsg.setValue("id", InMsg.getValueByKey("id"));
        OutMsg.setValue("contentType", "keyvalue");
        OutMsg.setValue("keepliver", "null");
        OutMsg.setValue("contentCharset", "gb2312");
        OutMsg.setValue("content:", "");

        try
        {

            String billno = InMsg.getValueByKey("账单流水号:", "账单流水号");
            String PAY_NO = InMsg.getValueByKey("支付流水号:", "支付流水号");
            String CREATOR = InMsg.getValueByKey("创建人:", "创建人");
            String PAYER = InMsg.getValueByKey("支付人:", "支付人").toString().trim();
            // The phone number is characters 5 to 15 of the trimmed payer; a payer shorter than 16
            // characters throws and yields the failure reply.
            String PAYERMBNUM = PAYER.substring(5, 16);
            userInfo = pubfunc.getUserInfoMo(PAYERMBNUM);
            String USER_ID = userInfo.getColValue("user_id").toString();
            String REG_JGM = userInfo.getColValue("reg_jgm").toString();
            String USER_NAME = userInfo.getColValue("user_name").toString();
            String MB_TYPE = userInfo.getColValue("mb_type").toString();
            String PAYEE = InMsg.getValueByKey("收款人:", "收款人");
            
            // 分账归集户账号
            String PublicAcct = pubfunc.separatePublicAcctNo(PAYEE);
            String FPushPublicAcct = g.getSysParaByString("FPushPublicAcct");
            // The account parsed from the payee must pass judgeOfString against the
            // FPushPublicAcct parameter. Otherwise the request is refused with error code 2099
            // before anything is written.
            if(!pubfunc.judgeOfString(FPushPublicAcct, PublicAcct)){
            	throw new MBException(1, "2099", "", conn);
            }
            String PublicAcctName = pubfunc.separatePublicAcctNoName(PAYEE);

            String CURRENCY_TYPE = InMsg.getValueByKey("币种:", "币种");
            LogUtil.log("币种=====" + CURRENCY_TYPE);
            // The amount is kept as a Double; a non-numeric value throws and fails the request.
            Double TRAN_AMT = Double.parseDouble(InMsg.getValueByKey("金额:", "金额").trim());

            // 说明
            String BILL_NOTE = InMsg.getValueByKey("说明:").trim();
            // An empty note is replaced by a default text quoting the amount. Because Double
            // prints that way, an input of 1000.00 appears as 1000.0.
            if ("".equals(BILL_NOTE))
            {
                BILL_NOTE = "您正在商城进行交易，支付金额" + TRAN_AMT + "元";
            }

            String BILL_PAY_DATE = InMsg.getValueByKey("请求时间:", "请求时间"); // 请求日期
            // Validity is a whole number of minutes; zero means no expiry and leaves the
            // valid-until value empty.
            int BILL_PAY_VALID_MIN = Integer.parseInt(InMsg.getValueByKey("有效期:", "有效期").trim()); // 有效期(分）

            String BILL_PAY_VALID_DATE = "";
            if (BILL_PAY_VALID_MIN != 0)
            {
                // The request time must use this pattern, with a bar between date and time, and
                // the expiry is written back in the same pattern. For example, 23:50:00 plus 30
                // minutes becomes 00:20:00 on the next day. A time that does not parse throws a
                // ParseException and fails the request.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd|HH:mm:ss");

                Date d = (Date) sdf.parseObject(BILL_PAY_DATE);

                // 失效时间
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                cal.add(Calendar.MINUTE, BILL_PAY_VALID_MIN);
                BILL_PAY_VALID_DATE = sdf.format(cal.getTime());
            }

            // These stamps go into the stored row, the reply's response time and the pushed
            // message's date.
            String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
            String time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");

            /** 补充信息 */
            // -- FBILL_PUSH_DOWN
            // BILL_NO||PAY_NO||CREATOR||PAYERMBNUM||USER_ID||USER_NAME||PAYEE||PublicAcct||PublicAcctName||
            // CLIENTACCT||CLIENTACCTNAME||CURRENCY_TYPE||TRAN_AMT||BILL_NOTE||BILL_PAY_DATE||BILL_PAY_VALID_DATE||
            // TRAN_DATE||TRAN_TIME||REFUND_TYPE||REFUND_AMT||REFUND_NOTE||STATUS||REG_JGM
            String CLIENTACCT = ""; // 来源帐号
            String CLIENTACCTNAME = "";// 来源账户名

            // This check runs before the map is built and inserted, so an exception from it leaves
            // no row behind.
            pubfunc.checkFBILL_PUSH_DOWN(billno);

            HashMap hm_FBILL_PUSH_DOWN = new HashMap();

            hm_FBILL_PUSH_DOWN.put("BILL_NO", billno);
            hm_FBILL_PUSH_DOWN.put("PAY_NO", PAY_NO);

            hm_FBILL_PUSH_DOWN.put("CREATOR", CREATOR);
            hm_FBILL_PUSH_DOWN.put("PAYERMBNUM", PAYERMBNUM);
            hm_FBILL_PUSH_DOWN.put("USER_ID", USER_ID);
            hm_FBILL_PUSH_DOWN.put("USER_NAME", USER_NAME);

            hm_FBILL_PUSH_DOWN.put("PAYEE", PAYEE);
            hm_FBILL_PUSH_DOWN.put("PublicAcct", PublicAcct);
            hm_FBILL_PUSH_DOWN.put("PublicAcctName", PublicAcctName);

            // The source account and name are stored empty, the refund fields as zero or empty,
            // and STATUS as 0 for a fresh request.
            hm_FBILL_PUSH_DOWN.put("CLIENTACCT", CLIENTACCT);
            hm_FBILL_PUSH_DOWN.put("CLIENTACCTNAME", CLIENTACCTNAME);
            hm_FBILL_PUSH_DOWN.put("CURRENCY_TYPE", CURRENCY_TYPE);

            hm_FBILL_PUSH_DOWN.put("TRAN_AMT", TRAN_AMT);
            hm_FBILL_PUSH_DOWN.put("BILL_NOTE", BILL_NOTE);
            hm_FBILL_PUSH_DOWN.put("BILL_PAY_DATE", BILL_PAY_DATE);

            hm_FBILL_PUSH_DOWN.put("BILL_PAY_VALID_DATE", BILL_PAY_VALID_DATE);
            hm_FBILL_PUSH_DOWN.put("TRAN_DATE", date);
            hm_FBILL_PUSH_DOWN.put("TRAN_TIME", time);

            // 补充退款申请信息
            hm_FBILL_PUSH_DOWN.put("REFUND_TYPE",0);
            hm_FBILL_PUSH_DOWN.put("REFUND_AMT", 0);
            hm_FBILL_PUSH_DOWN.put("REFUND_NOTE", "");

            hm_FBILL_PUSH_DOWN.put("STATUS", 0);
            hm_FBILL_PUSH_DOWN.put("REG_JGM", REG_JGM);

            // The map's keys are the FBILL_PUSH_DOWN column names listed above; the map is cleared
            // and dropped once inserted.
            pubfunc.insertFBILL_PUSH_DOWN(hm_FBILL_PUSH_DOWN);
            hm_FBILL_PUSH_DOWN.clear();
            hm_FBILL_PUSH_DOWN = null;

            // The success reply is set here, before the handset push; the catch blocks overwrite
            // the same keys if a later step throws.
            OutMsg.setValue("回应:", "账单/21请求支付");
            OutMsg.setValue("支付流水号:", PAY_NO);
            OutMsg.setValue("支付人:", PAYER);
            OutMsg.setValue("操作结果:", "0");
            OutMsg.setValue("错误描述:", "请求支付成功");
            OutMsg.setValue("响应时间:", date + "|" + time);

            /** 账单支付通知 */
            com.solvetec.mbank.stkfunc.DownMsg StkDownMsg = new com.solvetec.mbank.stkfunc.DownMsg();

            // One record carries tagged fields for the bill number, a fixed gainer number, the
            // payee's account name, the amount, the request date and the note.
            RecordItem item = new RecordItem();

            FieldItem field_billno = new FieldItem();
            field_billno.setFieldTag(tags.TAG_BILLNO);
            field_billno.setFieldValue(billno);
            item.addFiledItem(field_billno);

            FieldItem field_re_mb_num = new FieldItem();
            field_re_mb_num.setFieldTag(tags.TAG_GATMPNUM);
            field_re_mb_num.setFieldValue("999999999");
            item.addFiledItem(field_re_mb_num);

            FieldItem field_re_name = new FieldItem();
            field_re_name.setFieldTag(tags.TAG_GAINERNAME);
            field_re_name.setFieldValue(PublicAcctName);
            item.addFiledItem(field_re_name);

            FieldItem field_tran_amt = new FieldItem();
            // The amount is sent in whole hundredths as an integer string, so 1000.00 becomes
            // 100000.
            String amt = (int) Arith.mul(TRAN_AMT, 100, 0) + "";
            field_tran_amt.setFieldTag(tags.TAG_TRANAMT);
            field_tran_amt.setFieldValue(amt);
            item.addFiledItem(field_tran_amt);

            FieldItem field_billdate = new FieldItem();
            field_billdate.setFieldTag(tags.TAG_REQDATE);
            // Dashes are stripped so the date goes as eight digits, yyyyMMdd.
            field_billdate.setFieldValue(date.replaceAll("-", ""));
            item.addFiledItem(field_billdate);

            FieldItem field_billnote = new FieldItem();
            field_billnote.setFieldTag(tags.TAG_REASON);
            field_billnote.setFieldValue(BILL_NOTE);
            item.addFiledItem(field_billnote);

            StkDownMsg.addRecordItem(item);

            // The message uses transaction code 3321, with the payer's phone number and MB_TYPE as
            // the handset type. A non-numeric MB_TYPE throws here.
            StkDownMsg.setTranCode("3321");
            StkDownMsg.setMobileNumber(PAYERMBNUM);
            StkDownMsg.setMobileType(Integer.parseInt(MB_TYPE));
            StkDownMsg.setRespCode(0);

            Global.SendToCard(StkDownMsg, 2);
            
            // The bill is marked with 1 only after the push call returns.
            pubfunc.updateBillInfo(1,billno);
            return 0;
        }
        catch (MBException e)
        {
            // MBException supplies its response text through getRespMsg; other exceptions use
            // getMessage, which prints as null when absent. Both handlers echo the pay serial and
            // payer only from their colon keys.
            LogUtil.log(e, e.getMessage(),"err");
            String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
            String time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");

            OutMsg.setValue("回应:", "账单/21请求支付");
            OutMsg.setValue("支付流水号:", InMsg.getValueByKey("支付流水号:"));
            OutMsg.setValue("支付人:", InMsg.getValueByKey("支付人:"));
            OutMsg.setValue("操作结果:", "-1");
            OutMsg.setValue("错误描述:", e.getRespMsg() + " ");
            OutMsg.setValue("响应时间:", date + "|" + time);
            return -1;
        }
        catch (Exception e)
        {
            LogUtil.log(e, e.getMessage(),"err");
            String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
            String time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss");

            OutMsg.setValue("回应:", "账单/21请求支付");
            OutMsg.setValue("支付流水号:", InMsg.getValueByKey("支付流水号:"));
            OutMsg.setValue("支付人:", InMsg.getValueByKey("支付人:"));
            OutMsg.setValue("操作结果:", "-1");
            OutMsg.setValue("错误描述:", e.getMessage() + " ");
            OutMsg.setValue("响应时间:", date + "|" + time);
            return -1;
        }
    }

    public static void main(String[] aa)
    {
        // Builds a sample pay request, runs it through a ywqt970500 instance and prints the
        // response.
        ywqt970500 aaa = new ywqt970500();
        UpMsg InMsg = new UpMsg();
        DownMsg OutMsg = new DownMsg();
        InMsg.setValue("创建方流水:", "20101027000008");
        InMsg.setValue("支付人:", "1120313800000000<测试用户名下账号6200000000000000000001>");
        InMsg.setValue("收款人:", "152030000000000000000000001<示例商务服务有限公司>");
        InMsg.setValue("支付类型:", "请求支付");
        InMsg.setValue("币种:", "人民币");
        InMsg.setValue("金额:", "1000.00");
        InMsg.setValue("说明:", "充值码验证手机号:13900000000");
        aaa.execute(InMsg, OutMsg);
        System.out.println(OutMsg.toString());
    }
}
