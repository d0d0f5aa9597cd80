/*
 * Stores and reads scan-to-pay authorization transactions in F_EXTAUTH_TRANS and one-time
 * verification codes in FBILL_VERTIFY_CODE, using the BaseDatabase helpers executeQueryByPK and
 * executeSql on getConnection(). A transaction is inserted once and then updated by its internal
 * bill number (INN_BILL_NO). It can be looked up by external bill number plus channel, or by
 * internal bill number. Verification codes are inserted per bill, and chenckVerfityCode checks the
 * newest one against an expiry window in minutes. Write failures are rethrown as MBException code
 * 5000.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ywqt660002db extends BaseDatabase{
	
	public ywqt660002db(Connection conn) {
		
	}
	
	/**
	 * 获取扫码支付信息
	 * @param billNo
	 * @return CustomRow
	 * @throws Exception, MBException
	 */
	public CustomRow getAuthTransInfoByExtBillNo(String billNo,String TranChan) throws Exception, MBException{
		// Both the external bill number and the channel code must match; the result is whatever
		// single row executeQueryByPK yields for that pair.
		StringBuffer sqlStr = new StringBuffer("SELECT * FROM F_EXTAUTH_TRANS WHERE EXT_BILL_NO =? AND CHANNELSCODE=?");
		String[] params = { billNo, TranChan };
		CustomRow row = executeQueryByPK(sqlStr.toString(), params, getConnection());
		return row;
	}
	/**
	 * 渠道交易详情
	 * @param billNo
	 * @param TranChan
	 * @return
	 * @throws Exception
	 * @throws MBException
	 */
	public CustomRow getAuthTransInfoByInnerBillNo(String billNo,String TranChan) throws Exception, MBException{
		StringBuffer sqlStr = new StringBuffer("SELECT EXT_BILL_NO,AUTOVAIID,TRAN_DATE,TRAN_TIME,CHANNELSCODE,USER_ID FROM F_EXTAUTH_TRANS WHERE INN_BILL_NO =? ");
		List<String> paramList=new ArrayList<String>();
		paramList.add(billNo);
		// The channel filter is optional: a null or empty TranChan searches by internal bill
		// number alone. The parameter list grows in step with the appended placeholder, so
		// placeholders and values stay in the same order.
		if(TranChan!=null&&!"".equals(TranChan)){
			sqlStr.append(" AND CHANNELSCODE=? ");
			paramList.add(TranChan);
		}
		Object[] param=paramList.toArray();
		CustomRow row = executeQueryByPK(sqlStr.toString(), param, getConnection());
		return row;
	}
	
	/**
	 * 获取相应关键字对应的值
	 * @param key 值名称
	 * @return int 返回参数
	 * @throws Exception 
	 */
	public int getSysParaByint(String key) throws Exception{
		 String sql="SELECT  PARAVALUE FROM  FPARA_SYS WHERE PARANAME=? ";
		 CustomRow row = new CustomRow();
		 // The key is trimmed before lookup, and a null key throws NullPointerException here
		 // before any query runs.
		 String[] param = new String[]{key.trim()};
		 row = executeQueryByPK(sql,param,getConnection());
		 // A missing parameter raises MBException 1025 carrying the key. A non-numeric PARAVALUE
		 // makes Integer.parseInt throw NumberFormatException.
		 if(row ==null)throw new MBException(1,"1025",key.trim(),getConnection());
		 return Integer.parseInt((String)row.getColValue("PARAVALUE"));
	}

	/**
	 * 增加交易记录
	 * @param F_EXTAUTH_TRANS void
	 * @throws Exception 
	 */
	public void insertTrans(HashMap<String, Object>F_EXTAUTH_TRANS) throws Exception,MBException {

		// Every key read below must be present in the map, because a missing key makes toString()
		// throw NullPointerException. The numeric fields are parsed, so non-numeric text throws
		// NumberFormatException.
		String pk1 = F_EXTAUTH_TRANS.get("pk1").toString();	
		String channel_code = F_EXTAUTH_TRANS.get("channel_code").toString();	
		String ext_bill_id = F_EXTAUTH_TRANS.get("ext_bill_id").toString();	
		String inn_bill_id = F_EXTAUTH_TRANS.get("inn_bill_id").toString();	
		// Dashes are stripped from the date, so yyyy-MM-dd is stored as yyyyMMdd.
		String tran_date = F_EXTAUTH_TRANS.get("tran_date").toString().replace("-", "");	
		String tran_time = F_EXTAUTH_TRANS.get("tran_time").toString();	
		String user_id = F_EXTAUTH_TRANS.get("user_id").toString();
		double tran_amt = Double.parseDouble(F_EXTAUTH_TRANS.get("tran_amt").toString());	
		String sign_data = F_EXTAUTH_TRANS.get("sign_data").toString();	
		String additional = F_EXTAUTH_TRANS.get("additional").toString();	
		int auto_flag = Integer.parseInt(F_EXTAUTH_TRANS.get("auto_flag").toString());	
		int tran_result = Integer.parseInt(F_EXTAUTH_TRANS.get("tran_result").toString());	
		int autovaild = Integer.parseInt(F_EXTAUTH_TRANS.get("autovaild").toString());	
		int notice_flag = Integer.parseInt(F_EXTAUTH_TRANS.get("notice_flag").toString());	
		int receive_num = Integer.parseInt(F_EXTAUTH_TRANS.get("receive_num").toString());	
		String memo  = F_EXTAUTH_TRANS.get("memo").toString();	

		StringBuffer sqlStr = new StringBuffer();
		// The insert names no columns, so the 16 values must follow the table's own column order
		// exactly.
		sqlStr.append("INSERT INTO F_EXTAUTH_TRANS VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	    Object[] param =new Object[16];
		param[0]=pk1;
		param[1]=channel_code;
		param[2]=ext_bill_id;
		param[3]=inn_bill_id;
		param[4]=tran_date;
		param[5]=tran_time;
		param[6]=user_id;
		param[7]=tran_amt;
		param[8]=sign_data;
		param[9]=additional;
		param[10]=auto_flag;
		param[11]=tran_result;
		param[12]=autovaild;
		param[13]=notice_flag;
		param[14]=receive_num;
		param[15]=memo;
		
		for(int i=0;i<param.length;i++){
			System.out.println(param[i]);
		}
		// Any SQL failure is replaced by MBException 5000 with empty detail, and the original
		// exception is not attached.
		try {
				executeSql(sqlStr.toString(), param, getConnection());
		} catch (Exception e) {
				throw new MBException(5,"5000","",getConnection());
		}
	}
	
	/**
	 * 扫码支付相关数据更新
	 * @param TranDate
	 * @param TranTime
	 * @param num
	 * @param autovaiid
	 * @param strTranNo
	 * @param autoFlag
	 * @param NoticeFlag
	 * @throws Exception
	 * @throws MBException
	 */
	public void updateAuthTrans(String TranDate,String TranTime,int num,int autovaiid,String strTranNo,String autoFlag, int NoticeFlag) throws Exception, MBException {
		String sql = "UPDATE F_EXTAUTH_TRANS SET TRAN_DATE = ?,TRAN_TIME=?,"
				+ "RECEIVE_NUMBER=?,AUTOVAIID=?,AUTOFLAG=?,NOTICEFLAG=?  WHERE INN_BILL_NO=? ";
		// Array order follows the SET clause rather than the argument list: autoFlag goes fifth
		// and NoticeFlag sixth, and the bill number goes last for the WHERE clause.
		Object[] param = new Object[]{TranDate,TranTime,num,autovaiid,autoFlag,NoticeFlag,strTranNo};
		try{
		executeSql(sql,param,getConnection());
		}catch(Exception e){
			throw new MBException(5,"5000","",getConnection());
		}
		
	}
	
	/**
	 * 更新交易结果
	 * @param strTranNo
	 * @param tran_result
	 * @throws Exception
	 * @throws MBException
	 */
	public void updateAuthTrans(String strTranNo,String tran_result) throws Exception, MBException {
		// This overload changes only TRAN_RESULT for the given internal bill number.
		String sql = "UPDATE F_EXTAUTH_TRANS SET TRAN_RESULT =? WHERE INN_BILL_NO=?";
		String[] param = new String[]{tran_result,strTranNo};
		try{
			executeSql(sql,param,getConnection());
			}catch(Exception e){
				throw new MBException(5,"5000","",getConnection());
			}
	}

	/**
	 * 根据流水号更新通知标志
	 * @throws MBException
	 */
	public void updateAuthTrans(String strTranNo, String noticeFlag,String authFlag) throws Exception, MBException {
		String sql = "UPDATE F_EXTAUTH_TRANS SET AUTOFLAG = ?,NOTICEFLAG =? WHERE INN_BILL_NO=?";
		// The values follow the SQL order (authFlag, then noticeFlag, then bill number), which
		// differs from the order of the method arguments.
		String[] param = new String[]{authFlag,noticeFlag,strTranNo};
		try{
			executeSql(sql,param,getConnection());
			}catch(Exception e){
				throw new MBException(5,"5000","",getConnection());
			}
	}
	
	/**
	 * 插入验证码
	 * @param strTranNo
	 * @param verfityCode
	 * @throws MBException
	 */
	public void insertVerfityCode(String strTranNo, String verfityCode) throws Exception, MBException {
		// The current time is formatted with dashes, then the dashes are removed and the text is
		// parsed with a yyyyMMdd pattern, giving a Date at whole-second precision.
		String TodayTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd HH:mm:ss");
		String sql = "INSERT INTO FBILL_VERTIFY_CODE VALUES(?,?,?,?,?)";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		java.util.Date date = sdf.parse(TodayTime.replace("-", ""));
		// Each row gets a generated UUID key, the bill number, the code and the start time. The
		// fifth column is left null.
		Object[] param = new Object[]{UuidGenerator.generate(),strTranNo,verfityCode,date,null};
		try{
			executeSql(sql,param,getConnection());
			}catch(Exception e){
				throw new MBException(5,"5000","",getConnection());
			}
		
	}
	
	/**
	 * Validates a code against the newest code stored for the bill. If the bill has no stored
	 * code, the method returns without error.
	 */
	public void chenckVerfityCode(String strTranNo,String verfityCode,int valid) throws Exception, MBException {
		StringBuffer sqlStr = new StringBuffer("SELECT ROWNUM,VERTIFY_CODE,START_DATE,PK1 FROM (" +
				"SELECT ROW_NUMBER() OVER(ORDER BY START_DATE DESC) AS ROWNUM,VERTIFY_CODE,START_DATE,PK1 " +
				"FROM FBILL_VERTIFY_CODE WHERE BILL_NO =?) t WHERE  ROWNUM=1");
		//一单多码，按START_DATE倒序取最新的一条记录
		Object[] param = new Object[]{strTranNo};
		// ROW_NUMBER over START_DATE descending ranks the codes, and the outer filter keeps only
		// rank 1, so older codes for the same bill are ignored.
		CustomRow row = executeQueryByPK(sqlStr.toString(), param, getConnection());
		if(row!=null && row.size()>0){
			String verfity_code = row.getColValue("VERTIFY_CODE").toString();
			String startDate = row.getColValue("START_DATE").toString();
			// Only the text before the first "." is kept, e.g. "yyyy-MM-dd HH:mm:ss.0" becomes
			// "yyyy-MM-dd HH:mm:ss". A value with no "." makes indexOf return -1, and substring
			// then throws.
			startDate = startDate.substring(0, startDate.indexOf("."));//秒之后的字符串都是0，所以去掉
			String pk1 = row.getColValue("PK1").toString();
			
			//获取当前时间
			String curr_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd HH:mm:ss");
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			
			//获取时间间隔，单位为分钟
		    boolean flag = (sdf.parse(curr_date).getTime()-sdf.parse(startDate).getTime())/(60*1000)>valid;
			
			// Expiry is checked before the code comparison, so an expired code reports a timeout
			// even when it is also wrong.
			if(flag){
				throw new MBException(1,"验证码超时");
			}
			if(!verfity_code.equals(verfityCode)){
				throw new MBException(1,"验证码错误");
			}else{
				//更新时间
				String sql = "UPDATE FBILL_VERTIFY_CODE SET END_DATE =? WHERE PK1=?";
				SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
				java.util.Date date = sf.parse(curr_date.replace("-", ""));
				Object[] params = new Object[]{date,pk1};
				try{
					executeSql(sql,params,getConnection());
					}catch(Exception e){
						throw new MBException(5,"5000","",getConnection());
					}
			}
			
		}
		
	}
}
