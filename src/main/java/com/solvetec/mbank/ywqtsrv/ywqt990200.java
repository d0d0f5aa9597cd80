/*
 * Resets one user after a front-end request: it reads the transaction code, user id, institution
 * code and deposit flag from the up message, loads the user row, and runs the code, rights and
 * status checks. It then pushes a wireless MT to the user's handset and marks the user closed in
 * the database. The database updates run on the conn inherited from iywqtface, so the caller
 * decides whether to commit; main shows the order setAutoCommit(false), execute, commit. Every
 * outcome is reported through RespCode and RespMsg on the down message, returning 0 on success and
 * -1 on any exception.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990200db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

/**
 * 业务处理类－前置恢复出厂设置
*/
public class ywqt990200 extends iywqtface
{
    @Override
    public int execute(ywqtUpMsg up,ywqtDownMsg down)
    {
        String JYM = "990200";
        String _jym,user_id,status,_jgm,sRegJgm,mb_num,mb_type,userType;
        int flag;
        CustomRow userInfo = null;
        ywqt990200db db = new ywqt990200db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);

		try
		{
			//从上行消息中获得字段值
			_jym = up.getValueByKey("_jym", "交易码");
			user_id = up.getValueByKey("UserId", "客户号");
			_jgm = up.getValueByKey("_jgm","机构码");
			// A missing or non-numeric DepositFlag throws NumberFormatException, which skips the
			// MBException branch and ends in the generic catch with the 9001 message.
			flag = Integer.parseInt(up.getValueByKey("DepositFlag","押金标志"));

			//检查交易码
			pubfunc.checkJYM(_jym,JYM);
			//获取用户信息
            userInfo = pubfunc.getUserInfo(user_id);
            mb_num = userInfo.getColValue("mb_num").toString();
            mb_type = userInfo.getColValue("mb_type").toString();
            status = userInfo.getColValue("status").toString();
            sRegJgm = userInfo.getColValue("reg_jgm").toString();
            //用户类型
            userType = status.substring(11, 12);
            //检查客户号
			pubfunc.checkUserId(user_id);
			//检查交易权管控
			pubfunc.checkTranRights(sRegJgm, _jgm);
			//检查是否允许利用该渠道管理用户
			pubfunc.checkIsPrivate(status);
			//是否为押金恢复
	        if (flag==0 && status.charAt(2)!='0'){
	            throw new MBException(1,"2075","",conn);
	        }
			//检查是否已停机 
	        if(status.charAt(0)=='1'){
	        	throw new MBException(1,"2022","",conn);
	        }
	        //发无线MT
	        DownMsg downMT = new DownMsg();
	        downMT.setMobileNumber(mb_num);
	        downMT.setMobileType(Integer.parseInt(mb_type));
	        downMT.setTranCode("1800");
	        downMT.setRespCode(0);
	        RecordItem item = new RecordItem();
	        FieldItem fitem = new FieldItem();
	        fitem.setFieldTag(tags.TAG_APPENDMSG);
	        fitem.setFieldValue("恢复出厂设置成功!");
	        item.addFiledItem(fitem);
	        downMT.addRecordItem(item);
	        // The MT is sent before any database update, so if a later update throws, the handset
	        // message has already gone out while the response reports failure.
	        Global.SendToCard(downMT, 2);
	        //更新用户信息
	        status = pubfunc.setCharOfString(status, 0, '1');
	        String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
	        HashMap hm_user = new HashMap();
	        hm_user.put("user_id",user_id);
	        hm_user.put("status",status);
	        hm_user.put("close_date",date);
	        db.updateUserInfo(hm_user);
	        //更新功能外帐
	        db.upffunc_ctl(user_id);
	        //按用户类型更新用户认证或账户登记
	        if("1".equals(userType))
				db.upfuser_auth(user_id);
			else
				db.upfacct_reg(user_id);
			//给返回消息填值
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);//成功
			down.setValue(ywqtCommand.RespMsg, "交易成功!");
			return 0;
        }catch(MBException e){
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,e.getRespCode()+"");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		}
		catch(Exception e){
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			return -1;
		}
    }

    public static void main(String[] args){
        ywqt990200 test = new ywqt990200();
        ywqtDownMsg down = new ywqtDownMsg();
       
        ywqtUpMsg up = new ywqtUpMsg();
        up.setValue("_jym", "990200");
        up.setValue("gyh", "0000");
        up.setValue("_jgm", "32012116");
        up.setValue("UserId", "2017042000000005");
        up.setValue("DepositFlag", "1");
        
        try {
			// Auto-commit is turned off so the updates made in execute are committed together
			// below; commit runs whatever execute returned.
			test.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        test.execute(up,down);
        try {
			test.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        System.out.println(down.getValueByKey("RespCode") +"===" +down.getValueByKey("RespMsg"));
    }
  
}
