/*
 * Handles transaction 991100, which changes a customer's mobile number, phone type, address,
 * employee-card flag, pay kind, fee ratio and manager code, plus the discount months when the
 * DiscountSwitch parameter is "1". execute reads the request and loads the stored user_info and
 * user_info_bc rows. It runs the shared checks, rewrites positions 4 and 5 of the status string,
 * updates the affected tables and then inserts one change record whose memo lists the old values.
 * Users with '1' at status position 11 may change only the mobile number, and they must change it.
 * execute itself calls no commit, so the caller owns the transaction, as main shows by turning off
 * auto-commit and committing afterwards.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt991100db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * The conn field used throughout comes from iywqtface, so every helper built in execute shares one
 * connection.
 */
public class ywqt991100 extends iywqtface{
	/**
	   * 功能描述:网机构手机号码、收费比例、经理编码综合修改接口
	   * @param up:上行报文
	   * @param down:下行报文
	   */
	    public int execute(ywqtUpMsg up, ywqtDownMsg down)
	    {
			//交易码
			String JYM="991100";
			//生成数据库操作类对象
			ywqt991100db db = new ywqt991100db(conn);
			//生成商业前台公共类对象
			ywqtPubFunc pubfunc = new ywqtPubFunc(conn);		 
			//全局错误信息业务类对象   
			GlobalErr ge = new GlobalErr(conn);			
		    //定义Hashmap 类hm_infoChg
			HashMap hm_infoChg=new HashMap();	
			//系统流水号
			String pk1="";
			//定义CustomRow接收用户信息
			CustomRow userInfo = null;
			//定义CustomRow接收用户增值信息
			CustomRow userInfoBc = null;
			// All checks run before the first write, so a failed check leaves this call's tables
			// untouched; once updates start, a later exception leaves the earlier updates to the
			// caller's transaction.
			try
			{
			    // 交易码
				String _jym=up.getValueByKey("_jym","交易码");				
				//新手机号
				String mbNumber=up.getValueByKey("MBNumber","新手机号");
				//手机类型
				String mbType=up.getValueByKey("MBType","手机类型");
				//客户号
				String user_id=up.getValueByKey("UserId","客户号");
				//客户地址
				String address=SystemUtilEncoding.toISO(up.getValueByKey("Address").trim());
				//是否员工卡
				String emp=up.getValueByKey("Emp","是否员工卡");
				//缴费类型
				String pay_kind=up.getValueByKey("PayKind","缴费类型");
				//柜员号
				String gyh = up.getValueByKey("gyh","柜员号");
				//收费比例
				double discount=Double.parseDouble(up.getValueByKey("Discount","收费比例"));
				//客户经理
				String khjl=up.getValueByKey("khjl","客户经理");
				//机构码
				String _jgm=up.getValueByKey("_jgm","机构码");
				//收费比例优惠月数
				Global g = new Global(conn);
				 // DiscountMonth is read only when DiscountSwitch is "1". Otherwise discount_month
				 // stays 0, is still written to user_info_bc and is compared with the stored
				 // value2.
				 String DiscountSwitch=g.getSysParaByString("DiscountSwitch");
			     int discount_month=0;
			     if(DiscountSwitch.equals("1")){
			      // A non-numeric DiscountMonth throws NumberFormatException, which ends in the
			      // generic failure branch, as does a non-numeric Discount.
			      discount_month=Integer.parseInt(up.getValueByKey("DiscountMonth","收费比例优惠月数"));
			     }	
	          //检查交易码是否已经关闭
				pubfunc.checkJYM(_jym,JYM); 
			    //查询user_info表信息,判断客户号是否存在
				userInfo= pubfunc.getUserInfo(user_id);
				//客户状态 user_info.staus
			     String status=userInfo.getColValue("status").toString();	
			     //移动电话号码
				 String mb_num=userInfo.getColValue("mb_num").toString();
			     //客户手机类型
			     String mb_type=userInfo.getColValue("mb_type").toString();
				//    证件类型
				 String idCard_Type=userInfo.getColValue("idCard_Type").toString();
	             //客户注册所属的机构编码
			     String sRegJgm = userInfo.getColValue("reg_jgm").toString();

				 
			     //是否员工卡
				 String oldemp=status.substring(4,5); //user_info.staus,4,5
				 //缴费类型
				 String oldpay_kind=status.substring(5,6);//user_info.status,5,6		
	             //  用户注册类型
                 String userType=status.substring(11,12);		
                 //1为二维码用户		
                 //查询user_info_bc表信息
                 userInfoBc= pubfunc.getUserInfoBc(user_id);
				 //收费比例       user_info_bc.discount
				 double olddiscount=Double.parseDouble(userInfoBc.getColValue("discount").toString());
				 //客户经理	    user_info_bc.khjl
				 String oldkhjl=userInfoBc.getColValue("khjl").toString();
				 //收费比例优惠月数
			     int oldDiscountMonth=Integer.parseInt(userInfoBc.getColValue("value2")==null?"0":userInfoBc.getColValue("value2").toString());

				 // For users with '1' at status position 11, every field other than number and
				 // phone type must equal its stored value, or error 2091 is raised. For example,
				 // with DiscountSwitch off, discount_month is 0, so a stored value2 of 3 makes the
				 // request fail here; a null value2 counts as 0.
				 if("1".equals(userType))
				 {
			     //客户地址   user_info.address
			     String oldAddress=userInfo.getColValue("address").toString();
			     //是否员工卡
				 String oldEmp=status.substring(4,5);//user_info.status
				 //缴费类型
				 String oldPayKind=status.substring(5,6); //user_info.staus
				 LogUtil.log("[oldAddress="+oldAddress+","+"address="+address+"]"+"[oldEmp="+oldEmp+","+"emp="+emp+"]"+"[oldPayKind="+oldPayKind+","+"pay_kind="+pay_kind+"]"+"[olddiscount="+olddiscount+","+"discount="+discount+"]"+"[oldDiscountMonth="+oldDiscountMonth+","+"discount_month="+discount_month+"]", "infos"); 
				 //二维码用户只允许修改手机号码
				 if(!oldAddress.equals(address)||!oldEmp.equals(emp)||
				   !oldPayKind.equals(pay_kind)||olddiscount!=discount
				  ||!oldkhjl.equals(khjl)	||oldDiscountMonth!=discount_month)
				 {
				   throw new MBException(1,"2091","",conn);
				 }}
					
			    // 私有客户检查
			    pubfunc.checkIsPrivate(status);
				//禁止签约检查
				pubfunc.checkIsBanSign(idCard_Type,idCard_Type,_jgm);
				//检查注册机构与交易机构权限
			    pubfunc.checkTranRights(sRegJgm,_jgm);
				//此客户号是否已经被取消 
				pubfunc.checkUserInfoDAC(user_id);
				//检查状态   
				pubfunc.checkStatus2(status);
				//检查手机类型和手机前四位
				pubfunc.checkMbType(mbType,mbNumber);				
				//是否员工卡
				if(emp.equals("1")){
				//员工卡用户超过上限
				pubfunc.checkEmpCount(_jgm);
				//员工卡标志置为1
                status = pubfunc.setCharOfString(status,4,'1');
                }
                else if(emp.equals("0")){
                //员工卡标志置为0 
                status = pubfunc.setCharOfString(status,4,'0');
                }
                else
                //无效的员工卡标识
                throw new MBException(1,"2008","",conn);    
				
				//缴费方式
				pubfunc.checkPayKind(pay_kind,_jgm); 
				// Pay kinds other than "0", "1" and "2" leave status position 5 as it was.
				if(pay_kind.equals("0"))
				//缴费方式置为0
				status=pubfunc.setCharOfString(status,5,'0');
				else if(pay_kind.equals("1"))
				//缴费方式置为1
				status=pubfunc.setCharOfString(status,5,'1');
				else if(pay_kind.equals("2"))
				//缴费方式置为2
				 status= pubfunc.setCharOfString(status,5,'2');
				//收费比例
			    pubfunc.checkDiscount(discount);

		    //手机号码变更 
		    if(!mbNumber.equals(mb_num)){
		    //手机号码重复检查 
			if(!db.checkMBNumber(mbNumber))
			//手机号码重复错误
			throw new MBException(1,"2004","",conn);	
			
			// Only type-"0" users get the account table updated; the control and notice tables are
			// updated for every user whose number changes.
			if("0".equals(userType))
				db.updateUserAcct(user_id,mbNumber);
			//修改账户控制表手机号码
	    	db.updateUserCtl(user_id,mbNumber);
			//修改客户通知表手机号码
	    	db.updateUserCnt(user_id,mbNumber);
			}
			//二维码用户必须修改手机号码
			if("1".equals(userType)&&mbNumber.equals(mb_num))
			{
			// Together with the check above, a QR-code request passes only when the mobile number
			// is the sole field that differs.
			throw new MBException(1,"2092","",conn);
		    }
			//修改user_info表手机号码、手机类型、状态和地址
            db.updateUserInfo(user_id,mbNumber,mbType,status,address);
		    
		    // The auth code is recomputed from the new number on every call, even when the number
		    // is unchanged.
		    String auth_code = Global.getUserVerifyID(mbNumber);//获取认证码。
			//可以修改user_info_bc.discount user_info_bc.khjl  user_info_bc.auth_code
		    db.updateUserInfoBC(user_id,mbNumber,auth_code,discount,khjl,discount_month);
			//记移动设置信息变更流水表 
			//流水表操作记录
			String str="";
			//移动电话号码
			if(!mb_num.equals(mbNumber))
			{
			 // new_mbnum holds the new number only when it changed, and "" otherwise, while
			 // old_mbnum always holds the stored number.
			 hm_infoChg.put("new_mbnum",mbNumber);  
			 //填充操作记录
			 str+="原手机号"+mb_num+";";
			}
			else
			{
			 hm_infoChg.put("new_mbnum","");  
			}
			//判断是否有员工卡变更
			if(!oldemp.equals(emp))//员工卡标志
			{
			// Any old flag other than "0" is recorded as an employee card.
			if(oldemp.equals("0"))
			{
			//填充操作记录
			str+="原卡片类型非员工卡;";
			}
			else
			{
			//填充操作记录
			str+="原卡片类型员工卡;";
			}
			}
			//判断手机类型是否有变更
			if(!mbType.equals(mb_type)){
	        // Stored phone types outside "1", "2" and "3" add nothing to the memo.
	        if("1".equals(mb_type))
			{
			//填充操作记录
			str+="原手机类型是移动";
			}
			else if("2".equals(mb_type))
			{
			//填充操作记录
			str+="原手机类型是联通";
			}
			else if("3".equals(mb_type))
			{
			//填充操作记录
			str+="原手机类型是电信";
			}
			}
			//判断缴费方式是否有变更
			if(!oldpay_kind.equals(pay_kind))
			{
                  // Any old pay kind other than "0" or "1" is recorded as yearly.
                  if(oldpay_kind.equals("0"))
                  {
                    //填充操作记录
			        str+="原缴费方式免费;";
                  }
                  else if(oldpay_kind.equals("1"))
                  {
                    //填充操作记录
			        str+="原缴费方式按月;";
                  }
                  else
                  {
                    //填充操作记录
			        str+="原缴费方式按年;";
                  }
			}
			//判断收费比例是否有改变
			if(olddiscount!=discount)
			{
		      // The doubles are compared exactly and printed with Java's default format; for
		      // example, an old ratio of 0.8 changed to 1 appends "原收费比例0.8;".
		      str+="原收费比例"+olddiscount+";";
			}
			//判断客户经理是否有改变
			if(!oldkhjl.equals(khjl))
			{
		      //变更操作记录
			  str+="原客户经理"+oldkhjl+";";			  
			}
			//流水号
			pk1=UuidGenerator.generate();
			// A fresh UUID keys each change record, so repeated calls never share a pk1.
			hm_infoChg.put("pk1",pk1);
			//客户号
			hm_infoChg.put("user_id",user_id);
			//移动电话号码
			hm_infoChg.put("old_mbnum",mb_num);
			//操作日期 yyyy-MM-dd
			hm_infoChg.put("oper_date",CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd"));
			//操作时间 HH:mm:ss
			hm_infoChg.put("oper_time",CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss"));
			// 类型1: 注销    2：修改信息
			hm_infoChg.put("type","2");
			//机构码
			hm_infoChg.put("oper_jgm",_jgm);
			// 柜员号1
			hm_infoChg.put("oper_gy1",gyh);
			// 柜员号2
			hm_infoChg.put("oper_gy2","");
			// 备注 
			hm_infoChg.put("memo",SystemUtilEncoding.toISO(str));
			// One record is written per successful call, even when nothing but the auth code
			// changed.
			db.insertFinfoChgRec(hm_infoChg);
			hm_infoChg=null;
					
			//填充错误代码
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ); 
			//填充错误信息
			down.setValue(ywqtCommand.RespMsg,"交易成功");
		}
		catch(MBException e)
		{
		    //增加错误日志
		    LogUtil.log(e,e.getMessage(),"err");
		    //返回异常码
		    down.setValue(ywqtCommand.RespCode,e.getRespCode()+"");
		    //返回异常描述
		    down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
		    // -1 with the exception's own code and message means the request was rejected by a
		    // check.
		    return -1;			
		}
		catch(Exception e)
		{
		    //增加错误日志
		    LogUtil.log(e,e.getMessage(),"err");
		    //返回异常码
		    down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_fail);
		    //返回异常描述
		    down.setValue(ywqtCommand.RespMsg,ge.getErrMsgByCode("9001"));
		    // Any other exception, including number-parse failures and a status string too short
		    // for the substrings, returns the fail code with the message stored under code 9001.
		    return -1;			
		}
		// 0 is returned only after every update and the change record have been issued.
		return 0;
	}
	/**
	 * Runs execute once with sample request fields inside a manual transaction and commits
	 * whatever execute did before printing the response.
	 */
	public static void main(String args[]) throws SQLException{
		ywqt991100 test=new ywqt991100();
		 ywqtDownMsg down=new ywqtDownMsg();
		 ywqtUpMsg up=new ywqtUpMsg();
		//		固定字段
		up.setValue("_jym","991100");
		up.setValue("gyh","0157");
		up.setValue("_jgm","32012116");
		//测试字段
		   up.setValue("UserId","2017042100000001");
		   up.setValue("MBType","2");
		   up.setValue("MBNumber","13900000000");
		   up.setValue("Address","测试地址");
		   up.setValue("Discount","0");
		   up.setValue("Emp","0");
		   up.setValue("PayKind","0");
		   up.setValue("khjl","8226");
		   up.setValue("DiscountMonth","0");
		   test.conn.setAutoCommit(false);
		   test.execute(up,down);
		   test.conn.commit();
		   System.out.println(down.toString());
	}

}
