/*
 * Reads the current state of a user for a terminal request: the active fuser_info row for a mobile
 * number, and the functions that user can use. Function availability comes from two sources that
 * are kept apart. The first is the codes opened for the user in ffunc_ctl. The second is the codes
 * offered in FFUNC_DEPT_DETAIL for the groupjgm that fm_jgm gives for a jgm, minus any the user
 * already has active. getFuncTypeCnt adds up both sources, and the two getFuncTypeInfo overloads
 * return the matching row lists. getFfuncCodeCnname turns a tran_code into its display name.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.database.custom.CustomRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Function 终端取用户最新状态信息
 */
public class ywqt990501db  extends BaseDatabase
{
	/**
	 * 构造函数
	 * @param conn
	 */
	public ywqt990501db(Connection conn)
	{
		super(conn);
	}
	int errNum= Integer.parseInt(ywqtCommand.RespCode_fail);
	
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
	 * becomes O''Neil; a null argument turns into the text null through String.valueOf.
	 */
	private static String sqlText(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	

	/**
	 * 取出该用户信息
	 * @param mb_num 手机号/用户名
	 */
	public HashMap getUserInfo(String mb_num) throws Exception
	{
		// Only rows whose status starts with the character 0 are found; when executeQueryByPK
		// returns null the lookup fails with MBException code 2050 carrying the number.
		String sql = "select * from fuser_info where mb_num = '"+sqlText(mb_num)+"' and substr(status,1,1) = '0'";
		CustomRow cr = (CustomRow) executeQueryByPK(sql,getConnection());
		if(cr== null)
		{
			throw new MBException(1,"2050",mb_num,getConnection());
		}
		 HashMap hm = new HashMap();
		 // Column names are remapped for callers: idcard_type is exposed as id_type and idcard_num
		 // as id_number.
		 hm.put("user_id",cr.getColValue("user_id"));
		 hm.put("user_name",cr.getColValue("user_name"));
		 hm.put("id_type",cr.getColValue("idcard_type"));
		 hm.put("id_number",cr.getColValue("idcard_num"));
		 hm.put("status",cr.getColValue("status"));
		 hm.put("reg_jgm",cr.getColValue("reg_jgm"));
		 return hm;
	}
	
	/**
	 * 获取用户开通功能数量
	 * @param jgm
	 * @param userId
	 */
	public int getFuncTypeCnt(String jgm,int iType,String userId)throws Exception
	{
		
		// Counts the user's active (status 1) function rows, leaving out tran_code 9999.
		String sqlUser="select count(*) as c from ffunc_ctl where user_id='"+sqlText(userId)+"' and status=1 and "+
					   "tran_code not in ('"+"9999"+"')";
	 	CustomRow cr=(CustomRow)executeQueryByPK(sqlUser,getConnection());
	 	int count=0;
	 	if(cr != null)
	 		count=Integer.parseInt(cr.getColValue("c").toString());
	 	
		// Adds the group's offered codes of type 0 or of iType, excluding every code the user has
		// active, so no code is counted twice; e.g. a user with A and B active and a group
		// offering A, C and D gives 2 + 2 = 4.
		String sqlJgm="Select count(*) as c From FFUNC_DEPT_DETAIL WHERE status = 1   and jgm = ( select groupjgm from fm_jgm where jgm= '"+sqlText(jgm)+"') and "+
					  "(type=0 or type="+iType+") and "+
					  "tran_code not in (select tran_code from ffunc_ctl where user_id='"+sqlText(userId)+"' and status=1)";
		
		cr=(CustomRow)executeQueryByPK(sqlJgm,getConnection());
		if(cr != null)
			count+=Integer.parseInt(cr.getColValue("c").toString());
		return count;
	}

	/**
	 * 获取功能,对应机构和用户开通的
	 * @param jgm
	 * @param iType
	 * @return
	 * @throws Exception
	 */
	public List getFuncTypeInfo(String jgm,int iType,String userId)throws Exception
	{
		// Returns the rows that the second query of getFuncTypeCnt counts; a null from
		// executeQueryByList is passed through unchanged.
		String sqlJgm="Select * From FFUNC_DEPT_DETAIL WHERE status = 1   and jgm = ( select groupjgm from fm_jgm where jgm= '"+sqlText(jgm)+"') and "+
					  "(type=0 or type="+iType+") and "+
					  "tran_code not in (select tran_code from ffunc_ctl where user_id='"+sqlText(userId)+"' and status=1)";
		List list = executeQueryByList(sqlJgm,getConnection());
		if(list == null)
		{
			return null;
		}
		else
		{
			return list;
		}		
	}
	
	/**
	 * 获取用户功能
	 * @param userId
	 * @return
	 */
	public List getFuncTypeInfo(String userId)throws Exception
	{
		// Returns the rows that the first query of getFuncTypeCnt counts, again passing a null
		// list through.
		String sqlUser="select * from ffunc_ctl where user_id='"+sqlText(userId)+"' and status= 1 and "+
		   				"tran_code not in ('"+"9999"+"')";
	 	List list = executeQueryByList(sqlUser,getConnection());
 		if(list == null)
		{
			return null;
		}
		else
		{
			return list;
		}
	}
	
	/**
	 * 通过代码取出名字
	 * @param tranCode
	 * @return
	 * @throws SQLException
	 * @throws MBException
	 */
	public String getFfuncCodeCnname(String tranCode) throws SQLException,MBException{
		String cnName = "";
		
		String sqlFuncType = "select * from ffunc_type where tran_code = '"+sqlText(tranCode)+"'";
		CustomRow crFuncType = (CustomRow) executeQueryByPK(sqlFuncType,getConnection());
		// A tran_code with no ffunc_type row raises MBException code 2013; otherwise the cnname
		// column is converted through SystemUtilEncoding.getGBK before it is returned.
		if(crFuncType == null)
			throw new MBException(1,"2013","",getConnection());	
		cnName = crFuncType.getColValue("cnname").toString();
		
		return SystemUtilEncoding.getGBK(cnName);
		
	}
	public static void main(String[] args) throws Exception {
		 ywqt990501db db = new ywqt990501db(DBConnection.getConnection());
		 db.getFuncTypeCnt("32042199", 1, "2009090200000001");
	}
}
