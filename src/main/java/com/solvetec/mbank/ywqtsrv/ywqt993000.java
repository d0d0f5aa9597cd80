/*
 * Handles transaction 993000, a query of one user's password-change records. The user is found
 * from UserId, or from MBNumber when UserId is blank, and a given mobile number must match the
 * stored one. The records are then queried with the password type, operation type, date and branch
 * filters, and each record becomes a node in the LIST vector. execute does its database work
 * through ywqt993000db and ywqtPubFunc on the inherited conn. It writes the result into the down
 * message and returns 0 on success or -1 after filling an error reply.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt993000db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.List;
import java.util.Vector;

public class ywqt993000 extends iywqtface
{
    public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		final String JYM = "993000";
		ywqt993000db ywqtdb=new ywqt993000db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);

		CustomRow userInfo=null;
		
		try{
			String jym = up.getValueByKey("_jym","交易码");	/** 交易码*/
	        String userId = up.getValueByKey("UserId");	/** 用户标识*/  // 根据useid才能唯一确定用户
	        String mobileNum = up.getValueByKey("MBNumber");	/** 手机号码*/
	        String sPWDType = up.getValueByKey("PWDType");  /** 密码类型*/
	        String sOperType= up.getValueByKey("OperType"); /** 操作类型*/
	        String sTranDate = up.getValueByKey("TranDate");  /**交易日期*/	
	        String gyh = up.getValueByKey("gyh","柜员号");		/** 柜员号*/
	        String jgm = up.getValueByKey("_jgm","机构码");		/** 机构码*/
	        
	        
	        //检验交易码
			pubfunc.checkJYM(jym,JYM);

			//判断是否存在用户ID
			if(userId == null || userId.equals("") ){ 	//如果用户ID不传 根据手机号码查找
				// With no user id, the user row is looked up by mobile number and its user_id is
				// used for the rest of the method.
				userInfo = ywqtdb.getUserInfo(mobileNum);
				userId  = userInfo.getColValue("user_id").toString();
			}

			//判断userid和手机号是否匹配
			if (!(mobileNum == null || mobileNum.equals(""))){
				// A mobile number was sent, so the row is reloaded by id and its mb_num compared.
				// For example, UserId "U1" stored with "13800000001" but sent with "13800000002"
				// is rejected with 2085.
				userInfo= ywqtdb.getUserInfoById(userId);
				String sqlMobie = userInfo.getColValue("mb_num").toString();

				if (!(mobileNum == null || mobileNum.equals("")) && !(mobileNum.equals(sqlMobie))){
					throw new MBException(1,"2085","",conn);   //手机号与用户不匹配
				}
			} 
			else{
				userInfo= ywqtdb.getUserInfoById(userId);
				// With no mobile number sent, the stored one is filled in so the record query
				// below always gets both id and number.
				mobileNum  = userInfo.getColValue("mb_num").toString();
			}

		   //查询密码变更记录
		   List list= ywqtdb.getPwdChgRecAllMsg(userId,mobileNum,sPWDType,sOperType,sTranDate,jgm);
		   // An empty result is reported as error 2100, so a success reply always carries at least
		   // one record.
		   if(list== null || list.size()==0){
			   throw new MBException(1,"2100","",conn);   //未查询到数据
		   }
		   String pwd_type="";
		   String oper_type="";
		   String oper_date="";
		   String oper_jgm= "";
		   String sOperSqGy= "";
		   
	       int funNum = list.size();
			//拼接下行包体DOWN域信息
			Vector<subNode> vectorDown = new Vector<subNode>();
			
			for(int i = 0 ; i<list.size();i++){
				CustomRow crPwdChgRec=(CustomRow)list.get(i);
				
				// userId and mobileNum are overwritten from each row, but nothing after the loop
				// reads them.
				userId = crPwdChgRec.getColValue("user_id").toString();
				mobileNum = crPwdChgRec.getColValue("mb_num").toString();
				String sOperCzGy = "";
				// An operator value that is blank after trimming is sent as an empty Gyh;
				// otherwise the untrimmed value is sent.
				if (crPwdChgRec.getColValue("oper_gy1").toString().trim().length() != 0)
					sOperCzGy = crPwdChgRec.getColValue("oper_gy1").toString(); 
			
				subNode snDown = new subNode();
				
				pwd_type =   crPwdChgRec.getColValue("pwd_type").toString();
				oper_type =  crPwdChgRec.getColValue("oper_type").toString();
				oper_date =  crPwdChgRec.getColValue("oper_date").toString();
				oper_jgm =   crPwdChgRec.getColValue("oper_jgm").toString();
				
				snDown.setString("PWDType",pwd_type);
				snDown.setString("OperType",oper_type);
				snDown.setString("TranDate",oper_date);
				snDown.setString("OperJgm",oper_jgm);
				snDown.setString("Gyh",sOperCzGy);

				vectorDown.add(snDown);
			}

			
			//填充下行报文内容
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功!");
			// funNum is the record count as text, for example "3" when three rows are found.
			down.setValue("funNum", funNum+"");
			down.setVector("LIST", vectorDown);
		}
		catch(MBException e){
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			// On failure LIST is set to an empty string instead of a vector.
			down.setValue("LIST", "");
			
			return -1;
		}
		catch(Exception e){
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			down.setValue("LIST", "");
			
			return -1;
		}
		return 0;
	}
	
	/**
	 * Builds a sample request with only a mobile number, runs execute and prints the reply code,
	 * message and whole message.
	 */
	public static void main(String[] args) {
		ywqt993000 test= new ywqt993000();
		
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		
		up.setValue("_jym", "993000");
		up.setValue("UserId", "");
		up.setValue("MBNumber", "18700000001");
		up.setValue("PWDType", "");
		up.setValue("OperType", "");
		up.setValue("TranDate", "");
		up.setValue("gyh", "loan");
		up.setValue("_jgm", "320302003");
	

		test.execute(up, down);
		
		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
		System.out.println(down.toString());
	}

}
