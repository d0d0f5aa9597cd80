/*
 * Supplies shared database-backed helpers for the banking service. It builds date-prefixed serial
 * numbers from a stored-procedure counter and reads system and per-branch parameters from the
 * fsys_para tables. It also computes and checks MD5 integrity digests (DAC) for account and user
 * rows, and sends short messages either straight to the SMS layer or wrapped as a 1900 down
 * message. Instance methods run SQL on the connection given to the constructor, and every quoted
 * SQL literal built from input goes through escapeSql first. updateUserStatus rewrites a status
 * and then recomputes the user DAC, so the stored digest keeps matching what CheckUserInfoDac
 * recomputes.
 */
package com.solvetec.mbank.pubfunc;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.smsSecurity.parseSms;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.security.MD5;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

/**
 *
 *@description 提供个用户提供 产生流水号，与时间相关的公用函数
*/

public class Global extends BaseDatabase {
	/**
	 * The connection goes to BaseDatabase, and every query in this class reaches it through
	 * getConnection().
	 */
	public Global(Connection conn){
		super(conn);
	}
	
	/**
	*
	*@description 合成返回用户流水号,前八位为当前年月日,后面8位自增序列.
	*/
	public synchronized String getUserID()throws Exception{
		String userId = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMdd");
		// The result is the eight-digit date followed by the counter for id 1, left-filled with
		// '0' to 8 characters. For example, counter 42 gives yyyyMMdd + 00000042, 16 characters in
		// all.
		userId += Tools.LeftFill(getIndexByID(1),8,"0");
		return userId;
	}
	/**
	 *
	 *@description 返回当前日期,格式为yyyyMMdd.
	 */
	public static  String getCurrentTime(){
		String currentTime =  CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMdd");



		return currentTime;
	}
	/*
	 * 以当前时间(精确到毫秒)产生KEY
	 */
	public synchronized static String qzOnlyKey(){
		// The key has millisecond resolution, so two calls within the same millisecond return the
		// same string. synchronized only orders the callers.
		String userId = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
		return userId;
	}
	/**
	*
	*@description 根据每个流水号的ID调用GET_SN_SEQUENCE存储过程取出一个序号,失败时返回1
	*/
	private synchronized String getIndexByID(int id)throws Exception{
		CallableStatement proc =null;
		int seq = 1;
		// The procedure takes the sequence id as input and writes the next number into OUT
		// parameter 2.
		try{	proc= getConnection().prepareCall("{CALL GET_SN_SEQUENCE(?,?)}");
				proc.setInt(1,id);
				proc.registerOutParameter(2, Types.INTEGER);
				proc.execute();
				seq = proc.getInt(2);

		}catch(Exception ex){
			LogUtil.log( ex, ex.getMessage());
		}finally{
			// The statement is closed in finally so it is released whether or not execute
			// succeeded.
			try{
				if(proc!=null)
				proc.close();
			}catch(Exception e){
				LogUtil.log( e, e.getMessage());
				proc =null;
			}
		}
		return String.valueOf(seq);
	}
	/*
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSql(String value){
		// Doubling each quote keeps the value inside its quoted SQL literal. A null passes
		// through, and string concatenation then inserts the text null.
		return value == null ? null : value.replace("'", "''");
	}
	/**
	*
	*@description 合成返回结算流水号
	*/
	public synchronized String getReckoningID()throws Exception{
		String ReckoningID = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMdd");
		// Settlement serial: the date, type digit 2, then the counter for id 2 left-filled to 7
		// characters. For example, counter 15 gives yyyyMMdd + 2 + 0000015.
		ReckoningID +="2" + Tools.LeftFill(getIndexByID(2),7,"0");
		return ReckoningID;
	}

	/**
	*
	*@description 合成返回账单信息流水号
	*/
	public synchronized String getBillInfoID()throws Exception{
		String ReckoningID = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMdd");
		// Uses the same layout with type digit 3 and counter id 3.
		ReckoningID +="3" + Tools.LeftFill(getIndexByID(3),7,"0");
		return ReckoningID;
	}
	/**
	 * Loan serial: the date, digit 4, then the counter for id 4 left-filled to 7 characters.
	 */
	public synchronized String getLoanInfoID()throws Exception{
		String ReckoningID = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMdd");
		ReckoningID +="4" + Tools.LeftFill(getIndexByID(4),7,"0");
		return ReckoningID;
	}
	/**
	 * Other-info serial: the date, digit 5, then the counter for id 5 left-filled to 7 characters.
	 */
	public synchronized String getOtherInfoID()throws Exception{
		String ReckoningID = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyyMMdd");
		ReckoningID +="5" + Tools.LeftFill(getIndexByID(5),7,"0");
		return ReckoningID;
	}
	/**
	 *
	 *@description 根据参数名取系统参数值
	 */
	public String getSysParaByString(String key)throws Exception{
		/* 拼SQL */
		String sql = "select * from fsys_para where paraname='"+escapeSql(key.trim())+"'";
		/* 查找 */
		CustomRow row = executeQueryByPK(sql,getConnection());
		// A missing parameter raises MBException code 1025 carrying the trimmed name. A null key
		// throws at trim() before any query runs.
		if(row == null)throw new MBException(1,"1025",key.trim(),getConnection());
		/* 返回结果 */
		return SystemUtilEncoding.getGBK(row.getColValue("paravalue").toString());
	}
	/**
	 *
	 *@description 根据参数名取系统参数记录
	 */
	public CustomRow getSysParaByCustomRow(String key)throws Exception{
		/* 拼SQL */
		String sql = "select * from fsys_para where paraname='"+escapeSql(key.trim())+"'";
		/* 查找 */
		CustomRow row = executeQueryByPK(sql,getConnection());
		// Returns the whole row so callers can read columns besides paravalue. An absent row
		// raises the same 1025 error.
		if(row == null)throw new MBException(1,"1025",key.trim(),getConnection());
		/* 返回结果 */
		return row;
	}

	/**
	 *
	 *@description 根据参数名取整数型的系统参数值
	 */
	public int getSysParaByint(String key)throws Exception{
		/* 拼SQL */
		String sql = "select * from fsys_para where paraname='"+escapeSql(key.trim())+"'";
		/* 查找 */
		CustomRow row = new CustomRow();
		// The freshly built row is replaced by the query result. parseInt throws
		// NumberFormatException when paravalue is not an integer string.
		row = executeQueryByPK(sql,getConnection());
		if(row == null)throw new MBException(1,"1025",key.trim(),getConnection());
		/* 返回结果 */
		return  Integer.parseInt((String) row.getColValue("paravalue"));
	}
	/**
	 *
	 *@description 返回机构配置信息
	 */
	public String getSysParaDeptByString(String key,String jgm)throws Exception{
		/* 拼SQL */
		String sql = "select * from fsys_para_dept where paraname='"+escapeSql(key.trim())+"' and jgm = ( select groupjgm from fm_jgm where jgm= '"+escapeSql(jgm)+"')";
		/* 查找 */
		CustomRow row = executeQueryByPK(sql,getConnection());
		// The row is matched on the group branch that fm_jgm maps jgm to, not on jgm itself. An
		// absent row raises 1026, and the value is returned without the GBK conversion that
		// getSysParaByString applies.
		if(row == null)throw new MBException(1,"1026",key.trim(),getConnection());
		/* 返回结果 */
		return (String) row.getColValue("paravalue");
	}

	/**
	 *
	 *@description 返回整数型的机构配置信息
	 */
	public int getSysParaDeptByint(String key,String jgm)throws Exception{
		/* 拼SQL */
		String sql = "select * from fsys_para_dept where paraname='"+escapeSql(key.trim())+"' and jgm = ( select groupjgm from fm_jgm where jgm= '"+escapeSql(jgm)+"')";
		/* 查找 */
		CustomRow row = new CustomRow();
		row = executeQueryByPK(sql,getConnection());
		// Uses the same group-branch lookup and 1026 error, then parses paravalue as an int.
		if(row == null)throw new MBException(1,"1026",key.trim(),getConnection());
		/* 返回结果 */
		return  Integer.parseInt((String) row.getColValue("paravalue"));

	}

	/**
	*
	*@description 获得用户交易密码的MD5摘要
	*/
	public static String getUserPayPwd(String sPwd,String userID){
		MD5 m = new MD5();
		// The digest covers the trimmed password followed by the trimmed user ID, so equal
		// passwords give different digests for different users.
		return m.getMD5ofStr(sPwd.trim()+userID.trim());
	}
	/*
	 *  获得验证码
	 */
	private static String countYZM(String src){
		// Weights start at 100000 and shrink tenfold per character. Integer division makes the
		// weight 0 from the seventh character on.
		int num=0,j=100000;

		for(int i=0;i<src.length();i++){
			num += src.getBytes()[i]*j;
			j/=10;
		}
		String str_tmp = String.valueOf(num);

		// Keeps the last six digits. With the six uppercase hex characters from getUserVerifyID,
		// the sum lies between 48*111111 = 5333328 and 70*111111 = 7777770. That is always seven
		// digits, so length-6 is never negative.
		return str_tmp.substring(str_tmp.length()-6);
	}
	/**
	*
	*@description 获得用户验证码
	*/
	public static String getUserVerifyID(String mobileNumber){
		MD5 m = new MD5();
		// The bank code from configuration is appended to the mobile number, so the resulting code
		// is fixed for a given mobile and bank.
		String strTmp= mobileNumber.trim()+SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.code");
		strTmp = m.getMD5ofStr(strTmp);

		// Takes the last six characters of the hex digest and uppercases them before countYZM
		// turns them into six digits.
		strTmp = strTmp.substring(strTmp.length()-6).toUpperCase();
		return countYZM(strTmp);
	}
	/**
	*
	*@description 更新用户账号对应账户的DAC
	*/
	public boolean updateDac(String userID)throws Exception{
		String sql;
		MD5 m = new MD5();
		String sm="";

		sql = "select  * from facct_reg where user_id='"+escapeSql(userID)+"'";

		List l = executeQueryByList(sql,getConnection());
		// With no registered accounts for the user, nothing is updated and false is returned.
		if(l==null || l.size() ==0)return false;
		Iterator it = l.iterator();
		while(it.hasNext()){
			CustomRow row = (CustomRow)it.next();
			int account_type = Integer.parseInt(row.getColValue("acct_type").toString());
			int account_idx = Integer.parseInt(row.getColValue("acct_idx").toString());
			String account = (String)row.getColValue("account");
			// The prefix length is acct_type + acct_idx; for example, type 1 and idx 2 take the
			// first 3 characters. An account of "0" uses the literal word instead, and substring
			// throws if the account is shorter than that sum.
			if (!account.trim().equalsIgnoreCase("0"))
			{
				sm =account.substring(0,account_type+account_idx);
			}
			else
			{
				sm = "account";
			}
			StringBuffer  buf = new StringBuffer(account.trim());
			sm+= userID.trim();
			// The digest input is the prefix, the trimmed user ID twice, then the trimmed account
			// reversed. CheckDac must build exactly the same string.
			sm+= userID.trim()+buf.reverse();
			sm = m.getMD5ofStr(sm);
			// Each row is updated by its own user, type and index key, so every account keeps its
			// own digest.
			sql = "update facct_reg set dac='"+sm+"' where user_id='"+escapeSql(userID)+"' and acct_type="+account_type+" and acct_idx="+account_idx;
			executeSql(sql,getConnection());
		}
		return true;
	}
	/**
	*
	*@description 验证账户的DAC是否正确
	*/
	public boolean CheckDac(String userID)throws Exception{
		String sql;
		MD5 m = new MD5();
		String sm="";
		String dac="";

		sql = "select  * from facct_reg where user_id='"+escapeSql(userID)+"'";
		List l = executeQueryByList(sql,getConnection());
		// No registered accounts counts as a failed check.
		if(l==null || l.size() ==0)return false;
		Iterator it = l.iterator();
		while(it.hasNext()){
			CustomRow row = (CustomRow)it.next();
			int account_type = Integer.parseInt(row.getColValue("acct_type").toString());
			int account_idx = Integer.parseInt(row.getColValue("acct_idx").toString());
			String account = (String)row.getColValue("account");
			dac =(String)row.getColValue("dac");
			if (!account.trim().equalsIgnoreCase("0"))
			{
				sm =account.substring(0,account_type+account_idx);
			}
			else
			{
				sm = "account";
			}
			StringBuffer  buf = new StringBuffer(account.trim());
			sm+= userID.trim();
			sm+= userID.trim()+buf.reverse();
			sm = m.getMD5ofStr(sm);
			// Returns false at the first account whose stored dac differs (case-insensitive). true
			// is returned only when every row matches.
			if (!sm.equalsIgnoreCase(dac)) return false;
		}
		return true;
	}

	/**
	*
	*@description 验证用户信息的DAC
	*/
	public void CheckUserInfoDac(String userID)throws Exception{
		MD5 m =new MD5();
		StringBuffer tmp = new StringBuffer();
		String sql = "select * from fuser_info where user_id = '"+escapeSql(userID)+"'";
		CustomRow crUser = executeQueryByPK(sql,getConnection());
		if(crUser == null){
			throw new MBException(1,"1004",userID,getConnection());
		}
		StringBuffer status = new StringBuffer(crUser.getColValue("status").toString().trim());
		StringBuffer valid_date = new StringBuffer(crUser.getColValue("valid_date").toString().trim());
		StringBuffer mb_num = new StringBuffer(crUser.getColValue("mb_num").toString().trim());
		StringBuffer mbs_num = new StringBuffer(crUser.getColValue("mbs_num").toString().trim());
		// Each field is trimmed and reversed, then appended in this order. updateUserInfoDac must
		// use the same order or the check in this method fails.
		tmp.append(status.reverse());
		tmp.append(valid_date.reverse());
		tmp.append(mb_num.reverse());
		tmp.append(mbs_num.reverse());
		tmp = new StringBuffer(m.getMD5ofStr(tmp.toString()));
		String userInfoDAC =crUser.getColValue("dac").toString() ;
		LogUtil.log("db dac ==>"+userInfoDAC);
		LogUtil.log("cur dac =>"+tmp.toString());
		// A mismatch raises 1005; an unknown user has already raised 1004 above.
		if(!userInfoDAC.trim().equals(tmp.toString())){
			throw new MBException(1,"1005","",getConnection());
		}

	}

	/**
	*
	*@description 更新用户信息DAC
	*/
	public void updateUserInfoDac(String userID)throws Exception{
		MD5 m =new MD5();
		StringBuffer tmp = new StringBuffer();
		String sql = "select * from fuser_info where user_id = '"+escapeSql(userID)+"'";
		CustomRow crUser = executeQueryByPK(sql,getConnection());
		if(crUser == null){
			// An unknown user raises 1004 with an empty detail, unlike the check, which passes the
			// user ID.
			throw new MBException(1,"1004","",getConnection());
		}
		StringBuffer status = new StringBuffer(crUser.getColValue("status").toString().trim());
		StringBuffer valid_date = new StringBuffer(crUser.getColValue("valid_date").toString().trim());
		StringBuffer mb_num = new StringBuffer(crUser.getColValue("mb_num").toString().trim());
		StringBuffer mbs_num = new StringBuffer(crUser.getColValue("mbs_num").toString().trim());
		tmp.append(status.reverse());
		tmp.append(valid_date.reverse());
		tmp.append(mb_num.reverse());
		tmp.append(mbs_num.reverse());
		tmp = new StringBuffer(m.getMD5ofStr(tmp.toString()));
		sql="update fuser_info set dac = '"+tmp.toString()+"' where user_id = '"+escapeSql(userID)+"'";
		// executeSql returning false becomes MBException type 5, code 5000.
		if(!executeSql(sql,getConnection())){
			throw new MBException(5,"5000","",getConnection());
		}

	}
	/**
	 *
	 *@description 发送功能
	 */
	public static boolean SendNote(String mobile,int mobileType,String msg,int level)
	{
		// Passes an empty response key and mode 0 to SendSms, whereas SendToCard passes the
		// message's response key and mode 1.
		return parseSms.SendSms(mobile,mobileType,"",0,new String[]{msg},level);
	}

	/**
	 *
	 *@description 根据NoticeType参数选择直接发送短信或以1900报文发送
	 */
	public boolean SendNoteByControl(String mobile,int mobileType,String msg,int level)throws Exception
	{
		LogUtil.log("msg=====>"+msg);
		// The NoticeType parameter must exist and be an integer, otherwise getSysParaByint throws.
		// A value of 0 sends a plain SMS; any other value wraps msg in a 1900 down message.
		int NoticeType = getSysParaByint("NoticeType");
		if(NoticeType==0){
			SendNote(mobile,mobileType,msg,level);
			return true;
		}else{
			DownMsg dmsg = new DownMsg();
    		dmsg.setMobileNumber(mobile.trim());
    		dmsg.setTranCode("1900");
    		dmsg.setRespCode(0);
    		dmsg.setMobileType(mobileType);
    		RecordItem ritem = new RecordItem();
    		FieldItem item = new FieldItem();
    		// The text travels as the only field, tagged TAG_APPENDMSG, of a single record.
    		item.setFieldTag(tags.TAG_APPENDMSG);
			item.setFieldValue(msg.trim());
			ritem.addFiledItem(item);
			dmsg.addRecordItem(ritem);
			return SendToCard(dmsg,level);
		}
	}


	/**
	 *
	 *@description 用1900的方式发到用户的手机上
	 */
	public static boolean SendNoteBy1900(String mobile,int mobileType,String msg,int level)
	{
		try
		{
			DownMsg dmsg = new DownMsg();
    		dmsg.setMobileNumber(mobile.trim());
    		dmsg.setTranCode("1900");
    		dmsg.setRespCode(0);
    		dmsg.setMobileType(mobileType);
    		RecordItem ritem = new RecordItem();
    		FieldItem item = new FieldItem();
    		item.setFieldTag(tags.TAG_APPENDMSG);
			item.setFieldValue(msg.trim());
			ritem.addFiledItem(item);
			dmsg.addRecordItem(ritem);
			return SendToCard(dmsg,level);
		}catch(Exception e){
			LogUtil.logError(e, e.getMessage(), "err");
			return false;
		}
	}

	/**
	 * parseSms turns the down message into content strings. These are sent to the message's
	 * trimmed mobile number with its response key and mode 1.
	 */
	public static boolean SendToCard(DownMsg dmsg,int level)throws Exception{
		parseSms pSms = new parseSms();
		String [] content =pSms.parseDownSms(dmsg);
		return parseSms.SendSms(dmsg.getMobileNumber().trim(),dmsg.getMobileType(),dmsg.getRespPk(),1,content,level);

	}

	/*
	 * @in param: id_num 需转换的原身份证号码
	 * @out param: 返回15位变18位的value
	 */
	public static String IdCardTransfer(String id_num) {

		int vi[] = new int[11];
		vi[0] = 1; vi[2] = 88;vi[3] = 9;vi[4] = 8;vi[5] = 7;vi[6] = 6;vi[7] = 5;vi[8] = 4;vi[9] =3;vi[10] =2;

		int wi[] = new int[] { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2, 1};

		int remaining = 0;

		/*新增年份*/
		String new_idnum = id_num.substring(0, 6).concat("19").concat(id_num.substring(6));

		/*计算加权和*/
		int i, sum=0;
		// Weighted sum of the first 17 characters using wi. Any non-digit among them makes
		// parseInt throw.
		for(i = 0; i < 17; i++)
			sum += wi[i] * Integer.parseInt(new_idnum.substring(i, i+1));

		remaining = sum % 11;

		// A remainder of 2 appends X; every other remainder selects its character from vi.
		if(remaining == 2)
			return new_idnum.concat("X");
		else
			return new_idnum.concat(String.valueOf(vi[remaining]));

	}

	/*
	 * 比较两个身份证号码(15位或18位),相同返回0,否则返回-1
	 */
	public static int compareIdCardNum(String id_ ,String _id) {

		// Lengths decide which side is converted: the shorter one goes through IdCardTransfer
		// before an exact comparison.
		if(id_.length() < _id.length()){	/*id_是15位而_id是18位的*/
			if(IdCardTransfer(id_).compareTo(_id) != 0) return -1;

		}else if(id_.length() > _id.length()){ /*id_是18位而_id是15位的*/
			if(IdCardTransfer(_id).compareTo(id_) != 0) return -1;

		}else{ /*位数相等*/
			if(id_.equals(_id))
				return 0;
			else
				return -1;
		}
		return 0;
	}

	/**
	* 功能    获取银行的名称
	*/
	public static String getBankName(){
		return SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name");
	}

	/**
	 * 功能    密码解密之后返回
	 */
	public String encodeStr(String passwd) throws MBException{
		String encodeStr = "ufgovfssr";
		String strPassWord;

		if(passwd == null) passwd = "";
		byte[] encodeBytes = encodeStr.getBytes();
		byte[] passwdBytes = passwd.getBytes();

		for(int i = 0; i < passwdBytes.length; i++)
			passwdBytes[i] ^= encodeBytes[i%encodeBytes.length];

		strPassWord = new String(passwdBytes);
		// The decoded text must be exactly six characters (else 2066) and contain only the digits
		// 0-9 (else 2065).
		if(strPassWord.length() != 6) throw new MBException(1, "2066", "", getConnection());

		String strPWTemp = "0123456789";

	    for(int i = 0; i < strPassWord.length(); i++){
	        int j = strPWTemp.indexOf(strPassWord.charAt(i));
	        if(j == -1 )
	            throw new MBException(1, "2065", "", getConnection() );
	    }
		return strPassWord;
	}

	/**
	 * A k of 0 creates the file if needed and overwrites its content; any other k appends str to
	 * the file.
	 */
	public static void writeFile(String filePath, String str,int k) throws  IOException
	{
		if (k==0)
		{
			createFile(filePath);
			File  file = new File(filePath);
			FileWriter fw = new FileWriter(file,false);
			fw.write(str);
	        fw.flush();
	        fw.close();
		}

	      else
	      {
	    	  FileWriter fw = new FileWriter(filePath,true);
	    	  fw.write(str);
	    	  fw.flush();
	    	  fw.close();
	      }
	}

	/**
	 * Returns false only on IOException. An already existing file still yields true, because
	 * createNewFile's return value is ignored.
	 */
	public static boolean createFile(String filePath)
	{
		boolean flag = true;
		File   f = new File(filePath);

		try
		{
			f.createNewFile();
  		}
		catch (IOException e)
		{
			flag = false;
		}
		return flag;
	}

	/**
	*@in param : iBeg  更新的位置
	*			 sStatus 更新的状态
	*			 sUserId 用户ID
	*
	*@description 更新用户信息状态表
	*/
	public void updateUserStatus( int iBeg, String sStatus, String sUserId )throws MBException,Exception{
		// Replaces the character at 1-based position iBeg+1 of status: it keeps the first iBeg
		// characters, inserts sStatus, then resumes at iBeg+2. For example, iBeg 3 with "x" turns
		// ABCDEF into ABCxEF.
		String strSql = "update fuser_info set status = substr(status,1,"+iBeg+") "
						+"|| '"+escapeSql(sStatus)+"'"+"|| substr(status,"+(iBeg+2)+") "
						+"where user_id='"+escapeSql(sUserId)+"'";
		if(executeSql(strSql,getConnection())){
			// The DAC is recomputed only after the update succeeds, so CheckUserInfoDac keeps
			// passing for the new status.
			updateUserInfoDac(sUserId);
		}else{
			throw new MBException(5,"5000","",getConnection());
		}

	}

	/**
	 *
	 *@description 查找接入号码
	 */
	public String getAccessNumberByType(String type)throws Exception{
		/* 拼SQL */
		String sql = "select  access_number from f_access_number where type='"+escapeSql(type.trim())+"'"+"and status=1 order by sequence asc";
		LogUtil.log("execute sql-----:"+sql);
		/* 查找 */
		CustomRow row = executeQueryByPK(sql,getConnection());
		// If no active number exists for the type, MBException type 12, code 6000 is raised.
		if(row == null)throw new MBException(12,"6000",type.trim(),getConnection());
		/* 返回结果 */
		return SystemUtilEncoding.getGBK(row.getColValue("access_number").toString());
	}

	/**
	 *
	 *@description 查找错误次数
	 */
	public String getErrorCount(String type)throws Exception{
		/* 拼SQL */
		String sql = "select  paravalue from fsys_para where paraname='errorCount'";
		/* 查找 */
		CustomRow row = executeQueryByPK(sql,getConnection());
		// type is not used in the query; it only serves as the error detail when errorCount is
		// missing.
		if(row == null)throw new MBException(12,"6000",type.trim(),getConnection());
		/* 返回结果 */
		return SystemUtilEncoding.getGBK(row.getColValue("paravalue").toString());
	}

	/**
	 *
	 *@description 查找所有有效的接入号码
	 */
	public List<CustomRow> getAccessNumber()throws Exception,MBException{
		/* 拼SQL */
		String sql = "select  access_number,type from f_access_number where status=1";
		/* 查找 */
		List<CustomRow> list = executeQueryByList(sql,getConnection());
		// An empty result raises 12/6000, so a returned list always has at least one row.
		if(list == null ||list.size() ==0)throw new MBException(12,"6000","",getConnection());
		/* 返回结果 */
		return list;
	}
	
	public static void main(String[] args) throws MBException{
		
		
	}
}
