/*
 * Registers a mobile-banking user from a teller request in one pass. It reads the request fields
 * and runs checks that each throw MBException on failure. It then writes, through ywqt990100db, a
 * user row, a supplementary row, one permission row per requested function other than 2000, and
 * one or two account rows. A 16-character status string is built here, saved with the user, and
 * rewritten when function 2000 is switched on. execute itself never commits or rolls back, so rows
 * written before a later exception stay on conn until the caller decides, as main does.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Func;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990100db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ywqt990100_SC extends iywqtface{

	/**
	 * Returns 0 after a success response, or -1 after either catch block fills in the error code
	 * and message with an empty UserId and RecNum 0.
	 */
	@Override
	public int execute(ywqtUpMsg up,ywqtDownMsg down)
	{
		String JYM = "990100";
		ywqt990100db db = new ywqt990100db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		Func func = new Func(conn);
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		
		CustomRow cr = null;
		int recNum = 0;
		List listBill = new ArrayList();
		
		try
		{
			String _jym = up.getValueByKey("_jym", "交易码");
			String gyh = up.getValueByKey("gyh", "柜员号");
			String _jgm = up.getValueByKey("_jgm", "机构码");
			
			// The transaction code is compared before any customer field is read or validated.
			pubfunc.checkJYM(_jym, JYM);
			
			String  userName = up.getValueByKey("UserName", "客户姓名");
			String idType = up.getValueByKey("IdType", "证件类型");
			String idNumber = up.getValueByKey("IdNumber", "证件号码");
			String  mbType = up.getValueByKey("MBType", "手机类型");
			String  mb_num = up.getValueByKey("MBNumber", "手机号码");
			String  mbs_num = up.getValueByKey("SIMNumber", "手机银行卡号");
			// Address uses the one-argument lookup, unlike the labelled fields, and is trimmed and
			// converted to ISO encoding here, while userName is converted only when written.
			String address = SystemUtilEncoding.toISO(up.getValueByKey("Address").trim());
			String emp = up.getValueByKey("Emp", "是否员工卡");
			String payPwd = up.getValueByKey("PassWord", "支付密码");
			payPwd = g.encodeStr(payPwd);
			// A new user id comes from Global, and a null or empty id stops the run with 2001
			// before any row is written.
			String user_id = g.getUserID();
			if(user_id==null||user_id.equals(""))
				throw new MBException(1, "2001", "", conn);
			
			//排查证件是否是不良证件
			pubfunc.checkIsBanSign(idType, idNumber, _jgm);
			//检查证件是否合法
			pubfunc.checkIdcard(idType, idNumber, "");
			//检查手机号
			pubfunc.checkMBNumber(mb_num);
			//检查手机银行卡号是否为8位
			if(mbs_num.length()!=8)
				throw new MBException(1, "2005", mbs_num, conn);
			// Only an 8-character SIMNumber reaches this further check; other lengths were already
			// rejected with 2005.
			pubfunc.checkMbs_num(mbs_num);
			
			//获取系统当前时间,并初始化注册明细表中字段值
			String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
			String reg_date = date;										//注册日期
			String valid_date = date;									//启用日期
			String close_date = "";										//注销时间	
			String reg_jgm = _jgm;										//注册机构
			
			// Each array slot is one character of the saved status: slot 4 holds the Emp flag,
			// slot 5 the pay kind, and slot 9 the flag for function 2000. For example, Emp "1" and
			// PayKind "2" give "0000120000000000".
			String status[] = new String[16];							//按字段顺序初始化每个条目值
			for(int i=0;i<status.length;i++)
			{
				status[i] = "0";
			}
			
			// checkEmpCount runs only when Emp is "1", and any Emp value other than "1" or "0"
			// ends with 2008.
			if(emp.equals("1"))												//能否使用员工卡
			{
				pubfunc.checkEmpCount(_jgm);
				status[4] = "1";
			}
			else if(emp.equals("0"))
			{
				status[4] = "0";
			}
			else
			{
				throw new MBException(1, "2008", "", conn);
			}
			
			
			String pay_kind = up.getValueByKey("PayKind", "缴费方式");			//帐单缴费方式
			pubfunc.checkPayKind(pay_kind,_jgm);
			// A value other than "0", "1" or "2" that passes checkPayKind leaves slot 5 at its
			// initial "0".
			if(pay_kind.equals("0"))										
			{
				status[5] = "0";											//只能网点缴费
			}
			else if(pay_kind.equals("1"))
			{
				status[5] = "1";											//手机银行缴费
			}
			else if(pay_kind.equals("2"))
			{
				status[5] = "2";
			}
			
			
			// Non-numeric Discount text makes parseDouble throw NumberFormatException, which
			// reaches the generic catch and returns the 9001 message.
			double discount = Double.parseDouble(up.getValueByKey("Discount", "收费比例"));	//收费比例
			pubfunc.checkDiscount(discount);
			
			String mobilejgm = up.getValueByKey("MobileJgm", "开户机构");		//开户机构
			// The account branch given in the request must equal the request's own branch code.
			if(!mobilejgm.equals(_jgm))
			{
				throw new MBException(1, "2012", mobilejgm, conn);
			}
			String khjl = up.getValueByKey("Khjl", "客户经理");	//客户经理
			
			// The code derived from the mobile number is stored only in the supplementary record.
			String auth_code = Global.getUserVerifyID(mb_num);
			
			String user_status = "";	//拼接用户状态字段
			for(int i=0;i<status.length;i++)
			{
				user_status = user_status.concat(status[i]);
			}
		
			// Second step on a value that encodeStr has already transformed, tied to user_id, so
			// the stored pay_pwd depends on both steps running in this order.
			payPwd = Global.getUserPayPwd(payPwd, user_id);
			
			//保存用户信息
			String pk1 = UuidGenerator.generate();
			HashMap hm_user = new HashMap();
			hm_user.put("pk1", pk1);
			hm_user.put("user_id", user_id);
			hm_user.put("user_name", SystemUtilEncoding.toISO(userName));
			hm_user.put("idcard_type", idType);
			hm_user.put("idcard_num", idNumber);
			hm_user.put("mb_type", mbType);
			hm_user.put("mb_num", mb_num);
			hm_user.put("mbs_num", mbs_num);
			hm_user.put("address", address);
			hm_user.put("reg_jgm", reg_jgm);
			hm_user.put("reg_date", reg_date);
			hm_user.put("valid_date", valid_date);
			hm_user.put("close_date", close_date);
			hm_user.put("pay_pwd", payPwd);
			hm_user.put("status", user_status);
			hm_user.put("zipcode", "0");
			hm_user.put("jgm", _jgm);
			hm_user.put("sessionid ", "0");
			hm_user.put("counterid", "0");
			db.insertUserInfo(hm_user);
			
			// The same map is cleared and reused for the supplementary record, so no key from the
			// user row carries over.
			hm_user.clear();
			//添加用户补充信息记录
			pk1 = UuidGenerator.generate();
			hm_user.put("pk1", pk1);
			hm_user.put("user_id", user_id);
			hm_user.put("user_name", SystemUtilEncoding.toISO(userName));
			hm_user.put("mb_num", mb_num);
			hm_user.put("auth_code", auth_code);
			// The number is stored as text, so 0.8 is saved as "0.8".
			hm_user.put("discount", discount + "");
			hm_user.put("khjl", khjl);
			hm_user.put("Deposit", up.getValueByKey("Deposit","押金"));
			hm_user.put("Charge", up.getValueByKey("Charge","手续费"));
			hm_user.put("operGy", gyh);
			db.insertUserInfoBC(hm_user);
			
			hm_user = null;
			
			//获取机构所有的交易编码
			HashMap hm_ctl = new HashMap();
			// Joins the branch's tran_code values into one string such as "2210|3100|", so each
			// requested FuncCode can be looked up in it with indexOf.
			List listFuncCode = pubfunc.getFuncTypeInfo(_jgm,1);
			CustomRow crFuncCode ; 
			String strFuncCode = "";
			for(int i=0;i<listFuncCode.size();i++)
			{
				crFuncCode = (CustomRow)listFuncCode.get(i);
				strFuncCode += crFuncCode.getColValue("tran_code").toString()+"|";
			}
			// LIST may be a Vector of entries or a single subNode, and anything else, including an
			// absent LIST, ends with 2018.
			Object obj = up.getMap().get("LIST");
			if(obj instanceof Vector)
			{
				for(int i=0;i<up.getVector("LIST").size();i++)
				{
					subNode snGetUpMsg = (subNode)up.getVector("LIST").get(i);
					String funcCode = snGetUpMsg.getString("FuncCode");
					String funcStatus = snGetUpMsg.getString("FuncStatus");
					//如果是短信为1，更改user_status的值，并继续处理下一条
					if("2000".equals(funcCode))//短信通知
					{
						if("1".equals(funcStatus))
						{
							// Slot 9 of the status already saved by insertUserInfo is set to '1'
							// and written back as an update.
							user_status = pubfunc.setCharOfString(user_status, 9, '1');
							pubfunc.updateUserStatus(user_id, user_status);
						}
						// Code 2000 skips the branch-list check and gets no permission row; it
						// only changes the status string.
						continue;
					}
					else
					{
						if(strFuncCode.indexOf(funcCode)==-1)
							throw new MBException(1, "2014", funcCode, conn);
					}
					
					if("".equals(funcStatus)||funcStatus==null)
					{
						/**设置默认值为关闭 */
						funcStatus = "0";
					}
					// After an empty status defaults to "0", only "1" or "0" is accepted.
					if(!funcStatus.equals("1")&&!funcStatus.equals("0"))
					{
						throw new MBException(1, "2015", funcCode+":"+funcStatus, conn);
					}
					
					String dayLimit = snGetUpMsg.getString("FuncDayLimit");
					// Limits keep only their integer part, so "500.00" becomes "500" and "100"
					// stays unchanged.
					if(dayLimit.indexOf(".")!=-1)
							dayLimit = dayLimit.substring(0, dayLimit.indexOf("."));
					String tranLimit = snGetUpMsg.getString("FuncTranLimit"); 
					if(tranLimit.indexOf(".")!=-1)
							tranLimit = tranLimit.substring(0, tranLimit.indexOf("."));
					
					// The error code to raise is passed in, so a failed limit check reports 2016
					// and a failed branch-limit check reports 2017.
					func.checkTranLimt(funcCode,tranLimit,dayLimit,"2016");
					//检查机构的限额设置
					func.checkBankLimit(funcCode,dayLimit,_jgm,"2017");
					//写入用户交易权限记录
						
					pk1 = UuidGenerator.generate();
					// hm_ctl is reused across entries, and every key is overwritten each time, so
					// no row inherits another entry's values.
					hm_ctl.put("pk1", pk1);
					hm_ctl.put("user_id", user_id);
					hm_ctl.put("mb_num", mb_num);
					hm_ctl.put("func_code", funcCode);
					hm_ctl.put("status", funcStatus);
					hm_ctl.put("tran_limit", tranLimit);
					hm_ctl.put("day_limit", dayLimit);
					hm_ctl.put("valid_date", valid_date);
					hm_ctl.put("oper_jgm", _jgm);
					hm_ctl.put("operGy", gyh);
					
					db.checkUserFuncChange(hm_ctl);
					db.insertFunc_ctl(hm_ctl);
					
					//如果用户开通了帐单缴费，获取帐单类型数
					if(funcCode.equals("2210")&&funcStatus.equals("1"))
					{
						// recNum stays 0 unless 2210 arrives with status "1", and it later decides
						// whether bill types are returned.
						recNum = pubfunc.getBillTypeCnt(_jgm);
					}
				}	
			}
			else if(obj instanceof subNode)
			{
				// Handles a single entry with the same steps as the loop; here an if/else takes
				// the place of continue for code 2000.
				subNode snGetUpMsg = (subNode)obj;
				String funcCode = snGetUpMsg.getString("FuncCode");
				String funcStatus = snGetUpMsg.getString("FuncStatus");
				//如果是短信为1，更改user_status的值
				if("2000".equals(funcCode))//短信通知
				{
					if("1".equals(funcStatus))
					{
						user_status = pubfunc.setCharOfString(user_status, 9, '1');
						pubfunc.updateUserStatus(user_id, user_status);
					}
				}
				else
				{
					if(strFuncCode.indexOf(funcCode)==-1)
						throw new MBException(1, "2014", funcCode, conn);
					if("".equals(funcStatus)||funcStatus==null)
					{
						/**设置默认值为关闭 */
						funcStatus = "0";
					}
					if(!funcStatus.equals("1")&&!funcStatus.equals("0"))
					{
						throw new MBException(1, "2015", funcCode+":"+funcStatus, conn);
					}
					String dayLimit = snGetUpMsg.getString("FuncDayLimit");
					if(dayLimit.indexOf(".")!=-1)
							dayLimit = dayLimit.substring(0, dayLimit.indexOf("."));
					String tranLimit = snGetUpMsg.getString("FuncTranLimit"); 
					if(tranLimit.indexOf(".")!=-1)
							tranLimit = tranLimit.substring(0, tranLimit.indexOf("."));
					
					func.checkTranLimt(funcCode,tranLimit,dayLimit,"2016");
					//检查机构的限额设置
					func.checkBankLimit(funcCode,dayLimit,_jgm,"2017");
					//写入用户交易权限记录
						
					pk1 = UuidGenerator.generate();
					hm_ctl.put("pk1", pk1);
					hm_ctl.put("user_id", user_id);
					hm_ctl.put("mb_num", mb_num);
					hm_ctl.put("func_code", funcCode);
					hm_ctl.put("status", funcStatus);
					hm_ctl.put("tran_limit", tranLimit);
					hm_ctl.put("day_limit", dayLimit);
					hm_ctl.put("valid_date", valid_date);
					hm_ctl.put("oper_jgm", _jgm);
					hm_ctl.put("operGy", gyh);
					
					db.checkUserFuncChange(hm_ctl);
					db.insertFunc_ctl(hm_ctl);
					
					//如果用户开通了帐单缴费，获取帐单类型数
					if(funcCode.equals("2210")&&funcStatus.equals("1"))
					{
						recNum = pubfunc.getBillTypeCnt(_jgm);
					}
				}
			}
			else
			{
				throw new MBException(1, "2018", "", conn);
			}
			hm_ctl = null;
			
			//插入或更新用户账户记录
			String sAcctType01	= up.getValueByKey("AcctType01", "主账户类型");			//第一账户类型
			String sPayAccount01	= up.getValueByKey("PayAccount01", "主账户账号");		//第一账户账号
			String sPayActName01	= up.getValueByKey("PayActName01", "主账户户名");		//第一账户户名
			
			// The primary account's holder name must equal the customer name once both are
			// trimmed, or the request fails with 2021.
			if( !userName.trim().equals(sPayActName01.trim()) ){						//手机用户名和银行账户不符
				throw new MBException(1, "2021", "", conn);
			}
			db.doInsertOrUpdateUserAcct(mb_num, user_id, gyh, _jgm, reg_jgm, sAcctType01, sPayAccount01, sPayActName01, 1);
			
			
			String sAcctType02	= up.getValueByKey("AcctType02");						//第二账户类型
			String sPayAccount02	= up.getValueByKey("PayAccount02");					//第二账户账号
			String sPayActName02	= up.getValueByKey("PayActName02");					//第二账户户名
			
			// The second account number may not repeat the first.
			if ( sPayAccount01.equals(sPayAccount02) )									//对于第二账户，需要做一些检查
			{
				throw new MBException(1, "2049", "", conn);
			}
			// The name check is skipped when the second name is null, empty or "未设置".
			if (    sPayActName02 != null &&
					!sPayActName02.equals("") && !sPayActName02.equals("未设置") &&		//如果没有设置，就什么也不做. 否则就检查信息
					!userName.trim().equals(sPayActName02.trim()) )			//手机用户名和银行账户不符
			{
				throw new MBException(1, "2021", "", conn);
			}

			// A second account row (slot 2) is written only when type, number and name are all
			// non-empty. In main, AcctType02 "2" with an empty number writes nothing.
			if( sAcctType02 != null && !"".equals(sAcctType02) &&
				sPayAccount02 != null && !"".equals(sPayAccount02) &&
				sPayActName02 != null && !"".equals(sPayActName02) )
			{
				db.doInsertOrUpdateUserAcct(mb_num, user_id, gyh, _jgm, reg_jgm, sAcctType02, sPayAccount02, sPayActName02, 2);
			}
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg,"交易成功");
			down.setValue("UserId",user_id);
			down.setValue("RecNum",recNum+"");
			//如果用户开通了帐单缴费，返回所有的缴费项目
			if(recNum>0)
			{

				listBill = pubfunc.getBillTypeInfo(_jgm);
				
				Vector vectorDown = new Vector();
				// Reads the first recNum rows of listBill, each giving a GBK-converted bill name
				// and its status.
				for(int i=0;i<recNum;i++)
				{
					cr = (CustomRow) listBill.get(i);
					subNode snDown = new subNode();
					snDown.setString("BillName",SystemUtilEncoding.getGBK(cr.getColValue("bill_name").toString()));
					snDown.setString("BillStatus",cr.getColValue("status").toString());
					vectorDown.add(snDown);
					snDown = null;
				}

				down.setVector("LIST", vectorDown);
			}
		}
		catch(MBException e)
		{
			// The code and message carried by MBException go straight into the response.
			LogUtil.log(e, e.getRespMsg(),"err");
			down.setValue(ywqtCommand.RespCode,e.getRespCode()+"");
			down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
			down.setValue("UserId","");
			down.setValue("RecNum","0");
			return -1;
		}
		catch(Exception e)
		{
			// Any other exception gets the fail code together with the stored message for 9001.
			LogUtil.log(e, e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg,ge.getErrMsgByCode("9001"));
			down.setValue("UserId","");
			down.setValue("RecNum","0");
			return -1;
		}
		return 0;
	}
	
	
	/**
	 * Runs execute once with sample registration data on the instance's conn, with auto-commit
	 * off, then commits on 0 and rolls back otherwise.
	 */
	public static void main(String[] args)
	{
		ywqt990100_SC test = new ywqt990100_SC();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();

		up.setValue("_jym","990100");			//交易码	
		up.setValue("gyh","0001");						//柜员号
		up.setValue("_jgm","32042101");				//机构码
		
		up.setValue("UserName","王五");			//客户姓名
		up.setValue("IdType","1"); 						//证件类型
		up.setValue("IdNumber","325735356257543664");		//证件号码
		up.setValue("MBType","1"); 						//手机类型
		up.setValue("MBNumber","13800000000");		//手机号码
		up.setValue("SIMNumber","88635425");//手机银行卡号
		up.setValue("Address","江苏省南京市江宁区竹山路");						//客户地址
		up.setValue("Emp","1");							//是否可使用员工卡  1:可使用  0:不可使用
		up.setValue("PayKind","1");						// 只能网点缴费: 0  手机银行缴费:1
		
		Vector vectorUp = new Vector();
		subNode snUp = new subNode();
		snUp.setString("FuncCode", "2210");		//交易编码
		snUp.setString("FuncStatus","1");		// 开通/关闭 :开通(1)  关闭(0)
		snUp.setString("FuncDayLimit","2210");	// 日限额 
		snUp.setString("FuncTranLimit","100");	// 单笔限额
		
		vectorUp.add(snUp);
		up.setVector("LIST",vectorUp);
		
		up.setValue("AcctType01","1");//账户类型
		up.setValue("PayAccount01","15375453456462605012");//帐号
		up.setValue("PayActName01","王五");		//账户名
		
		up.setValue("AcctType02","2");//账户类型
		up.setValue("PayAccount02","");//帐号
		up.setValue("PayActName02","");		//账户名		
		
		up.setValue("Discount","0.8");					//收费比例
		up.setValue("MobileJgm","32042101");	//开户机构
		up.setValue("Khjl","8888");						//客户经理
		up.setValue("PassWord","888888");				//支付密码
		
		//押金和手续费
		up.setValue("Deposit","100.0");//开户押金
		up.setValue("Charge","0.0");//开户手续费
		
		
			try 
			{
				test.conn.setAutoCommit(false);
				int i = test.execute(up, down);
				System.out.println(down.getValueByKey(ywqtCommand.RespCode));
				System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
				System.out.println(down.toString());
				System.out.println(i+"==========");
				if(i==0)
				{
					test.conn.commit();
				}
				else 
				{
					System.out.println("999999");
					test.conn.rollback();
				}
			} 
			
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
	}

}
