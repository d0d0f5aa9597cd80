/*
 * Handles transaction 990100, which registers a mobile-banking customer. It reads the request from
 * the up message, runs a chain of checks on it, then writes a user row, a second user row carrying
 * discount, deposit and charge, one function-control row per requested function, and one or two
 * account rows, all through the inherited connection conn. The LIST field may be a Vector of
 * subNodes or a single subNode; both paths apply the same per-function checks. Function code 2000
 * is handled apart: it flips position 9 of the status string instead of inserting a row. On
 * success the down message carries the user id and, when function 2210 is enabled, a list of bill
 * types. Any exception becomes an error code and a return of -1, and execute never commits, so the
 * caller decides on commit or rollback, as main shows. Timestamps taken between steps are appended
 * to a per-transaction text file.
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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ywqt990100_CS extends iywqtface {

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		// checkJYM at the start of the try compares the incoming _jym against this code.
		String JYM = "990100";
		// All five helpers share conn, so their reads and writes fall in one transaction when
		// autocommit is off.
		ywqt990100db db = new ywqt990100db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		Func func = new Func(conn);
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);
		
		CustomRow cr = null;
		int recNum = 0;
		List listBill = new ArrayList();
		
		// These are declared outside the try because only some LIST branches assign them. time14
		// to time19 are set only in the Vector branch, and time20 to time25 only in the subNode
		// branch; any not reached stays null and Test writes it as "null".
		String time14 = null;
		String time15 = null;
		String time16 = null;
		String time17 = null;
		String time18 = null;
		String time19 = null;
		String time20 = null;
		String time21 = null;
		String time22 = null;
		String time23 = null;
		String time24 = null;
		String time25 = null;
		
		try {
			// 输入转储
			String _jym = up.getValueByKey("_jym", "交易码");
			String gyh = up.getValueByKey("gyh", "柜员号");
			String _jgm = up.getValueByKey("_jgm", "机构码");
			pubfunc.checkJYM(_jym, JYM);

			String userName = up.getValueByKey("UserName", "客户姓名");// 客户姓名
			String idType = up.getValueByKey("IdType", "证件类型");// 证件类型
			String idNumber = up.getValueByKey("IdNumber", "证件号码");// 证件号码
			String mbType = up.getValueByKey("MBType", "手机类型");// 手机类型
			String mb_num = up.getValueByKey("MBNumber", "手机号码");// 手机号码
			String mbs_num = up.getValueByKey("SIMNumber", "手机银行卡号");// 手机银行卡号
			
			String address = SystemUtilEncoding.toISO(up.getValueByKey("Address").trim());
			String emp = up.getValueByKey("Emp", "是否员工卡");
			String payPwd = up.getValueByKey("PassWord", "支付密码");
			// The encoded password is combined with user_id later through getUserPayPwd, so
			// user_id must be fetched before that call.
			payPwd = g.encodeStr(payPwd);

			String user_id = g.getUserID();
			// A null or empty user id fails with 2001 before any check or insert runs.
			if (user_id == null || user_id.equals(""))
			{
				throw new MBException(1, "2001", "", conn);
			}

			// Each timeN stamp uses a millisecond pattern, so consecutive stamps show how long the
			// step between them took.
			String time1 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			// 机构被禁签检查
			pubfunc.checkIsBanSign(idType, idNumber, _jgm);
			String time2 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			// 证件检查
			pubfunc.checkIdcard(idType, idNumber, "");
			String time3 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			// 手机客户
			pubfunc.checkMBNumber(mb_num);
			String time4 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			// 一线通号为8位，并判断唯一性
			if (mbs_num.length() != 8)
				throw new MBException(1, "2005", mbs_num, conn);
			pubfunc.checkMbs_num(mbs_num);
			String time5 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");

			String date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			String reg_date = date;
			String valid_date = date;
			String close_date = "";
			String reg_jgm = _jgm; // 注册机构
			// Sixteen '0' flags are later joined into the status string. For example, Emp "1" and
			// PayKind "0" give "0000100000000000": index 4 is '1' and index 5 is '0'.
			String[] status = new String[16];

			for (int i = 0; i < status.length; i++)
			{
				status[i] = "0";
			}

			// 是否为员工卡
			if (emp.equals("1"))
			{
				pubfunc.checkEmpCount(_jgm);
				status[4] = "1";
			}
			else if (emp.equals("0"))
			{
				status[4] = "0";
			}
			else
			{
				throw new MBException(1, "2008", "", conn);
			}

			String pay_kind = up.getValueByKey("PayKind", "缴费方式");
			String time6 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			pubfunc.checkPayKind(pay_kind, _jgm);
			String time7 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");

			// A PayKind other than 0, 1 or 2 leaves status[5] at "0". checkPayKind has already run
			// on the value.
			if (pay_kind.equals("0"))
			{
				status[5] = "0";
			}
			else if (pay_kind.equals("1"))
			{
				status[5] = "1";
			}
			else if (pay_kind.equals("2"))
			{
				status[5] = "2";
			}

			// 收费比例检查
			double discount = Double.parseDouble(up.getValueByKey("Discount", "收费比例"));
			String time8 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			pubfunc.checkDiscount(discount);
			String time9 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");

			// 开户赋值
			String mobilejgm = up.getValueByKey("MobileJgm", "开户机构");
			// The opening branch in the request must equal _jgm; otherwise 2012 is raised with the
			// given value.
			if (!mobilejgm.equals(_jgm))
			{
				throw new MBException(1, "2012", mobilejgm, conn);
			}
			String khjl = up.getValueByKey("Khjl", "客户经理");

			// The verification code is derived from the phone number and stored only in the second
			// user row.
			String auth_code = Global.getUserVerifyID(mb_num); // 客户验证码
			String user_status = "";
			for (int i = 0; i < status.length; i++)
			{
				user_status = user_status.concat(status[i]);
			}
			payPwd = Global.getUserPayPwd(payPwd, user_id);

			// hm_user is filled for insertUserInfo, then cleared and refilled with a new pk1 for
			// insertUserInfoBC, so the two rows have different UUIDs.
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
			// 其余默认值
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

			String time10 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			db.insertUserInfo(hm_user);
			String time11 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			// 客户经理信息
			hm_user.clear();
			pk1 = UuidGenerator.generate();
			hm_user.put("pk1", pk1);
			hm_user.put("user_id", user_id);
			hm_user.put("user_name", SystemUtilEncoding.toISO(userName));
			hm_user.put("mb_num", mb_num);
			hm_user.put("auth_code", auth_code);
			// The double is stored as its string form, for example 0.8 becomes "0.8".
			hm_user.put("discount", discount + "");
			hm_user.put("khjl", khjl);
			hm_user.put("Deposit",up.getValueByKey("Deposit","押金"));  
			hm_user.put("Charge", up.getValueByKey("Charge","手续费"));
			hm_user.put("operGy", gyh);
			db.insertUserInfoBC(hm_user);

			hm_user = null;
			// One hm_ctl map is reused for every function entry; each entry overwrites the same
			// ten keys before the inserts.
			HashMap hm_ctl = new HashMap();
			/************************** 相应交易类型 ***************************************/
			String time12 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			List listFuncCode = pubfunc.getFuncTypeInfo(_jgm, 1);
			String time13 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");

			String strFuncCode = "";
			// The allowed codes are joined as "code|code|…", for example "2000|2210|". A funcCode
			// passes the check at 242 when it occurs anywhere in this string.
			for (int i = 0; i < listFuncCode.size(); i++)
			{
				CustomRow crFuncCode = (CustomRow) listFuncCode.get(i);
				strFuncCode = strFuncCode + crFuncCode.getColValue("tran_code").toString() + "|";
			}

			// LIST is examined by runtime type. A Vector is looped over, a subNode is handled as
			// one entry, and anything else raises 2018.
			Object obj = up.getMap().get("LIST");

			if (obj instanceof Vector)// 如是vector则直接转换
			{
				for (int i = 0; i < up.getVector("LIST").size(); i++)
				{
					subNode snGetUpMsg = (subNode) up.getVector("LIST").get(i);

					String funcCode = snGetUpMsg.getString("FuncCode");// 交易码
					String funcStatus = snGetUpMsg.getString("FuncStatus");// 交易状态
					time14 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
					// Code 2000 never gets limit checks or a control row. With status "1" it sets
					// char 9 of user_status and rewrites the user row; with any other status it is
					// skipped.
					if ("2000".equals(funcCode))
					{
						if ("1".equals(funcStatus))
						{
							user_status = pubfunc.setCharOfString(user_status, 9, '1');
							pubfunc.updateUserStatus(user_id, user_status);
						}
						continue;
					}
					time15 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");

					if (strFuncCode.indexOf(funcCode) == -1)
						throw new MBException(1, "2014", funcCode, conn);
					// A blank status defaults to "0". Only "0" and "1" are accepted; anything else
					// raises 2015 with "code:status".
					if ("".equals(funcStatus) || funcStatus == null)
						funcStatus = "0";
					if (!funcStatus.equals("1") && !funcStatus.equals("0"))
						throw new MBException(1, "2015", funcCode + ":" + funcStatus, conn);
					String dayLimit = snGetUpMsg.getString("FuncDayLimit");// 交易笔数限制
					// Limits are cut at the first '.', so "100.50" becomes "100" and "2210" is
					// unchanged.
					if (dayLimit.indexOf(".") != -1)
					{
						dayLimit = dayLimit.substring(0, dayLimit.indexOf("."));
					}
					String tranLimit = snGetUpMsg.getString("FuncTranLimit");// 交易金额限制
					if (tranLimit.indexOf(".") != -1)
					{
						tranLimit = tranLimit.substring(0, tranLimit.indexOf("."));
					}
					// 机构单笔非密交易限额
					func.checkTranLimt(funcCode, tranLimit, dayLimit, "2016");
					func.checkBankLimit(funcCode, dayLimit, _jgm, "2017");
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
					time16 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
					// checkUserFuncChange sees the same map before insertFunc_ctl writes the row.
					db.checkUserFuncChange(hm_ctl);
					time17 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");

					time18 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
					db.insertFunc_ctl(hm_ctl);
					time19 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");

					/********************************* 定制缴费操作 **************************************/
					if (funcCode.equals("2210") && funcStatus.equals("1"))
						recNum = pubfunc.getBillTypeCnt(_jgm);
				}// end for
			}
			else if (obj instanceof subNode)// subnode则进行初始化
			{
				// This branch repeats the loop body for one entry. Code 2000 here updates status
				// only when FuncStatus is "1", and adds no control row.
				subNode snGetUpMsg = (subNode) obj;
				String funcCode = snGetUpMsg.getString("FuncCode");// 交易码
				String funcStatus = snGetUpMsg.getString("FuncStatus");// 交易状态

				if ("2000".equals(funcCode))
				{
					if ("1".equals(funcStatus))
					{
						user_status = pubfunc.setCharOfString(user_status, 9, '1');
						time20 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
						pubfunc.updateUserStatus(user_id, user_status);
						time21 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
					}

				}
				else
				{
					if (strFuncCode.indexOf(funcCode) == -1)
						throw new MBException(1, "2014", funcCode, conn);
					if ("".equals(funcStatus) || funcStatus == null)
						funcStatus = "0";
					if (!funcStatus.equals("1") && !funcStatus.equals("0"))
						throw new MBException(1, "2015", funcCode + ":" + funcStatus, conn);
					String dayLimit = snGetUpMsg.getString("FuncDayLimit");// 交易笔数限制
					if (dayLimit.indexOf(".") != -1)
						dayLimit = dayLimit.substring(0, dayLimit.indexOf("."));
					String tranLimit = snGetUpMsg.getString("FuncTranLimit");// 交易金额限制
					if (tranLimit.indexOf(".") != -1)
						tranLimit = tranLimit.substring(0, tranLimit.indexOf("."));
					// 机构单笔非密交易限额
					func.checkTranLimt(funcCode, tranLimit, dayLimit, "2016");
					time22 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
					func.checkBankLimit(funcCode, dayLimit, _jgm, "2017");
					time23 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");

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
					// 更新表
					db.checkUserFuncChange(hm_ctl);
					db.insertFunc_ctl(hm_ctl);
					// 定制交易表
					if (funcCode.equals("2210") && funcStatus.equals("1"))
					{
						time24 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
						recNum = pubfunc.getBillTypeCnt(_jgm);
						time25 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
					}
				}
			}
			else
			{
				throw new MBException(1, "2018", "", conn);
			}
			// clear internal object
			hm_ctl = null;

				/*********************************** 帐户信息 *********************************************/
			    String sAcctType01    = up.getValueByKey("AcctType01", "主账户类型");//账户类型
			    String sPayAccount01  = up.getValueByKey("PayAccount01", "主账户账号");//支付帐号或卡号
				String sPayActName01  = up.getValueByKey("PayActName01", "主账户户名");//支付户名		
				// The primary account holder name must equal the customer name after trimming, or
				// 2021 is raised. The row is written with index 1.
				if(!userName.trim().equals(sPayActName01.trim()))
					throw new MBException(1, "2021", "", conn);
				String time26 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
				db.doInsertOrUpdateUserAcct(mb_num,user_id,gyh,_jgm,reg_jgm,sAcctType01, sPayAccount01 , sPayActName01,1);				
				String time27 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
				
				String sAcctType02    = up.getValueByKey("AcctType02");//账户类型
				String sPayAccount02  = up.getValueByKey("PayAccount02");//支付帐号或卡号
				String sPayActName02  = up.getValueByKey("PayActName02");//支付户名
				// The second account number must differ from the first, or 2049 is raised. An
				// empty second number passes whenever the first is non-empty.
				if(sPayAccount01.equals(sPayAccount02))
					throw new MBException(1,"2049", "", conn);
				// The second holder name is compared only when it is non-empty and not "未设置".
				if(sPayActName02!=null && !sPayActName02.equals("") && !sPayActName02.equals("未设置")){
					if(!userName.trim().equals(sPayActName02.trim()))
						throw new MBException(1, "2021", "", conn);
				}
				String time28 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
				// The second account row is written only when type, number and name are all
				// non-null and non-empty. The name check above does not control this.
				if(sAcctType02!=null && !"".equals(sAcctType02) && sPayAccount02!=null && !"".equals(sPayAccount02) && sPayActName02!=null && !"".equals(sPayActName02))
					db.doInsertOrUpdateUserAcct(mb_num,user_id,gyh,_jgm,reg_jgm,sAcctType02, sPayAccount02 , sPayActName02,2);
			String time29 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
			// 成功标志
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
			down.setValue("UserId", user_id);
			down.setValue("RecNum", recNum + "");

			// 输出用vector,较个性化
			if (recNum > 0)
			{
				listBill = pubfunc.getBillTypeInfo(_jgm);
				Vector vectorDown = new Vector();
				for (int i = 0; i < recNum; i++)
				{
					cr = (CustomRow) listBill.get(i);
					// 创建输出的子节点
					subNode snDown = new subNode();

					// 将billname值转为gbk编码
					snDown.setString("BillName", SystemUtilEncoding.getGBK(cr.getColValue("bill_name").toString()));
					snDown.setString("BillStatus", cr.getColValue("status").toString());
					vectorDown.add(snDown);
					snDown = null;
				}

				down.setVector("LIST", vectorDown);
			}

			// 写入logs目录下的测试文件***********************************************************
			try {
				Test(_jym, time1, time2, time3, time4, time5, time6, time7, time8, time9, time10, time11, time12, time13,
						time14, time15, time16, time17, time18, time19, time20, time21, time22, time23, time24,time25,
						time26,time27,time28,time29 );
			} catch (IOException e) {
				LogUtil.log(e, e.getMessage(), "err");
			}
			// 测试代码结束************************************************************
			return 0;
			
		}
		catch (MBException e)
		{
			LogUtil.log(e, e.getRespMsg(), "err");
			down.setValue(ywqtCommand.RespCode, e.getRespCode() + "");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			down.setValue("UserId", "");
			down.setValue("RecNum", "0");
			return -1;
		}
		catch (Exception e)
		{
			// Errors other than MBException, including runtime ones, get RespCode_fail and the
			// stored message for 9001.
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			down.setValue("UserId", "");
			down.setValue("RecNum", "0");
			return -1;
		}
	}

	/**
	 * 将各时间点追加写入logs目录下的测试文件
	 * 
	 * @param cmd 交易号
	 * @param time1 至 time29 各步骤的时间点
	 * @throws IOException
	 */
	public void Test(String cmd, String time1, String time2, String time3, String time4, String time5, String time6,
			String time7, String time8, String time9, String time10, String time11, String time12, String time13,
			String time14, String time15, String time16, String time17, String time18, String time19, String time20,
			String time21, String time22, String time23, String time24,String time25,String time26,
			String time27,String time28,String time29) throws IOException
	{
		String str = new String();
		File infofile = new File(System.getProperty("WORKDIR") + "/logs/Test/" + cmd + "_详细压力.txt");
		if (!infofile.exists())
		{
			infofile.createNewFile();
		}
	                                            	  																	
		str = "time1= " + time1 + "\ntime2= " + time2 + "\ntime3= " + time3 + "\ntime4= " + time4;
		str += "\ntime5= " + time5 + " \ntime6= " + time6 + " \ntime7= " + time7 + " \ntime8= " + time8;
		str += "\ntime9= " + time9+ " \ntime10= " + time10 + " \ntime11= " + time11+ " \ntime12= " + time12;
		str += "\ntime13= " + time13 + " \ntime14= " + time14 + " \ntime15= " + time15 + " \ntime16= " + time16;
		str += "\ntime17= " + time17 + " \ntime18= " + time18 + " \ntime19= " + time19+ " \ntime20= " + time20;
		str += "\ntime21= " + time21 + " \ntime22= " + time22 + " \ntime23= " + time23 + " \ntime24= " + time24;
		str += "\ntime25= " + time25 + " \ntime26= " + time26 + " \ntime27= " + time27 + " \ntime28= " + time28+ " \ntime29= " + time29;
		str += "\n<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n";

		// The second argument true opens the writer in append mode, so each run adds a block
		// instead of replacing the file.
		FileWriter infow = new FileWriter(infofile, true);
		infow.write(str.toString());
		infow.close();

	}

	/**
	 * Builds a sample request with one LIST entry (2210, status "1") and an empty second account,
	 * turns off autocommit, and runs execute. It commits when the result is 0 and rolls back
	 * otherwise.
	 */
	public static void main(String[] args)
	{
		ywqt990100_CS test = new ywqt990100_CS();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym", "990100");
		up.setValue("gyh", "0001");
		up.setValue("_jgm", "32042101");
		up.setValue("UserName", "王五");
		up.setValue("IdType", "1");
		up.setValue("IdNumber", "325735356257543664");
		up.setValue("MBType", "1");
		up.setValue("MBNumber", "13900000000");
		up.setValue("SIMNumber", "88635425");
		up.setValue("Address", "测试省测试市测试区测试路");
		up.setValue("Emp", "1");
		up.setValue("PayKind", "1");
		
		 Vector vectorUp = new Vector();
	    //创建输入子节点
	    subNode  snUp = new subNode();
	
	    snUp.setString("FuncCode", "2210");
	    snUp.setString("FuncStatus","1");//交易状态
	    // This day-limit string passes through the '.' truncation unchanged because it has no
	    // decimal point.
	    snUp.setString("FuncDayLimit", "2210");
	    snUp.setString("FuncTranLimit", "100");
	    vectorUp.add(snUp);
		up.setVector("LIST", vectorUp);
		
		up.setValue("AcctType01", "1");
		up.setValue("PayAccount01", "15375453456462605012");
		up.setValue("PayActName01", "王五");
		up.setValue("AcctType02", "2");
		up.setValue("PayAccount02", "");
		up.setValue("PayActName02", "");
		up.setValue("Discount", "0.8");
		
		up.setValue("MobileJgm", "32042101");
		up.setValue("Khjl", "8888");
		up.setValue("PassWord", "888888");
		up.setValue("Deposit", "100.0");
		up.setValue("Charge", "0.0");
		try {
			test.conn.setAutoCommit(false);

			int i = test.execute(up, down);
			System.out.println(down.getValueByKey(ywqtCommand.RespCode));
			System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
			System.out.println(down.toString());
			System.out.println(i + "==========");

			if (i == 0) {
				test.conn.commit();
			} else {
				System.out.println("999999");
				test.conn.rollback();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	
	}
}
