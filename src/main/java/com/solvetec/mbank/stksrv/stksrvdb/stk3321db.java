/*
 * Finds pending transfers where a user is the counterpart and turns them into RecordItem field
 * lists. getUserBillInfo and getUserTransInfoRows select status-0 ftrans_info rows matching
 * cor_userid and cor_info from a given date on, newest bill number first, with the second capped
 * at a row count. getUserPushDownRows selects status-1 fbill_push_down rows for the user that are
 * still within their pay-by date. getEachItem converts one CustomRow, and getEachItem3321 one
 * HashMap, into tagged fields: bill number, amount times 100, payee details, date without dashes
 * and a GBK-converted note. Both converters read two system parameters through the Global held in
 * g.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * <p>Title: stk3321db</p>
 * <p>Description:
 * 我的农行卡－用户转账，商户支付  状态更改
 * </p>
 *
 */

public class stk3321db extends BaseDatabase {

	/** 错误代码. */
	int errNum = 99;

	public stk3321db(Connection conn) {
		super(conn);
	}

	/**
	 * Field initializers run after super(conn) in the constructor, so getConnection() already
	 * returns the passed connection when g is built.
	 */
	Global g = new Global(this.getConnection());
	/**
	 * 根据条件取得交易信息值
	 * @param tran_type 交易码
	 * @return List
	 * @throws Exception
	 * @throws MBException
	 */
	public List getUserBillInfo(String tran_type,String user_id ,String mb_num,String date)
		throws Exception, MBException {
		// The user is matched as counterpart (cor_userid and cor_info), not as payer; date is an
		// inclusive lower bound on tran_date.
		String prop =
			"SELECT * FROM ftrans_info WHERE tran_date >= '"+ escapeSql(date)
				+ "' AND tran_code='"+escapeSql(tran_type)+"'"
				+ "  AND status = 0  "
				+ " AND cor_userid = '" + escapeSql(user_id)+ "'" +
				" AND cor_info = '"+ escapeSql(mb_num) + "'" +
				"  ORDER BY bill_no DESC";
		List list = this.executeQueryByList(prop, this.getConnection());
		// An empty result is an error here, while getUserTransInfoRows returns whatever list it
		// gets.
		if (list == null || list.size() == 0) {
			throw new MBException(1, "1063","",this.getConnection());
		}
		return list;
	}

	/**
	 * 取用户交易记录(限定条数)
	 * @param user_id 发行号
	 * @return List
	 * @throws Exception
	 * @throws MBException
	 */
	public List getUserTransInfoRows(String tran_type,String user_id,String mb_num,String date,int query_size)
		throws Exception, MBException {
		String prop =
			"SELECT * FROM ftrans_info WHERE tran_date >= '"+ escapeSql(date)
				+ "' AND tran_code='"+escapeSql(tran_type)+"'"
				+ "  AND status = 0  "
				+ " AND cor_userid = '" + escapeSql(user_id)+ "'" +
				" AND cor_info = '"+ escapeSql(mb_num) + "'" +
				"  ORDER BY bill_no DESC fetch first " + query_size + " rows only";
		List list = this.executeQueryByList(prop, this.getConnection());
		return list;
	}

	public List getUserPushDownRows(String user_id,int query_size,String date)
	throws Exception, MBException {
		// Rows with an empty bill_pay_valid_date are kept alongside those valid on or after date.
		// Results are newest first by tran_date then tran_time, capped at query_size.
		String prop =
			"SELECT * FROM fbill_push_down WHERE status = 1 and user_id = '"
			+ escapeSql(user_id) + "' and "+
			"(bill_pay_valid_date >='"+ escapeSql(date) +"' or bill_pay_valid_date = '') " +
			"ORDER BY tran_date desc, tran_time desc fetch first " + query_size + " rows only ";

		List list = this.executeQueryByList(prop, this.getConnection());
		return list;
	}


	/**
	 * 取用户名
     * @param user_id
     * @return String
     * @throws Exception
     */
    public String getUserName(String user_id)throws Exception{
    	 String prop = "";
         prop = "select * from fuser_info where user_id = '" + user_id + "'";
         CustomRow cr = this.executeQueryByPK(prop, this.getConnection()) ;
         // The user_name column is passed through SystemUtilEncoding.getGBK before being returned.
         return SystemUtilEncoding.getGBK(cr.getColValue("user_name").toString());
    }



	/**
	 * 取出每一项返回值
	 * @param obj
	 * @return RecordItem
	 * @throws Exception
	 */
	public RecordItem getEachItem(Object obj) throws Exception {
		RecordItem item = new RecordItem();
		// obj must be a CustomRow carrying bill_no, tran_amt, mb_num, cor_name, date and note
		// columns; any other type fails with ClassCastException.
		CustomRow cr = (CustomRow)obj;
		//添加billno
		FieldItem field_billno = new FieldItem();
		field_billno.setFieldTag(tags.TAG_BILLNO);
		field_billno.setFieldValue(cr.getColValue("bill_no").toString());
		item.addFiledItem(field_billno);

		//添加支付金额(分为单位)
		FieldItem field_tran_amt = new FieldItem();
		// The amount is multiplied by 100 with Arith.mul at scale 0 and printed with %.0f, so no
		// decimal point is sent: 12.34 becomes "1234".
		String amt =String.format("%.0f",Arith.mul(Double.parseDouble(cr.getColValue("tran_amt").toString()),100.0, 0));
		field_tran_amt.setFieldTag(tags.TAG_TRANAMT);
		field_tran_amt.setFieldValue(amt);
		item.addFiledItem(field_tran_amt);

		//获取系统参数中的公司号码和名字
		String solvetec1 = new String();
		// FFTMOBILE and FFTNAME are fetched on every call. When mb_num equals FFTMOBILE, only the
		// payee name is sent, suffixed with [FFTNAME]; otherwise the phone number and name are
		// both sent.
		solvetec1 = g.getSysParaByString("FFTMOBILE");
		String solvetec2 = new String();
		solvetec2 = g.getSysParaByString("FFTNAME");
		//判断到账人手机号码是否等于系统参数中的froad1
		//等于则只返回到账人姓名并附加公司名称
		//不等于则返回到账人手机号码和姓名
		if (solvetec1.equals(cr.getColValue("mb_num").toString())) {
			//添加账单返回数据到账人姓名
			FieldItem field_re_name = new FieldItem();
			field_re_name.setFieldTag(tags.TAG_GAINERNAME);
			// cor_name is used as a user_id and resolved through getUserName, so the name shown
			// comes from fuser_info rather than from this row.
			field_re_name.setFieldValue(this.getUserName(cr.getColValue("cor_name").toString()) + "[" + solvetec2+ "]");
			item.addFiledItem(field_re_name);
		}else {
			//添加账单返回数据到账人手机号
			FieldItem field_re_mb_num = new FieldItem();
			field_re_mb_num.setFieldTag(tags.TAG_GATMPNUM);
			field_re_mb_num.setFieldValue(cr.getColValue("mb_num").toString());
			item.addFiledItem(field_re_mb_num);
			//添加账单返回数据到账人姓名
			FieldItem field_re_name = new FieldItem();
			field_re_name.setFieldTag(tags.TAG_GAINERNAME);
			field_re_name.setFieldValue(this.getUserName(cr.getColValue("cor_name").toString()));
			item.addFiledItem(field_re_name);
		}

		//添加账单日期
		FieldItem field_billdate = new FieldItem();
		field_billdate.setFieldTag(tags.TAG_REQDATE);
		// Dashes are removed, turning a YYYY-MM-DD value into YYYYMMDD.
		field_billdate.setFieldValue(cr.getColValue("date").toString().replaceAll("-",""));
		item.addFiledItem(field_billdate);

		//添加账单附言
		FieldItem field_billnote = new FieldItem();
		field_billnote.setFieldTag(tags.TAG_REASON);
		field_billnote.setFieldValue(SystemUtilEncoding.getGBK(cr.getColValue("note").toString()));
		item.addFiledItem(field_billnote);


		return item;
	}


	/**
	 * hm must hold bill_no, tran_amt, mb_num, cor_name, date and note; an absent key throws
	 * NullPointerException at its toString().
	 */
	public RecordItem getEachItem3321(HashMap hm) throws Exception {
		RecordItem item = new RecordItem();
		//添加billno
		FieldItem field_billno = new FieldItem();
		field_billno.setFieldTag(tags.TAG_BILLNO);
		field_billno.setFieldValue(hm.get("bill_no").toString());
		item.addFiledItem(field_billno);

		//添加支付金额(分为单位)
		FieldItem field_tran_amt = new FieldItem();
		// The scaled amount is cast to int and concatenated, instead of being formatted with %.0f
		// as in getEachItem.
		String amt =  (int)Arith.mul(Double.parseDouble(hm.get("tran_amt").toString()),100.0, 0)+"";
		field_tran_amt.setFieldTag(tags.TAG_TRANAMT);
		field_tran_amt.setFieldValue(amt);
		item.addFiledItem(field_tran_amt);

		//获取系统参数中的公司号码和名字
		String solvetec1 = new String();
		solvetec1 = g.getSysParaByString("FFTMOBILE");
		String solvetec2 = new String();
		solvetec2 = g.getSysParaByString("FFTNAME");
		//判断到账人手机号码是否等于系统参数中的froad1
		//等于则只返回到账人姓名并附加公司名称
		//不等于则返回到账人手机号码和姓名
		if (solvetec1.equals(hm.get("mb_num").toString())) {
			//添加账单返回数据到账人姓名
			FieldItem field_re_name = new FieldItem();
			field_re_name.setFieldTag(tags.TAG_GAINERNAME);
			// Here cor_name is taken as the display name itself; it is not looked up through
			// getUserName as in getEachItem.
			field_re_name.setFieldValue(hm.get("cor_name").toString() + "[" + solvetec2+ "]");
			item.addFiledItem(field_re_name);
		}else {
			//添加账单返回数据到账人手机号
			FieldItem field_re_mb_num = new FieldItem();
			field_re_mb_num.setFieldTag(tags.TAG_GATMPNUM);
			field_re_mb_num.setFieldValue(hm.get("mb_num").toString());
			item.addFiledItem(field_re_mb_num);
			//添加账单返回数据到账人姓名
			FieldItem field_re_name = new FieldItem();
			field_re_name.setFieldTag(tags.TAG_GAINERNAME);
			field_re_name.setFieldValue(hm.get("cor_name").toString());
			item.addFiledItem(field_re_name);
		}

		//添加账单日期
		FieldItem field_billdate = new FieldItem();
		field_billdate.setFieldTag(tags.TAG_REQDATE);
		field_billdate.setFieldValue(hm.get("date").toString().replaceAll("-",""));
		item.addFiledItem(field_billdate);

		//添加账单附言
		FieldItem field_billnote = new FieldItem();
		field_billnote.setFieldTag(tags.TAG_REASON);
		field_billnote.setFieldValue(SystemUtilEncoding.getGBK(hm.get("note").toString()));
		item.addFiledItem(field_billnote);
//		添加消息类型
		FieldItem field_identifycode = new FieldItem();
		field_identifycode.setFieldTag(tags.TAG_IDENTIFY);
		// Only this converter adds TAG_IDENTIFY, always with the value "1".
		field_identifycode.setFieldValue("1");
		item.addFiledItem(field_identifycode);
		return item;

	}
}
