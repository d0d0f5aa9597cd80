/*
 * Defines numeric error-category codes used when raising MBException. It also looks up a readable
 * message for an error code in FTRANS_ERROR, on the connection given to the constructor.
 */
package com.solvetec.mbank.pubfunc;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
*
* <p>Title: 错误处理类</p>
* <p>Description: 进行系统驱动,错误处理的公用类</p>
*/


/*
 * 错误处理类,接口调用本类返回信息处理
 */
public class GlobalErr extends BaseDatabase {
	//统一标识错误类型
	public static final int QZERR = 1; /*用户的输入错误.如金额为负数 */
	public static final int CAOSHI = 2; /*系统繁忙*/
	public static final int COMMERR = 3; /*通讯错误*/
	public static final int BANKERR = 4; /*银行错误*/
	public static final int DBERR = 5; /*数据表sql类错误*/
	public static final int UNKNOWNERR = 9;
	/**
	 * Several constants share numbers: UNKNOWNERR and BILLCHAOSHI1 are 9, CAOSHI and BILLCHAOSHI2
	 * are 2, and QZERR, BILLERRO and BILLAGAIN are 1. The value alone therefore does not tell
	 * which meaning applies.
	 */
	public static final int BILLCHAOSHI1 = 9; /* 表示"缴款单样本请求超时"*/
	public static final int BILLCHAOSHI2 = 2; /* 表示"缴款单请求超时"*/
	public static final int BILLERRO = 1; /*表示"没有缴款单"*/
	public static final int BILLERRO11 = 11; /*表示"未执行标志"*/
	public static final int BILLAGAIN = 1; /*表示"票据已经通过对方确认"*/
	public static final int NULLBILLERRO = 100; /*表示"缴款单*/
	public static final int mbnumagain = 6; /*表示"已经开办服务，再次点击要求开办的服务"*/
	public static final int SEARCH_NULL = 12; /*查找接入号码没有找到记录*/
	public static final int USERINFONOTEXISTED = 345001;					//用户信息不存在
	public static final int USERREPORTED = 345002;								//该用户状态异止
	public static final int MOBILEATYPISM = 345003;
	//当系统繁忙时,统一抛出改码
	public static final int SYSTEMBUSY = 9999;
	/**
	*
	*@description 构造方法
	*/
	public GlobalErr(Connection conn){
		super(conn);
	}
	/*
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
	/**
	*
	*@description 根据代码取错误信息
	*/
	public String getErrMsgByCode(String errorCode){
		String sSql = "select * from FTRANS_ERROR where errcode = '"+escapeSql(errorCode)+"'";
		String sErrorMsg ="";
		// On success the result is "错误码[code]," followed by the trimmed, GBK-converted memo. Any
		// exception during the lookup is logged under "err" and the method returns the empty
		// string.
		try {
			CustomRow cr = executeQueryByPK(sSql,getConnection());
			if (cr == null){
			LogUtil.log("错误码["+errorCode+"]不存在!","err");
			}
		sErrorMsg ="错误码["+errorCode+"]," + SystemUtilEncoding.getGBK(cr.getColValue("memo").toString().trim());
		}catch (	Exception e) {
			LogUtil.log( e, e.getMessage(),
								"err");
		}
		return sErrorMsg;
	}
	public static void main(String[] args) throws SQLException,MBException {
		
	}
}
