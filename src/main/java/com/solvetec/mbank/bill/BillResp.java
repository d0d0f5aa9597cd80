/*
 * Handles one inbound bill-platform request on a socket: strips the four-byte length prefix,
 * parses the body into an UpMsg, checks its signature, maps the command text to a numeric
 * transaction code and runs the handler class configured for that code. A static task pool bounds
 * how many requests run at once; when no slot is free, a busy reply is sent instead. The handler
 * fills a DownMsg, which is signed, framed with a length prefix chosen by configuration and sent
 * back. The outer finally frees the socket on every path.
 */
package com.solvetec.mbank.bill;

import com.solvetec.mbank.bankfunc.zfbEncryption;
import com.solvetec.mbank.billsrv.billface;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.smsSecurity.CardSecurity;
import com.solvetec.mbank.tasklimit.taskBean;
import com.solvetec.mbank.tasklimit.taskPool;
import com.solvetec.platform.base.SocketResp;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class BillResp extends SocketResp
{
    /**
     * type is a field inherited from SocketResp; its meaning is defined there.
     */
    public BillResp()
    {
        type=1;
    }

    /**
     * Static, so one pool, constructed with "B", limits slots across all instances and concurrent
     * calls.
     */
    private static taskPool tp = new taskPool("B");
    /**
     * Slot held for the current call; it is released and nulled in the finally below.
     */
    private taskBean tc;
    public void Resp(byte[] resp)
    {
        try
        {
            String pk = Global.qzOnlyKey();
            UpMsg upmsg = new UpMsg();
            byte[] blen = new byte[4];
            System.arraycopy(resp, 0, blen, 0, blen.length);
            // Needs at least four bytes; a shorter array gives a negative size and a
            // NegativeArraySizeException, which the outer catch logs. The body is decoded with the
            // platform default charset.
            byte[] bdata = new byte[resp.length - 4];
            System.arraycopy(resp, 4, bdata, 0, bdata.length);
            String data = new String(bdata);
            try
            {
                upmsg.setValueByString(data);
                StringBuffer b = new StringBuffer(data);
                // The signed content is the body with the span from "sign" (searched from index 2)
                // up to "from" cut out: for "...\nsign ABC\nfrom X" the removed text is "sign
                // ABC\n", so the sign line must come before from. If either word is missing,
                // delete throws and the request fails as a parse error.
                int i = data.indexOf("sign", 2);
                int j = data.indexOf("from");
                String content = b.delete(i, j).toString();
                String sign = upmsg.getValueByKey("sign");

                // //////////////对报文进行验签
                final String publicKey = CardSecurity.zfbgKey;
                final boolean yanqian = zfbEncryption.verifyPublicKey(content,
                        sign, publicKey);

                // A failed check is thrown, wrapped by the catch below and logged by the outer
                // catch; no reply is sent.
                if (!yanqian)
                {
                    LogUtil.log("账单平台验证签名失败", "infos");
                    throw new Exception("验证签名失败");
                }
            }
            catch (Exception ex)
            {
                // Any parse or verification error becomes one parse exception, so no handler runs
                // for this request.
                throw new Exception("报文解析异常[" + ex.getMessage() + "]");
            }
            // The command text is mapped to a transaction code stored under jym; the five bill
            // notifications share 970500 and are told apart by zftype 1 to 5. An unmatched command
            // keeps its raw text as jym, and that text is then used as is in the handler lookup
            // key.
            String jym = upmsg.getValueByKey("命令:");

            if (jym.equals("支付/1请求支付"))
            {
                jym = "970200";
                upmsg.setValue("jym", jym);
            }else if (jym.equals("支付/3支付冲正"))
            {
                jym = "970300";
                upmsg.setValue("jym", jym);
            }else if (jym.equals("支付/4查询"))
            {
                jym = "970400";
                upmsg.setValue("jym", jym);
            }else if (jym.equals("账单/9已支付通知"))
            {
                jym = "970500";
                upmsg.setValue("jym", jym);
                upmsg.setValue("zftype", "1");
            }else if(jym.equals("账单/11支付失败通知")){
                  jym="970500";
                  upmsg.setValue("jym",jym);
                  upmsg.setValue("zftype","2");
            }else if(jym.equals("账单/15超时通知")){
                  jym="970500";
                  upmsg.setValue("jym",jym);
                  upmsg.setValue("zftype","3");
            }else if(jym.equals("账单/16异常通知")){
                  jym="970500";
                  upmsg.setValue("jym",jym);
                  upmsg.setValue("zftype","4");
            }else if(jym.equals("账单/12支付已退款通知")){
                  jym="970500";
                  upmsg.setValue("jym",jym);
                  upmsg.setValue("zftype","5");
            }else if(jym.equals("账单/21请求支付")){
                  jym="970600";
                  upmsg.setValue("jym",jym);
            }else if(jym.equals("账单/23交易取消")){
                  jym="970700";
                  upmsg.setValue("jym",jym);
            }else if(jym.equals("账单/24交易确认")){
                  jym="970800";
                  upmsg.setValue("jym",jym);
            }else if(jym.equals("账单/22请求退款")){
                  jym="970900";
                  upmsg.setValue("jym",jym);
            }else if(jym.equals("账单/25交易查询")){
                  jym="971000";
                  upmsg.setValue("jym",jym);
            }else if(jym.equals("账单/13对账")){
                  jym="971100";
                  upmsg.setValue("jym",jym);
            }else if(jym.equals("查询/账户余额")){
                jym="971200";
                upmsg.setValue("jym",jym);
            }
            // Returns null when no slot is free, which leads to the busy reply below.
            tc = tp.returnTaskClass(Global.getCurrentTime());
            if (tc != null)
            { // 空闲可用
                try
                {
                    // The thread is renamed to the task name, and the request key and transaction
                    // code are published as system properties under that name and under that name
                    // plus "_code".
                    Thread.currentThread().setName(tc.getTaskName());

                    System.setProperty(tc.getTaskName(), pk);
                    System.setProperty(tc.getTaskName() + "_code", jym);

                    LogUtil
                            .log("接收账单平台报文[" + data + "]",
                                    "infos");
                    // The handler class name comes from the setting SystemConfig.<project
                    // name>.<socket name>.ywqt<jym>; for project P, socket S and code 970200 the
                    // key is SystemConfig.P.S.ywqt970200.
                    if (jym != null && !jym.equals(""))
                    {

                        // 按交易码从配置中取处理类
                        String cls = SystemConfigUtil
                                .getConfigValue("SystemConfig."
                                        + SystemConfigUtil
                                                    .getConfigValue("SystemConfig.project.name")
                                        + "." + socket.getSocketName()
                                        + ".ywqt" + jym);
                        if(cls != null && !cls.equals(""))
                        {
                            try{
                                DownMsg dmsg = new DownMsg();
                                // Loaded by reflection; the class must implement billface and have
                                // a public no-argument constructor.
                                billface face = ((billface) Class.forName(cls)
                                        .newInstance());

                                try
                                {
                                    face.setAutoCommit(false);
                                    // A return of 0 commits the handler's work and any other value
                                    // rolls it back; close runs either way, even when execute
                                    // throws.
                                    if (face.execute(upmsg, dmsg) == 0)
                                    {
                                        face.commit();
                                    }
                                    else
                                    {
                                        face.rollback();
                                    }
                                }
                                finally
                                {
                                    face.close();
                                    face = null;
                                }
                                // The reply is built and sent even after a rollback, from whatever
                                // the handler put into dmsg.
                                String repmsg = dmsg.toString();
                                StringBuffer content = new StringBuffer(repmsg);
                                String privateKey = CardSecurity.zfbsKey;
                                // The signature covers the reply before the sign line is added,
                                // and "sign <value>" is then inserted just before "from", the same
                                // layout the incoming body is checked against above. If the reply
                                // has no "from", insert throws, the catch below logs it and
                                // nothing is sent.
                                String sign = zfbEncryption.signPrivateKey(
                                        repmsg, privateKey);
                                String insertContent = "sign " + sign + "\n";
                                int j = repmsg.indexOf("from");
                                repmsg = content.insert(j, insertContent)
                                        .toString();
                                // BillDataChangeType selects the prefix format: 1 for hex, 0 for
                                // decimal; any other value throws, which is logged and sends
                                // nothing.
                                int DataChangeType = Integer
                                        .parseInt(SystemConfigUtil
                                                .getConfigValue(
                                                        "SystemConfig.project.BillDataChangeType").trim());
                                if (DataChangeType == 1)
                                {
                                    int length = repmsg.getBytes().length;
                                    byte[] respmsgData = new byte[length + 4];
                                    // The prefix is the total length including its own four bytes,
                                    // in uppercase hex: a 96-byte body gives 100, hex "64", padded
                                    // to "0064". Only four bytes are copied, so the total must fit
                                    // in four hex digits.
                                    String resmsgLengthStr = Integer
                                            .toHexString(length + 4)
                                            .toUpperCase();
                                    System.arraycopy(Tools.LeftFill(
                                            resmsgLengthStr, 4, "0").getBytes(),
                                            0, respmsgData, 0, 4);
                                    System.arraycopy(repmsg.getBytes(), 0,
                                            respmsgData, 4, length);
                                    socket.send(respmsgData);
                                    LogUtil.log("qzYwqt[" + socket.getUserName()
                                            + "]响应[" + new String(respmsgData)
                                            + "]", "infos");
                                }
                                else if (DataChangeType == 0)
                                {
                                    int length = repmsg.getBytes().length;
                                    byte[] data1 = new byte[length + 4];
                                    // Here the prefix is the body length alone, in decimal: a
                                    // 96-byte body gives "0096".
                                    System
                                            .arraycopy(
                                                    Tools.LeftFill(length + "",
                                                            4, "0").getBytes(),
                                                    0, data1, 0, 4);
                                    System.arraycopy(repmsg.getBytes(), 0,
                                            data1, 4, length);
                                    socket.send(data1);
                                    LogUtil.log("业务前置发送给账单信息["
                                            + new String(data1) + "]", "infos");
                                }
                                else
                                {
                                    throw new Exception(
                                            "请在配置文件里面定义解析的数据类型");
                                }
                                dmsg = null;
                                upmsg = null;
                            }catch(Exception e)
                            {
                                LogUtil.logError(e, e.getMessage(),"err");
                            }

                        }
                        else
                        {
                            LogUtil.log(jym + "没有配置对应的处理类","infos");
                        }
                    }
                    else
                    {
                        LogUtil.log("ywqt无法获取对应的交易码！", "infos");
                    }
                }
                catch (Exception e)
                {
                    LogUtil.logError(e, e.getMessage(), "err");
                }
                finally
                {
                    // The slot goes back to the pool even when the handler or the send fails.
                    tp.releaseTaskClassState(tc);
                    tc = null;
                }
            }
            else
            {   //业务线程的数量池太小时处理
                // Busy reply: a DownMsg with response code 1 and a try-later message, framed
                // without a signature.
                try{
                    LogUtil.log("接收[" + data + "]", "infos");
                    DownMsg dmsg = new DownMsg();
                    dmsg.setValue(ywqtCommand.RespCode, "1");
                    dmsg.setValue(ywqtCommand.RespMsg, "系统繁忙,请稍候再试");
                    String repmsg = dmsg.toString();
                    // This path reads DataChangeType, not BillDataChangeType.
                    int DataChangeType = Integer
                            .parseInt(SystemConfigUtil
                                    .getConfigValue(
                                            "SystemConfig.project.DataChangeType").trim());
                    if (DataChangeType == 1)
                    {

                        int length = repmsg.getBytes().length;
                        byte[] respmsgData = new byte[length + 4];
                        // No uppercase conversion here, so hex letters stay lowercase: a 250-byte
                        // body gives 254, "fe", sent as "00fe".
                        String resmsgLengthStr = Integer.toHexString(length + 4);
                        System.arraycopy(Tools.LeftFill(resmsgLengthStr, 4, "0")
                                .getBytes(), 0, respmsgData, 0, 4);
                        System.arraycopy(repmsg.getBytes(), 0, respmsgData, 4,
                                length);
                        socket.send(respmsgData);
                        LogUtil.log("qzYwqt[" + socket.getUserName() + "]响应["
                                + new String(respmsgData) + "]", "infos");
                    }
                    else if (DataChangeType == 0)
                    {
                        LogUtil.log("qzYwqt[" + socket.getUserName() + "]响应["
                                + new String(repmsg) + "]", "infos");
                        // Prefix and body go out in two sends; this decimal prefix counts the body
                        // plus four, so a 96-byte body sends "0100".
                        socket.send(Tools.LeftFill(
                                repmsg.getBytes().length + 4 + "", 4, "0")
                                .getBytes());
                        socket.send(repmsg.getBytes());
                    }
                    else
                    {
                        throw new Exception("请在配置文件里面定义解析的数据类型");
                    }
                }
                catch(Exception ex)
                {
                    LogUtil.log(ex, ex.getMessage(),"err");
                }
            }
        }
        catch (Exception ex)
        {
            LogUtil.log(ex, ex.getMessage(), "err");
        }
        finally
        {
          // Runs on every path, including parse failures and busy replies.
          socket.freeSocket();
        }
    }

    public void finallys()
    {

    }
    /**
     * Appends the time between two timestamp strings to WORKDIR/logs/Test/<cmd>_ywqt.txt.
     * Characters 8-9 are hours, 10-11 minutes, 12-13 seconds and 14-16 milliseconds, so
     * "123045678" at those positions gives 45045.678 seconds. Only the time of day is used, so a
     * span crossing midnight comes out negative, and an IOException is thrown if the directory
     * does not exist.
     */
    public void Test(String cmd, String time1, String time2) throws IOException
    {
        // 把时间换算成当天的秒数
        double t1 = Double.parseDouble(time1.substring(8, 10)) * 60 * 60
                + Double.parseDouble(time1.substring(10, 12)) * 60
                + Double.parseDouble(time1.substring(12, 14))
                + Double.parseDouble(time1.substring(14, 17)) / 1000;
        double t2 = Double.parseDouble(time2.substring(8, 10)) * 60 * 60
                + Double.parseDouble(time2.substring(10, 12)) * 60
                + Double.parseDouble(time2.substring(12, 14))
                + Double.parseDouble(time2.substring(14, 17)) / 1000;
        String str = "业务处理开始时间:" + time1 + " 业务处理结束时间:" + time2 + " 总时间：" + (t2 - t1)
                + "\n";
        File infofile = new File(System.getProperty("WORKDIR") + "/logs/Test/"
                + cmd + "_ywqt.txt");
        if (!infofile.exists())
        {
            infofile.createNewFile();
        }
        FileWriter infow = new FileWriter(infofile, true);
        infow.write(str.toString());
        infow.close();
    }
}
