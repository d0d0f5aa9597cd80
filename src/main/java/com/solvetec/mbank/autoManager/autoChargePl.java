/*
 * Collects service charges in batch for users due today. It pages through the user rows and either
 * settles a user directly in the database or, when a charge is due, records a pending transaction,
 * sets status position 10 to '1' and adds a pipe-delimited line to a daily batch file. After all
 * pages, if at least one line was written, it runs the fts_act_send command to transfer the file,
 * reads the command's output, and on exit code 0 sends the file name and line count to the bank
 * through ConnectToBank. Each user is handled in its own transaction on the single db connection,
 * and the connection is returned in the finally block.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.chargePlDb;
import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

//处理批量发送到银行消息

		public class autoChargePl extends TaskAction {
	/**
	 * Maps exit codes of the file-transfer command, as strings, to the messages logged after it
	 * finishes; a code missing from the map logs as null.
	 */
	private HashMap<String, String> paramap = new HashMap<String, String>();
	public autoChargePl() {
		paramap.put("0", "文件传输成功");
		paramap.put("1", "文件传输失败");
		paramap.put("10", "参数输入错误");
		paramap.put("11", "获取输入参数错误");
		paramap.put("12", "参数检查失败");
		paramap.put("13", "读取主动传输配置文件错误");
		paramap.put("14", "读取待传输文件/待传输列表文件错误");
		paramap.put("15", "参数输入错误:必须指定接受节点");
		paramap.put("16", "参数输入错误:如果列表传输模式,'-t'参数必须为'N‘");
		paramap.put("17", "预处理列表文件失败");
	}
	/**
	 * Static, so it is shared by every instance, and it is overwritten from the MAX_BlackCount
	 * system parameter at the start of each execute.
	 */
	public static int maxBlackCount = 3;
	public void execute() throws Exception {
		LogUtil.log("现在开始批量收取服务费......", "auto");
		chargePlDb db = new chargePlDb();
		try {
			CustomRow crUser = null;
			CustomRow crAcct = null;
			String userId = "";
			String billNo = "";
			HashMap hm_charge = new HashMap();
			String status = "";
			String reg_date = "";
			String sJgm = "";
			double money = 0;
			String acct = "";
			String reg_jgm = "";
			String tran_code = "";
			String msg = "";
			String mbNum = "";
			String valid_date = "";
			int n = 0;
			int SrvCharges1 = 0;
			int connect = 0;
			Global g = new Global(db.getConnection());
			// A non-numeric parameter value throws here, which ends the whole run through the
			// outer catch before any user is read.
			maxBlackCount = Integer.parseInt(g.getSysParaByString("MAX_BlackCount").trim());
			int count = 0;
			String today = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			// This count is used only to work out how many pages the loop below requests.
			count = db.getUserInfoCT(today);
		    // Page size for getUserInfo; a value of 0 makes count/listnum throw
		    // ArithmeticException, which also aborts the run.
		    int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ListNumber").trim());
			  // Nothing below changes this value, so every page query receives the empty string.
			  String user_id = "";
			  user_id = "";
		     String filePath = SystemConfigUtil.getConfigValue("SystemConfig.project.pLSendfilePath").trim();
		     // The name depends only on the date, so every run on the same day targets the same
		     // file in filePath.
		     String filename = today+"zhu"+".data";
		     LogUtil.log("进入userInfoList处理前================", "auto");
		     // Runs count/listnum+1 pages, for example 3 pages for count 250 and listnum 100, and
		     // also 3 for count 200, in which case the last page may be empty.
		     for(int k = 0;k<count/listnum+1;k++){
		    	 // The buffer is reset for each page, so writeFile only receives the lines
		    	 // collected in the current page, together with the page index k.
		    	 StringBuffer buf = new StringBuffer();
		    	 List userInfoList =  db.getUserInfo(today,listnum,user_id); 
		    	 for (int i = 0; i < userInfoList.size(); i++) {
			    		try {
				    	   valid_date = "";
				    	   String temp = "";
				    	   // With autocommit off, each user's updates stay pending until the
				    	   // commit or rollback calls below.
				    	   db.setAutoCommit(false);
				    	   crUser = (CustomRow) userInfoList.get(i);
				    	   userId = crUser.getColValue("user_id").toString();
				    	   g.CheckUserInfoDac(userId);
				    	   status = crUser.getColValue("status").toString();
				    	   // Index 10 of status is the charge-state flag. A status shorter than 11
				    	   // characters throws here, and the inner catch rolls back and moves on
				    	   // to the next user.
				    	   if (status.charAt(10) == '1') { //跳过正在扣费的用户
				    	   	continue;
					    	}
					    	   reg_date = crUser.getColValue("reg_date").toString();
					    	   sJgm = crUser.getColValue("jgm").toString();
					    	   reg_jgm = crUser.getColValue("reg_jgm").toString();
					           String DiscountMonth = db.getDiscountMonth(userId);
					    	   // The returned map supplies tran_code, money and fftmoney for the
					    	   // branches below.
					    	   hm_charge = db.AllInOne(userId, status, reg_date, today, sJgm, DiscountMonth);
					    	   tran_code =  hm_charge.get("tran_code").toString().trim();
					    	   mbNum = crUser.getColValue("mb_num").toString();
					   		if (status.charAt(10) == '2') {  //上次更新失败的用户
					       	boolean flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(), tran_code, reg_date, today, status,reg_jgm);
					   	  	 if (flag == false) {
					       		db.rollback();
					       		}else{
					           	db.deleteChargeBlack(userId); //处理成功之后,删除该用户的余额不足流水记录
					           	db.deleteChargeUse(userId); //处理成功之后,删除该用户异常流水记录
					           	msg = "银行业务系统扣费成功";
					       		db.updateMinDate(userId,mbNum,tran_code);
					       		valid_date=db.getValidDate(userId);
					       		if (money > 0.005) {
					       		billNo = db.getLastBillNo(userId);
					       		db.updateTransInfo(billNo, 1, 1);
					       		db.updateChargeRec(billNo,valid_date, 1,msg);
					       		}
					       		g.updateUserStatus(10, "0", userId);
					       		}
					   			}else{
					   		// The 0.005 threshold treats amounts below half a cent as nothing to
					   		// collect, so 0.004 goes to the no-charge branch and 0.01 is charged.
					   		money = 0;
					   		money = Double.parseDouble(hm_charge.get("money").toString().trim());//获取该用户此次的服务费总额
					   		if (money > 0.005) { //正常扣费
					       		List userAcctList = db.getUserAccountInfo(userId);
					       		if (userAcctList == null || userAcctList.isEmpty()) {
					           	// Position 8 of status set to '1' lets the user be charged through
					           	// the accounts of the number returned by getFSNum; otherwise a
					           	// user with no accounts is skipped.
					           	if (!status.substring(8, 9).equals("1")) { //无附属账户标志时跳过该用户
					               LogUtil.log("没有找到" + crUser.getColValue("user_id").toString() + "对应的设置账户", "auto");
					               continue;
					           	} else {
					               userAcctList = db.getUserAccountInfo(db.getFSNum(userId));
					           	}
					       		}
					       		// Each account gets its own bill number, transinfo row and file
					       		// line, each with the full amount, so two accounts produce two
					       		// lines of the same sum.
					       		for (int j = 0; j < userAcctList.size(); j++) {
					           	crAcct = (CustomRow)userAcctList.get(j);
					           	billNo = g.getBillInfoID(); //获取流水号
					           	db.commit();
					           	//向表transinfo中插入批量代扣数据
					           	String PayAcct = crAcct.getColValue("ACCOUNT").toString();
					           	// The account name is converted with getGBK before it is written
					           	// into the batch file.
					           	String PayAcctName = SystemUtilEncoding.getGBK(crAcct.getColValue("ACCT_NAME").toString());
					           	String idcardtype1 = crUser.getColValue("idcard_type").toString();
					           		String idcard1 = crUser.getColValue("idcard_num").toString();
					           		// Converts the amount to cents; the cast truncates rather than
					           		// rounds, so 12.5 becomes 1250.
					           		SrvCharges1 = (int)(money*100);
					           		String SrvCharges = String.valueOf(SrvCharges1);
					           		String BillNo = billNo;
					           		String DeviceInfo = crUser.getColValue("mb_num").toString();
					           		String RegJgm = reg_jgm;
					           		double fftmoney = Double.parseDouble(hm_charge.get("fftmoney").toString().trim());
					           		db.insertTransInfo(crUser, PayAcct, money, 1, billNo, msg, today,0, reg_jgm,fftmoney);
					           	//状态标志位10号位置为"1"
					       		g.updateUserStatus(10, "1", userId);
					           	db.commit();
					           		// n counts lines across all pages; it numbers each line and is
					           		// sent to the bank as Num.
					           		n++;
					           		LogUtil.log("n回的内容================[" + n + "]", "infos");
					           		String no = new StringBuilder(String.valueOf(n)).toString();
					           		// Line layout is sequence|account|account name|cents|bill
					           		// number|user id|registration jgm.
					           		temp = no + '|' + PayAcct+'|'+PayAcctName+'|'+SrvCharges+'|'+BillNo+'|'+userId+'|'+RegJgm;
					           		buf=buf.append(temp);
					           		buf=buf.append(System.getProperty("line.separator"));
					       		}
					       	LogUtil.log(filePath + filename);
					        	// This is called after each charged user with everything collected
					        	// in this page so far, together with the page index k.
					        	Global.writeFile(filePath + filename,buf.toString(),k);
					    }else{ //不需要发送到银行的预扣款记录处理的部分
						   boolean flag = db.UpdateUserVDate(crUser.getColValue("user_id").toString(), tran_code, reg_date, today, status,reg_jgm);
					           if (flag == false) {
					       		db.rollback();
					       		g.updateUserStatus(10, "2", userId);
					           }else{
					           	db.deleteChargeBlack(userId); //处理成功之后,删除该用户的余额不足流水记录
					           	db.deleteChargeUse(userId); //处理成功之后,删除该用户异常流水记录
					           	db.commit();
					           	msg = "银行业务系统扣费成功";
					       		db.updateMinDate(userId,mbNum,tran_code);
					       		valid_date=db.getValidDate(userId);
					       		g.updateUserStatus(10, "0", userId);
					           }
					   		}
					   db.commit();//提交最终处理结果
				    }
			    	   } catch (Exception ex) {
				    	   LogUtil.log("处理失败[" + ex.getMessage() + "]BillNo[" + billNo + "]", "auto");
				    	   db.rollback();
				    	   }
				    	   
				    }
		     }
		    
		    // The exception is caught by the outer catch, which only logs it, so with no lines
		    // nothing is transferred and the bank is not told.
		    if(n==0){
	    	   LogUtil.log("服务费批量处理文件无数据","auto");
	    	   throw new Exception("服务费批量处理文件无数据!");
	       }
	       int exVALUE1 =1;
		   	// Runtime.exec splits this string on whitespace, so filePath and filename must not
		   	// contain spaces.
		   	String command = "fts_act_send -l 002 -s "+filePath+"  -f "+filename;
		   		Process p = Runtime.getRuntime().exec(command);
		   		int exVALUE = p.waitFor();
		   		exVALUE1 = p.exitValue();
		   		LogUtil.log("p.waitFor()返回的内容["+exVALUE+"]","infos");
		   		LogUtil.log("p.exitValue()返回的内容["+exVALUE1+"]","infos");
		   		p.getInputStream();
		   		BufferedInputStream in = new BufferedInputStream(p.getInputStream());
		   		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		   		String tempInfo = "";
		   		String ss = "ftsexecscan rtn ";
		   		String ss1 = "fts_act_send:";
		   		String ftsCode = "";
		   		String ftsMsg = "";
		   		// The text after "ftsexecscan rtn " becomes ftsCode and the text after
		   		// "fts_act_send:" becomes ftsMsg, and the last matching line wins. The substring
		   		// counts the marker's length from the start of the line, so it yields the rest of
		   		// the line only when the marker begins it.
		   		while ((tempInfo = br.readLine()) != null) {
		   			LogUtil.log("FTS返回的内容["+tempInfo+"]","infos");
		   			if (tempInfo.indexOf(ss) != -1) {
		   				ftsCode = tempInfo.substring(ss.length());
		   			} else if(tempInfo.indexOf(ss1) != -1)
		   			{
		   			ftsMsg =  tempInfo.substring(ss1.length());
		   			}
		   		}
		   	LogUtil.log("ftsCode返回的内容["+ftsCode+"]","infos");
			LogUtil.log("ftsMsg返回的内容["+ftsMsg+"]","infos");
		   		// Only exit code 0 leads to the bank notification; any other code is just logged
		   		// with its paramap message.
		   		if(exVALUE1 == 0){
		   			br.close();
		   			br = null;
		   			
		   			LogUtil.log("return code : [" + exVALUE1 +"] "+"return msg : [" + paramap.get(String.valueOf(exVALUE1)) +"]", "infos");
		   		    
		   			BankDownMsg bank_down = new BankDownMsg();
				BankUpMsg bank_up = new BankUpMsg();
				ConnectToBank connectBank = new ConnectToBank();
				// Transaction code 882600 tells the bank the batch file name and the number of
				// lines it holds.
				bank_up.setString("_jym", String.valueOf(882600));
				bank_up.setString("FileName", filename);
				bank_up.setString("Num", new StringBuilder(String.valueOf(n)).toString());
				connect = connectBank.SendToBank(bank_up, bank_down);
				// connect 0 means a reply arrived: RespCode "0" means the file was accepted and is
				// being processed, and any other code means it was rejected or failed. 2 or 3
				// means a timeout, and other values mean a connection failure; every case is only
				// logged.
				if (connect == 0) {
		           	if (!bank_down.getString("RespCode").equals("0")) {
		               msg = bank_down.getString("RespMsg");
		               LogUtil.log("服务费批量文件中间业务返回接收或处理失败["+ msg  +"]","auto");
		           	} else {
		               msg = bank_down.getString("RespMsg");
		               LogUtil.log("服务费批量文件中间业务返回接收成功正在处理中["+ msg  +"]","auto");
		           	}
		       		} else if (connect == 2 || connect == 3) {
		           	LogUtil.log("服务费批量文件中心连接超时","auto");
		       		} else if (connect == 1) {
		           	LogUtil.log("服务费批量文件中心连接失败","auto");
		       		} else {
		           	LogUtil.log("服务费批量文件中心连接失败","auto");
		       		}
		   			}else{
		   		br.close();
		   		br = null;
		   		LogUtil.log("return code : [" + exVALUE1 +"] "+"return msg : [" + paramap.get(String.valueOf(exVALUE1)) +"]", "infos");
		    }	
		    } catch (Exception ex) {
		   // Every failure inside the run is swallowed here after logging, so execute does not
		   // throw it to its caller.
		   LogUtil.log("收取服务费处理失败[" + ex.getMessage() + "]", "auto");
		    } finally {
		   				db.returnConnection();
		    }
		   LogUtil.log("本次收取服务费操作完成......");
		    }
/**
 * Loads the system configuration before execute, since execute reads paths and page size from it.
 */
public static void main(String[] args) {
	autoChargePl au = new autoChargePl();
	SystemConfigUtil.LoadSystemConfig();
	try {
		au.execute();
	} catch (Exception e) {
		e.printStackTrace();
	}
}
		}
