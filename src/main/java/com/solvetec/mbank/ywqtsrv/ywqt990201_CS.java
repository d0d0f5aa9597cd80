/*
 * Answers a front-end query for a user's profile by mobile number. It stamps the clock after the
 * code check, the user lookup, the query-rights check, the DAC check and the BC lookup, and
 * appends those five stamps through Test to a text file named by transaction code. Besides the
 * query-rights check, it runs checkUserInfoDAC and rejects a userStatus of "3" with 2022 before
 * reading the BC row. The reply carries fields from the user map and the BC row; both failure
 * branches blank them and return -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990201db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * 业务处理类－前置查询用户信息（记录各步骤耗时）
*/
public class ywqt990201_CS extends iywqtface
{

    @Override
    public int execute(ywqtUpMsg up,ywqtDownMsg down)
    {
        String JYM = "990201";
        String _jym,mb_num = null,_jgm;
        HashMap hm_userInfo = new HashMap();
        ywqt990201db db = new ywqt990201db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);

		try
		{
			//从上行消息中获得字段值
			_jym = up.getValueByKey("_jym", "交易码");
			mb_num = up.getValueByKey("MBNumber","手机号");
			_jgm = up.getValueByKey("_jgm","柜员所在机构码");
			//检查交易码
			pubfunc.checkJYM(_jym,JYM);
			// Stamps are 17-digit strings down to milliseconds, so comparing two adjacent stamps
			// shows the time spent in the step between them; for example, time1 and time2 bracket
			// the getUserInfo lookup.
			String time1 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
			//获取用户信息
        	hm_userInfo = db.getUserInfo(mb_num);
			String time2 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
        	String sUserStatus = hm_userInfo.get("userStatus").toString();
        	//用户所在机构查询权管控
        	pubfunc.checkQueryRights(hm_userInfo.get("reg_jgm").toString(), _jgm);  
        	String time3 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
			// 检查用户信息场景服管控
        	pubfunc.checkUserInfoDAC(hm_userInfo.get("user_id").toString());
        	String time4 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
        	//检查是否已停机
        	if(sUserStatus.equals("3")){
        		throw new MBException(1, "2022", mb_num, conn);
        	}
	
        	//返回全报文 
			CustomRow crUserBc = db.getUserInfoBc(hm_userInfo.get("user_id").toString());
			String time5 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
			
			// Test runs before the reply is filled. An IOException from it, such as a missing
			// logs/Test directory, turns the whole query into the generic failure.
			this.Test(_jym, time1, time2, time3, time4, time5);
			
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);//成功
			down.setValue(ywqtCommand.RespMsg, "交易成功"); 
			down.setValue("UserId",hm_userInfo.get("user_id").toString());
			down.setValue("UserName",SystemUtilEncoding.getGBK(hm_userInfo.get("user_name").toString()));
			down.setValue("UserStatus",hm_userInfo.get("userStatus").toString());
			down.setValue("IdType",hm_userInfo.get("idType").toString());
			down.setValue("IdNumber",hm_userInfo.get("idNumber").toString());
			down.setValue("MBType",hm_userInfo.get("mb_type").toString());
			down.setValue("SIMNumber",hm_userInfo.get("mbs_num").toString());
			down.setValue("Address",SystemUtilEncoding.getGBK(hm_userInfo.get("address").toString()));
			down.setValue("Emp",hm_userInfo.get("emp").toString());
			down.setValue("PayKind",hm_userInfo.get("payKind").toString());
			down.setValue("Discount",crUserBc.getColValue("discount").toString());
			down.setValue("RegJgm",hm_userInfo.get("reg_jgm").toString());
			down.setValue("CardType",hm_userInfo.get("CardType").toString());
			down.setValue("CardNumber",crUserBc.getColValue("cor_userid").toString());
			down.setValue("Khjl",crUserBc.getColValue("khjl").toString());
			down.setValue("Deposit",crUserBc.getColValue("deposit").toString());
        	//返回菜单类型 
			String userType = sUserStatus.substring(11, 12);
			if("1".equals(userType))
				down.setValue("UserShieldType","1");
			else
				down.setValue("UserShieldType","2");
				
			return 0;
        }catch(MBException e){
			// Business errors keep the MBException code and message, and every data field is
			// blanked so failures carry the same keys as success.
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,e.getRespCode()+"");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			down.setValue("UserId","");
			down.setValue("UserName","");
			down.setValue("UserStatus","");
			down.setValue("IdType","");
			down.setValue("IdNumber","");
			down.setValue("MBType","");
			down.setValue("SIMNumber","");
			down.setValue("Address","");
			down.setValue("Emp","");
			down.setValue("PayKind","");
			down.setValue("Discount","");
			down.setValue("RegJgm","");
			down.setValue("CardType","");
			down.setValue("CardNumber","");
			down.setValue("Khjl","");
			down.setValue("Deposit","");
			down.setValue("UserShieldType","");
			return -1;
		}
		catch(Exception e){
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			down.setValue("UserId","");
			down.setValue("UserName","");
			down.setValue("UserStatus","");
			down.setValue("IdType","");
			down.setValue("IdNumber","");
			down.setValue("MBType","");
			down.setValue("SIMNumber","");
			down.setValue("Address","");
			down.setValue("Emp","");
			down.setValue("PayKind","");
			down.setValue("Discount","");
			down.setValue("RegJgm","");
			down.setValue("CardType","");
			down.setValue("CardNumber","");
			down.setValue("Khjl","");
			down.setValue("Deposit","");
			down.setValue("UserShieldType","");
			return -1;
		}
    }
    
    //将各步骤时间追加写入压力测试日志
    public void Test(String cmd, String time1, String time2, String time3, String time4, String time5) throws IOException{
    	
    	String str = new String();
		// The path starts with the WORKDIR system property; if it is unset, concatenation puts the
		// text "null" there. createNewFile does not create the logs/Test directories, so they must
		// already exist.
		File infofile= new File(System.getProperty("WORKDIR")+"/logs/Test/"+cmd+"_详细压力.txt"); 	
		if(!infofile.exists())
			infofile.createNewFile();
    	
		str = "time1= "+time1 + " time2= "+time2+" time3= "+time3 +" time4= "+time4;
		str += " time5= "+time5+"\n";
		
		// The writer opens in append mode, so each request adds one line of five stamps to the
		// single file kept for its transaction code.
		FileWriter infow = new FileWriter(infofile,true);
		infow.write(str.toString());
        infow.close();
    }

    public static void main(String[] args){
        ywqt990201_CS test = new ywqt990201_CS();
        ywqtDownMsg down = new ywqtDownMsg();
       
        ywqtUpMsg up = new ywqtUpMsg();
        up.setValue("_jym", "990201");
        up.setValue("gyh", "0000");
        up.setValue("MBNumber", "13900000002");
        up.setValue("_jgm", "32042101");
  
        // Runs one query with sample values and prints the reply; the timing line is written only
        // when the query gets past the BC lookup.
        test.execute(up,down);
      
        System.out.println(down.toString());
    }
}
