/*
 * Opens a mobile banking user in the background for transaction 995100. execute reads the customer
 * fields from the request, takes the group institution code and a new user ID, and validates the
 * ID document, phone number, card number and phone type through ywqtPubFunc. It then makes four
 * insert calls through ywqt995100db: the user row, its companion BC row, a user-level function
 * control row and an auth row. Between the BC row and the control row it updates the user's status
 * string. All of this runs on the inherited conn. After its early commit execute does not commit
 * again, so the caller decides, as main does with commit or rollback on the return value.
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
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt995100db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * <p>
 * 描述:交易码后台自动开通手机用户功能的实现 服务类
 * </p>
 *
 */
public class ywqt995100 extends iywqtface
{
	/**
	 *此函数为交易实现主函数
	 *@param up 客户端提交的报文信息类
	 *@param down 服务器返回的报文信息类
	 */  
	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down)
	{       	
		String JYM = "995100";

		ywqt995100db db = new ywqt995100db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);

		int recNum = 0;

		try {
			String _jym = up.getValueByKey("_jym", "交易码");
			String gyh = up.getValueByKey("GYH", "柜员号");
			String _jgm = up.getValueByKey("_JGM","机构码"); 
			pubfunc.checkJYM(_jym, JYM);

			String userName = up.getValueByKey("USERNAME","客户姓名");
			String idType = up.getValueByKey("IDTYPE","证件类型");
			String idNumber = up.getValueByKey("IDNUMBER","证件号码");
			String mbType = up.getValueByKey("MBTYPE","手机类型");  //mb_type 手机类型
			String mb_num = up.getValueByKey("MBNUMBER","手机号码");
			String mbs_num = up.getValueByKey("SIMNUMBER","手机银行卡号");
			String address = up.getValueByKey("ADDRESS");
			// The address is trimmed and then passed through SystemUtilEncoding.toISO, as the user
			// name is when stored; the other fields are stored unconverted.
			address = SystemUtilEncoding.toISO(address.trim());
			String payPwd = up.getValueByKey("PAYPWD", "支付密码");

			String sGroupJgm = db.getGroupJgm(_jgm);//2.取集团管理号
			String user_id = g.getUserID();        //3.新生成一个客户编号

			// Commits before any validation, so any changes made on conn up to this point stay
			// committed even if a later check throws and the caller rolls back.
			conn.commit();

			// Both null and empty IDs fail with code 2001 before anything is inserted.
			if (user_id == null || user_id.equals(""))
				throw new MBException(1, "2001", "",conn); //无法取得USER_id，请稍后再试
 
			//4.检测证件状态/手机号码重复性(1000系)	 
			pubfunc.checkIsBanSign(idType, idNumber, _jgm);
			pubfunc.checkMBNumber1(mb_num);

			//5.检查证件号码是否有效
			pubfunc.checkIdcard(idType, idNumber, sGroupJgm); 

			//6.检查手机银行卡号
			if (mbs_num.length() != 8)
				throw new MBException(1, "2005", mbs_num,conn);

			// The card number must be exactly 8 characters before checkMbs_num runs; otherwise
			// error 2005 carries the offending number.
			pubfunc.checkMbs_num(mbs_num); 
			pubfunc.checkMbType(mbType, mb_num);

			//7.填充客户基本信息
			String date = CalendarUtil.getDate_d(Long.valueOf(System.currentTimeMillis()),"yyyy-MM-dd");
			String reg_date = date; 
			// Every new user gets the fixed validity end 2099-12-31 and an empty close date; the
			// registration date is today's date in yyyy-MM-dd.
			String valid_date = "2099-12-31"; 
			String close_date = ""; 
			String reg_jgm = _jgm; 
			// The status word has 16 characters, all "0" except index 11, which gives
			// "0000000000010000" once they are concatenated below.
			String status[] = new String[16];
			for (int i = 0; i < status.length; i++) {
				status[i] = "0";
			}
			status[11] = "1";

			//8.检查优惠率
			double discount = 0.0; 
			// The discount is fixed at 0.0 before checkDiscount; it is later stored as the string
			// "0.0", and discount_month as "0".
			pubfunc.checkDiscount(discount);//检查折扣
			int discount_month = 0; 

			String khjl = up.getValueByKey("KHJL","客户经理"); 
			// The verification code is derived from the phone number by Global.getUserVerifyID and
			// is stored in the BC row.
			String auth_code = Global.getUserVerifyID(mb_num);

			String user_status = ""; 

			for (int i = 0; i < status.length; i++)
				user_status = user_status.concat(status[i]);

			String pk1 = UuidGenerator.generate();

			HashMap hm_user = new HashMap();

			hm_user.put("pk1",pk1);                          //索引值
			hm_user.put("user_id",user_id);                  //客户编号
			hm_user.put("user_name",SystemUtilEncoding.toISO(userName));                //客户姓名
			hm_user.put("idcard_type",idType);               //证件类型
			hm_user.put("idcard_num",idNumber);              //证件号码
			hm_user.put("mb_type",mbType);                   //手机类型
			hm_user.put("mb_num",mb_num);                    //手机号码 
			hm_user.put("mbs_num",mbs_num);                  //手机银行卡号
			hm_user.put("address",address);                  //地址
			hm_user.put("reg_jgm",reg_jgm);                  //注册机构号
			hm_user.put("reg_date",reg_date);                //注册日期
			hm_user.put("valid_date",valid_date);            //客户信息有效期
			hm_user.put("close_date",close_date);            //客户关闭日期
			hm_user.put("pay_pwd",payPwd);                 //客户支付密码

			hm_user.put("status",user_status);               //状态字
			hm_user.put("zipcode", "0");
			hm_user.put("jgm",sGroupJgm);                    //所属机构
			hm_user.put("sessionid ", "0");                   //发送短信的会话标识
			hm_user.put("counterid", "0");

			db.insertUserInfo(hm_user);

			// The same map is cleared and refilled for the BC row, with a newly generated pk1.
			hm_user.clear();

			pk1 = UuidGenerator.generate();

			hm_user.put("pk1", pk1);
			hm_user.put("user_id", user_id);
			hm_user.put("user_name", SystemUtilEncoding.toISO(userName));
			hm_user.put("mb_num", mb_num);
			hm_user.put("auth_code", auth_code);
			hm_user.put("discount", discount + "");
			hm_user.put("khjl", khjl);
			hm_user.put("Deposit", "0.00");
			hm_user.put("Charge", "0.00");
			hm_user.put("operGy", gyh);
			hm_user.put("discount_month", discount_month + "");

			db.insertUserInfoBC(hm_user);

			hm_user = null;

			// 填充客户取消控制
			HashMap hm_ctl = new HashMap();
			// Position 9 of the status word is set to '1' and written back to user_info before the
			// function control row is inserted.
			user_status = pubfunc.setCharOfString(user_status, 9, '1');

			// 更新user_info表中用户状态
			pubfunc.updateUserStatus(user_id, user_status);

			pk1 = UuidGenerator.generate();
			hm_ctl.put("pk1", pk1);
			hm_ctl.put("user_id", user_id);
			hm_ctl.put("mb_num", mb_num);
			hm_ctl.put("func_code", "9999");      // 9999表示是用户级的控制
			hm_ctl.put("status", "1");
			hm_ctl.put("tran_limit", "0.00");
			hm_ctl.put("day_limit", "0.00");
			hm_ctl.put("oper_jgm", _jgm);
			hm_ctl.put("operGy", gyh);
			hm_ctl.put("valid_date", date);

			// 取客户取消控制的信息
			db.checkUserFuncChange(hm_ctl);
			// checkUserFuncChange runs first on the same map, so if it throws, no control row is
			// inserted.
			db.insertFunc_ctl(hm_ctl);

			hm_ctl = null;

			HashMap auth = new HashMap();

			auth.put("pk1", pk1);
			auth.put("user_id", user_id);
			auth.put("open_date", date);
			auth.put("close_date", "");
			// user_type and status go into the auth map as Integer values, unlike the String
			// values used in the other maps.
			auth.put("user_type", 1);
			auth.put("status", 1);
			auth.put("CHANNELFLAG", "1");
			db.insertUserAuth(auth);

			auth = null;

			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
			down.setValue("UserId", user_id);
			// recNum is never changed after its initial 0, so RecNum is always "0" here.
			down.setValue("RecNum", "" + recNum);
			return 0;
		}
		catch (MBException e)
		{
			// MBException failures return their own code and message with UserId cleared; rolling
			// back the inserts already made is left to the caller.
			LogUtil.log(e, e.getRespMsg(), "err");
			down.setValue(ywqtCommand.RespCode, "" + e.getRespCode());
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			down.setValue("UserId", "");
			down.setValue("RecNum", "0");
			return -1;
		}
		catch (Exception e)
		{
			LogUtil.log(e, e.getMessage(), "err");
			// Any other exception is reported as RespCode_fail with the message GlobalErr holds
			// for code 9001.
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
			down.setValue("UserId", "");
			down.setValue("RecNum", "0");
			return -1;
		}
	}

	public static void main(String args[])
	{
		ywqt995100 test = new ywqt995100();

		ywqtDownMsg down = new ywqtDownMsg();

		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym", "995100");
		up.setValue("Gyh", "9001");
		up.setValue("_jgm", "32012116");
		up.setValue("UserName", "测试客户");
		up.setValue("IdType", "1");
		up.setValue("IdNumber", "000000199001010000");
		up.setValue("MBType", "1");
		up.setValue("MBNumber", "13000000000");
		up.setValue("SIMNumber", "00160016");
		up.setValue("Address", "测试地址");
		up.setValue("Emp","0");
		up.setValue("Khjl", "8226");
		up.setValue("Deposit", "226.0");
		up.setValue("Charge", "0.0");

		try
		{
			// Autocommit is turned off so that execute's writes after its early commit stay
			// pending until this method commits on a return of 0 or rolls back otherwise.
			test.conn.setAutoCommit(false);
			int i = test.execute(up, down);
			System.out.println(down.getValueByKey(ywqtCommand.RespCode));
			System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
			System.out.println(down.toString());
			System.out.println(i+"==========");
			if(i == 0)
			{
				test.conn.commit();
			}
			else
			{
				System.out.println("===========================error");
				test.conn.rollback();
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
}
