/*
 * Handles transaction 1310, a bank type query per its Javadoc. It copies the request header into
 * the reply, loads the user by mobile number and refuses one user type. It then runs the same
 * check chain as the other handlers plus a validity-date check. On success it adds one reply
 * record per bank type, up to ten. A thrown failure becomes a single error record carrying the
 * exception's response code, or code 9 for unexpected exceptions. main runs one sample request and
 * prints the reply.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class stk1310 extends istkface
{

    /**
     * @cn  银行类型查询
     */
    public int execute(upMsg up, DownMsg down)
    {
        String JYM = "1310";
        String FUNC_CODE = "1310";

        stkPubFunc pubfunc = new stkPubFunc(conn);
        GlobalErr ge = new GlobalErr(conn);
        CustomRow userInfo = null;

        String strMobile = up.getMobileNumber();
        int intMobileType = up.getMobileType();
        String strUpTranCode = up.getTranCode();

        down.setTranCode(strUpTranCode);
        down.setMobileNumber(strMobile);
        down.setMobileType(intMobileType);
        down.setRespCode(0);

        try
        {
        	pubfunc.checkJYM(strUpTranCode, JYM);
            userInfo = pubfunc.getUserInfo(strMobile);
            String user_id = userInfo.getColValue("user_id").toString();
            String status = userInfo.getColValue("status").toString();
            String jgm = userInfo.getColValue("reg_jgm").toString();
            // Same index-11 test as in 1300. A status shorter than 12 characters ends in response
            // code 9, and "1" is refused with response code 1.
            String userType = status.substring(11,12);
            if("1".equals(userType)){
            	throw new MBException(1,"圆鼎e盾用户无法使用此功能!");
            }
            pubfunc.checkstatus2(status);
            // The validity-date check takes the status, the user id and an empty third argument.
            // It runs before the data-access and function-open checks.
            pubfunc.checkValidDate(status,user_id,"");
            pubfunc.checkUserInfoDac(user_id);
            pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
            pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE,jgm);
            pubfunc.checkIsBankOff(FUNC_CODE, jgm);
            pubfunc.checkIsUserOff(user_id, FUNC_CODE, jgm);
            // reg_jgm is read from the row again here; it is the same value already held in jgm.
            pubfunc.checkIsProhibitTran(strMobile,userInfo.getColValue("reg_jgm").toString()); 
            
            // An empty list is not an error here: the loop adds nothing and the reply is a success
            // with no records. A null list would throw and give response code 9.
            List listBankType = pubfunc.getBankType();
            RecordItem item = new RecordItem();
            
            //最多发送10个银行
            for(int j = 0;j < listBankType.size()&& j!= 10;j++) 
            {
                // Each row becomes its own record through the static sendMTBankType. The
                // RecordItem created before the loop is replaced on the first pass.
                item = GlobalMT.sendMTBankType((CustomRow)listBankType.get(j));
                down.addRecordItem(item);
            }
                
            return 0;
        }
        catch (MBException ex)
        {
            //清除信息里面已有的内容,并设置相应的出错信息返回
            down.clearAllRecordItems();
            // Items added before the failure were cleared just above, so a failure partway through
            // the loop never returns a partial bank list.
            down.setRespCode(ex.getRespCode());

            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("更新失败"+ex.getRespMsg());
            item.addFiledItem(fitem);
            down.addRecordItem(item);
            LogUtil.log(ex, ex.getMessage(), "err");
            return -1;
        }
        catch (Exception e)
        {
            //清除信息里面已有的内容,并设置相应的出错信息返回
            down.clearAllRecordItems();
            // Unexpected exceptions get response code 9 and the message stored for error code
            // 9001.
            down.setRespCode(9);
            
            RecordItem item = new RecordItem();
            FieldItem fitem = new FieldItem();
            fitem.setFieldTag(tags.TAG_APPENDMSG);
            fitem.setFieldValue("更新失败"+ge.getErrMsgByCode("9001"));
            item.addFiledItem(fitem);
            down.addRecordItem(item);
            LogUtil.log(e, e.getMessage(), "err");
            
            return -1;
        }

    }
    
    /**
     * Runs execute once with a header-only sample request and prints every field of every reply
     * record. The banner text still names stk1300.
     */
    public static void main(String[] args) throws SQLException
    {

        System.out.println("开始测试stk1300");
        DownMsg down = new DownMsg();
        upMsg up = new upMsg();
        stk1310 test = new stk1310();

        up.setMobileNumber("13800000001");
        up.setMobileType(1);
        up.setTranCode("1310");


        test.conn.setAutoCommit(false);
        test.execute(up, down);
        test.conn.commit();
        Vector vc = down.getRecordItems();
        for(int i = 0;i < vc.size();i++) {
            RecordItem ri = (RecordItem)vc.get(i);
            Vector vcx = ri.getFiledItems();
            for(int ix = 0;ix < vcx.size();ix++) {
                FieldItem fi = (FieldItem)vcx.get(ix);
                System.out.println("信息体字段TAG=>[" + fi.getFieldTag() + "]");
                System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");
                System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
            }
        }

    }
}
