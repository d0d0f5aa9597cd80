/*
 * Handles balance inquiry 2310. It checks the transaction code, loads the user and the linked
 * account at the requested index, and runs the shared status, validity, service-open, outage and
 * prohibited-list checks. It then sends bank transaction "880300" with the account and identity
 * data. On success it builds a multi-line text: a heading, a masked account number, the name, the
 * balance, and then available balance, previous balance, account state and opening date when the
 * bank returns them. An MBException becomes its own code plus "查询失败" and its message; any other
 * exception becomes code 9 with the text for "9001". Test appends a timing line to a log file.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class stk2310 extends istkface {
	/**
	 * 余额查询<br>
	 * 输入客户信息，对目标帐号进行查询<br>
	 * 提供查询方式，输入帐号信息，实际进行查询时，可根据各个银行的要求，进行特殊的输入编码处理
	 * 
	 * @param up
	 *            输入参数对象
	 * @param down
	 *            输出参数对象
	 * @return 执行状态
	 */
	public int execute(upMsg up, DownMsg down) {
		int intMobileType = 0;
		String strMobile = "";
		String strUpTranCode = "";
		String JYM = "2310";
		String FUNC_CODE = "2310";//功能代码
		stkPubFunc pubfunc = new stkPubFunc(conn);
		CustomRow userInfo = null;
		HashMap acctInfo = null;
		String strTemp = "";
		String strDownMsg = "";
		String account = "";
		String acct_name = "";
		String acctIdx = "";
		GlobalErr ge = new GlobalErr(conn);
		//获得上行数据
		strMobile = up.getMobileNumber();
		intMobileType = up.getMobileType();
		strUpTranCode = up.getTranCode();
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		try{
			//3、交易码检查    对比通过交易码和参数交易码是否一致
			pubfunc.checkJYM(strUpTranCode,JYM);

			//5、取用户信息    查询该用户的基本信息
			userInfo = pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
            String status = userInfo.getColValue("status").toString();
            String sIdType = userInfo.getColValue("idcard_type").toString();
            String sIdNumber = userInfo.getColValue("idcard_num").toString();
            String sRegJgm = userInfo.getColValue("reg_jgm").toString();
			
			//6.1.2字段检查   检查该关联账户的序号
			acctIdx = up.getFieldItem(tags.TAG_PAYACTIDX, "关联账户序号").getFieldValue();
			
			//按用户状态第9位确定账号标题
			if(status.charAt(8) == '0') {
				if(acctIdx.equals("1")){
					strTemp = "主关联账户账号:";					
				}else if(acctIdx.equals("2")){
					strTemp = "备用关联账号:";
				}
			}else if(status.charAt(8) == '2') {
				strTemp = "关联账户" + acctIdx + "账号";
			}else {
				//用户状态不正确
				throw new MBException(1,
						"1051","",conn);
			}
			//当前关联账户信息
			acctInfo = pubfunc.getUserAcct(acctIdx,user_id);
			
			account = acctInfo.get("account").toString();
			acct_name = SystemUtilEncoding.getGBK(acctInfo.get("acct_name").toString());
			String sAccountType = acctInfo.get("acct_type").toString();
			
			
			//检查状态
			pubfunc.checkstatus2(status);

			//检查状态有效期信息是否合法
			pubfunc.checkValidDate(status,user_id,"");
			
			//主账户信息正确性检查，确认DA与账号信息是一致的
			pubfunc.checkUserInfoDac(user_id);

			//系统开通检查
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			
			//检查所在地是否开通
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, sRegJgm);
			
			//银行系统故障检查
			pubfunc.checkIsBankOff(FUNC_CODE, sRegJgm);
			
			//用户业务系统故障检查
			pubfunc.checkIsUserOff(user_id, FUNC_CODE, sRegJgm);
			
			//黑名单检查
			pubfunc.checkIsProhibitTran(strMobile,sRegJgm);
			
			BankUpMsg bankup = new BankUpMsg();
			BankDownMsg bankdown = new BankDownMsg();
			ConnectToBank connBank = new ConnectToBank();
			//银行交易码
			bankup.setString("_jym", "880300");
			//支付账户类型
			bankup.setString("AcctType", sAccountType);
			//支付账号
			bankup.setString("Account", account);
			//账户户名
			bankup.setString("AcctName", acct_name);
			//身份证件类型
			bankup.setString("IdType", sIdType);
			//证件号码
			bankup.setString("IdNumber", sIdNumber);
			//注册机构
			bankup.setString("RegJgm", sRegJgm);
			
			// SendToBank fills bankdown, and its int result is checked before RespCode is read. A
			// RespCode other than "0" raises code 4 with error "4000" and the bank's RespMsg.
			int iToBank = connBank.SendToBank(bankup, bankdown);
			//校验银行状态 
			pubfunc.checkBankRespStatus(iToBank);
			
			//银行响应码不正确，报错.
			if(!bankdown.getString("RespCode").equals("0")){
				String sRespMsg = bankdown.getString("RespMsg","响应信息");
				throw new MBException(4, "4000", sRespMsg, conn);
			}
			
			//拼接字符串
			//查询关联账户账号格式类似：关联账户[**123456]
			strDownMsg = strTemp;
			//截取后6位的账号
			strDownMsg += "[**" + account.substring(account.length() - 6)+"]"; 
			strTemp = null;
			//余额数据必须返回
			strTemp = bankdown.getString("Balance");
			
			//第一排显示为户名
			strDownMsg += "\n户名:" + acct_name;
			//第二排显示为余额
			strDownMsg += "\n余额(元):";
			strDownMsg += strTemp;

			//第三排显示为可用余额
			strTemp = null;
			// Optional lines are appended only when the bank value is non-blank. ValidBalance and
			// PreBanlance are trimmed first; AccountStat and RegDate are not.
			if(bankdown.getString("ValidBalance") != null && !bankdown.getString("ValidBalance").trim().equals("")){
				strTemp = bankdown.getString("ValidBalance").trim();
				strDownMsg += "\n可用余额(元):";
				strDownMsg += strTemp;
			}
			//第四排显示为昨日余额
			strTemp = null;
			if(bankdown.getString("PreBanlance") != null && !bankdown.getString("PreBanlance").trim().equals("")){
				strTemp = bankdown.getString("PreBanlance").trim();
				strDownMsg += "\n昨日余额(元):";
				strDownMsg += strTemp;
			}
			//第五排显示为账户状态
			strTemp = null;
			if(bankdown.getString("AccountStat") != null && !bankdown.getString("AccountStat").equals("")){
				strTemp = bankdown.getString("AccountStat");
				String sTempAcctStatus = "";
				strDownMsg += "\n账户状态:";
				// The first character gives the account state and the second gives the loss state.
				// For example, "01" appends "\n账户状态:正常\n挂失状态:口挂", while "1x" appends "已销户". A
				// first character other than '0' or '1' leaves the state text empty, and a
				// one-character "0" throws when reading the second character.
				if(strTemp.charAt(0)=='0'){
					sTempAcctStatus = "正常";
					strDownMsg += sTempAcctStatus;
					// The label is cleared so the append after the branches adds only the loss
					// label, or nothing when the second character is '0'.
					sTempAcctStatus = "";
					//帐户挂失状态0-正常 1-口挂 2-书挂
					if(strTemp.charAt(1)=='0'){
						
					}else if(strTemp.charAt(1)=='1'){
						strDownMsg += "\n挂失状态:";
						sTempAcctStatus = "口挂";
					}else if(strTemp.charAt(1)=='2'){
						strDownMsg += "\n挂失状态:";
						sTempAcctStatus = "书挂";
					}
				}else if(strTemp.charAt(0)=='1'){
					sTempAcctStatus = "已销户";
				}
				strDownMsg += sTempAcctStatus;
			}
			//第六排显示为开户日期
			strTemp = null;
			if(bankdown.getString("RegDate") != null && !bankdown.getString("RegDate").equals("")){
				strTemp = bankdown.getString("RegDate");
				strDownMsg += "\n开户日期:";
				strDownMsg += strTemp;
			}

			//组装给用户的返回信息
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(strDownMsg);
			item.addFiledItem(fitem);	
			down.addRecordItem(item);
		}
		catch ( MBException ex ) {
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			
			//组装给用户的返回信息
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			// The bank or check message is prefixed with "查询失败" so the handset sees a failure
			// notice.
			fitem.setFieldValue("查询失败" + ex.getRespMsg());	
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;  //返回失败			
		}
		catch ( Exception e ) {
			down.clearAllRecordItems();
			down.setRespCode(9);
			//组装给用户的返回信息
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" + ge.getErrMsgByCode("9001"));		
			item.addFiledItem(fitem);	
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;  //返回失败			
		}
		return 0;
	}

	/**
	 * Converts characters 8 to 16 of each timestamp to seconds of the day as hours, minutes,
	 * seconds and milliseconds. For example, "093015250" there gives 9*3600 + 30*60 + 15 + 0.25 =
	 * 34215.25. Total time is t4 - t1, and bank time is t3 - t2. Each string must be at least 17
	 * characters long.
	 */
	public void Test(String cmd, String time1, String time2, String time3, String time4) throws IOException {
		double t1 = 0;
		double t2 = 0;
		double t3 = 0;
		double t4 = 0;
		double tmp1 = 0;
		double tmp2 = 0;
		double tmp3 = 0;
		t1 = Double.parseDouble(time1.substring(8, 10)) * 3600;
		tmp1 = Double.parseDouble(time1.substring(10, 12)) * 60;
		tmp2 = Double.parseDouble(time1.substring(12, 14));
		tmp3 = Double.parseDouble(time1.substring(14, 17)) / 1000;
		t1 = t1 + tmp1 + tmp2 + tmp3;

		t2 = Double.parseDouble(time2.substring(8, 10)) * 3600;
		tmp1 = Double.parseDouble(time2.substring(10, 12)) * 60;
		tmp2 = Double.parseDouble(time2.substring(12, 14));
		tmp3 = Double.parseDouble(time2.substring(14, 17)) / 1000;

		t2 = t2 + tmp1 + tmp2 + tmp3;

		t3 = Double.parseDouble(time3.substring(8, 10)) * 3600;
		tmp1 = Double.parseDouble(time3.substring(10, 12)) * 60;
		tmp2 = Double.parseDouble(time3.substring(12, 14));
		tmp3 = Double.parseDouble(time3.substring(14, 17)) / 1000;
		t3 = t3 + tmp1 + tmp2 + tmp3;

		t4 = Double.parseDouble(time4.substring(8, 10)) * 3600;
		tmp1 = Double.parseDouble(time4.substring(10, 12)) * 60;
		tmp2 = Double.parseDouble(time4.substring(12, 14));
		tmp3 = Double.parseDouble(time4.substring(14, 17)) / 1000;
		t4 = t4 + tmp1 + tmp2 + tmp3;

		String str = "业务程序处理开始时间:" + time1 + "   " + "业务程序处理结束时间:" + time4 + "   " + "发送银行处理时间:" + time2 + "   " + "接收银行返回时间:" + time3
				+ "  " + "耗时：" + (double) (t4 - t1) + "   " + "其中银行处理耗时:" + (double) (t3 - t2) + "\n";

		// The file is named after cmd under WORKDIR/logs/Test and opened for appending, so each
		// call adds one line. createNewFile creates only the file, so the directory must already
		// exist.
		File infofile = new File(System.getProperty("WORKDIR") + "/logs/Test/" + cmd + ".txt");
		if (!infofile.exists())
			infofile.createNewFile();
		FileWriter infow = new FileWriter(infofile, true);
		infow.write(str.toString());
		infow.close();
	}

	/**
	 * 开发/测试人员专用测试程序
	 */
	public static void main( String[] args ) {
		System.out.println("HelloWorld");
		
		
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		
		up.setMobileNumber("13900000002");
		up.setTranCode("2310");
		up.setMobileType(1);
		
		// Tag 28 is set directly, with value "1" as the account index the inquiry reads.
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(28);
		fitem.setFieldValue("1");
		up.addFiledItem(fitem);
		
		

		stk2310 stk = new stk2310();
		int iBack = stk.execute(up, down);
		//提交事务
		try {
			// commit is called on the handler itself after execute, and a failure there is printed
			// without affecting the values printed next.
			stk.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("System back=["+iBack+"]");
		System.out.println("respcode=["+down.getRespCode()+"]");
		System.out.println("MOBILE=["+down.getMobileNumber()+"]");
		System.out.println("信息条数=["+down.getRecordItemsCount()+"]");
		
		
		Vector vc = down.getRecordItems();
		for ( int i=0 ; i<vc.size() ; i++ ) {
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for ( int ix=0 ; ix<vcx.size() ; ix++) {
				FieldItem fi = (FieldItem)vcx.get(ix);				
				System.out.println("信息体字段TAG=>["+fi.getFieldTag()+"]");
				System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
				System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");
			}
		}
		
		
	}
}
