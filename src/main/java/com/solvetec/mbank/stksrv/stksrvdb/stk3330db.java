/*
 * Reads and updates bill, account and user rows for card transfers and merchant payments, through
 * BaseDatabase helpers on the connection given to the constructor. getBillInfo and getBillInfo1
 * each read a single table and tag their result with index "0" (ftrans_info) or "1"
 * (FBILL_PLATF_INFO), returning an empty map when no row is found. getBillInfo3330 tries
 * ftrans_info and then fbill_push_down, and throws code 1063 when neither has the bill. The update
 * methods change status on ftrans_info or fbill_push_down. Some values go into the SQL through
 * escapeSql and others are concatenated unchanged.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * <p>Title: stk3330db</p>
 * <p>Description:
 * 我的农行卡－用户转账，商户支付  状态更改
 * </p>
 *
 */

public class stk3330db extends BaseDatabase {
	/** 错误代码. */
	int errNum = 99;

	/**
	 * Every method later reaches this connection through getConnection(), so it has to stay open
	 * while the object is in use.
	 */
	public stk3330db(Connection conn) {
		super(conn);
	}

    /**
     * 根据批次号，取得交易信息值
     * @param bill_no 批次号
     * @return HashMap
                    tran_amt: //交易金额
                    status:   //帐务状态
                    user_id:  //发行号
                    mb_num:   //手机号
                    acct_name://出款人姓名
                    account： //出款人卡号
     * @throws Exception
     * @throws MBException
     */
    public HashMap getBillInfo(String bill_no)throws Exception,MBException{
           String prop = "";
           prop = "select * from ftrans_info where bill_no = '" + bill_no + "'";
           CustomRow cr = this.executeQueryByPK(prop, this.getConnection()) ;
           HashMap hm = new HashMap();
           // A missing row leaves the map empty with no index key, which is how callers can tell
           // that nothing was found.
           if (cr != null) {
            hm.put("tran_amt",cr.getColValue("tran_amt"));
            hm.put("status", cr.getColValue("status"));
            hm.put("user_id", cr.getColValue("user_id"));
            hm.put("mb_num", cr.getColValue("mb_num"));
            hm.put("acct_name", cr.getColValue("acct_name"));
            hm.put("account", cr.getColValue("account"));
            // The index is the string "0", not a number, which marks the data as coming from
            // ftrans_info.
            hm.put("index", "0");
           }
            return hm;
	}
    /**
     * 根据批次号，从FBILL_PLATF_INFO取得金额和支付状态
     * @param bill_no 批次号
     * @return HashMap 未找到时为空
     */
    public HashMap getBillInfo1(String bill_no)throws Exception,MBException{
        String prop = "";
        prop = "select * from FBILL_PLATF_INFO where bill_no = '" + bill_no + "'";
        CustomRow cr = this.executeQueryByPK(prop, this.getConnection()) ;
        HashMap hm = new HashMap();
        if (cr != null) {
         hm.put("tran_amt",cr.getColValue("tran_amt"));
         // pay_status is stored under the key status, so callers read the same key whichever table
         // answered.
         hm.put("status", cr.getColValue("pay_status"));

         // The string "1" marks the amount and status as coming from FBILL_PLATF_INFO.
         hm.put("index", "1");
        }
         return hm;
	}

    /**
	 * 取用户帐户信息
	 *
	 * @param acct_idx
	 *            :dac索引
	 * @param user_id
	 *            :发行号
	 * @return HashMap
	 *         account: 卡号，acct_name:开户姓名,dac:验证码
	 * @throws Exception
	 */
	public HashMap getUserAcct(String acct_idx, String user_id)
			throws Exception {
		String prop = "";
		prop = "select * from facct_reg where user_id = '" + user_id
				+ "' and acct_idx = " + Long.parseLong(acct_idx.trim()) + "  and status = 1";
		CustomRow cr = this.executeQueryByPK(prop, this.getConnection());
		HashMap hm = new HashMap();
		if (cr == null) {
			return hm;
		}
		hm.put("account", cr.getColValue("account"));
		hm.put("acct_name", cr.getColValue("acct_name"));
		hm.put("dac", cr.getColValue("dac"));
		return hm;
	}

	/**
	 * 新增当前用户新的批次号流水
	 *
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isnertUserTranInfo(HashMap hm) throws Exception {
		String prop = "";
		// Each key in the column list must exist in hm, or the toString() call on its value fails;
		// tran_amt, acct_idx, status and chk_status are written unquoted and must be numeric text.
		prop = "insert into ftrans_info(pk1,bill_no,tran_date,tran_time,user_id,mb_num,tran_code,tran_amt,acct_idx,account,acct_name,status,cor_billno,cor_userid,cor_info,cor_name,tran_note,chk_status) values ('"
				+ hm.get("pk1").toString()
				+ "','"
				+ hm.get("bill_no").toString()
				+ "','"
				+ hm.get("tran_date").toString()
				+ "','"
				+ hm.get("tran_time").toString()
				+ "','"
				+ hm.get("user_id").toString()
				+ "','"
				+ hm.get("mb_num").toString()
				+ "','"
				+ hm.get("tran_code").toString()
				+ "',"
				+ hm.get("tran_amt").toString()
				+ ","
				+ hm.get("acct_idx").toString()
				+ ",'"
				+ hm.get("account").toString()
				+ "','"
				+ escapeSql(hm.get("acct_name").toString())
				+ "',"
				+ hm.get("status").toString()
				+ ",'"
				+ hm.get("cor_billno").toString()
				+ "','"
				+ hm.get("cor_userid").toString()
				+ "','"
				+ escapeSql(hm.get("cor_info").toString())
				+ "','"
				+ escapeSql(hm.get("cor_name").toString())
				+ "','"
				+ escapeSql(hm.get("tran_note").toString())
				+ "',"
				+ hm.get("chk_status").toString() + ")";
		// The insert's boolean result is returned to the caller, and nothing is thrown when it is
		// false.
		return this.executeSql(prop, this.getConnection());
	}

	/**
	 * 根据批次更改交易状态
	 *
	 * @param bill_no
	 *            :批次号
	 * @param status
	 *            :状态
	 * @return boolean
	 */
    public boolean updateCurrTranType(String bill_no,String status )throws Exception {
        String prop ="";
        // status is placed into the SQL unquoted and unparsed, so it must already be numeric text.
        prop = "update ftrans_info set status = "+status+" where bill_no = '"+ bill_no+"'";
        // The caller gets the boolean result, whereas updateBillInfo throws on failure.
        return this.executeSql(prop,this.getConnection());
	}
	/**
	 * 根据批次更改状态、对应批次号和日期
	 *
	 * @param status
	 *            :状态
	 * @param cor_billno
	 *            :对应批次号
	 * @param bill_no
	 *            :批次号
	 */
	public void updateBillInfo(String status, String cor_billno, String bill_no) throws Exception,MBException {
		String prop = "";
		// status is parsed as a long, and cor_date is set to today's date in yyyy-MM-dd form taken
		// from the current time.
		prop = "update ftrans_info set status = " + Long.parseLong(status.trim()) + " ,cor_billno = '"
				+ escapeSql(cor_billno) + "',cor_date = '"
				+ CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),
								"yyyy-MM-dd") + "' where bill_no = '"
				+ escapeSql(bill_no) + "'";
		boolean result = this.executeSql(prop, this.getConnection());
		// A false result is reported as MBException code 5000.
		if(!result)
		{
			throw new MBException(5, "5000","",this.getConnection());
		}
	}

    /**
	 * 根据批次更改外部账单状态
	 *
	 * @param status
	 *            :状态
	 * @param bill_no
	 *            :批次号
	 */
	public void updateBillInfo1(String status, String bill_no) throws Exception,MBException {
		String prop = "";
		// This updates the external table fbill_push_down, not ftrans_info, with status inserted
		// unquoted.
		prop = "update fbill_push_down set status = " + status + "  where bill_no = '"
				+ bill_no + "'";
		boolean result = this.executeSql(prop, this.getConnection());
		// A failed update throws MBException code 5000, the same code updateBillInfo uses.
		if(!result)
		{
			throw new MBException(5, "5000","",this.getConnection());
		}
	}
    /**
     * 取用户类型
     * @param user_id
     * @return String
     * @throws Exception
     */
    public String getUserMBType(String user_id)throws Exception{
           String prop = "";
           prop = "select * from fuser_info where user_id = '" + user_id + "'";
           CustomRow cr = this.executeQueryByPK(prop, this.getConnection()) ;
           // The mb_type column of the fuser_info row is returned as a string.
           return cr.getColValue("mb_type").toString();
	}


    /**
     * 根据批次号，取得3330交易信息值
     * @param bill_no 批次号
     * @return HashMap
                    tran_amt: //交易金额
                    status:   //帐务状态
                    user_id:  //发行号
                    mb_num:   //手机号
                    acct_name://出款人姓名
                    account： //出款人卡号
                    Identifier :0-内批,1-外批 
     * @throws Exception
     * @throws MBException
     */
    public HashMap getBillInfo3330(String bill_no)throws Exception,MBException{
           String prop = "";
           prop = "select * from ftrans_info where bill_no = '" + escapeSql(bill_no) + "'";
           CustomRow cr = this.executeQueryByPK(prop, this.getConnection()) ;
           // Identifier starts at 0 for a row found in ftrans_info and is switched to 1 before the
           // fbill_push_down lookup.
           int Identifier = 0;
           HashMap hm = new HashMap();
          //内部批次号 
          if (cr != null) {
            hm.put("tran_amt",cr.getColValue("tran_amt"));
            hm.put("status", cr.getColValue("status"));
            hm.put("user_id", cr.getColValue("user_id"));
            hm.put("mb_num", cr.getColValue("mb_num"));
            hm.put("acct_name", cr.getColValue("acct_name"));
            hm.put("account", cr.getColValue("account"));
            // In the internal branch payer_id comes from cor_userid; in the external branch
            // user_id is used instead.
            hm.put("payer_id", cr.getColValue("cor_userid"));
            hm.put("Identifier", Identifier);
          }else {
            //外部批次号
              Identifier = 1;//外批
              prop = "select * from fbill_push_down where bill_no = '" + escapeSql(bill_no) + "'";
              cr = this.executeQueryByPK(prop, this.getConnection());
              // With no row in either table, the lookup ends with MBException code 1063.
              if (cr == null) {
            	  throw new MBException(1, "1063","",this.getConnection());
              }
              hm.put("tran_amt",cr.getColValue("tran_amt"));
              hm.put("status", cr.getColValue("status"));
              hm.put("user_id", cr.getColValue("user_id"));
              hm.put("payer_id", cr.getColValue("user_id"));
              // External results carry PAYERMBNUM, PublicAcctName, PublicAcct, bill_no and pay_no
              // instead of mb_num, acct_name and account, so callers must check Identifier before
              // reading these keys.
              hm.put("PAYERMBNUM", cr.getColValue("PAYERMBNUM"));
              hm.put("PublicAcctName", cr.getColValue("PublicAcctName"));
              hm.put("PublicAcct", cr.getColValue("PublicAcct"));
              hm.put("bill_no",cr.getColValue("bill_no"));
              hm.put("pay_no",cr.getColValue("pay_no"));
              hm.put("Identifier",Identifier);
              }
          
            return hm;
	}
    public static void main(String[] args) {
    	
    }
}
