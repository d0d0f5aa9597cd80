/*
 * Holds shared string and number constants for operation codes, send modes, request field keys,
 * function names and status flags. It also has static helpers that turn coded status values into
 * Chinese display labels and build report file names. The helpers are independent of each other
 * and of the fields, except that day relies on rui for February, and none keeps state between
 * calls.
 */
package com.solvetec.mbank.util;

public class Constants {
	
	public static final String Session_Wrapper 				= "Session_Wrapper";
	
	public static final String Error_Name 					= "Error_Name";
	
	public static final String ListOper_Code 				= "10010";
	
	public static final String QueryOper_Code 				= "10020";
	
	public static final String AddOper_Code 				= "10030";
	
	public static final String SaveOper_Code 				= "10040";
	
	public static final String UpdateOper_Code 				= "10050";
	
	public static final String DeleteOper_Code				= "10060";
	
	public static final String FormOper_Code				= "2040";
	
	public static final String UpdatePwdOper_Code			= "10070";
	
	public static final String Oper_Code					= "10080";
	
	public static final String ResetInfo_Code				= "10090";
	
	public static final String SendByNormal					= "normal"; //非批量

	public static final String SendByMobileBank				= "mbank"; //从手机银行
	
	public static final String SendByImport					= "import"; //文件注入
	
	public static final String SendByBetween				= "between"; //区间段
	
	/**
	 * Holds single-quoted codes joined by commas as one string; unlike most fields here it is not
	 * final, so any class can reassign it.
	 */
	public static String COUNT_TRANCODE	= "'3321','2121','5211','2310','4512','5221','5222','4111','4112','4113','1901'";
	
	public static final Integer SendByAreaBegNum = new Integer(0);

	public static final Integer MBLength = new Integer(11);
	
	public static final Integer SendByAreaEndNum = new Integer(999);
	
	
	
	
	public static String _jym = "_jym";
	public static String RespCode = "_hostcode";
	public static String RespMsg = "_errmsg";
	
	public static String FUNC_login = "login";
	public static String FUNC_logout = "logout";
	public static String FUNC_select = "select";
	public static String FUNC_update = "update";
	public static String FUNC_delete = "delete";
	public static String FUNC_insert = "insert";
	
	public static Integer FUNC_loginSuccStatus = new Integer(1);
	public static Integer FUNC_loginFailStatus = new Integer(0);
	
	public static Integer _SUCC = new Integer(1);
	public static Integer _FAIL = new Integer(0);
	
	public static String USERROLE_CHECK = "4";
	
	/**
	 * Reads the first ten characters of userStatus as single digits and, for position i, appends
	 * the row i label at that digit's column; each label ends in an HTML line break. Each digit
	 * must be 0 to 2, since every row has three columns.
	 */
	public static String convertUserStatus(String userStatus) {
		// Rows are sized from the input length, so the input needs at least ten characters for
		// rows 0 to 9 to be filled and read below.
		String[][] status = new String[userStatus.length()][3];
		String msg = "";
		status[0][0] = "未柜面解约<br>";
		status[0][1] = "已柜面解约<br>";
		status[1][0] = "未挂失<br>";
		status[1][1] = "已口挂<br>";
		status[1][2] = "已书挂<br>";
		status[2][0] = "未卡片注册<br>";
		status[2][1] = "已卡片注册<br>";
		status[3][0] = "未修改初始支付密码<br>";
		status[3][1] = "已修改初始支付密码<br>";
		status[4][0] = "非员工卡<br>";
		status[4][1] = "员工卡<br>";
		status[5][0] = "免费<br>";
		status[5][1] = "按月缴费<br>";
		status[5][2] = "按年缴费<br>";
		
		// Rows 6, 7 and 9 hold empty labels, so those positions add nothing whatever their digit.
		status[6][0] = "";
		status[6][1] = "";
		status[7][0] = "";
		status[7][1] = "";
		status[7][2] = "";
		
		status[8][0] = "对私卡<br>";
		status[8][1] = "授权卡<br>";
		status[8][2] = "财务卡<br>";
		
		status[9][0] = "";
		status[9][1] = "";

		for(int i=0;i<10;i++) 
			msg += status[i][Integer.parseInt(userStatus.substring(i, i + 1))];
		return msg;
	}
	
	/**
	 * Maps a status digit to a label: statuses 0 to 4 depend on the transaction code, while 5, 8
	 * and 9 do not. Any other combination, such as status "3" with code "3220", or a null status,
	 * returns the empty string. tranCode must be non-null whenever tranStatus is 0 to 4, because
	 * it is dereferenced there.
	 */
	public static String convertTranStatus(String tranCode,String tranStatus){
		String msg = "";
		if("0".equals(tranStatus)){
			if(tranCode.equals("3220"))
				msg = "待支付";
			else if(tranCode.equals("6130"))
				msg = "待授权";
			else
				msg = "初始状态";
		}
		if("1".equals(tranStatus)){
			if(tranCode.equals("6100"))
				msg = "银行后台受理成功";
			else if(tranCode.equals("3220"))
				msg = "对方确认付款成功";
			else if(tranCode.equals("6130"))
				msg = "授权交易成功";
			else
				msg = "银行后台交易成功";
		}
		if("2".equals(tranStatus)){
			if(tranCode.equals("6100"))
				msg = "银行退回";
			else if(tranCode.equals("3220"))
				msg = "对方拒付";
			else if(tranCode.equals("6130"))
				msg = "授权拒绝";
		}
		if("3".equals(tranStatus)){
			if(tranCode.equals("6100"))
				msg = "银行已汇出";
		}
		if("4".equals(tranStatus)){
			if(tranCode.equals("3220"))
				msg = "中间状态";
			else if(tranCode.equals("6130"))
				msg = "中间状态";
		}
		if("5".equals(tranStatus)){
			msg = "连续重复交易";
		}
		if("8".equals(tranStatus)){
			msg = "银行后台交易失败";
		}
		if("9".equals(tranStatus)){
			msg = "交易超时";
		}
		return msg;
	}
	
	/**
	 * Appends a period suffix for report types 1, 3, 4 and 5 (any other type adds none), then "-",
	 * the username and ".xls"; for example ("sales", 3, "u1") gives "sales(月报)-u1.xls".
	 */
	public static String getReportFileName(String fileName,int reportType, String username) {
		if(reportType == 1)
			fileName = fileName.concat("(日报)");
		else if(reportType == 3)
			fileName = fileName.concat("(月报)");
		else if(reportType == 4)
			fileName = fileName.concat("(季报)");
		else if(reportType == 5)
			fileName = fileName.concat("(年报)");
		fileName = fileName.concat("-"+username+".xls");
		return fileName;
	}
	
	/**
	 * Same suffix rule as getReportFileName but with no username or extension, so type 2 returns
	 * fileName unchanged.
	 */
	public static String getRepFileName(String fileName,int reportType) {
		if(reportType == 1)
			fileName = fileName.concat("(日报)");
		else if(reportType == 3)
			fileName = fileName.concat("(月报)");
		else if(reportType == 4)
			fileName = fileName.concat("(季报)");
		else if(reportType == 5)
			fileName = fileName.concat("(年报)");
		return fileName;
	}
	
	/**
	 * Returns 1 for a year divisible by 4 and not by 100, or divisible by 400, and 0 otherwise; a
	 * year divisible by 100 but not by 400 gives 0.
	 */
	public static int rui(int year) {
		if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0))
			return 1;
		else
			return 0;
	}

	/**
	 * Returns the day count of month y (1 to 12) in the given year, consulting rui only for
	 * February; a y outside 1 to 12 reaches the last branch and also gives 28.
	 */
	public static int day(int y, int year) {
		if (y == 1 || y == 3 || y == 5 || y == 7 || y == 8 || y == 10 || y == 12)
			return 31;
		else if (y == 4 || y == 6 || y == 9 || y == 11)
			return 30;
		else if (y == 2) {
			if (rui(year) == 1)
				return 29;
			else
				return 28;
		} else
			return 28;
	}
	
	/**
	 * Translates a numeric status 0 to 9 into its label; any other value yields the empty string.
	 */
	public static String getZfbStatus(int status){
		String msg = "";
		if(status == 0)
			msg = "建账申请";
		else if(status ==1)
			msg = "建账申请成功";
		else if(status ==2)
			msg = "建账申请失败";
		else if(status ==3)
			msg = "扣款申请";
		else if(status ==4)
			msg = "扣款成功";
		else if(status ==5)
			msg = "扣款失败";
		else if(status ==6)
			msg = "支付成功";
		else if(status ==7)
			msg = "支付失败，未退款";
		else if(status ==8)
			msg = "支付失败， 退款处理";
		else if(status ==9)
			msg = "支付失败，已退款";
		return msg;
	}
	
	/**
	 * Prints a sample daily report name to standard error as a manual check.
	 */
	public static void main(String[] args) {
		String fileName = Constants.getReportFileName("示例业务统计报表",1, "aa");
		System.err.println(fileName);
	}
}
