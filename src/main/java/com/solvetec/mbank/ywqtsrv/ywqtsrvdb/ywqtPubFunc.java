/*
 * Database helper for a mobile-banking service. It builds SQL text for the customer, permission,
 * institution, notice, transaction, platform-bill and push-down-bill tables, runs it through the
 * inherited BaseDatabase query and update methods on the connection given to the constructor, and
 * turns missing rows or failed checks into an MBException with a code. The check methods return
 * nothing and report failure only by throwing. Institution-scoped queries map a code to its group
 * through fm_jgm, or walk the superjgm tree to collect descendants. The settlement methods update
 * ftrans_info and FBILL_PLATF_INFO and commit. On a bank timeout they run a reconciliation round
 * trip, and its result decides whether they return or throw.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.autoManager.autoDb.accountDb;
import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * Every method shares the one connection passed in, and the commit() calls in the settlement and
 * batch-flag methods commit whatever else is pending on it.
 */
public class ywqtPubFunc extends BaseDatabase{
	int errNum=Integer.parseInt(ywqtCommand.RespCode_fail);
	/**
	 * Java runs field initializers after super(conn) returns, so getConnection() already yields
	 * the caller's connection when Global is built on it.
	 */
	Global g = new Global(this.getConnection());
	public ywqtPubFunc(Connection conn){
		super(conn);
	}
	//SQL字符串值中的单引号转义
	// 获客户信息表信息 by user_id
	public CustomRow getUserInfo(String user_id)throws Exception,MBException{
		// executeQueryByPK yields one row or null, and a null row becomes error 2036 carrying the
		// user id.
		String sql ="select * from fuser_info where user_id='"+ escapeSql(user_id) +"'";
    	CustomRow cr=null;
    	cr=executeQueryByPK(sql, this.getConnection());
    	if(cr==null)
	    	throw new MBException(1, "2036", user_id, this.getConnection());
    	return cr;
	}
	
	// 获客户信息表信息 by user_id
	public CustomRow getUserInfoMoById(String user_id)throws Exception,MBException{
		// Only customers whose status string starts with '0' are found, so any other first flag is
		// reported as the terminated-customer message naming the id.
		String sql ="select * from fuser_info where user_id='"+ user_id +"' and substr(status,1,1) =  '0'";
    	CustomRow cr=null;
    	cr=executeQueryByPK(sql, this.getConnection());
    	if(cr==null)
    		throw new MBException(1,"","该客户["+ user_id +"]在执行下推退款时，手机银行卡已解约 ",this.getConnection());
    	return cr;
	}
	
	//获得客户信息
	public CustomRow getUserInfoMo(String mb_num)throws Exception,MBException{
		// Same lookup keyed by mobile number, with the same first-flag filter, and error 1001 when
		// no active row matches.
		String sql ="select * from fuser_info where mb_num='"+ mb_num +"' and substr(status,1,1) =  '0'";
    	CustomRow cr=null;
    	cr=executeQueryByPK(sql, this.getConnection());
    	if(cr==null)
	    	throw new MBException(1,"1001",mb_num,this.getConnection());
    	return cr;
	}
	
	//更新客户审批状态
	public void updateUserStatus(String user_id,String status)throws Exception,MBException{
		// The whole status string is overwritten. If executeSql returns false, error 2000 is
		// thrown and g.updateUserInfoDac is not reached.
		String sql="UPDATE fuser_info SET status = '"+escapeSql(status)+"' WHERE user_id ='"+escapeSql(user_id)+"'";
		boolean result=executeSql(sql, this.getConnection());
		if(!result)
			throw new MBException(5, "2000", "", this.getConnection());
		g.updateUserInfoDac(user_id);
	}
	
	/**
	 * Returns a copy with one position replaced, and the index must lie in 0..length-1 or
	 * StringBuffer throws. Example: ("0000000", 1, '1') gives "0100000", which checkStatus then
	 * rejects with 2038.
	 */
	public String setCharOfString(String str,int index,char ch){
		StringBuffer strbuf =new StringBuffer(str);
		strbuf.setCharAt(index,ch);
		return strbuf.toString();
	}
	
	//获取当前权限中的交易的总个数
	public int getFuncTypeCnt(String jgm,int iType)throws Exception{
		// jgm is first mapped to its groupjgm, so every institution in a group shares one
		// permission set. Enabled rows of type 0 are counted along with rows of the requested
		// type.
		String sql ="Select count(*) as c From FFUNC_DEPT_DETAIL WHERE  status = 1  "
		  + " and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and (type=0 or type="+iType+")";
    	CustomRow cr=executeQueryByPK(sql, this.getConnection());
    	if(cr==null){
			throw new MBException(1,"2013","",getConnection());
    	}
		// The count comes back under the alias c and is parsed from its string form.
		return Integer.parseInt(cr.getColValue("c").toString());
	}

	//获取当前权限中的交易
	public List getFuncTypeInfo(String jgm,int iType)throws Exception{
		String sql ="SELECT * FROM FFUNC_DEPT_DETAIL WHERE  status = 1  "
		  + " and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and "
		  + " (type=0 or type="+iType+")";
    	// A null list from the query becomes error 2013, while an empty list is returned as is.
    	List list = executeQueryByList(sql, getConnection());
    	if(list==null){
			throw new MBException(1,"2013","",getConnection());
    	}
		return list;
	}
	
	//交易权限校验
	public void checkFuncTypeInfo(String jgm,String tranCode,int iType)throws Exception{
		// Passes only if at least one enabled row for this transaction code exists in the caller's
		// group with type 0 or iType.
		String sqlCount ="SELECT count(*) c FROM FFUNC_DEPT_DETAIL WHERE  tran_code = '"+escapeSql(tranCode)+"' "
		 + " and status = 1  "
		 + " and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') "
		 + " and (type=0 or type="+iType+")";

		CustomRow cr=executeQueryByPK(sqlCount, this.getConnection());
		// A COUNT query returns one row even when nothing matches, so cr is read without a null
		// check and zero leads to error 2071.
		if(Integer.parseInt(cr.getColValue("c").toString())<=0){
			throw new MBException(1,"2071",tranCode, getConnection());
		}
	}

	//获取业务编号总个数
	public int getBillTypeCnt(String jgm)throws Exception{
		String sql ="SELECT count(*) as c FROM FBILL_TYPE WHERE status = 1"
		  +" and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
    	CustomRow cr=executeQueryByPK(sql, this.getConnection());
		// Unlike getFuncTypeCnt, a zero count is returned rather than raised.
		return Integer.parseInt(cr.getColValue("c").toString());
	}
	
	//获取业务编号信息列表
	public List getBillTypeInfo(String jgm)throws Exception{
		// Enabled bill types of the group, sorted by bill_type. The list goes back unchecked, so
		// callers see whatever the query returns when nothing matches.
		String sqlCount ="SELECT * FROM FBILL_TYPE WHERE status = 1"
		 + " and  jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')"
		 + " ORDER BY bill_type ";
		List list = executeQueryByList(sqlCount, getConnection());
		return list;
	}
	
	//用户是否可用校验
	public void checkStatus(String status)throws MBException{
		// status is a positional flag string, and the tests run in order with the first hit
		// winning: position 0 '1' gives 2022, position 1 '1' gives 2038, position 1 '2' gives
		// 2039, position 6 '1' gives 2076. A status that passes the earlier tests must have at
		// least seven characters, or substring throws.
		if(status.substring(0,1).equals("1")){
			throw new MBException(1,"2022","",getConnection());
		}else if(status.substring(1,2).equals("1")){
			throw new MBException(1,"2038","",getConnection());
		}else if(status.substring(1,2).equals("2")){
			throw new MBException(1,"2039","",getConnection());
		}else if(status.substring(6,7).equals("1")){
			throw new MBException(1,"2076","",getConnection());
		}
	}

	//用户是否可用校验(不检查用户组成员状态)
	public void checkStatus2(String status)throws MBException{
		// Same first three tests as checkStatus without the position-6 test, so it needs only two
		// characters.
		if(status.substring(0,1).equals("1")){
			throw new MBException(1,"2022","",getConnection());
		}else if(status.substring(1,2).equals("1")){
			throw new MBException(1,"2038","",getConnection());
		}else if(status.substring(1,2).equals("2")){
			throw new MBException(1,"2039","",getConnection());
		}
	}

	//只检查是否冻结、解约
	public void checkStatus3(String status)throws MBException{
		// Position 0 is not examined, so a status such as "10..." passes here but fails
		// checkStatus.
		if(status.substring(1,2).equals("1")){
			throw new MBException(1,"2038","",getConnection());
		}else if(status.substring(1,2).equals("2")){
			throw new MBException(1,"2039","",getConnection());
		}
	}
	
	
	//根据User_id 查询注册机构
	public String getUserRegJgm(String user_id)throws Exception{
		// A missing customer raises type 5, code 5000, and the column value is cast straight to
		// String.
		String sql ="Select reg_jgm From fuser_info where user_id = '"+user_id+"'";
    	CustomRow cr=executeQueryByPK(sql, getConnection());
		if(cr==null){
			throw new MBException(5, "5000","", getConnection());
    	}
		return (String)cr.getColValue("reg_jgm");
	}
	
	//检验交易授权部门
	public void checkTranRights(String reg_jgm, String _jgm) throws Exception,MBException{
		// Only a TranSwitch value of 1 enforces that the operating institution equals the
		// registering one, and any other value skips the test. A mismatch raises 2035 with
		// reg_jgm.
		int iTranSwitch=g.getSysParaByint("TranSwitch");
		if(iTranSwitch == 1){
			if(!reg_jgm.equals(_jgm)){
				throw new MBException(1, "2035", reg_jgm, getConnection());
			}
		}
	}
	
	//根据机构代码_jgm查询机构级别
	public int getJgmLevelByJgm(String _jgm) throws SQLException,MBException{
		// Callers treat level 0 as unrestricted and the largest level in fm_jgm as the bottom
		// tier. An unknown code raises 2077.
		String sSql	= "select level from fm_jgm where jgm='"+_jgm+"'";
		CustomRow crFmJmg=executeQueryByPK(sSql, getConnection());
    	if(crFmJmg==null){
    		throw new MBException(1,"2077",_jgm,getConnection());
    	}
    	int iLevel=Integer.parseInt(crFmJmg.getColValue("level").toString());
    	return iLevel;
	}

	//检验查询权限
	public void checkQueryRights(String user_id,String sJgm) throws Exception,MBException{
		// The level lookup runs before the switch is tested, so an unknown sJgm raises 2077 even
		// when QuerySwitch is off.
		int iQuerySwitch=g.getSysParaByint("QuerySwitch");
		int iLevel=getJgmLevelByJgm(sJgm); 
		if(iQuerySwitch == 1 && iLevel != 0){
			checkUserRegJgmIsOperJgm(user_id,sJgm,iLevel);
		}
	}

	
	//最低级机构只能查自己注册的客户，非最低级机构可以查下级机构注册的客户
	public void checkUserRegJgmIsOperJgm(String userRegJgm,String sJgm,int iLevel) throws Exception,SQLException,MBException{
		// At the bottom level only an exact match is accepted. Higher levels also accept any
		// descendant collected by checkIsChildJgm.
		int iMaxLevel= getMaxLevel();
		if(iLevel == iMaxLevel){
			if(!userRegJgm.equals(sJgm)){
				throw new MBException(1, "2036","", getConnection());
			}
		}else{
			if(!userRegJgm.equals(sJgm)){
				StringBuffer sbChildJgm = new StringBuffer();
				sbChildJgm=checkIsChildJgm(sbChildJgm, sJgm);
				// The collected text begins with "','". Example: children A and B give "','A','B";
				// deleting the first two characters gives "'A','B", and the appended quote makes
				// "'A','B'". With no children the buffer is empty, delete clamps to nothing and
				// only a lone quote remains.
				sbChildJgm.delete(0,2);
				sbChildJgm.append("'");
				// indexOf is a plain substring search over the quoted list, not an SQL lookup.
				if(sbChildJgm.indexOf(userRegJgm)==-1){
					throw new MBException(1,"2036","",getConnection());
				}
			}			
		}
	}
	//递归拼接所有下级机构号
	private StringBuffer checkIsChildJgm(StringBuffer sbChildJgm,String sJgm) throws SQLException,MBException {
		// Depth-first walk. Each direct child is appended as "','" plus its code before its own
		// children, so descendants come out in pre-order in the same buffer that was passed in. A
		// null list from the query ends that branch.
		String sChildJgmSql = "select jgm from fm_jgm where superjgm='"+sJgm+"'";
		List listChildJgm	= executeQueryByList(sChildJgmSql, getConnection());
		if(listChildJgm!=null){
			for(int k=0;k<listChildJgm.size();k++){
				String sCurJgm = ((CustomRow)listChildJgm.get(k)).getColValue("jgm").toString();
				sbChildJgm.append("','"+sCurJgm);
				sbChildJgm=checkIsChildJgm(sbChildJgm,sCurJgm);
			}
			return sbChildJgm;
		}else{return sbChildJgm;}
	}
	
	//查询最大机构等级
	private int getMaxLevel()throws SQLException{
		// The highest level number in fm_jgm marks the bottom tier that checkUserRegJgmIsOperJgm
		// and getSqlWhereJgm compare against.
		String sSql = "select max(level) as ml from FM_JGM";
		CustomRow cr = executeQueryByPK(sSql, getConnection());
		return Integer.parseInt(cr.getColValue("ml").toString());
	}


	//注册客户信息查询条件
	public String getSqlWhereJgm(String sJgm)throws SQLException,MBException{
		// Returns a fragment starting with " and" for appending to an existing WHERE clause.
		// Example: X with child A and grandchild B gives "'X" then "'X','A','B" and finally " and
		// reg_jgm in ('X','A','B')". Level 0 yields the no-op " and 1=1".
		int iLevel=getJgmLevelByJgm(sJgm);
		int iMaxLevel= getMaxLevel();
		String sSqlWhere="";
		if(iLevel==0){
			sSqlWhere=" and 1=1";
		}else if(iLevel == iMaxLevel){
			sSqlWhere=" and reg_jgm = '"+sJgm+"'";
		}else{
			StringBuffer sbChildJgm = new StringBuffer();
			sbChildJgm.append("'"+sJgm);
			sbChildJgm=checkIsChildJgm(sbChildJgm, sJgm);
			sbChildJgm.append("'");
			sSqlWhere=" and reg_jgm in ("+sbChildJgm+")";
		}
		return sSqlWhere;
	}
	
	//根据机构查询客户USER_ID
	public String getSqlWhereUserIdByJgm(String sJgm)throws SQLException,MBException{
		// Wraps the institution filter in a subquery on fuser_info so it can restrict other tables
		// by user_id. The result again begins with " and".
		String sql=" and user_id in"+
		          "(select user_id from fuser_info where 1=1 "+
		          getSqlWhereJgm(sJgm)+" order by user_id)";
		return sql;
	}
	
	//验证user_id是否存在fuser_info表中
	public void checkUserId(String user_id)throws Exception,MBException{
		// Only existence is checked, whatever the status, and a missing row raises 2078.
		String sql="Select * from fuser_info where user_id = '"+user_id+"'";
		CustomRow cr= this.executeQueryByPK(sql, this.getConnection());
		if(cr==null)
			throw new MBException(1, "2078",user_id, getConnection());
	}

	//验证折扣
	public void checkDiscount(double discount)throws Exception,MBException{
		// Both bounds are inclusive, and the thrown detail carries the bound that was crossed.
		// Example: with discount1 0.5 and discount2 1, a discount of 0.4 raises 2011 with "0.5". A
		// non-numeric parameter makes parseDouble throw.
		String SysDiscount1 = g.getSysParaByString("discount1");
		String SysDiscount2 = g.getSysParaByString("discount2");
		if(discount < Double.parseDouble(SysDiscount1)){
			throw new MBException(1, "2011",SysDiscount1,getConnection());
		}
		if(discount > Double.parseDouble(SysDiscount2)){
			throw new MBException(1,"2081",SysDiscount2,getConnection());
		}
	}
	

	//验证支付方式 0、全部可以支付；1、只能积分支付；2、只能现金支付 //PayKind=0|1|2
	public void checkPayKind(String payKind,String jgm)throws Exception,MBException{
		// payKind must be exactly "0", "1" or "2", otherwise 2009. It is then substring-searched
		// in the PayKind parameter, so a value of "0|1" accepts 0 and 1 and rejects 2 with 2010.
		String payKindDb = g.getSysParaByString("PayKind");
		if(!payKind.equals("0") && !payKind.equals("1") && !payKind.equals("2"))
			throw new MBException(1,"2009",payKind,getConnection());
		if(payKindDb.indexOf(payKind)<0)
			throw new MBException(1, "2010",payKind,getConnection());
	}

	//交易码验证
	public void checkJYM(String _jym,String JYM)throws MBException{
		// An exact, case-sensitive comparison, with the received code as the detail of error 2032.
		if(!_jym.equals(JYM))
			throw new MBException(1, "2032", _jym, getConnection());
	}
	
	//客户证件号验证
	public void checkIdcard(String IdType,String IdNumber, String jgm)throws Exception,MBException{
		// Duplicates are counted only among active customers (first status flag '0') in this exact
		// jgm, not its group, and any match raises 2003.
		String sql = "Select count(*) as c From fuser_info Where idcard_type = '"+escapeSql(IdType)+"'and idcard_num = '"+escapeSql(IdNumber)+"' and substr(status,1,1) = '0' and jgm='"+escapeSql(jgm)+"'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString())>0){
			throw new MBException(1, "2003",IdNumber, getConnection());
		}
	}

	//手机号码是否存在验证
	public void checkMBNumber(String MBNumber) throws Exception,MBException {
		// The mobile number must be unused by every active customer across all institutions, and a
		// clash raises type 6, code 2004.
		String sql = "Select count(*) as c From fuser_info Where mb_num = '"+escapeSql(MBNumber)+"' and substr(status,1,1) = '0'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString()) > 0)
		{
			throw new MBException(6, "2004", MBNumber, getConnection());
		}
	}
	public void checkMBNumber1(String MBNumber) throws Exception,MBException {
		// Reads a row instead of a count, so the test is on null, and the selected column comes
		// back under the alias c.
		String sql = "Select mb_num as c From fuser_info Where mb_num = '"+MBNumber+"' and substr(status,1,1) = '0'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if(cr != null)
		{
		   String agaUserId = cr.getColValue("c").toString();
			throw new MBException(6, "2004", MBNumber+"已存在客户的ID为:"+agaUserId, getConnection());
		}
	}
	
	//商城号是否存在验证
	public void checkMbs_num(String Mbs_number) throws Exception,MBException {
		// Uniqueness of the mall number among active customers, and a clash raises 2006.
		String sql = "Select count(*) as c From fuser_info Where mbs_num = '"+escapeSql(Mbs_number)+"' and substr(status,1,1) = '0'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString()) > 0)
		{
			throw new MBException(1, "2006", Mbs_number,getConnection());
		}
	
	}
	
	//员工个数验证
	public void checkEmpCount(String jgm) throws Exception,MBException{
		// MaxEmp is read per institution. The count covers active customers of the group whose
		// fifth status character (SQL substr is 1-based, so Java index 4) is '1'. Example: MaxEmp
		// 10 with 10 already counted gives 11 > 10 and error 2007, while 9 counted passes.
		String empMax=g.getSysParaDeptByString("MaxEmp",jgm);
		String sql="select count(*) as c from fuser_info where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')"+
		  " and substr(status,1,1) ='0' and substr(status,5,1) ='1'";
		CustomRow cr= this.executeQueryByPK(sql, getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString())+1 > Integer.parseInt(empMax)){
			throw new MBException(1, "2007","", getConnection());
		}
	}
	
	//对共享的数据进行校验
	public void checkUserInfoDAC(String user_id)throws Exception{
		// The shared-data check is done entirely by the Global helper.
		g.CheckUserInfoDac(user_id);
	}
	
	//文件已处理检查
	public void checkFileNameIsTrue(String fileName) throws MBException,SQLException{
		//对文件进行检查
		String sql="select * from fnotice_ctl where filename = '"+fileName+"'";
		// A row already in fnotice_ctl for this name raises 2073. Otherwise the file must exist
		// under the configured directory, joined by plain concatenation, so the configured path
		// must end with a separator.
		CustomRow cr= this.executeQueryByPK(sql, this.getConnection());
		if (cr!=null)
		throw new MBException(1, "2073", fileName, this.getConnection());
		String sFileNamePath=SystemConfigUtil.getConfigValue("SystemConfig.project.filePath");
		File file=new File(sFileNamePath+fileName);
		if(!file.exists()) 
			throw new MBException(1, "2074", fileName, this.getConnection());
	}
	//批量文件是否存在检查
	public void checkPlFileNameIsTrue(String fileName) throws MBException,SQLException{
		// Only checks that the file exists under the batch directory, with no fnotice_ctl lookup,
		// and raises 2074 when it is absent.
		String sFileNamePath=SystemConfigUtil.getConfigValue("SystemConfig.project.pLfilePath");
		File file=new File(sFileNamePath+fileName);
		if(!file.exists()) 
			throw new MBException(1, "2074", fileName, this.getConnection());
	}
	
	//下推信息记录
	public void insertNoticeCtl(HashMap hmNoticeCtl) throws Exception{
		// The map must hold jym, filename, date and status, or toString on a null throws. status
		// must parse as an int. Values go in by column position, with two empty text columns.
		String pk1=""; 
		pk1=UuidGenerator.generate();
		String sJym		= hmNoticeCtl.get("jym").toString();
		String sFileName= hmNoticeCtl.get("filename").toString();
		String sAcctDate= hmNoticeCtl.get("date").toString();
		String sStatus	= hmNoticeCtl.get("status").toString();//成功为0
		// The record date and time come from the clock, not from the map.
		String sRecDate	= CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		String sRecTime	= CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
		String sql="insert into fnotice_ctl values "+"('"+pk1+"','"+sJym+"','"+sFileName+"','"+sAcctDate+"','"+sRecDate+"','"+sRecTime+"','','',"+Integer.parseInt(sStatus)+")";
		boolean flag= executeSql(sql, this.getConnection());
		if(!flag)
			throw new MBException(1,"5000","", this.getConnection());
	}

	//更新文件处理状态
	public boolean updateNoticeCtlStatus(String fileName) throws Exception{
		// Marks the file's notice rows as status 1 with the current date and time. The executeSql
		// result is returned instead of raised.
		String sOperDate	=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
		String sOperTime	=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
		String sql="UPDATE fnotice_ctl SET status = 1,oper_date='"+sOperDate+"',oper_time='"+sOperTime+"'  WHERE filename ='"+fileName+"'";
		return executeSql(sql, this.getConnection());
	}
	//校验黑名单
	public void checkIsBanSign(String idCard,String idNumber,String jgm)throws SQLException,MBException{
		// Only blacklist rows at level '0' in the caller's group count, and a hit raises 2002 with
		// the id number.
		String sSql = "select * from fblacklist where idcard_type = '"+escapeSql(idCard)+"' and  idcard_num='"+escapeSql(idNumber) +
		              "'  and level='0'  and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
		CustomRow cr= this.executeQueryByPK(sSql, this.getConnection());
		if(cr!=null)
			throw new MBException(1, "2002", idNumber, this.getConnection()); 
	}
	
	//财政私有客户检查
	public void checkIsPrivate(String status)throws SQLException,MBException{
		// The ninth status character (index 8) must be '0', otherwise 2044, and a status shorter
		// than nine characters throws.
		if(status.charAt(8)!='0')
			throw new MBException(1, "2044", "", this.getConnection());
	}
	
	//财政公有客户检查
	public void checkIsPublic(String status)throws SQLException,MBException{
		// Accepts '1' or '2' at index 8, the opposite of checkIsPrivate, and anything else raises
		// 2068.
		if((status.charAt(8)!='1')&&(status.charAt(8)!='2'))
		    throw new MBException(1, "2068", "", this.getConnection());
	}
	
	//检验支付密码复杂度
	public void checkPwdIsSimple(String password) throws MBException{
		int flag=0;
		// Fewer than six characters is rejected at once. Every character must be a digit, or
		// parseInt throws NumberFormatException.
		if(password.length()<6)
			throw new MBException(1, "2079", "", this.getConnection());
				// Each window of three adjacent digits is tested, and flag stays 1 only if every
				// window matches. Example: "123456" and "111111" are rejected, while "123457"
				// passes because 4,5,7 breaks the pattern.
				for(int i=0;i<password.length()-2;i++){
					int p1=Integer.parseInt(password.substring(i,i+1));
					int p2=Integer.parseInt(password.substring(i+1,i+2));
					int p3=Integer.parseInt(password.substring(i+2,i+3));
					int d1=p2-p1;
					// When the first digit is 0 the step is measured as wrapping down from 10.
					// Together with the 10-based terms below this lets runs cross 9 to 0, so
					// "890123" matches in every window and is rejected.
					if(p1==0)
						d1=10-p2;
					//相邻三位按相同步长连续变化时视为简单密码
					if((p3-p2==d1)||((p2==0)&&(p3-10==d1))||((d1>0)&&(10-p2==d1))||((d1<=0)&&(p2==(-d1)))){
						 flag=1;		
					}else{
						flag=0;
						// One non-matching window is enough to accept the password, so the loop
						// stops there.
						break;
					}
				}	
				if(flag==1){
					throw new MBException(1, "2079", "", this.getConnection());
				}
		}
	
	//将日期格式化为yyyy-MM-dd
	public String getDateFormat1(String sDate){
		// The date is parsed to a long by CalendarUtil and printed back as yyyy-MM-dd, so accepted
		// input formats are whatever getLong_d parses.
		return CalendarUtil.getDate_d(CalendarUtil.getLong_d(sDate), "yyyy-MM-dd");
	}
	
	//银行接口日志记录数校验
	public void checkBankRecNum(int iFuncNum,Object obj)throws MBException
	{
		// obj must be a Vector, or the cast throws ClassCastException, and its size must equal
		// iFuncNum exactly, otherwise 1099.
		Vector vTemp = (Vector)obj;
		if(vTemp.size()!=iFuncNum){
			throw new MBException(1,"1099","",getConnection());
		}
	}
	
	//银行接口日志记录数校验
	public void checkBankRecNum(int iFuncNum)throws MBException
	{
		// This overload demands exactly one record.
		if(iFuncNum!=1){
			throw new MBException(1,"1099","",getConnection());
		}
	}
	
	//获得备份客户信息表信息 by user_id
		public CustomRow getUserInfoBc(String user_id)throws Exception,MBException{
			// Same lookup against the backup table fuser_info_bc, with error 2036 when absent.
			String sql ="select * from fuser_info_bc where user_id='"+ user_id +"'";
	    	CustomRow cr=null;
	    	cr=executeQueryByPK(sql, this.getConnection());
	    	if(cr==null)
		    	throw new MBException(1, "2036", user_id, this.getConnection());
	    	return cr;
		}
		
	//校验批量转账标志
	public boolean getBatchFlag()throws Exception{
		// Works as a test-and-set on the BatchFlag parameter. It returns false while the flag is
		// 1, and otherwise sets it to 1 and returns true. updBatchFlag clears it.
		int flag=g.getSysParaByint("BatchFlag");
		if(flag == 1)
			return false;
		else{
			String sql="update fsys_para set paravalue = '1' where paraname = 'BatchFlag'";
			executeUpdate(sql, getConnection());
			// The commit makes the flag visible at once, and it also commits any other pending
			// work on the shared connection.
			commit();
			return true;
		}
	}
	
	//更新批量转账标志
	public boolean updBatchFlag()throws Exception,MBException{
		// Clears the BatchFlag set by getBatchFlag and commits. It returns true unless
		// executeUpdate or commit throws.
		String sql="update fsys_para set paravalue = '0' where paraname = 'BatchFlag'";
		executeUpdate(sql, getConnection());
		commit();
		return true;
	}
	
	//校验手机类型和号码是否匹配
	public void checkMbType(String mbType,String mb_num)throws MBException,Exception{
		String mbTypeC="";
		//查询手机类型
		mbTypeC=getMobileTypeByMobileNum(mb_num);
		if(!mbType.equals(mbTypeC)){
			throw new MBException(1,"2084",mbType,getConnection());
		}
	}
	
	
	/**
	 * The first three digits are substring-searched in ydType, ltType and dxType in that order,
	 * and the first hit returns "1", "2" or "3". Example: if ydType holds "130,131" a number
	 * starting 131 gives "1". A number shorter than three characters throws.
	 */
	public String getMobileTypeByMobileNum(String mobileNum) throws MBException,Exception{
		//1、获取移动、联通、电信标识
		String ydType=g.getSysParaByString("ydType");
		String ltType=g.getSysParaByString("ltType");
		String dxType=g.getSysParaByString("dxType");
		String ind= mobileNum.substring(0, 3);
		if(ydType !=null && ydType.indexOf(ind)>=0)
			return "1";
		else if(ltType !=null && ltType.indexOf(ind)>=0)
			return "2";
		else if(dxType !=null && dxType.indexOf(ind)>=0)
			return "3";
		else
			throw new MBException(1,"2083","",getConnection());
	}

	public List getGyMbNumByJgm(String reg_jgm) throws SQLException {
		// All finf_mb_reg rows for the institution, and the list is returned unchecked.
		String sSql = "select * from finf_mb_reg where jgm='"+reg_jgm+"'";
		List cr = executeQueryByList(sSql,getConnection());
		return cr;
	}

/**
 * ftrans_info 表插入数据
 * @param hm
 * @throws Exception
 * @throws MBException
 */	
	public void insertTransInfo(HashMap hm)throws Exception,MBException{
		
		// pk1, bill_no, user_id, mb_num, tran_code, tran_amt, acct_idx, account, acct_name, status
		// and chk_status are required, and a missing one throws on toString. The rest default:
		// cor_idx, refund and payflag to "0", charge and fee to "0.00", text to "".
		String	pk1=hm.get("pk1").toString();
	    String	bill_no=hm.get("bill_no").toString(); 
	    // Transaction date and time come from the clock, not from the map.
	    String	tran_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");    
	    String	tran_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");  
	    String	user_id=hm.get("user_id").toString();           
	    String	mb_num=hm.get("mb_num").toString();              
	    String	tran_code=hm.get("tran_code").toString();        
	    String	tran_amt=hm.get("tran_amt").toString();          
	    String	acct_idx=hm.get("acct_idx").toString();     
	    String	account=hm.get("account").toString();         
	    String	acct_name=hm.get("acct_name").toString();     
	    String	status=hm.get("status").toString();          
	    String	cor_billno="";
	    if(hm.get("cor_billno")!=null)
	    	cor_billno=hm.get("cor_billno").toString();
	    String	cor_userid="";
	    if(hm.get("cor_userid")!=null)
	    	cor_userid=hm.get("cor_userid").toString();
	    String	cor_idx="0";
	    if(hm.get("cor_idx")!=null)
	    	cor_idx=hm.get("cor_idx").toString();
	    String	cor_info="";
	    if(hm.get("cor_info")!=null)
	    	cor_info=hm.get("cor_info").toString();
	    String	cor_name="";
	    if(hm.get("cor_name")!=null)
	    	cor_name=hm.get("cor_name").toString();
	    String	cor_bank="";
	    if(hm.get("cor_bank")!=null)
	    	cor_bank=hm.get("cor_bank").toString();
	    String	cor_date="";
	    if(hm.get("cor_date")!=null)
	    	cor_date=hm.get("cor_date").toString();
	    String	charge="0.00";
	    if(hm.get("charge")!=null)
	    	charge=hm.get("charge").toString();
	    String	tran_note="";
	    if(hm.get("tran_note")!=null)
	    	tran_note=hm.get("tran_note").toString();
	    String	chk_status=hm.get("chk_status").toString();    
	    String	refund="0";
	    if(hm.get("refund")!=null)
	    	refund=hm.get("refund").toString();
	    String	payflag="0";
	    if(hm.get("payflag")!=null)
	    	payflag=hm.get("payflag").toString();
	    String	fee="0.00";
	    if(hm.get("fee")!=null)
	    	fee=hm.get("fee").toString();
	    String	memo="";
	    if(hm.get("memo")!=null)
	    	memo=hm.get("memo").toString();
	    String	memo2="";
	    if(hm.get("memo2")!=null)
	    	memo2=hm.get("memo2").toString();
	    String	memo3="";
	    if(hm.get("memo3")!=null)
	    	memo3=hm.get("memo3").toString();
	    String	jgm="";
	    if(hm.get("jgm")!=null)
	    	jgm=hm.get("jgm").toString();
	    String	Reserve1="";
	    if(hm.get("Reserve1")!=null)
	    	Reserve1=hm.get("Reserve1").toString();
	    String	Reserve2="";
	    if(hm.get("Reserve2")!=null)
	    	Reserve2=hm.get("Reserve2").toString();
	    String	Reserve3="";
	    if(hm.get("Reserve3")!=null)
	    	Reserve3=hm.get("Reserve3").toString();
	    
	    
	   // Thirty-two values are inserted by position, so their order must follow the table's
	   // columns. Text is escaped and quoted, but tran_amt, acct_idx, status, cor_idx, charge,
	   // chk_status, refund, payflag and fee go in unquoted, so their map values must already be
	   // numeric literals.
	   String sql="INSERT INTO ftrans_info VALUES('"+escapeSql(pk1)+"','"+escapeSql(bill_no)+"','"+tran_date+"','"+tran_time+"','"+escapeSql(user_id)+"','"+escapeSql(mb_num)+"','"+escapeSql(tran_code)+"',"+tran_amt
	   +","+acct_idx+",'"+escapeSql(account)+"','"+escapeSql(acct_name)+"',"+status+",'"+escapeSql(cor_billno)+"','"+escapeSql(cor_userid)+"',"+cor_idx+",'"+escapeSql(cor_info)+"','"+escapeSql(cor_name)+"','"+escapeSql(cor_bank)+"','"+escapeSql(cor_date)
	   +"',"+charge+",'"+escapeSql(tran_note)+"',"+chk_status+","+refund+","+payflag+","+fee+",'"+escapeSql(memo)+"','"+escapeSql(memo2)+"','"+escapeSql(memo3)+"','"+escapeSql(jgm)
	   +"','"+escapeSql(Reserve1)+"','"+escapeSql(Reserve2)+"','"+escapeSql(Reserve3)+"')";
	   LogUtil.log("sql==============="+sql);  
	   boolean result=this.executeSql(sql,this.getConnection());
		if(!result)
			throw new MBException(5, "5000", "", this.getConnection());
	}
	
	//判断客户是否开通手机银行
	public List getUserAccount(String user_id)throws Exception,MBException{
		// Skips bindings whose acct_name equals the ISO-converted placeholder name and sorts by
		// acct_idx. A null list raises 1007.
		String sql ="select * from facct_reg where "+" user_id = '"+user_id+"'" +
				" and acct_name!='"+ SystemUtilEncoding.toISO("未设置")+"' order by acct_idx";
		List list= executeQueryByList(sql, this.getConnection());
		if(list==null)
			throw new MBException(1, "1007", "", this.getConnection());
		return	list;
	}
	//根据前置返回RespCode 更新交易流水表、平台表、销账表状态    收费
	/**
	 * bill_no:交易流水号
	 * bank_down: 前置返回包
	 * iToBank：前置返回状态
	 */
	public void updateTransStatusBill(String bill_no,BankDownMsg bank_down,int iToBank) 
		throws Exception,MBException,SQLException{
		//前置成功
		if(iToBank==0){
			//交易失败
			if(!bank_down.getString("RespCode").equals("0")){
				//更新交易流水状态status=8;交易失败
				updateTranStatus(bill_no,"8");//交易失败
				//更新交易平台账单状态PAY_STATUS=5订单状态为已关闭
				updateFBILL_PLATF_INFO(bill_no,"5");
				// Committing before the throw keeps transaction status 8 and platform PAY_STATUS 5
				// stored even though the caller receives an exception.
				commit();
				throw new MBException(4,"4000",bank_down.getString("RespMsg", "响应信息")+",账单流水号:"+bill_no+",扣款失败"
						,this.getConnection());
			}else{
				//更新交易流水
				updateTranStatus(bill_no,"1","1");//交易成功，对账成功
				//更新交易平台账单状态PAY_STATUS=4订单状态为交易成功
				updateFBILL_PLATF_INFO(bill_no,"4");
				//提交事务
				commit();
				// Along with a reconciliation result of 1 on timeout, this is the only normal
				// return, after status 1 and chk_status 1 are committed.
				return;
			}
			//前置失败
		}else if(iToBank==1){
			//更新交易流水状态status=8;交易失败
			updateTranStatus(bill_no,"8");//交易失败
			//更新交易平台账单状态PAY_STATUS=5订单状态为已关闭
			updateFBILL_PLATF_INFO(bill_no,"5");
			//提交事务
			commit();
			// A failed link to the bank is recorded like a rejected payment, but raised as type 3,
			// code 3002.
			throw new MBException(3, "3002", "账单流水号:"+bill_no+",该笔支付宝交易扣款失败。", this.getConnection());

			//前置超时
		}else if(iToBank==2||iToBank==3){
			// Status 9 is committed before the reconciliation round trip, so it stays stored if
			// autoOneAccount fails or throws.
			updateTranStatus(bill_no,"9");
			//提交事务
			commit();
			//进入对账
			int a=autoOneAccount(bill_no);	
			// Result 0 raises 4000 and 1 returns, while -1, 2 and 3 all raise the timeout error
			// 3000. The platform bill status is not touched on this path.
			if(a==0){
				//对账失败
				throw new MBException(4,"4000","银行已对账,扣款失败",this.getConnection());
			}else if(a==1){
				return;
			}else{
				//抛异常=3对账异常更新账单状态为确保状态
				//=2，前置返回超时
				throw new MBException(2, "3000", "账单流水号:"+bill_no+",扣款超时", this.getConnection());
			}	
			//异常
		}else{
			// Any other iToBank value is marked 9 like a timeout but is not reconciled.
			updateTranStatus(bill_no,"9");
			//提交事务
			commit();
			throw new MBException(2, "3000", "账单流水号:"+bill_no+",扣款超时", this.getConnection());
		}		
	}

	
	/**
	 * Sends a reconciliation request for one unreconciled bill and maps the reply to 0, 1 or 2
	 * from TranFlag, or -1 for a bank-side error or unknown flag. The result is handed to
	 * accountDb.doAction. It returns 3 when no row is found, when the bank cannot be reached, or
	 * when doAction reports failure.
	 */
	private int autoOneAccount(String bill_no)
	throws Exception,MBException
	{		
		// A separate accountDb object with autocommit turned off, which this method itself commits
		// or rolls back.
		accountDb db = new accountDb();
		int result=3;//对账异常
		db.setAutoCommit(false);
		LogUtil.log("现在开始对账......", "infos");
		String msg = ""; 
		//获取对账信息
		CustomRow TransInfo = getTransInfo(bill_no);
		// A null row covers both no matching unreconciled row and a failed query, since
		// getTransInfo swallows exceptions.
		if(TransInfo == null){
			msg = new String("没有符合条件的账单信息!");
			LogUtil.log(msg , "infos");
			return result;
		}
			String TranAmt = TransInfo.getColValue("tran_amt").toString();
			String RegJgm  = TransInfo.getColValue("jgm").toString();
			BankUpMsg bank_up = new BankUpMsg();
			BankDownMsg bank_down = new BankDownMsg();
			
			ConnectToBank connectBank = new ConnectToBank();
			
			//880700-代收代扣
			bank_up.setString("_jym", "880700");
			bank_up.setString("BillNo", bill_no);
			bank_up.setString("TranAmt", TranAmt);
			bank_up.setString("RegJgm", RegJgm);
				
			int iToBank = connectBank.SendToBank(bank_up, bank_down);
			// Any communication failure is only logged, result stays 3 and doAction is not called.
			if (iToBank != 0){
				if (iToBank == 1)
					msg = new String("与银行通讯失败");
				else if (iToBank == 2 || iToBank == 3)
					msg = new String("与银行通讯超时");
					else
					msg = new String("中心处理错误，请联系银行");
				LogUtil.log(msg, "infos");
			}else {
				//获取成功信息
				if(!bank_down.getString("RespCode").equals("0")){
					msg = bank_down.getString("RespMsg", "响应信息");
					result=-1;
				}else{
					String sTranFlag = bank_down.getString("TranFlag");
				
					if("0".equals(sTranFlag)){
						result=0;	//失败
					}else if("1".equals(sTranFlag)){
						result=1;	//成功
					}else if ("2".equals(sTranFlag)){
						result=2;	//网络超时
					}else{
						result=-1;
					}		
				}
				// doAction returns a list whose first element is "false" on failure and whose
				// second is a message to log.
				List v = db.doAction(result, TransInfo);
				if(v.get(0).toString().equals("false")){
					// After a rollback the result is forced to 3, and the commit that follows
					// still runs.
					db.rollback();
					result = 3;
				}
				msg = v.get(1).toString();
				LogUtil.log(msg, "infos");
				db.commit();	
			}
		return result;
	} 
	
	
	
	/**
	 * 获取对账信息
	 * @param bill_no
	 * @return 查询失败或无记录时返回null
	 */
	private CustomRow getTransInfo(String bill_no){
		// Only rows with chk_status 0 are eligible, so an already reconciled bill yields null.
		String sql = "SELECT * FROM ftrans_info WHERE " +
		" chk_status = 0 AND bill_no = '"+ bill_no+"'";

	    //提交查询
		try {
			CustomRow cr = executeQueryByPK(sql, this.getConnection());
			return cr;
		} catch (Exception e) {
			return null;
		}						
		
	}
	
	
	//根据平台流水号 更新  平台表中的交易状态
	public void updateFBILL_PLATF_INFO(String bill_no,String status)throws Exception,MBException
	{
		// status is spliced in unquoted, so it must be numeric text. A false result from
		// executeSql raises type 5, code 5000.
		String sql="update FBILL_PLATF_INFO" +
		" set PAY_STATUS = "+status+
		" where BILL_NO = '"+bill_no+"'";

		boolean result=this.executeSql(sql,this.getConnection());
		if(!result)
			throw new MBException(5, "5000", "", this.getConnection());
	}
	//根据订单号 更新  平台表中的交易状态
	public void updateFBILL_PLATF_INFO_PLATBILL(String bill_no,String status)throws Exception,MBException
	{
		// Builds the same statement as updateFBILL_PLATF_INFO, and both match on the bill_no
		// column.
		String sql="update FBILL_PLATF_INFO" +
		" set PAY_STATUS = "+status+
		" where bill_no = '"+bill_no+"'";

		boolean result=this.executeSql(sql,this.getConnection());
		if(!result)
			throw new MBException(5, "5000", "", this.getConnection());
	}
	
	//根据订单号 更新  平台表中的状态 为 退款中  退款流水
	public void updateREFUND_BILL_NO(String Ybill_no,String bill_no,String tran_date,String tran_time)
		throws Exception,MBException
	{
		// Marks the original order Ybill_no as PAY_STATUS 8 and records the refund bill number
		// with its date and time.
		String sql="update FBILL_PLATF_INFO set REFUND_BILL_NO = '"+bill_no+"', "
			   +"PAY_STATUS = 8 ,"+"REFUND_DATE = '"+tran_date+"', "
			   +"REFUND_TIME = '"+tran_time+"' "
			   +" where bill_no = '"+Ybill_no+"'";
		boolean result=this.executeSql(sql,this.getConnection());
		if(!result)
			throw new MBException(5, "5000", "", this.getConnection());
	}
	
	
	//根据账单流水号 更新  交易流水表中的交易状态
	public void updateTranStatus(String bill_no,String status)throws Exception,MBException{
		String sql="update ftrans_info" +
		" set status = "+status+
		" where bill_no = '"+bill_no+"'";
		boolean result=this.executeSql(sql,this.getConnection());
		if(!result)
			throw new MBException(5, "5000", "", this.getConnection());
	}

	//根据账单流水号 更新  交易流水表中的交易备注
	public void updateTranNote(String bill_no,String msg)throws Exception,MBException{
		
		// The note is converted with SystemUtilEncoding.toISO before storing, as other stored
		// texts in this class are.
		String sql="update ftrans_info" +
		" set TRAN_NOTE = '"+SystemUtilEncoding.toISO(msg)+"'"+
		" where bill_no = '"+bill_no+"'";
		boolean result=this.executeSql(sql,this.getConnection());
		if(!result)
			throw new MBException(5, "5000", "", this.getConnection());
	}
	//如果对账冲正后的操作
	public void updateTranStatus(String bill_no,String status,String chk_status)
		throws Exception,MBException{
		// The settlement success paths call this with "1","1" to mark a bill both completed and
		// reconciled at once.
		String sql="update ftrans_info" +
		" set status = "+status+",chk_status = "+chk_status+
		" where bill_no = '"+bill_no+"'";
		boolean result=this.executeSql(sql,this.getConnection());
		if(!result)
			throw new MBException(5, "5000", "", this.getConnection());
	}
	
	//更新用户累计消费表
	public void updateUserTranSum(String user_id,String tran_type,double tran_amt,int tran_flag)
               throws Exception,MBException
    {
		// Keeps one running total per user, tran_code, day and tran_flag. Example: a first 100.0
		// today inserts a row with 100.0, and a later 50.0 the same day updates it to 150.0.
		boolean result=false;
		String pk1="";
		String sql="select * from ftran_sum where user_id = '" +
		user_id+"' and tran_code = '"+tran_type+
		"' and tran_date = '"+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd")+"' and tran_flag = "+tran_flag+" ";
		CustomRow cr=executeQueryByPK(sql, this.getConnection());
		if(cr!=null){
			sql="UPDATE ftran_sum SET amount = amount +"+tran_amt+" WHERE " +
			" user_id = '"+user_id+"' and tran_code = '"+tran_type+
			"'and  tran_date = '"+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd")+"' and tran_flag = "+tran_flag+" ";
			result= executeSql(sql, getConnection());	
			if(!result)
				throw new MBException(5, "5000", "", this.getConnection());
			
		}else{
			pk1=UuidGenerator.generate();
			sql="INSERT INTO ftran_sum VALUES ("+"'"+pk1+"','"+user_id+"','"+tran_type+"','"+CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd")+"',"+tran_amt+","+tran_flag+")";
			result= executeSql(sql, getConnection());
			if(!result)
				throw new MBException(5, "5000", "", this.getConnection());
		}
	}
	
	//根据平台流水号 获取平台上记录的信息
	public CustomRow getFBILL_PLATF_INFO(String BILL_NO)throws Exception{
		//提交查询
		String sql="SELECT * FROM FBILL_PLATF_INFO WHERE BILL_NO = '"+BILL_NO+"'";
		// An absent bill raises type 100, code 5000 with a text detail.
		CustomRow cr = executeQueryByPK(sql,this.getConnection());
		if(cr==null)
			throw new MBException(100, "5000", "数据库无此流水",this.getConnection());
		return cr;
	}
	//根据流水号 获取交易流水表中的信息
	public CustomRow getFtransInfo(String bill_no)throws Exception,MBException{
    	// Lookup by bill_no in ftrans_info with no status filter, and an absent row raises type 5,
    	// code 5000.
    	String sql ="select * from ftrans_info where  bill_no = '"+bill_no+"'";
	    //提交查询
	    CustomRow cr = executeQueryByPK(sql, this.getConnection());
	    if(cr == null)	
			throw new MBException(5, "5000", "", this.getConnection());
		return cr;
	}
	//获取手机银行的绑定信息
	public CustomRow getUserAccountByBillNo(String ACCOUNT)throws Exception,MBException{
		// Only the active binding (STATUS 1) for the given account number is returned, and none
		// raises 1007.
		String sql ="select * from facct_reg where "+" ACCOUNT = '"+ACCOUNT+"' and STATUS= 1";
		CustomRow cr = executeQueryByPK(sql, this.getConnection());
		if(cr == null)
	    	throw new MBException(1, "1007", "", this.getConnection());
	    return cr;
	}
	
	//根据前置返回RespCode 更新交易流水表、平台表、销账表状态 退账
	/**
	 * bill_no:交易流水号
	 * bank_down: 前置返回包
	 * iToBank：前置返回状态
	 */
	public void updateTransStatusBillCZ(String bill_no,BankDownMsg bank_down,int iToBank,String Ybill_no) 
		throws Exception,MBException,SQLException{
		//前置成功
		if(iToBank==0){
			//交易失败
			if(!bank_down.getString("RespCode").equals("0")){
				//更新交易流水状态status=8;交易失败
				updateTranStatus(bill_no,"8");//交易失败
				//更新交易平台账单状态为退款失败
				updateFBILL_PLATF_INFO(Ybill_no,"7");
				// A rejected refund stores status 8 on the refund row and 7 on the original order
				// Ybill_no, and commits before throwing.
				commit();
				throw new MBException(4,"4000",bank_down.getString("RespMsg", "响应信息")
						+"(退款失败)"+"账单流水号:"+Ybill_no
						,this.getConnection());
			}else{
				//更新交易流水
				updateTranStatus(bill_no,"1","1");//交易成功，对账成功
				//更新交易平台账单状态PAY_STATUS=9订单状态为已商户退款
				updateFBILL_PLATF_INFO(Ybill_no,"9");
				//提交事务
				commit();
				commit();
				// On success the refund row ends with status 1 and chk_status 1 and the original
				// order with PAY_STATUS 9.
				return;
			}
			//前置失败
		}else if(iToBank==1){
			//更新交易流水状态status=8;交易失败
			updateTranStatus(bill_no,"8");//交易失败
			//更新交易平台账单状态PAY_STATUS=7订单状态为退款失败
			updateFBILL_PLATF_INFO(Ybill_no,"7");
			//提交事务
			commit();
			// A failed link is stored the same way as a rejection but raised as type 3, code 3002.
			throw new MBException(3, "3002", "账单流水号:"+Ybill_no+",退款失败", this.getConnection());

			//前置超时
		}else if(iToBank==2||iToBank==3){
			// Reconciliation uses the refund's own bill_no, while error messages name the original
			// order Ybill_no.
			updateTranStatus(bill_no,"9");
			//提交事务
			commit();
			//进入对账
			int a=autoOneAccount(bill_no);	
			// The result is mapped as on the charge path: 0 raises 4000, 1 returns, and anything
			// else raises 3000.
			if(a==0){
				//对账失败
				throw new MBException(4,"4000","银行已对账,扣款失败",this.getConnection());
			}else if(a==1){
				return;
			}else{
				//抛异常=3对账异常更新账单状态为确保状态
				//=2，前置返回超时
				throw new MBException(2, "3000", "账单流水号:"+Ybill_no+"退款超时", this.getConnection());
			}	
			//异常
		}else{
			// Unlike the charge path, this fallthrough raises code 9000.
			updateTranStatus(bill_no,"9");
			//提交事务
			commit();
			throw new MBException(2, "9000", "账单流水号:"+Ybill_no, this.getConnection());
		}		
	}

	
	//当收到商户系统的交易通知时  验证订单状态 
	public void checkBillStates(String PAY_STATUS,String Ybill_no)throws Exception,MBException{
		// Only PAY_STATUS "4" or "7" is accepted, and anything else raises 1704.
		if(!(PAY_STATUS.equals("4")||PAY_STATUS.equals("7")))
			throw new MBException(4, "1704", "", this.getConnection());
	}
	public void checkBillStatesBy1(String PAY_STATUS,String Ybill_no)throws Exception,MBException{
		// PAY_STATUS "1" sets the order to 3 and returns. Any other value sets it to 5, commits,
		// and raises type 11, code 1703.
		if(PAY_STATUS.equals("1")){updateFBILL_PLATF_INFO(Ybill_no,"3");
		commit();}else{updateFBILL_PLATF_INFO(Ybill_no,"5");
		commit();throw new MBException(11, "1703", "", this.getConnection());}
	}
	
	//根据订单号 获取平台上记录的信息
	public CustomRow getFBILL_PLATF_INFO_PLATBILL(String platfbill_no)throws Exception{
		//提交查询
		String sql="SELECT * FROM FBILL_PLATF_INFO WHERE PLATFBILL_NO = '"+platfbill_no+"'";
		// Looks up by PLATFBILL_NO rather than BILL_NO, and an absent row raises 5000.
		CustomRow cr = executeQueryByPK(sql,this.getConnection());
		if(cr==null)
			throw new MBException(5, "5000", "", this.getConnection());
		return cr;
	}
	//根据订单号 获取平台上记录的信息  直销专用
	public CustomRow getFBILL_PLATF_INFO_PLATBILL(String platfbill_no,UpMsg up)throws Exception{
		//提交查询
		String sql="SELECT * FROM FBILL_PLATF_INFO WHERE PLATFBILL_NO = '"+platfbill_no+"'";
		LogUtil.log("sql================="+sql);  
		CustomRow cr = executeQueryByPK(sql,this.getConnection());
		// Before throwing 1705, bill_no on the given UpMsg is set to an empty string, so the
		// caller's message carries that empty value.
		if(cr==null){
			String bill_no = "";
			up.setValue("bill_no", bill_no);
			throw new MBException(5, "1705", "扣款失败", this.getConnection());
		}
		return cr;
	}
	
	//判断两个字符串值是否相等
	public boolean judgeOfString(String formerField, String latterField) throws Exception{
		// Equivalent to formerField.equals(latterField), and a null formerField throws.
		boolean result = true;
		
		if(!formerField.equals(latterField))
			result = false;
		
		return result;
	}
	//从PAYEE中分离出对公账号
	public String separatePublicAcctNo(String pAYEE) throws Exception{
		// Drops the first five characters and keeps everything up to the first '<'. Example:
		// "ABCDE12345<Name>" gives "12345". Without a '<', indexOf returns -1 and substring
		// throws.
		int endIndex = pAYEE.indexOf("<");
		return pAYEE.substring(5, endIndex);
	}
	//从PAYEE中分离出对公账户名
	public String separatePublicAcctNoName(String pAYEE) throws Exception{
		// Returns the text between the first '<' and the first '>', so "X<Name>" gives "Name".
		int startIndex = pAYEE.indexOf("<");
		int endIndex = pAYEE.indexOf(">");
		return pAYEE.substring(startIndex + 1, endIndex);
	}
	
	//TEST
	public static void main(String[] args) throws MBException, Exception{
		Connection conn = null;
		ywqtPubFunc pub = new ywqtPubFunc(conn);
		// '<' sits at index 21, so the result is characters 5 to 20: "0000000000000001".
		String a = pub.separatePublicAcctNo("100000000000000000001<示例商户>");
		System.err.println(a);
	}
	
	//检查校验文件下推账单表中是否已存在该记录
	public CustomRow checkFBILL_PUSH_DOWN(String bILLNO)throws Exception{
		// A matching row raises 5000, so the method only ever returns null.
		String sql="SELECT * FROM FBILL_PUSH_DOWN WHERE BILL_NO = '"+bILLNO+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		if(cr != null)
			throw new MBException(1, "5000", "该支付账单已经存在", this.getConnection());
		return cr;
	}
	//下推账单信息入库
	public void insertFBILL_PUSH_DOWN(HashMap hmFBILLPUSHDOWN)throws MBException,Exception
	{
	   // Every key is required and PK1 is generated here. TRAN_AMT and REFUND_AMT are parsed as
	   // double and REFUND_TYPE and STATUS as int, so a bad number fails before any SQL runs. The
	   // descriptive texts go through toISO.
	   String sql="INSERT INTO FBILL_PUSH_DOWN (PK1,BILL_NO,PAY_NO,CREATOR,PAYERMBNUM,USER_ID,USER_NAME,PAYEE,PublicAcct," +
	   		"PublicAcctName,CLIENTACCT,CLIENTACCTNAME,CURRENCY_TYPE,TRAN_AMT,BILL_NOTE," +
	   		"BILL_PAY_DATE,BILL_PAY_VALID_DATE,TRAN_DATE,TRAN_TIME,REFUND_TYPE,REFUND_AMT,REFUND_NOTE,STATUS,REG_JGM) " +
	   		" VALUES('"+UuidGenerator.generate()+"','"+hmFBILLPUSHDOWN.get("BILL_NO").toString()+"','"+hmFBILLPUSHDOWN.get("PAY_NO").toString()+
	   		"','"+SystemUtilEncoding.toISO(hmFBILLPUSHDOWN.get("CREATOR").toString())+"','"+hmFBILLPUSHDOWN.get("PAYERMBNUM").toString()+"','"+hmFBILLPUSHDOWN.get("USER_ID").toString()+
	   		"','"+hmFBILLPUSHDOWN.get("USER_NAME").toString()+"','"+SystemUtilEncoding.toISO(hmFBILLPUSHDOWN.get("PAYEE").toString())+"','"+hmFBILLPUSHDOWN.get("PublicAcct").toString()+
	   		"','"+SystemUtilEncoding.toISO(hmFBILLPUSHDOWN.get("PublicAcctName").toString())+"','"+hmFBILLPUSHDOWN.get("CLIENTACCT").toString()+
	   		"','"+SystemUtilEncoding.toISO(hmFBILLPUSHDOWN.get("CLIENTACCTNAME").toString())+"','"+SystemUtilEncoding.toISO(hmFBILLPUSHDOWN.get("CURRENCY_TYPE").toString())+
	   		"',"+Double.parseDouble(hmFBILLPUSHDOWN.get("TRAN_AMT").toString())+",'"+SystemUtilEncoding.toISO(hmFBILLPUSHDOWN.get("BILL_NOTE").toString())+
	   		"','"+hmFBILLPUSHDOWN.get("BILL_PAY_DATE").toString()+"','"+hmFBILLPUSHDOWN.get("BILL_PAY_VALID_DATE").toString()+
	   		"','"+hmFBILLPUSHDOWN.get("TRAN_DATE").toString()+"','"+hmFBILLPUSHDOWN.get("TRAN_TIME").toString()+
	   		"',"+Integer.parseInt(hmFBILLPUSHDOWN.get("REFUND_TYPE").toString())+","+Double.parseDouble(hmFBILLPUSHDOWN.get("REFUND_AMT").toString())+
	   		",'"+SystemUtilEncoding.toISO(hmFBILLPUSHDOWN.get("REFUND_NOTE").toString())+"',"+Integer.parseInt(hmFBILLPUSHDOWN.get("STATUS").toString())+",'"+hmFBILLPUSHDOWN.get("REG_JGM").toString()+"')";
	   boolean result=this.executeSql(sql,this.getConnection());
		if(!result)
			throw new MBException(5, "5000", "", this.getConnection());
		
	}
	//更新下推账单表中的账单状态
	public void updateBillInfo(int status,String bill_no)throws MBException,Exception{
		// Overwrites the push-down bill's status with the given integer, and a false result raises
		// 5000.
		String sql="update FBILL_PUSH_DOWN" +
		" set status = "+status+
		" where bill_no = '"+bill_no+"'";
		boolean result=this.executeSql(sql,this.getConnection());
		if(!result)
			throw new MBException(5, "5000", "", this.getConnection());
	}
	
	//下推账单表查询
	public CustomRow getFbill_push_down(String bill_no, int type) throws Exception {
		String add="";
		// type 1 searches PAY_NO and type 2 REFUND_NO, so callers must pass one of these two.
		if(type==1){add="PAY_NO";}else if(type==2){add="REFUND_NO";}
		String sql ="SELECT * FROM Fbill_push_down WHERE "+add+" = '"+bill_no+"'";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if(cr==null){
			throw new MBException(1,"","无此交易流水",this.getConnection());
		}
		return cr;
	}
	
	//更新修改下展交易流水用（ftrans_info）
	public CustomRow getFtrans_info(String bill_no)throws Exception{
		int ident=0;
		// Looks in ftrans_info by Reserve2 first and falls back to Fbill_push_down by pay_no. The
		// returned row can come from either table, with different columns.
		String sql = "SELECT * FROM ftrans_info WHERE Reserve2 = '"+bill_no+"'";
		CustomRow cr = executeQueryByPK(sql,this.getConnection());
		if(cr==null){
			sql = "SELECT * FROM Fbill_push_down WHERE pay_no = '"+bill_no+"'";
			cr = executeQueryByPK(sql, this.getConnection());
			if(cr==null){throw new MBException(1,"","无此交易流水",this.getConnection());
			}
		}
		return cr;
	}
	public CustomRow getFtrans_info_971000(String bill_no,int request_type_toInt)throws Exception{
		String sql = "";
		CustomRow cr;
		// No fallback here: type 1 searches only the push-down table and any other value only
		// ftrans_info, and a miss in either raises the same "no such serial" error.
		if(request_type_toInt==1){
			sql = "SELECT * FROM Fbill_push_down WHERE pay_no = '"+bill_no+"'";
			cr = executeQueryByPK(sql, this.getConnection());
			if(cr==null){throw new MBException(1,"","无此交易流水",this.getConnection());
			}
		}else{
			sql = "SELECT * FROM ftrans_info WHERE Reserve2 = '"+bill_no+"'";
			cr = executeQueryByPK(sql, this.getConnection());
			if(cr==null){throw new MBException(1,"","无此交易流水",this.getConnection());
			}
		}
		return cr;
	}
	
	//中国电信缴费客户是否第一次开通
	public void checkYDED_user_info(String user_id) throws Exception {
		// Passes only when at least one FUSER_AUTH row for the user has a status other than 2,
		// otherwise 2036.
		String sql = "Select count(*) as c From FUSER_AUTH Where user_id = '"+user_id+"' and status != 2";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString())<=0){
			throw new MBException(1, "2036",user_id, getConnection());
		}
	}
	//资金区域客户是否第一次开通
	public void checkISCFQY_user_info(String user_id) throws Exception {
		// Rejects when an authorization with user_type 0 and status not 2 already exists, using
		// the two-argument MBException with a literal message.
		String sql = "Select count(*) as c From FUSER_AUTH Where user_id = '"+user_id+"'and user_type=0 and status != 2";
		CustomRow cr = this.executeQueryByPK(sql, this.getConnection());
		if(Integer.parseInt(cr.getColValue("c").toString())>0){
			throw new MBException(1, "该用户已开通贴膜卡手机银行，请勿重复开通!");
		}
	}
	//查询电信用户是否存在
	public CustomRow getUserInfo(String IdType, String IdNumber)throws Exception,MBException{
		// Active customers by ID card with no institution filter, unlike checkIdcard. A miss
		// raises type 345001, code 2036.
		String sql="Select * From fuser_info Where idcard_type = '"+IdType+"'and idcard_num = '"+IdNumber+"' and substr(status,1,1) = '0'";
		CustomRow cr=executeQueryByPK(sql, this.getConnection());
		if(cr!=null){
		    return cr;
		  }else{
			throw new MBException(345001, "2036",IdNumber, getConnection());
		}
	}
	//查询交易授权信息
	public CustomRow getUserAuth(String user_id)throws Exception,MBException{
		CustomRow cr;
		// Returns null when no row exists instead of throwing.
		String sql="select * from fuser_auth where user_id='"+ user_id +"'";
		cr=executeQueryByPK(sql, this.getConnection());
		return cr;
	}
	//用户是否可用检查(不检查用户组成员状态)
	public void checkstatusYD(String status)throws MBException{
		// Tests run in order: index 1 '1' gives 1002 and '2' gives 1003 (type 345002), index 2 '0'
		// gives 1012, and index 6 '1' gives 1013. A status that gets past the earlier tests needs
		// at least seven characters.
		if(status.charAt(1)=='1')
		throw new MBException(345002, "1002","",this.getConnection());
		else if(status.charAt(1)=='2')
		throw new MBException(345002, "1003","",this.getConnection());
		else if(status.charAt(2)=='0')
		throw new MBException(1, "1012","",this.getConnection());
		else if(status.charAt(6)=='1')
		throw new MBException(1, "1013","",this.getConnection());
	}
	//按客户号查询客户授权信息
	public CustomRow getUserAuthByUserId(String userId) throws Exception, MBException {
		CustomRow cr;
		// Only user_type '1' rows whose status is not '2' count, and null comes back when none
		// exist.
		String sql = "select * from fuser_auth where user_id='"+userId+"' and user_type='1' and status!='2'";
		cr = executeQueryByPK(sql, this.getConnection());
		return cr;
	}
}
