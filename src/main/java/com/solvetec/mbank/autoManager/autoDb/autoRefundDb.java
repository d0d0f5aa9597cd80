/*
 * Reconciles transaction records in ftrans_info against the result of a back-office lookup. It
 * first counts and fetches pending records, then doAction maps each record's lookup result,
 * transaction code and status to a set of UPDATE statements on ftrans_info, FBILL_PLATF_INFO,
 * fbill_rec, floan_rec or fcharge_rec. Updates go through UpdateData, which turns any exception
 * into false. doAction and updateBillNoStatus share the global field to change one character of a
 * user's status. Each doAction call returns a two-element list: the success flag as text, then a
 * message.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class autoRefundDb extends BaseDatabase {
	/**
	 * Built during construction with the connection from getConnection(), and used for every
	 * updateUserStatus call in this class.
	 */
	Global global = new Global(getConnection());
	/**
	 * 获取指定交易码且未对账(chk_status=0)的ftrans_info记录条数
	 * @param tranCode	交易码
	 */
	public int getTransInfoCT(String tranCode) throws Exception {
		// tranCode is placed inside IN ( ) verbatim, so it must already be a valid SQL value list,
		// for example '2210','5210'.
		String strSql = "SELECT count(*) as c "
				      + "FROM ftrans_info "
					  + "WHERE tran_code IN (" + tranCode + ") "
					  + "AND chk_status = 0 ";
		try{
			CustomRow cr = executeQueryByPK(strSql,getConnection());
		    return Integer.parseInt(cr.getColValue("c").toString().trim());
		}catch(Exception ex){
			return 0;
		}
	}
	
	/**
	 * Counts the same join that getTransInfo fetches: platform bills with pay_status 12 and
	 * initiator 2, joined to their 3320 transactions.
	 */
	public int getTransInfoCT() throws Exception {
		String strSql = "select count(*) as c from fbill_platf_info fb,ftrans_info ft where fb.pay_status = 12 and fb.initiator = 2 and ft.tran_code = '3320' and fb.platfbill_no = ft.cor_billno";
		try{
			CustomRow cr = executeQueryByPK(strSql,getConnection());
		    return Integer.parseInt(cr.getColValue("c").toString().trim());
		}catch(Exception ex){
			return 0;
		}
	}
	
	/**
	 * 获取pay_status为12的平台账单及其对应的3320交易流水
	 * @param num	获取条数
	 * @param bill_no	未使用
	 */
	public List getTransInfo(int num,String bill_no) throws Exception {
		String strSql = "select * from fbill_platf_info fb,ftrans_info ft where fb.pay_status = 12 and fb.initiator = 2 and ft.tran_code = '3320' and fb.platfbill_no = ft.cor_billno";
		
		LogUtil.log(strSql);
		try{
			// num is passed to executeQueryByList as the row count to fetch. Any exception yields
			// null rather than an empty list.
			return executeQueryByList(strSql,num,getConnection());
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * result 0 means the record was not found, 1 means found, 2 means found with unknown status,
	 * and any other value means the lookup failed. For 2 and other values no SQL runs and the flag
	 * stays false.
	 */
	public List doAction(int result,CustomRow Traninfo) throws MBException, Exception {
		String msg = "";
		String strSql = "";
		boolean flag = false;
		boolean chargeFlag = true;
		String chargeMsg = "";
		String billNo = Traninfo.getColValue("bill_no").toString();//交易流水
		String corBillNo = Traninfo.getColValue("cor_billno").toString();//关联交易流水，可能为空
		String sStatus = Traninfo.getColValue("status").toString();//交易状态
		String Code = Traninfo.getColValue("tran_code").toString();//交易码
		if(result == 0){//查不到此交易流水记录
			//2210转到8888，因扣费失败而失败的，
			if(Code.equals("8888")){
				msg = updateBillNoStatus(Traninfo,msg,billNo,sStatus,result);
				strSql = " UPDATE fcharge_rec set payresult = 0 ,paynote = '"+SystemUtilEncoding.toISO("银行业务系统扣费失败")+"' where pk1 = '"+billNo+"'";
				flag = UpdateData(strSql);
				if (!flag) {
					chargeFlag = false;
					chargeMsg = ",更新服务费收费流水状态失败.";
				}
			}
			
			// Statuses 0 and 9 become status 8 with chk_status 1. Only after that succeeds is the
			// platform bill updated: pay_status 5 by bill_no for 9001/9002, or pay_status 7 by
			// REFUND_BILL_NO for 9003/9004.
			if("0".equals(sStatus) || "9".equals(sStatus)){
				msg = "对账成功，(" + billNo + ")";
				strSql = "UPDATE ftrans_info SET status = 8, chk_status = 1 WHERE bill_no='" + billNo+"'";
				flag = UpdateData(strSql);
				if (!flag) {
					msg = new String(msg + ",更新账单状态失败.");
				 }else{ // 更新平台账单支付状态
					if(Code.equals("9001")|| Code.equals("9002")){//缴费可以处理
						strSql = "UPDATE FBILL_PLATF_INFO SET PAY_STATUS = 5  WHERE bill_no='" + billNo+"'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					 }else if(Code.equals("9003") || Code.equals("9004")){
						//更新退款订单状态为7
						strSql = "UPDATE FBILL_PLATF_INFO SET PAY_STATUS = 7  WHERE REFUND_BILL_NO='" + billNo+"'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
				 }
			}else{
				// Only status 1 gets a warning message; any other status leaves msg empty. In both
				// cases only chk_status changes.
				if("1".equals(sStatus)){
					msg = new String("帐单(" + billNo + ")系统标志已支付，但业务后台未能找到对应账户流水，请核查");
				}
				//将ftrans_info系统标志置为1
				strSql = "UPDATE ftrans_info SET chk_status = 1 WHERE bill_no='" + billNo+"'";
				flag = UpdateData(strSql);
				if (!flag) {
					msg = new String(msg + ",更新账单状态失败.");
				}
			}
			// Both must hold: a successful status update with a failed charge update gives false,
			// and the charge note is appended to the message.
			flag = flag && chargeFlag;
			msg = msg + chargeMsg;
		}else if(result == 1){//查到此交易流水记录
			// For status 0 or 9, this record and its linked corBillNo record both get status 1.
			// The linked record's cor_billno is also set back to billNo, so each points at the
			// other. Other statuses mark both records checked in one statement.
			if(Code.equals("3320") || Code.equals("6200")){
		         if("0".equals(sStatus) || "9".equals(sStatus)){//第一次提交
		        	 //修改FMB对应状态
		        	msg = "(" + billNo + ")对账成功，修改status=1,修改(" + corBillNo + ")chk_status=1.";
		        	strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 WHERE bill_no='" + billNo + "'";
		        	flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}else{
						strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 ,cor_billno='"+billNo+"' WHERE bill_no='" + corBillNo+ "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
		         }else{//第一次业务后台查询失败交易成功
					msg = "(" + billNo + ")对账成功，chk_status=1." ;
					strSql = "UPDATE ftrans_info SET chk_status=1 WHERE bill_no='" + billNo+ "' or bill_no='" + corBillNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
		         }
			//账户扣款，更新用户信息表的status字段
			}else if(Code.equals("2210")){
				// This check is not exclusive with the next one. Status 9 first sets user status
				// char 10 to "2", then still takes the first-submission branch below.
				if("9".equals(sStatus)){//第一次业务后台交易返回交易失败
					msg = new String(	"("+billNo+")对账成功，修改账单对应用户信息表status.char[10]=2.");
					String sUserId = Traninfo.getColValue("user_id").toString();//交易用户编号;
					global.updateUserStatus(10,"2",sUserId);
				}
				if(!"0".equals(sStatus) && !"9".equals(sStatus)){
					msg = new String("("+billNo+")对账成功，chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
			    }else{//第一次提交
					//更新FMB交易status=1,并更新对应FBILL_REC的状态
					msg = new String(	"("+billNo+")对账成功，修改status=1,修改("+corBillNo+")chk_status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}else{
						// Oracle-style || concatenation replaces only the first character of
						// status with '1' and keeps the rest, so "0203" becomes "1203".
						strSql = "UPDATE fbill_rec SET status = '1' || substr(status,2) WHERE bill_no='" + corBillNo + "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
			    }
			}else if(Code.equals("5210")){
				//以下处理同2210
				if(!"0".equals(sStatus) && !"9".equals(sStatus)){
					msg = new String(	"("+billNo+")对账成功，chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
			    }else{
			    //更新此BILL_NO对应FLOAN_REC的状态
					msg = new String(	"("+billNo+")对账成功，修改status=1,修改("+corBillNo+")chk_status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}else{
						// Same first-character rewrite as for fbill_rec, applied to the loan
						// record named by corBillNo.
						strSql = "UPDATE floan_rec SET status = '1' || substr(status,2) WHERE bill_no='" + corBillNo + "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
			    }
			}else if(Code.equals("8888")){
				// With result 1 and status 0 or 9, user status char 10 becomes "2". chk_status is
				// set for every status, and status itself is left unchanged.
				msg = updateBillNoStatus(Traninfo,msg,billNo,sStatus,result);
				strSql = "UPDATE ftrans_info SET chk_status=1 WHERE bill_no='" + billNo+ "'";
				flag = UpdateData(strSql);
				if (!flag) {
					msg = new String(msg + ",但更新账单状态失败.");
				}
			}else if(Code.equals("9001") || Code.equals("9002")){//缴费可以处理
				if(!"0".equals(sStatus) && !"9".equals(sStatus)){
		        	msg = new String( "("+billNo+")对账成功,修改chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
				 }else{//第一次提交
					msg = new String("("+billNo+")对账成功，修改status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}else{
						// 更新平台账单支付状态
						strSql = "UPDATE FBILL_PLATF_INFO SET PAY_STATUS = 4  WHERE bill_no='" + billNo+ "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
				 }
			}else if(Code.equals("9003") || Code.equals("9004")){
		        if(!"0".equals(sStatus) && !"9".equals(sStatus)){
		        	msg = new String("("+billNo+")对账成功,修改chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
				 }else{//第一次提交
					msg = new String("("+billNo+")对账成功，修改status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}else{
						//更新退款订单状态为9
						strSql = "UPDATE FBILL_PLATF_INFO SET PAY_STATUS = 9  WHERE REFUND_BILL_NO='" + billNo+ "'";
						flag = UpdateData(strSql);
						if (!flag) {
							msg = new String(msg + ",但更新账单状态失败.");
						}
					}
				 }
			}else{
				//其余交易
				if(!"0".equals(sStatus) && !"9".equals(sStatus)){
		        	msg = new String("("+billNo+")对账成功,修改chk_status=1.");
					strSql = "UPDATE ftrans_info SET chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败.");
					}
				 }else{//第一次提交
					msg = new String("("+billNo+")对账成功，修改status=1.");
					strSql = "UPDATE ftrans_info SET status = 1 ,chk_status=1 WHERE bill_no='" + billNo+ "'";
					flag = UpdateData(strSql);
					if (!flag) {
						msg = new String(msg + ",但更新账单状态失败."); 
					}
				 }
			}
		}else if(result == 2){
			msg = new String("("+billNo+")业务后台查找流水成功,但账单交易状态未知.");
		}else{
			msg = new String("("+billNo+")业务后台查找流水失败.");
		}
		List lMsg = new ArrayList();
		// The flag is stored as the text "true" or "false", so callers must compare strings.
		lMsg.add(flag+"");
		lMsg.add(msg);
		return lMsg;
	}
	
	/**
	 * 更新用户对应信息
	 * @param Traninfo
	 * @param msg
	 * @param billNo
	 * @param sStatus
	 * @param result
	 * @return
	 * @throws MBException
	 * @throws Exception
	 */
	public String updateBillNoStatus(CustomRow Traninfo,String msg,String billNo,String sStatus,int result) throws MBException, Exception{
		// For any status other than 0 or 9, the incoming msg is returned unchanged and no user
		// update is made.
		if("9".equals(sStatus) || "0".equals(sStatus)){//第一次提交
            msg = new String("("+billNo+")对账成功，修改账单对应用户信息表status.char[10]=0.");
			String sUserId = Traninfo.getColValue("user_id").toString();//交易用户编号;
            // Only result 1 writes "2". Every other result writes "0", which matches the message
            // set just above.
            if(result == 1){
    			  //第一次业务后台交易返回交易失败
                msg = new String("("+billNo+")对账成功，修改账单对应用户信息表status.char[10]=2");
    			global.updateUserStatus(10,"2",sUserId);
            }else{
                //第一次提交异常情况
                global.updateUserStatus(10,"0",sUserId);
        	}
		 }
		return msg;
	}
	
	/**
	 * Returns executeSql's own boolean. Any exception is swallowed and reported as false, so
	 * callers only ever see success or failure.
	 */
	public boolean UpdateData(String strSql){
		try {
		    return executeSql(strSql,getConnection());
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * 按参数名更新FSYS_PARA表中的参数值
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	
	public void setSysParaByString(String key, String value) throws Exception {
		// Only the key is trimmed; the value is stored exactly as given.
		String sql = "update fsys_para set paravalue='" + value + "'" + " where paraname='" + key.trim() + "'";
		boolean result = executeSql(sql, getConnection());
		if (!result) {
			throw new MBException(5, "5000", "",getConnection());
		}
	}

	/**
	 * 按平台账单号更新支付状态及支付日期、时间
	 * @param status
	 * @param cor_billno
	 * @param bill_no
	 * @throws Exception 
	 */
	public void updateBillInfo1(String status ,String cor_billno ,String bill_no) throws Exception, MBException {
		// status is inserted without quotes, so it must be numeric text. PAY_TIME is written with
		// a leading space before the HH:mm:ss time, because of the space after the opening quote.
		String sql = "update FBILL_PLATF_INFO set pay_status = "+ status + " ,PAY_DATE = '" + CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd")+"',PAY_TIME =' " + CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss")+
        "' where platfbill_no = '" + bill_no + "'";
		boolean result = executeSql(sql, getConnection());
		if (!result) {
			throw new MBException(5, "5000", "",getConnection());
		}
	}
}
