/*
 * Data checks and inserts for registering a mobile banking user. It uses BaseDatabase's
 * executeQueryByPK and executeSql, with the SQL built by concatenating strings. The check methods
 * either count fuser_info rows whose status begins with '0' or compare a value with a system
 * parameter read through the shared Global field. They return false when the value is refused. The
 * insert methods write fuser_info, fuser_info_bc, fbill_reg, ffunc_ctl and facct_reg from HashMaps
 * keyed by column names, and most of them throw MBException code "5000" when executeSql reports
 * failure. doInsertOrUpdateUserAcct runs checkUserAcctChange before insertFAcct_Reg, so a change
 * record is logged only when no identical account row already exists.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.DateUtil;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * 注册服务数据操作
 */
public class ywqt990100db extends BaseDatabase {

	/**
	 * 构造函数。
	 * 
	 * @param conn
	 */
	public ywqt990100db(Connection conn) {
		super(conn);
	}

	/**
	 * Instance initializers run after super(conn), so this Global is created from whatever
	 * getConnection() returns once the base constructor has finished; every parameter lookup and
	 * post-insert follow-up below goes through it.
	 */
	Global g = new Global(getConnection());

	/**
	 * 检查移动账号number是否有效。
	 * 
	 * @param MBNumber
	 * @return 如果有效返回TRUE: 无效返回FALSE。
	 * @throws Exception
	 */
	public boolean checkMBNumber(String MBNumber) throws Exception {

		CustomRow cr;
		StringBuffer sql = new StringBuffer();

		// The number is refused (false) when at least one fuser_info row holding it has a status
		// whose first character is '0'; a count of 0 returns true, so rows with any other leading
		// status character do not block it.
		sql
				.append("Select count(*) as c From fuser_info Where mb_num = '");
		sql.append(escapeSql(MBNumber));
		sql.append("' and substr(status,1,1) = '0'");
		cr = executeQueryByPK(sql.toString(), getConnection());
		if (Integer.parseInt(cr.getColValue("c").toString()) > 0)
			return false;
		else
			return true;

	}

	/**
	 * 检查手机短信模块number是否有效。
	 * 
	 * @param Mbs_number
	 * @return 如果有效返回TRUE: 无效返回FALSE。
	 * @throws Exception
	 */
	public boolean checkMbs_num(String Mbs_number) throws Exception {

		CustomRow cr;
		StringBuffer sql = new StringBuffer();

		// Same rule as checkMBNumber, applied to the mbs_num column instead of mb_num.
		sql
				.append("Select count(*) as c From fuser_info Where mbs_num = '");
		sql.append(Mbs_number);
		sql.append("' and substr(status,1,1) = '0'");
		cr = executeQueryByPK(sql.toString(), getConnection());
		if (Integer.parseInt(cr.getColValue("c").toString()) > 0)
			return false;
		else
			return true;
	}

	/**
	 * 检查系统每日限额。
	 * 
	 * @param dayLimit
	 * @return 限额符合返回TRUE: 限额超额返回FALSE。
	 * @throws Exception
	 */
	public boolean checkLimit(String dayLimit) throws Exception {

		double bankLimt = Double.parseDouble(g.getSysParaByString("TranDayLimit"));
		// Any fractional part is cut off before comparing, e.g. "1500.99" becomes "1500" and
		// passes when TranDayLimit is 1500; only values up to and including the parameter return
		// true.
		if (dayLimit.indexOf(".") != -1)
			dayLimit = dayLimit.substring(0, dayLimit.indexOf("."));
		if (Double.parseDouble(dayLimit) <= bankLimt)
			return true;
		else
			return false;
	}

	/**
	 * 插入用户信息。
	 * 
	 * @param hm
	 *            包含用户信息的散列表。|登记流水号|注册号|用户名称|机构代码|证件类型|证件号码|移动账号|用户类型|移动短信模块账号|
	 *            客户地址|客户收集信息机构|注册日期|有效期|销户日期|支付密码|下户邮编|状态|
	 * @throws Exception
	 */
	public void insertUserInfo(HashMap hm) throws Exception {

		StringBuffer sql = new StringBuffer();
		Connection conn = getConnection();
		boolean result;

		// Values are positional with no column list, so the appended order must match fuser_info's
		// column order exactly; the last three columns are always written as 0, 1 and 'DAC'.
		sql.append("Insert Into fuser_info values ('");
		sql.append(hm.get("pk1").toString());
		sql.append("','");
		sql.append(escapeSql(hm.get("user_id").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("user_name").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("jgm").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("idcard_type")));
		sql.append("','");
		sql.append(escapeSql(hm.get("idcard_num")));
		sql.append("','");
		sql.append(escapeSql(hm.get("mb_num").toString()));
		sql.append("',");
		// mb_type is parsed to an int and written unquoted; a non-numeric value throws
		// NumberFormatException before any SQL runs.
		sql.append(Integer.parseInt(hm.get("mb_type").toString()));
		sql.append(",'");
		sql.append(escapeSql(hm.get("mbs_num").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("address").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("reg_jgm").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("reg_date").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("valid_date").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("close_date").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("pay_pwd").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("zipcode").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("status").toString()));
		sql.append("',");
		sql.append("0,1,'DAC')");
		result = executeSql(sql.toString(), conn);
		if (!result)
			throw new MBException(5, "5000", "",
					getConnection());
		// Reached only after a successful insert, so the Global follow-up for this user_id runs
		// only once the row has been written.
		if (result)
			g.updateUserInfoDac(hm.get("user_id").toString());

	}

	/**
	 * 新增用户优惠信息。
	 * 
	 * @param hm
	 *            包含用户优惠信息的散列表。|登记流水号|注册号|用户名称|移动账号|授权码|折扣率|客户经理|存款金额
	 *            |充值金额|经办员ID|折扣月数|
	 * @throws Exception
	 */
	public void insertUserInfoBC(HashMap hm) throws Exception {

		StringBuffer sql = new StringBuffer();
		boolean result;

		// Positional insert into fuser_info_bc: two columns get empty strings, one gets 0.00 and
		// the last a single space; discount, Deposit and Charge are parsed as doubles, while
		// discount_month is appended as raw text.
		sql.append("Insert Into fuser_info_bc values ('");
		sql.append(hm.get("pk1").toString());
		sql.append("','");
		sql.append(hm.get("user_id").toString());
		sql.append("','");
		sql.append(escapeSql(hm.get("user_name").toString()));
		sql.append("','");
		sql.append(hm.get("mb_num").toString());
		sql.append("','");
		sql.append(hm.get("auth_code").toString());
		sql.append("',");
		sql.append(Double.parseDouble(hm.get("discount").toString()));
		sql.append(",'");
		sql.append(hm.get("khjl").toString());
		sql.append("','");
		sql.append("");
		sql.append("',");
		sql.append(Double.parseDouble(hm.get("Deposit").toString()));
		sql.append(",");
		sql.append(Double.parseDouble(hm.get("Charge").toString()));
		sql.append(",'");
		sql.append(hm.get("operGy").toString());
		sql.append("','");
		sql.append("");
		sql.append("',");
		sql.append("0.00");
		sql.append(",");
		sql.append(hm.get("discount_month").toString());
		sql.append(",");
		sql.append("' ')");

		result = executeSql(sql.toString(), getConnection());
		if (!result)
			throw new MBException(5, "5000", "",
					getConnection());

	}

	/**
	 * 插入账单注册信息。
	 * 
	 * @param hm
	 *            包含插入账单注册信息的散列表对象。|登记流水号|注册号|移动账号|账单类型|账单ID|状态|
	 * @return True: 新增成功; false: 不成功。
	 * @throws Exception
	 */
	public boolean insertBillReg(HashMap hm) throws Exception {

		StringBuffer sql = new StringBuffer();
		boolean result;

		// bill_type and status are parsed as ints and written unquoted; the other values are
		// quoted strings in fbill_reg's column order.
		sql.append("Insert Into fbill_reg values('");
		sql.append(hm.get("pk1").toString());
		sql.append("','");
		sql.append(hm.get("user_id").toString());
		sql.append("','");
		sql.append(hm.get("mb_num").toString());
		sql.append("',");
		sql.append(Integer.parseInt(hm.get("bill_type").toString()));
		sql.append(",'");
		sql.append(hm.get("bill_id").toString());
		sql.append("',");
		sql.append(Integer.parseInt(hm.get("status").toString()));
		sql.append(")");
		// Unlike the other inserts, failure does not become an MBException; the caller receives
		// executeSql's flag and must handle false itself.
		result = executeSql(sql.toString(), getConnection());
		return result;

	}

	/**
	 * 插入移动平台功能控制信息。
	 * 
	 * @param hm
	 *            包含移动平台功能控制的散列表对象。|登记流水号|注册号|移动账号|功能码|状态|最大交易金额|日限额|有效期
	 * @throws Exception
	 */
	public void insertFunc_ctl(HashMap hm) throws Exception {

		StringBuffer sql = new StringBuffer();
		boolean result;

		sql.append("Insert Into ffunc_ctl values('");
		sql.append(hm.get("pk1").toString());
		sql.append("','");
		sql.append(hm.get("user_id").toString());
		sql.append("','");
		sql.append(hm.get("mb_num").toString());
		sql.append("','");
		sql.append(hm.get("func_code").toString());
		sql.append("',");
		sql.append(Integer.parseInt(hm.get("status").toString()));
		sql.append(",");
		// Both limits go through Double.parseDouble and are appended in Double's string form, so
		// an input of 500 is written as 500.0.
		sql.append(Double.parseDouble(hm.get("tran_limit").toString()));
		sql.append(",");
		sql.append(Double.parseDouble(hm.get("day_limit").toString()));
		sql.append(",'");
		sql.append(hm.get("valid_date").toString());
		sql.append("')");
		result = executeSql(sql.toString(), getConnection());
		if (!result)
			throw new MBException(5, "5000", "",
					getConnection());

	}

	/**
	 * 插入账户信息。
	 * 
	 * @param hm
	 *            包含账户信息的散列表对象。|注册号|移动账号|账号归属机构号|账户号码|账户名称|账户类型|
	 *            账户序号|状态|操作员机构|
	 * @throws Exception
	 */
	public void insertFAcct_Reg(HashMap hm) throws Exception {

		StringBuffer sql = new StringBuffer();
		boolean result;

		// A fresh key is generated here, so any pk1 already in the map is ignored for this table.
		String pk1 = UuidGenerator.generate();

		// This insert names its columns explicitly; alias is written as an empty string and dac as
		// 'DAC'.
		sql
				.append("Insert Into facct_reg(pk1,user_id,mb_num,acct_jgm,account,acct_name,alias,acct_type,acct_idx,status,reg_jgm,dac) values('");
		sql.append(pk1);
		sql.append("','");
		sql.append(hm.get("user_id").toString());
		sql.append("','");
		sql.append(hm.get("mb_num").toString());
		sql.append("','");
		sql.append(hm.get("acct_jgm").toString());
		sql.append("','");
		sql.append(escapeSql(hm.get("account").toString()));
		sql.append("','");
		sql.append(escapeSql(hm.get("acct_name").toString()));
		sql.append("','',");
		sql.append(Integer.parseInt(hm.get("acct_type").toString()));
		sql.append(",");
		sql.append(Integer.parseInt(hm.get("acct_idx").toString()));
		sql.append(",");
		sql.append(Integer.parseInt(hm.get("status").toString()));
		sql.append(",'");
		sql.append(hm.get("oper_jgm").toString());
		sql.append("'");
		sql.append(",'DAC')");
		result = executeSql(sql.toString(), getConnection());

		if (!result)
			throw new MBException(5, "5000", "",
					getConnection());
		// Runs only after the insert succeeded; the value returned by updateDac is stored in
		// result but does not change what this method does.
		if (result)
			result = g.updateDac(hm.get("user_id").toString());

	}

	/**
	 * 检查员工注册的数量是否超过员工最高上限值。
	 * 
	 * @return True:新增一名员工后数量不超过上限值; False: 超过上限值。
	 * @throws Exception
	 */
	public boolean checkEmpCount() throws Exception {

		String empMax = g.getSysParaByString("MaxEmp");
		StringBuffer sql = new StringBuffer();

		CustomRow cr;
		// substr is 1-based, so this counts active rows (first status character '0') whose fifth
		// character is '1', the same position that getUserInfo in ywqt990201db returns as emp.
		sql.append("select count(*) as c from fuser_info where substr(status,1,1) ='0' and substr(status,5,1) ='1'");
		cr = executeQueryByPK(sql.toString(), getConnection());
		// The +1 counts the employee about to be added. With MaxEmp 50, 49 existing rows give 50 >
		// 50, which is false, so the method returns true. With 50 rows, 51 > 50 and it returns
		// false.
		if (Integer.parseInt(cr.getColValue("c").toString()) + 1 > Integer
				.parseInt(empMax))
			return false;
		else
			return true;
	}

	/**
	 * 检查支付方式是否支持。
	 * 
	 * @param payKind
	 *            需要被检查的支付方式。
	 * @return True: 支持; false: 不支持。
	 * @throws Exception
	 */
	public boolean checkPayKind(String payKind) throws Exception {

		int index = -1;
		String payKindDb = g.getSysParaByString("PayKind");
		// This is a plain substring test on the PayKind parameter: with a parameter of "12", the
		// inputs "1", "2" and "12" are all accepted.
		index = payKindDb.indexOf(payKind);
		if (index < 0)
			return false;
		else
			return true;
	}

	/**
	 * 检查注册折扣是否符合条件。
	 * 
	 * @param discount
	 *            需要被检查的注册折扣。
	 * @return True: 折扣符合条件; false: 不符合条件。
	 * @throws Exception
	 */
	public boolean checkDiscount(double discount) throws Exception {

		String discountDb = g.getSysParaByString("FFTDiscount");
		// A tolerance of 0.005 allows small rounding below the configured FFTDiscount. With 0.80
		// configured, 0.796 gives -0.004 and passes, while 0.79 gives -0.01 and is refused; any
		// discount above the parameter passes.
		if ((discount - Double.parseDouble(discountDb)) < -0.005)
			return false;
		else
			return true;
	}

	/**
	 * 检查证件号码和证件类型是否符合条件。
	 * 
	 * @param IdType
	 *            被检查的证件类型。
	 * @param IdNumber
	 *            被检查的证件号码。
	 * @return True:证件号码和类型符合条件; false:不符合条件。
	 * @throws Exception
	 */
	public boolean checkIdcard(String IdType, String IdNumber)
			throws Exception {

		CustomRow cr;
		StringBuffer sql = new StringBuffer();

		// Refused when an active row already holds the same document type and number pair; rows
		// with other leading status characters are not counted.
		sql.append("Select count(*) as c From fuser_info Where idcard_type = '");
		sql.append(escapeSql(IdType));
		sql.append("'and idcard_num = '");
		sql.append(escapeSql(IdNumber));
		sql.append("' and substr(status,1,1) = '0'");
		cr = executeQueryByPK(sql.toString(), getConnection());
		if (Integer.parseInt(cr.getColValue("c").toString()) > 0)
			return false;
		else
			return true;

	}

	/**
	 * 检查是否支持按月付费方式。
	 * 
	 * @param paykind
	 *            被检查的付费方式。
	 * @return True: 支持; false: 不支持。
	 * @throws Exception
	 */
	public boolean checkSupportMonth(String paykind) throws Exception {

		String paykindDb = g.getSysParaByString("SupportMonth");
		// Only paykind "1" can be refused, and only when SupportMonth is "0"; every other
		// combination returns true.
		if (paykindDb.equals("0") && paykind.equals("1"))
			return false;
		else
			return true;
	}

	/**
	 * 检查是否支持按年付费方式。
	 * 
	 * @param paykind
	 *            被检查的付费方式。
	 * @return True: 支持; false: 不支持。
	 * @throws Exception
	 */
	public boolean checkSupportYear(String paykind) throws Exception {

		String paykindDb = g.getSysParaByString("SupportYear");
		// Mirrors checkSupportMonth for paykind "2" and the SupportYear parameter.
		if (paykindDb.equals("0") && paykind.equals("2"))
			return false;
		else
			return true;
	}

	/**
	 * 登记或更新功能开通明细。
	 * 
	 * @param hmCtl
	 *            包含注册号、移动账号等信息。
	 * @return 插入或更新是否成功。
	 * @throws Exception
	 */
	public boolean setFfuncCtlDeatail(HashMap hmCtl, String cur_Date) throws Exception {
		boolean result = false;
		String pk1 = "";
		String sql = "";
		CustomRow cr_user = null;
		CustomRow cr = null;
		long diffDays = 0;
		long openDays = 0;

		// The user row supplies valid_date for a newly inserted detail record.
		sql = "SELECT * FROM fuser_info WHERE user_id = '"
				+ escapeSql(hmCtl.get("user_id")) + "'";
		cr_user = executeQueryByPK(sql, getConnection());

		sql = "SELECT * FROM ffunc_control_detail WHERE user_id = '"
				+ escapeSql(hmCtl.get("user_id")) + "' AND func_code = "
				+ Long.parseLong(hmCtl.get("tran_code").toString());
		cr = executeQueryByPK(sql, getConnection());

		// The key is generated before the branch is chosen and is used only by the insert branch.
		pk1 = UuidGenerator.generate();

		// No detail row exists yet for this user and function, so one is inserted with cur_Date in
		// three date columns, the user's valid_date and three counters at 0, whatever status is
		// passed.
		if (cr == null) {
			sql = "INSERT INTO ffunc_control_detail VALUES('" + pk1
					+ "','" + escapeSql(hmCtl.get("user_id")) + "','"
					+ escapeSql(hmCtl.get("mb_num")) + "'," + Long.parseLong(hmCtl.get("tran_code").toString()) + ","
					+ hmCtl.get("status") + ",'" + cur_Date + "','"
					+ cur_Date + "','" + cur_Date + "','"
					+ cr_user.getColValue("valid_date") + "',0,0,0)";
			result = executeSql(sql, getConnection());
			return result;
		}

		if (Integer.parseInt(hmCtl.get("status").toString()) == 0) {
			// Status 0 closes the open period: the DateUtil difference between opentime2 and
			// cur_Date is added to the stored days, so a difference of 10 with days 5 writes 15. A
			// negative difference returns false without writing.
			diffDays = DateUtil.getDateDiff(cr.getColValue("opentime2")
					.toString(), cur_Date);
			if (diffDays < 0) {
				result = false;
				return result;
			}
			openDays = diffDays + Long.parseLong(cr.getColValue("days").toString());
			sql = "UPDATE ffunc_control_detail SET "
					+ "days = " + openDays + ","
					+ "status = " + hmCtl.get("status") + " "
					+ "WHERE user_id = '" + escapeSql(hmCtl.get("user_id")) + "' "
					+ "AND func_code = " + Long.parseLong(hmCtl.get("tran_code").toString());
			result = executeSql(sql, getConnection());
			return result;
		}else if(Integer.parseInt(hmCtl.get("status").toString()) == 1) {
			// Status 1 reopens the function: opentime2 and nexttime restart at cur_Date, so the
			// next close measures days from here, and the accumulated days column is left as it
			// is.
			sql = "UPDATE ffunc_control_detail SET "
				+ "opentime2 = '" + cur_Date + "',"
				+ "nexttime = '" + cur_Date + "',"
				+ "status = " + hmCtl.get("status") + " "
				+ "WHERE user_id = '" + escapeSql(hmCtl.get("user_id")) + "' "
				+ "AND func_code = " + Long.parseLong(hmCtl.get("tran_code").toString());
			result = executeSql(sql, getConnection());
			return result;
		}
		// Any other status value leaves an existing row untouched and reports false.
		result = false;
		return result;
	}

	/**
	 * 账户信息与登记记录不一致时，记录账户变更。
	 * 
	 * @param hm
	 * @throws Exception
	 */
	public void checkUserAcctChange(HashMap hm) throws Exception {
		String userId = hm.get("user_id").toString();
		String acctJgm = hm.get("acct_jgm").toString();
		String account = hm.get("account").toString();
		String acctName = hm.get("acct_name").toString();
		String status = hm.get("status").toString();
		String acctType = hm.get("acct_type").toString();
		String acctIdx = hm.get("acct_idx").toString();
		String sOperJgm = hm.get("oper_jgm").toString();
		String sOperGy = hm.get("operGy").toString();
		// Looks for a facct_reg row that matches every field; a change record is written only when
		// none matches, so a repeat call with identical data logs nothing.
		String sql = "select * from facct_reg where user_id = '" + userId
				+ "' and acct_jgm = '" + acctJgm + "'  and account = '"
				+ escapeSql(account) + "' and acct_name = '" + escapeSql(acctName)
				+ "' and acct_type = " + acctType + " and acct_idx = "
				+ acctIdx + " and status = " + status;
		CustomRow crAcct = executeQueryByPK(sql, getConnection());
		if (crAcct == null) {

			// The change record holds the current date (yyyy-MM-dd) and time (HH:mm:ss) with the
			// account values; two of its columns are written as empty strings.
			sql = "insert into facct_chg_rec values ('"
					+ UuidGenerator.generate() + "','" + userId + "','"
					+ CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd")
					+ "','"
					+ CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss")
					+ "','" + escapeSql(account) + "','" + escapeSql(acctName) + "','" + ""
					+ "','" + acctJgm + "'," + acctType + "," + acctIdx
					+ "," + status + ",'" + sOperJgm + "','" + sOperGy
					+ "','" + "" + "')";
			if (!executeSql(sql, getConnection()))
				throw new MBException(1, "5000", "",
						getConnection());
		}
	}

	/**
	 * 功能控制信息与登记记录不一致时，记录功能变更。
	 * 
	 * @param hm
	 * @throws Exception
	 */
	public void checkUserFuncChange(HashMap hm) throws Exception {

		String pk1 = UuidGenerator.generate();

		String userId = hm.get("user_id").toString();
		String tranCode = hm.get("func_code").toString();
		double tranLimit = Double.parseDouble(hm.get("tran_limit").toString());
		double dayLimit = Double.parseDouble(hm.get("day_limit").toString());
		String status = hm.get("status").toString();
		String operJgm = hm.get("oper_jgm").toString();
		String sOperGy = hm.get("operGy").toString();

		// Same pattern as checkUserAcctChange, against ffunc_ctl; the limits are appended unquoted
		// in Java's double form (e.g. 1000.0).
		String sql = "select * from ffunc_ctl where user_id = '" + userId
				+ "' and tran_code = '" + tranCode + "' and status = "
				+ status + " and  tran_limit = " + tranLimit
				+ " and day_limit = " + dayLimit + " ";
		CustomRow crUserFunc = executeQueryByPK(sql, getConnection());
		if (crUserFunc == null) {

			// The constant 2 fills the column after status; the rest of the record mirrors the map
			// values plus the current date and time.
			sql = "insert into ffunc_chg_rec values ('" + pk1 + "','" + userId
					+ "','"
					+ CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd")
					+ "','"
					+ CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "HH:mm:ss")
					+ "','" + tranCode + "'," + tranLimit + "," + dayLimit
					+ "," + status + "," + 2 + ",'" + operJgm + "','"
					+ sOperGy + "','" + "" + "')";
			if (!executeSql(sql, getConnection()))
				throw new MBException(5, "5000", "",
						getConnection());
		}
	}

	public void doInsertOrUpdateUserAcct(String mb_num, String user_id,
			String gyh, String _jgm, String reg_jgm, String sAcctType,
			String sPayAccount, String sPayActName, int acctIdx)
			throws Exception, MBException {

		// acct_jgm comes from reg_jgm and oper_jgm from _jgm, status is fixed at "1", and acctIdx
		// is turned into its decimal string.
		HashMap hm_acct = new HashMap();
		hm_acct.put("acct_jgm", reg_jgm); // 账号归属机构
		hm_acct.put("account", sPayAccount); // 账户
		hm_acct.put("acct_name", SystemUtilEncoding.toISO(sPayActName)); // 账户名称
		hm_acct.put("acct_type", sAcctType); // 账类
		hm_acct.put("acct_idx", new StringBuilder(String.valueOf(acctIdx)).toString()); // 账序
		hm_acct.put("user_id", user_id); // 注册号
		hm_acct.put("status", "1"); // 正常
		hm_acct.put("oper_jgm", _jgm); // 操作员机构

		hm_acct.put("operGy", gyh); // 操作员工ID
		// The change check must run before insertFAcct_Reg, because afterwards the newly inserted
		// row would match and no change record would be written; mb_num is added only afterwards,
		// since the check does not read it.
		checkUserAcctChange(hm_acct);
		hm_acct.put("mb_num", mb_num); // 移动账号
		insertFAcct_Reg(hm_acct);
		hm_acct = null;
	}

	/**
	 * 通过机构代码获取机构所在的地区号。
	 * 
	 * @param _jgm
	 * @return
	 */
	public String getGroupJgm(String _jgm) throws SQLException, MBException {
		// A jgm with no fm_jgm row ends in MBException code "2077" rather than a null return.
		String sSql = "select groupjgm from fm_jgm where jgm='" + _jgm + "'";
		CustomRow cr = executeQueryByPK(sSql, getConnection());
		if (cr != null) {
			return cr.getColValue("groupjgm").toString();
		} else {
			throw new MBException(5, "2077", "",
					getConnection());
		}
	}

}
