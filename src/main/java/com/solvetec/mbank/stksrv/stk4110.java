/*
 * Looks up a user's past transactions in one of three modes chosen by the request's transaction
 * code: 4111 filters by a date range, 4112 by an exact amount and 4113 by a transaction category.
 * execute checks the user's status and switches, resolves the paying account from the requested
 * index, builds a SQL condition string for the chosen mode and fetches matching rows through
 * stk4110db. downTransInfo then turns up to MAX_QUERY_RECORDS rows into response records whose
 * fields depend on each row's tran_code. Any MBException or other exception replaces the response
 * body with one error-message record and makes execute return -1.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk4110db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
*@desc 其他交易对账
 */
    
public class stk4110 extends istkface {

	/* (non-Javadoc)
	 * @see com.solvetec.mbank.stksrv.istkface#execute(com.solvetec.mbank.stkfunc.upMsg, com.solvetec.mbank.stkfunc.DownMsg)
	 */
	@Override
	public int execute(upMsg up, DownMsg down) {
		//交易码
		final String JYM_RQ = "4111";
		final String JYM_JE = "4112";
		final String JYM_JY = "4113";
		
		// All four helpers share the connection held in conn, so every check and query in one call
		// runs on it.
		stkPubFunc pubfunc = new stkPubFunc(conn);
		stk4110db stkdb = new stk4110db(conn);
		Global g = new Global(conn); 
		GlobalErr ge = new GlobalErr(conn);
		
		//上送报文
		CustomRow userInfo = null;
		// where collects the SQL condition for the selected mode; it stays empty until one of the
		// three branches fills it, and an unknown code throws before it is used.
		String where = "";
		String acct_idx = "";
		String account = "";
		// tran_amt holds the request amount converted from hundredths to a decimal value and is
		// used only in the 4112 mode.
		double tran_amt = 0;
		String tran_type = "";
		
		String strMobile = up.getMobileNumber();
		int intMobileType= up.getMobileType();
		String strUpTranCode = up.getTranCode();
		
		//应答报文
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);
		down.setMobileType(intMobileType);
		// Response code 0 is the default and survives only when rows are found, since the empty
		// result sets 1 and both catch blocks overwrite it.
		down.setRespCode(0);
		
		try
		{			
			// The user row drives every later step: user_id scopes the query, status is checked
			// here and at index 8 below, and reg_jgm (sJgm) goes to the institution-level
			// switches. The check calls reject a request by throwing MBException, which the first
			// catch turns into an error record.
			userInfo = pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status  = userInfo.getColValue("status").toString();
			String sJgm  = userInfo.getColValue("reg_jgm").toString();
			pubfunc.checkstatus2(status);	
			pubfunc.checkValidDate(status , user_id,"");	
			pubfunc.checkUserInfoDac(user_id);			
			pubfunc.checkIsProhibitTran(strMobile,sJgm);
			
			//支付账户序号 
			acct_idx = up.getFieldItem(tags.TAG_PAYACTIDX, "支付账户序号").getFieldValue();
			
			//查找账号
			account = stkdb.getUserAcct(user_id, acct_idx);	
			
			// Only the ninth character of status (index 8) is tested: '0' or '2' pass and anything
			// else is rejected with 1080. A status shorter than nine characters throws
			// StringIndexOutOfBoundsException, which the generic catch reports as response code 9.
			if(status.charAt(8) != '0' && status.charAt(8) != '2')
				throw new MBException(1,"1080","",conn);
					
			// Each mode runs the same four switch checks for its own code before building the
			// condition, so any single mode can be turned off independently.
			if(strUpTranCode.equals(JYM_RQ)){
				// 起始时间
				String strBegDate = up.getFieldItem(tags.TAG_BEGDATE, "起始时间").getFieldValue();
				
				//结束时间
				String strEndDate = up.getFieldItem(tags.TAG_ENDDATE, "结束时间").getFieldValue();				
				
				//功能开关
				pubfunc.checkSysIsOpenFfuncCode(JYM_RQ);
				pubfunc.checkJgmIsOpenFfuncCode(JYM_RQ,sJgm);
				pubfunc.checkIsBankOff(JYM_RQ,sJgm);
				pubfunc.checkIsUserOff(user_id,JYM_RQ,sJgm);
				
				//查询时间差判断
				long lBegDate = Long.parseLong(strBegDate);
				long lEndDate = Long.parseLong(strEndDate);
				
				//结束日期小于开始日期
				if(lEndDate < lBegDate){
					throw new MBException(1,"1081","",conn);
				}
				
				String strTemp = "";
				// The range is capped by adding 31 days to the begin date and comparing that with
				// the end date; a negative comparison result raises 1082.
				strTemp = CalendarUtil.addDate(strBegDate, "yyyyMMdd", 31);
				
				int iCompare = CalendarUtil.compareDate(strTemp, strEndDate, "yyyyMMdd");
				if(iCompare < 0){
					throw new MBException(1,"1082","",conn);
				}
				
				//格式化日期
				strBegDate = CalendarUtil.getDate_d(CalendarUtil.getLong_d(strBegDate),"yyyy-MM-dd");
				strEndDate = CalendarUtil.getDate_d(CalendarUtil.getLong_d(strEndDate),"yyyy-MM-dd");
			 where	= " and (tran_date>='"+strBegDate+"' AND tran_date<='"+strEndDate+"') " +
			 		" AND user_id='"+user_id+"'"+ " AND tran_code!='"+"8888"+"' and tran_code!='"+"3330"+"' " +
			 		" and ((tran_code in ('9001','9002','9003','9004') and account = '"+account+"' and bill_no   in (select bill_no from " +
			 		" fbill_platf_info where  pay_status = 6) ) "+
			 		" or " +
			 		"(tran_code not in ('9001','9002','9003','9004') and ((tran_code" +
			 		" != '5210'  AND account='"+account+"') or (tran_code = '5210' )))) " +
			 		"AND (status="+1+" or status="+3+") "+
			 		" " +
			 		" ORDER BY bill_no desc  ";
			}
			else if(strUpTranCode.equals(JYM_JE)){
				//交易金额
				tran_amt = Double.parseDouble(up.getFieldItem(tags.TAG_TRANAMT, "交易金额").getFieldValue())/100;				
				
				//功能开关
				pubfunc.checkSysIsOpenFfuncCode(JYM_JE);
				pubfunc.checkJgmIsOpenFfuncCode(JYM_JE,sJgm);
				pubfunc.checkIsBankOff(JYM_JE,sJgm);
				pubfunc.checkIsUserOff(user_id,JYM_JE,sJgm);
				
				where	= " " +
					    " AND user_id='"+user_id+"'"+
					    "   AND tran_code!='"+"8888"+"' and tran_code!='"+"3330"+"' "+
					    " and tran_amt="+tran_amt+" AND ((tran_code != '"+"5210"+"'  AND account='"+account+"') or (tran_code = '"+"5210"+"' )) "+
					    "AND (status="+1+" or status="+3+") "+
					    " ORDER BY bill_no desc  ";
				
			}
			else if(strUpTranCode.equals(JYM_JY))
			{
				//交易种类
				tran_type = up.getFieldItem(tags.TAG_TRANTYPE, "交易种类").getFieldValue();

				
				//功能开关
				pubfunc.checkSysIsOpenFfuncCode(JYM_JY);
				pubfunc.checkJgmIsOpenFfuncCode(JYM_JY,sJgm);
				pubfunc.checkIsBankOff(JYM_JY,sJgm);
				pubfunc.checkIsUserOff(user_id,JYM_JY,sJgm);
				
				//定义交易种类集合
				HashMap hm_tran = new HashMap();
				
				hm_tran.put("1", "'3410','6100','6110','6120','6130'");
				hm_tran.put("2", "'6300'");
				hm_tran.put("3", "'3220'");
				hm_tran.put("4", "'3320'");
				hm_tran.put("5", "'2210','9001','9002','9003','9004'");
				hm_tran.put("6", "'5110'");
				hm_tran.put("7", "'5210'");
				// Category 5 differs from the others: every code in its list needs a bill with
				// pay_status 6, only status 1 is returned, and the account must always match.
				if(tran_type.equals("5")){
					where	= " " +
							" AND user_id='"+user_id+"'"+
							"  and (tran_code in("+hm_tran.get(tran_type) +")" +
									" and bill_no   in (select bill_no from  fbill_platf_info where  pay_status = 6)) "+ 
							" AND account='"+account+"' AND status="+1 + "  "+
							" " +
							" ORDER BY bill_no desc  ";
				}else{
					where	= " " +
							" AND user_id='"+user_id+"'"+
							" AND tran_code!='"+"8888"+"' and tran_code!='"+"3330"+"' " + 
							" and tran_code in(" +hm_tran.get(tran_type) +
					        ") AND ((tran_code != '"+"5210"+"' AND account='"+account+"') " +
					        "or (tran_code = '"+"5210"+"')) "+
						    "AND (status="+1+" or status="+3+") "+
						    " " +
						    " ORDER BY bill_no desc  ";
				}
			}else{
				// Any other transaction code is rejected with 1032, carrying the received code as
				// detail.
				throw new MBException(1,"1032",strUpTranCode,conn);
			}
			
			// Logs the complete condition text before the query runs.
			LogUtil.log("SQL===>["+where+"]","infos");
			List transInfo = stkdb.getTransInfo(where);
			
			int iMaxRow = g.getSysParaByint("MAX_QUERY_RECORDS");
			// No rows is not an error: the response carries code 1 and a single record holding
			// only a message field, and execute still returns 0.
			if(transInfo.size() == 0)
			{
				down.setRespCode(1);
				RecordItem item = new RecordItem();
				FieldItem fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_APPENDMSG);
				fitem.setFieldValue("无交易对账信息!");
				item.addFiledItem(fitem);
				down.addRecordItem(item);
			}
			else
			{
				downTransInfo(transInfo,stkdb,iMaxRow,down,sJgm,conn);
			}
			
		}		
		catch(MBException ex) {
			// Records added before the failure are cleared so the client receives only the error
			// record, whose text joins a fixed prefix with the exception's own message.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
	
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败"+ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			
			LogUtil.log(ex,ex.getRespMsg(),"err");
			
			return -1;
		}
		catch(Exception e) {
			// Every failure other than MBException, such as a parse error or an unexpected null,
			// is reported as response code 9 with the message registered for error code 9001.
			down.clearAllRecordItems();
			down.setRespCode(9);
			
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败"+ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			
			LogUtil.log(e,e.getMessage(),"err");
			
			return -1;		
		}
		return 0;
	}
	
	/**
	 * Writes one response record per row, in list order, stopping after iMaxRow rows. Each record
	 * starts with the category and bill number, then gets a field set chosen by tran_code, and
	 * ends with the date and time with separators removed.
	 */
	private void downTransInfo(List transInfo,stk4110db stkdb,int iMaxRow,DownMsg down,String sJgm,Connection conn)
	throws Exception, MBException
	{
		String tran_code = "";
		String tran_date = "";
		String tran_time = "";
		String account = "";
		String acctName = "";
		String tran_amt = "";
		String cor_name = "";
		String cor_bank = "";
		String cor_info = "";
		String tran_note = "";
		String cor_idx = "";
		String area_name = "";
		String cor_date = "";
		String refund = "";
		String pay_no = "";
		// hzzl is declared outside the loop, but each branch that reads it assigns it first for
		// the current row.
		int hzzl = 0;
		// Reverse of the category map in execute: each tran_code is mapped back to the category
		// sent as TAG_TRANTYPE, so 2210 and 9001 to 9004 all report as category 5.
		HashMap hm_tran = new HashMap();
		Global g = new Global(conn); 
		 hm_tran.put("3410","1");
		 hm_tran.put("6100","1");
		 hm_tran.put("6110","1");
		 hm_tran.put("6120","1");
		 //代收代扣时的交易码换成统一的：
		 hm_tran.put("9001","5");
		 hm_tran.put("9002","5");
		 hm_tran.put("9003","5");
		 hm_tran.put("9004","5");
		 hm_tran.put("6130","1");
		 hm_tran.put("6300","2");
		 hm_tran.put("3220","3");
		 hm_tran.put("3320","4");
		 //代收代扣
		 hm_tran.put("2210","5");
		 hm_tran.put("5110","6");
		 hm_tran.put("5210","7");
		 
		// The loop stops at the list end or once i equals iMaxRow. With 35 rows and a limit of 20,
		// 20 records are sent; a limit of 0 sends none, since the test fails at i = 0, and a
		// negative limit is never reached, so all rows are sent.
		for(int i = 0; i < transInfo.size() && i != iMaxRow; i++)
		{
			CustomRow cr = (CustomRow )transInfo.get(i);
			 tran_code = cr.getColValue("tran_code").toString();
			 tran_date = cr.getColValue("tran_date").toString();
			 tran_time = cr.getColValue("tran_time").toString();
			 account = cr.getColValue("account").toString();
			 // Name and free-text columns pass through SystemUtilEncoding.getGBK, while codes,
			 // accounts and dates are used as read.
			 acctName = SystemUtilEncoding.getGBK(cr.getColValue("acct_name").toString());
			 // Amounts go back to hundredths for the client: 123.45 is multiplied by 100 through
			 // Arith.mul and printed with no decimals, giving "12345".
			 tran_amt = String.format("%.0f", Arith.mul(Double.parseDouble(cr.getColValue("tran_amt").toString()),100,0));	
			 cor_bank = SystemUtilEncoding.getGBK(cr.getColValue("cor_bank").toString());
			 cor_info = cr.getColValue("cor_info").toString();
			 cor_name = SystemUtilEncoding.getGBK(cr.getColValue("cor_name").toString());
			 tran_note = SystemUtilEncoding.getGBK(cr.getColValue("tran_note").toString());
			 // area_name is read from the cor_userid column and used only by the payment branch as
			 // the billing area.
			 area_name = SystemUtilEncoding.getGBK(cr.getColValue("cor_userid").toString());
			 cor_date = cr.getColValue("cor_date").toString();
			 if(!cr.getColValue("refund").toString().equals("")) 
			 refund = String.format("%.0f", Arith.mul(Double.parseDouble(cr.getColValue("refund").toString()),100,0));	
			
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			
			fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_TRANTYPE);//交易种类
			// A tran_code missing from hm_tran makes get return null and toString throw; execute
			// then answers with response code 9 and clears the records built so far.
			fitem.setFieldValue(hm_tran.get(tran_code).toString());
			item.addFiledItem(fitem);

			fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_BILLNO);//流水号
			fitem.setFieldValue(cr.getColValue("bill_no").toString());
			item.addFiledItem(fitem);
			
			
			/*
			 * 汇款类交易
			*/
			if( tran_code.equals("3410") || tran_code.equals("6100") || tran_code.equals("6110") || tran_code.equals("6120") || tran_code.equals("6130"))
			{
				
				// hzzl numbers the five remittance codes 1 to 5 in the order 3410, 6100, 6110,
				// 6120, 6130; it is sent as TAG_RMPTYPE and decides which optional fields follow.
				if(tran_code.equals("3410")){
					hzzl = 1;
				}
				if( tran_code.equals("6100")){
					hzzl = 2;
				}
				if( tran_code.equals("6110")){
					hzzl = 3;
				}
				if( tran_code.equals("6120")){
					hzzl = 4;
				}
				if( tran_code.equals("6130")){
					hzzl = 5;
				}
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_RMPTYPE);//汇兑种类
				fitem.setFieldValue(hzzl+"");
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_TRANAMT);//交易金额
				fitem.setFieldValue(tran_amt);
				item.addFiledItem(fitem);

				// The payee bank goes under TAG_GATBANK for 6100 and under TAG_BANKID for 6110;
				// the other remittance codes send no bank field.
				if( tran_code.equals("6100"))//跨行
				{
					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_GATBANK);//收款人缘属行
					fitem.setFieldValue(cor_bank);
					item.addFiledItem(fitem);
				}
				if( tran_code.equals("6110"))//异地跨行
				{
					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_BANKID);//收款人缘属行
					fitem.setFieldValue(cor_bank);
					item.addFiledItem(fitem);
				}
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_PAYACCOUNT);//付款银行账号
				fitem.setFieldValue(account);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_PAYACTNAME);//付款账户名称
				fitem.setFieldValue(acctName);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_GATACCOUNT);//收款银行账号
				fitem.setFieldValue(cor_info);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_GATACTNAME);//收款账户名称
				fitem.setFieldValue(cor_name);
				item.addFiledItem(fitem);
				
				// The same tran_note text is sent as TAG_NOTE for kinds 1 and 4 and as
				// TAG_RMTPURPOSE for kinds 2, 3 and 5.
				if(hzzl == 1 || hzzl == 4){
					//汇兑种类1、4无汇款用途字段
					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_NOTE);//备注
					fitem.setFieldValue(tran_note);
					item.addFiledItem(fitem);
					
				}else{
					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_RMTPURPOSE);//汇款用途
					fitem.setFieldValue(tran_note);
					item.addFiledItem(fitem);	
				}
				
				if( hzzl == 5 ){
					// Only kind 5 (tran_code 6130) carries the memo2 column, sent as TAG_PAYNO.
					pay_no = cr.getColValue("memo2").toString();
					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_PAYNO);
					fitem.setFieldValue(pay_no);
					item.addFiledItem(fitem);
				}
				
			}			
			
			/*
			 * 行内异位
			*/
			if( tran_code.equals("6300"))
			{
				// hzzl is fixed at 1 here and sent under TAG_RMPTYPE1 rather than TAG_RMPTYPE.
				hzzl = 1;
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_RMPTYPE1);//行内异地汇款
				fitem.setFieldValue(hzzl+"");
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_TRANAMT);//交易金额
				fitem.setFieldValue(tran_amt);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_PAYACCOUNT);//付款银行账号
				fitem.setFieldValue(account);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_PAYACTNAME);//付款账户名称
				fitem.setFieldValue(acctName);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_GATACCOUNT);//收款银行账号
				fitem.setFieldValue(cor_info);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_GATACTNAME);//收款账户名称
				fitem.setFieldValue(cor_name);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_RMTPURPOSE);
				//汇款用途
				fitem.setFieldValue(tran_note);
				item.addFiledItem(fitem);
				
			}
			
			
			/*
			 * 行内同位
			*/
			if(tran_code.equals("3220"))
			{
				//交易金额
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_TRANAMT);
				fitem.setFieldValue(tran_amt);
				item.addFiledItem(fitem);
				
				//收款人手机号
				fitem = new FieldItem();
				// For 3220, cor_info is sent as a mobile number, and the row's status column is
				// also sent as TAG_PAYSTATUS.
				fitem.setFieldTag(tags.TAG_PAYMPNUM);
				fitem.setFieldValue(cor_info);
				item.addFiledItem(fitem);
				
				//付款银行账户
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_GATACCOUNT);
				fitem.setFieldValue(account);
				item.addFiledItem(fitem);
				
				//付款方名称
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_GATACTNAME);
				fitem.setFieldValue(acctName);
				item.addFiledItem(fitem);
				
				//付款说明
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_REASON);
				fitem.setFieldValue(tran_note);
				item.addFiledItem(fitem);
				
				//交易状态
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_PAYSTATUS);
				fitem.setFieldValue(cr.getColValue("status").toString());
				item.addFiledItem(fitem);
				
			}
			
			
			/*
			 * 捐款转账
			*/
			if(tran_code.equals("3320"))
			{
				// Both parameters are read from the system configuration again for every 3320 row.
				String solvetec1 = new String();
				solvetec1=g.getSysParaByString("FFTMOBILE");
				String solvetec2 = new String();
				solvetec2 = g.getSysParaByString("FFTNAME");
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_TRANAMT);//交易金额
				fitem.setFieldValue(tran_amt);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_PAYACCOUNT);//付款银行账号
				fitem.setFieldValue(account);
				item.addFiledItem(fitem);
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_PAYACTNAME);//付款账户名称
				fitem.setFieldValue(acctName);
				item.addFiledItem(fitem);
				//收款方是否为系统参数FFTMOBILE指定的号码
				if(solvetec1.equals(cr.getColValue("cor_info").toString()))
				{
					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_GATACTNAME);//收款方名称
					fitem.setFieldValue(cor_name+"["+solvetec2+"]");
					item.addFiledItem(fitem);
				}
				else
				{
					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_GATMPNUM);//收款人手机号
					fitem.setFieldValue(cor_info);
					item.addFiledItem(fitem);
					
					fitem = new FieldItem();
					fitem.setFieldTag(tags.TAG_GATACTNAME);//收款方名称
					fitem.setFieldValue(cor_name);
					item.addFiledItem(fitem);
				}
				
				fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_REASON);//付款说明
				fitem.setFieldValue(tran_note);
				item.addFiledItem(fitem);
				
			}
			
			
			/* 
			 * 缴费
		 	*/
			if( tran_code.equals("2210") || tran_code.equals("9001") || tran_code.equals("9002") || tran_code.equals("9003") || tran_code.equals("9004") )
			{
					 // cor_idx is read only for payment codes and sent as TAG_BILLTYPE.
					 cor_idx = cr.getColValue("cor_idx").toString();//缴费编号
					//交易金额
					  fitem = new FieldItem();
					  fitem.setFieldTag(tags.TAG_TRANAMT);
					  fitem.setFieldValue(tran_amt);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //付款银行账号
					  fitem.setFieldTag(tags.TAG_PAYACCOUNT);
					  fitem.setFieldValue(account);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //付款账户名称
					  fitem.setFieldTag(tags.TAG_PAYACTNAME);
					  fitem.setFieldValue(acctName);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //缴费账户
					  fitem.setFieldTag(tags.TAG_BILLTYPE);
					  fitem.setFieldValue(cor_idx);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //行政区编号
					  fitem.setFieldTag(tags.TAG_BILLAREA);
					  fitem.setFieldValue(area_name);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //账单年月
					  fitem.setFieldTag(tags.TAG_BILLDATE);
					  // TAG_BILLDATE reuses the transaction date with dashes removed; the account
					  // and its name are each sent twice, under the payer tags and under
					  // TAG_BILLCONTRACTNO and TAG_PAYNAME.
					  fitem.setFieldValue(tran_date.replaceAll("-", ""));
					  item.addFiledItem(fitem);

					  fitem = new FieldItem();
					  //缴费账户
					  fitem.setFieldTag(tags.TAG_BILLCONTRACTNO);
					  fitem.setFieldValue(account);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //缴费账户名称
					  fitem.setFieldTag(tags.TAG_PAYNAME);
					  fitem.setFieldValue(acctName);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //说明
					  fitem.setFieldTag(tags.TAG_NOTE);
					  fitem.setFieldValue(tran_note);
					  item.addFiledItem(fitem);

				
			}
			
			/* 
			 * 定期
		 	*/
			if( tran_code.equals("5110"))
			{
					 //账号
					  fitem = new FieldItem();
					  fitem.setFieldTag(tags.TAG_GATACCOUNT);
					  fitem.setFieldValue(account);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //账户名称
					  fitem.setFieldTag(tags.TAG_GATACTNAME);
					  fitem.setFieldValue(acctName);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //金额
					  fitem.setFieldTag(tags.TAG_PRINCIPAL);
					  fitem.setFieldValue(tran_amt);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //到期日期
					  fitem.setFieldTag(tags.TAG_DUEDATE);
					  // For 5110 the due date is taken from the cor_bank column with dashes
					  // removed, and the amount goes under TAG_PRINCIPAL instead of TAG_TRANAMT.
					  fitem.setFieldValue(cor_bank.replaceAll("-", ""));
					  item.addFiledItem(fitem);
					  
				
			}
			
			
			/* 
			 * 贷款还款
		 	*/
			if( tran_code.equals("5210"))
			{
					 // 贷款账户 
					  fitem = new FieldItem();
					  // Loan repayment rows send the account, name and amount under loan tags,
					  // with the amount as TAG_DKLX.
					  fitem.setFieldTag(tags.TAG_CREACCOUNT);
					  fitem.setFieldValue(account);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //贷款户名 
					  fitem.setFieldTag(tags.TAG_DKHM);
					  fitem.setFieldValue(acctName);
					  item.addFiledItem(fitem);
					  
					  fitem = new FieldItem();
					  //贷款利息
					  fitem.setFieldTag(tags.TAG_DKLX);
					  fitem.setFieldValue(tran_amt);
					  item.addFiledItem(fitem);
					  
				
			}
			
			
			/*
			 * 交易日期
			*/
			fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_TRANDATE);
			// The date and time fields are appended to every record, whatever its tran_code, after
			// the type-specific fields.
			fitem.setFieldValue(tran_date.replaceAll("-",""));
			item.addFiledItem(fitem);
					
			/*
			 * 交易时间
			*/
			fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_TRANTIME);
			fitem.setFieldValue(tran_time.replaceAll(":",""));
			item.addFiledItem(fitem);
			
			// Each processed row yields exactly one record, so the record count equals the number
			// of rows the loop visited.
			down.addRecordItem(item);
		}
	 
		
	}

	/**
	 * Loads the system configuration, builds a 4111 request with three fields given by raw tag
	 * numbers, calls execute and prints the return value, response code and every field of every
	 * record with its tag in hex.
	 */
	public static void main(String[] args) {
		SystemConfigUtil.LoadSystemConfig();
		
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		up.setMobileNumber("13900001111");
		up.setMobileType(2);
		up.setTranCode("4111");
		
		FieldItem fitem = new FieldItem();
		// Tags here are plain integers rather than the tags constants used by execute.
		fitem.setFieldTag(5);
		fitem.setFieldValue("20090601");
		up.addFiledItem(fitem);
		
		fitem = new FieldItem();
		fitem.setFieldTag(6);
		fitem.setFieldValue("20090631");
		up.addFiledItem(fitem);
		
		fitem = new FieldItem();
		fitem.setFieldTag(28);
		fitem.setFieldValue("1");
		up.addFiledItem(fitem);
		
		stk4110 stk = new stk4110();
		int iBack = stk.execute(up,down);
		
		System.out.println("System back=[" + iBack + "]");
		System.out.println("respcode=[" + down.getRespCode() + "]");
		System.out.println("MOBILE=[" + down.getMobileNumber() + "]");
		System.out.println("信息条数=[" + down.getRecordItemsCount() + "]");
		Vector vc = down.getRecordItems();
		for(int i = 0;i < vc.size(); i++)
		{
			System.out.println("===================================================");
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for(int ix = 0; ix < vcx.size(); ix++)
			{
				FieldItem fi  = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>[0x"+Integer.toHexString(fi.getFieldTag())+"]");
				System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
				System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");
			}
		}
	}

}
