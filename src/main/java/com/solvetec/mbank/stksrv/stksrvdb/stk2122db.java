/*
 * Handles bill data for paying bills. getBillTypeInfo reads the active bill type for a bill type,
 * area and group jgm, including the payment mode. insertFbill_rec stores the bill. checkMyMobile
 * makes sure the bill's registered mobile matches the user. Two inserts write platform bill
 * records into FBILL_PLATF_INFO, one with reserve and REG_JGM columns. Strings are escaped and
 * quoted with escapeSql, numeric fields are concatenated as they are, and any failed write raises
 * an MBException.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class stk2122db extends BaseDatabase
{	
	public stk2122db(Connection conn)
	{
		super(conn);
	}
	
    /**
     * Used only to fetch the error text for code 2000 when insertFbill_rec fails.
     */
    GlobalErr ge = new GlobalErr(getConnection());
	/**
	 *根据账单类型和红种，获得红种对应的mer_id,包括红种字符串
	 * @param billType
	 * @param area_id
	 * @param jgm
	 * @return
	 * @throws Exception  
	 */
	public HashMap getBillTypeInfo(String billType,String area_id,String jgm) throws Exception,MBException{
		//拿账单类型，得到红种
		String sql = "select * from fbill_type where bill_type = '"+escapeSql(billType)+"' and area_id = '"+escapeSql(area_id)+"' and status = 1" //状态为激活的，包括发起账单和接受账单的账单类型 
	    + " and jgm = ( select groupjgm from fm_jgm where jgm= '"+escapeSql(jgm)+"')";//过滤条件
		
		// The subquery matches the fbill_type jgm against the group jgm of the given jgm, and
		// status = 1 keeps only active types.
		CustomRow cr = this.executeQueryByPK(sql,getConnection());
		// A null row or an empty row raises error 1040.
		if(cr == null || cr.size() == 0){
			throw new MBException(1,"1040","",getConnection());	
		}
		
		// The map holds the same seven columns as in stk2121db plus mode, and keeps the raw
		// values, so nulls stay null.
		HashMap hm = new HashMap<String, String>();
		hm.put("mer_id", cr.getColValue("mer_id"));//红种id
		hm.put("bill_name", cr.getColValue("bill_name"));//账单名称(红种名称)
		hm.put("area_name", cr.getColValue("area_name")); //区域(单位名称)
		hm.put("mer_name", cr.getColValue("mer_name")); //红种中文名称
		hm.put("prj_name", cr.getColValue("prj_name")); //项目名称
		hm.put("prj_id", cr.getColValue("prj_id")); //项目所属区域对应的项目ID
		hm.put("money_flag", cr.getColValue("money_flag")); //缴费标记
		hm.put("mode", cr.getColValue("mode"));//付款模式
		
		return hm;

	}
	
	
	/**
	 * insertFbill_rec
	 * 添加记录到fbill_rec表中
	 * @param hm
	 * @return void
	 */
	public void insertFbill_rec(HashMap hm) throws Exception,MBException{
	
		// area_id, bill_type, user_type, bill_amt and tran_amt are written unquoted and must be
		// numeric text. The other fields are escaped and quoted. Status comes from the key
		// "stauts". tran_amt is concatenated without toString, so a null becomes SQL NULL, while
		// any other missing key throws.
		String sql = "insert into fbill_rec(pk1,bill_no,query_no,area_id,area_name,bill_type,bill_name," +
				"bill_id,user_code,user_name,user_type,bill_date,bill_amt,beg_date,end_date,status,tran_amt) values ('"
		+escapeSql(hm.get("pk1").toString())+"','"+escapeSql(hm.get("bill_no").toString())+"','"+escapeSql(hm.get("query_no").toString()) //查询流水号
		+"',"+hm.get("area_id").toString()+",'"+escapeSql(hm.get("area_name").toString())+"',"
		+hm.get("bill_type").toString()+",'"+escapeSql(hm.get("bill_name").toString())+"','"
		+escapeSql(hm.get("bill_id").toString())+"','" + escapeSql(hm.get("user_code").toString())+"','"
		+escapeSql(hm.get("user_name").toString())+"',"+hm.get("user_type").toString()+",'"
		+escapeSql(hm.get("bill_date").toString())+"',"+hm.get("bill_amt").toString()+",'"
		+escapeSql(hm.get("beg_date").toString())+"','"+escapeSql(hm.get("end_date").toString())+"','"
		+escapeSql(hm.get("stauts").toString())+"',"
		+hm.get("tran_amt")+")";
		
		boolean result = executeSql(sql,getConnection());
		if (!result){
			// A failed insert uses the message for code 2000.
			throw  new MBException(5, ge.getErrMsgByCode("2000"));			
		}
	}

	/**
	 * 判断当前账单注册手机号是否和用户手机号相等，不相等则抛出异常
	 * @param strMobile
	 * @param billContractNO
	 * */
	public void checkMyMobile(String strMobile, String billContractNO)throws Exception,MBException 
	{
			// The comparison ignores case. A null strMobile throws NullPointerException instead of
			// MBException. A mismatch raises category-100 error 1707.
			if(!strMobile.equalsIgnoreCase(billContractNO)){
				//手机号不匹配
				throw  new MBException(100,"1707","",getConnection());
			}	
			
	
	}


	/**
	 * 向fbill_platf_info 插入记录
	 * */
	public void insertFBILL_PLATF_INFO(HashMap hm)throws Exception, MBException
	{
		// Nineteen named columns are filled. Initiator, BILL_TYPE, PAY_TYPE, CURRENCY_TYPE,
		// TRAN_AMT, CHAEGE and PAY_STATUS are unquoted and must be numeric text. rates is always
		// 0.00, and the rest are escaped strings. Every key must be present.
		String sql = "insert into FBILL_PLATF_INFO(pk1,BILL_NO,PLATFBILL_NO,PAY_BILL_NO,Initiator,BILL_TYPE,CREATOR,PAYER,RECIPIENT,PAY_TYPE,CURRENCY_TYPE,TRAN_AMT,CHAEGE,PAY_STATUS,rates,CREATE_DATE,CREATE_TIME,VALID_DATE,BILL_NOTE) values ('"+
		escapeSql(hm.get("pk1").toString())+"','"+escapeSql(hm.get("BILL_NO").toString())+"','"+escapeSql(hm.get("PLATFBILL_NO").toString())+"','"+escapeSql(hm.get("PAY_BILL_NO").toString())+"',"+hm.get("Initiator").toString()+","+
		hm.get("BILL_TYPE").toString()+",'"+escapeSql(hm.get("CREATOR").toString())+"','"+escapeSql(hm.get("PAYER").toString())+"','"+escapeSql(hm.get("RECIPIENT").toString())+"',"+hm.get("PAY_TYPE").toString()+","+hm.get("CURRENCY_TYPE").toString()+","+
		hm.get("TRAN_AMT").toString()+","+hm.get("CHAEGE").toString()+","+hm.get("PAY_STATUS").toString()+",0.00,'"+escapeSql(hm.get("CREATE_DATE").toString())+"','"+escapeSql(hm.get("CREATE_TIME").toString())+"','"+escapeSql(hm.get("VALID_DATE").toString())+
		"','"+escapeSql(hm.get("BILL_NOTE").toString())+"'"+")";
		
		// Logs the complete statement, including payer, recipient and amount.
		LogUtil.log("SQL111=="+sql);
		
		// A failed write throws code 5000.
		boolean result = executeSql(sql,getConnection());
		if (!result){
			throw  new MBException(5, "5000","",getConnection());			
		}
		
		
		
	}

	/**
	 * 向fbill_platf_info 插入记录
	 * */
	public void insertFBILL_PLATF_INFO2122(HashMap hm)throws Exception, MBException
	{
		// Builds the same row as insertFBILL_PLATF_INFO and also writes Reserve1, Reserve2,
		// Reserve3 and REG_JGM, all escaped and quoted. These four keys must be present in
		// addition to the others.
		String sql = "insert into FBILL_PLATF_INFO(pk1,BILL_NO,PLATFBILL_NO,PAY_BILL_NO,Initiator,BILL_TYPE,CREATOR,PAYER,RECIPIENT,PAY_TYPE,CURRENCY_TYPE,TRAN_AMT,CHAEGE,PAY_STATUS,rates,CREATE_DATE,CREATE_TIME,VALID_DATE,Reserve1,Reserve2,Reserve3,REG_JGM,BILL_NOTE) values ('"+
		escapeSql(hm.get("pk1").toString())+"','"+escapeSql(hm.get("BILL_NO").toString())+"','"+escapeSql(hm.get("PLATFBILL_NO").toString())+"','"+escapeSql(hm.get("PAY_BILL_NO").toString())+"',"+hm.get("Initiator").toString()+","+
		hm.get("BILL_TYPE").toString()+",'"+escapeSql(hm.get("CREATOR").toString())+"','"+escapeSql(hm.get("PAYER").toString())+"','"+escapeSql(hm.get("RECIPIENT").toString())+"',"+hm.get("PAY_TYPE").toString()+","+hm.get("CURRENCY_TYPE").toString()+","+
		hm.get("TRAN_AMT").toString()+","+hm.get("CHAEGE").toString()+","+hm.get("PAY_STATUS").toString()+",0.00,'"+escapeSql(hm.get("CREATE_DATE").toString())+"','"+escapeSql(hm.get("CREATE_TIME").toString())+"','"+escapeSql(hm.get("VALID_DATE").toString())+
		"','"+escapeSql(hm.get("Reserve1").toString())+"','"+escapeSql(hm.get("Reserve2").toString())+"','"+escapeSql(hm.get("Reserve3").toString())+"','"+escapeSql(hm.get("REG_JGM").toString())+"','"+escapeSql(hm.get("BILL_NOTE").toString())+"'"+")";
		
		// Logs the complete statement under the same prefix as the other insert, so the log does
		// not show which method wrote it.
		LogUtil.log("SQL111=="+sql);
		
		// A failed write throws code 5000.
		boolean result = executeSql(sql,getConnection());
		if (!result){
			throw  new MBException(5, "5000","",getConnection());			
		}
		
		
		
	}
	
}
