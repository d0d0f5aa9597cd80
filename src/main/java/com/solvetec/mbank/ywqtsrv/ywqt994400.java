/*
 * Handles transaction 994400, the result of a batch mobile-user maintenance reconciliation. It
 * reads the transaction code, a file name and a result code from the request, and records the
 * outcome in two system parameters through ywqt994400db. A result code of "0" with an accepted
 * file name sets PLDZFlag to "0" and PLFlag to "1" with that file name, then commits. Any other
 * code sets PLDZFlag to "2" and PLFlag to "0" and ends in error 2021. Every outcome is written to
 * the response as RespCode and RespMsg, and execute returns 0 on success and -1 otherwise.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt994400db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.utils.LogUtil;

/**
 * <p/>
 * 描述:交易码994400交易功能的实现 手机用户信息批量维护对帐 服务类
 * </p>
 */

public class ywqt994400 extends iywqtface {
    /**
     * 交易实现函数
     *
     * @param up   客户端提交的报文信息类
     * @param down 服务器返回的报文信息类
     */
    @Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
        String JYM = "994400";

        GlobalErr ge = new GlobalErr(conn);
        ywqt994400db db = new ywqt994400db(conn);
        ywqtPubFunc pubfunc = new ywqtPubFunc(conn);

        try {
            String sJym = up.getValueByKey("_jym", "交易码");
            String FileName = up.getValueByKey("FileName", "文件名");
            up.getValueByKey("content", "处理的结果");
            String ContentCode = up.getValueByKey("ContentCode", "处理标示");

            LogUtil.log("FileName回的内容================[" + FileName + "]", "infos");

            pubfunc.checkJYM(sJym, JYM);
            // ContentCode is compared as a string, so only exactly "0" counts as success; " 0" or
            // "00" take the failure branch. A null ContentCode throws NullPointerException and
            // ends in the generic 9001 response.
            if (!ContentCode.equals("0")) {
                db.setSysParaByString("PLDZFlag", "2");
                db.setSysParaByStringPl("PLFlag", "0", "");
                throw new MBException(1, "2021", "", conn);
            }

            // The file-name check runs only after a success code, so the flags below are set only
            // when it returns without throwing.
            db.checkPlFileNameIsTrue(FileName);

            //当成功了把批量更新客户信息的 对账节点更新一下
            db.setSysParaByString("PLDZFlag", "0");
            db.setSysParaByStringPl("PLFlag", "1", FileName);

            down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
            down.setValue(ywqtCommand.RespMsg, "交易成功");
            // Only the success path commits here; both catch blocks return -1 without committing.
            conn.commit();
            return 0;
        } catch (MBException e) {
            LogUtil.log(e, e.getMessage(), "err");
            down.setValue(ywqtCommand.RespCode, "" + e.getRespCode());
            down.setValue(ywqtCommand.RespMsg, e.getRespMsg());

            return -1;
        } catch (Exception e) {
            LogUtil.log(e, e.getMessage(), "err");
            down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
            down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));

            return -1;
        }
    }

    public static void main(String args[]) {
        ywqt994300 test = new ywqt994300();

        ywqtDownMsg down = new ywqtDownMsg();

        ywqtUpMsg up = new ywqtUpMsg();
        up.setValue("_jym", "994300");
        up.setValue("gyh", "0001");
        up.setValue("_jgm", "0117");
        up.setValue("AcctDate", "2009-06-18");
        up.setValue("FileName", "loan01.data");

        test.execute(up, down);
        System.out.println(down.getValueByKey(ywqtCommand.RespCode));
        System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
    }
}
