/*
 * Answers a handheld-terminal request for unpaid bills by running a chain of `stkPubFunc` checks
 * on the caller, then querying the bank for the requested bill type, area and customer number.
 * Each bill the bank returns, up to a configured cap, is stored through `stk2121db` and sent back
 * to the terminal as one `RecordItem` on the down message. Every helper shares the `conn` field
 * inherited from `istkface`, and the loop commits on it. A failed check or bank error throws
 * `MBException`, whose code and message replace any partial records; any other exception becomes
 * response code 9. `main` builds a sample request, runs it and prints the resulting fields.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk2121db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * <pre>
 * Title         : 手持终端前置消息交换系统
 * Descrblbe     : 标准查询订单信息
 * input         : 上行信息
 * output        : 下行信息
 * Return        : 整形数
 * Process       : 查询缴费账单
 * Special Logic : 无
 * </pre>
 */
public class stk2121 extends istkface {

	public stk2121() {
		super();
	}

	/**
	 * @param up
	 *            上行信息
	 * @param down
	 *            下行信息
	 * @return 返回码
	 */
	@Override
	public int execute(upMsg up, DownMsg down) {

		// `checkJYM` compares `JYM` with the up transaction code. `FUNC_CODE` is the function code
		// checked at system, jgm, bank and user level.
		String JYM = "2121";   //交易码
		String FUNC_CODE = "2210"; //功能码
		

		// 公用函数库
		stkPubFunc pubfunc = new stkPubFunc(conn);
		// 数据库函数库
		stk2121db db = new stk2121db(conn);
		// 用户信息
		CustomRow userInfo = null;
		// 账单种类信息
		HashMap hm_bill = new HashMap();
		// `g` hands out a bill number for each loop pass. `ge` is used only in the generic catch,
		// to look up the text for code 9001.
		Global g = new Global(conn);
		GlobalErr ge = new GlobalErr(conn);

		// 手机号
		String strMobile = up.getMobileNumber();
		// 手机制造商
		int intMobileType = up.getMobileType();
		// 上行交易码
		String strUpTranCode = up.getTranCode();

		// 设置下行交易码
		down.setTranCode(strUpTranCode);
		// 设置下行手机号码
		down.setMobileNumber(strMobile);
		// 设置下行手机型号
		down.setMobileType(intMobileType);
		// 初始返回码
		down.setRespCode(0);
		
		// The echoed tran code, mobile and type set above stay on `down` in every outcome. Each
		// check below throws `MBException` on failure and skips the rest, so the order of the
		// checks decides which error the terminal sees.
		try {
			// 第一步:交易码检查
			pubfunc.checkJYM(strUpTranCode, JYM);

			// 第二步:根据手机号获取用户信息,并判断是否存在
			userInfo = pubfunc.getUserInfo(strMobile);
			// 用户状态
			String status = userInfo.getColValue("status").toString();
			// 用户标识
			String user_id = userInfo.getColValue("user_id").toString();
			// 归属金管,即用户所属的对应的金管
			String jgm = userInfo.getColValue("reg_jgm").toString();
			
			// 第三步:检查用户状态
			pubfunc.checkstatus2(status);

			// 第四步:时间戳有效性检查
			pubfunc.checkValidDate(status, user_id, "");
			
			// 第五步:检查用户是否停用
			pubfunc.checkUserInfoDac(user_id);
			
			// 第六步:系统是否开通该功能进行检查
			pubfunc.checkSysIsOpenFfuncCode(FUNC_CODE);
			
			// 第七步:金管是否开通该功能进行检查
			pubfunc.checkJgmIsOpenFfuncCode(FUNC_CODE, jgm);
			
			// 第八步:银行系统是否停用该功能进行检查
			pubfunc.checkIsBankOff(FUNC_CODE, jgm);
			
			// 第九步:用户是否停用该功能进行检查
	        pubfunc.checkIsUserOff(user_id, FUNC_CODE, jgm);

	    	/*
    	     * 
    	     *检查用户是否禁止交易
    	     * 
    	     */
	        pubfunc.checkIsProhibitTran(strMobile,jgm);
			
			/*
			 * 
			 * 不需要获取密码域的检查
			 * 
			 */
			
			// 票据种类编号
			String bill_type = up.getFieldItem(tags.TAG_BILLTYPE, "缴费种类编号").getFieldValue();
			// 票据地区编号
			String bill_areaid = up.getFieldItem(tags.TAG_BILLAREANO, "缴费地区编号").getFieldValue();
			// 票据主体编号
			String bill_userid = up.getFieldItem(tags.TAG_BILLCONTRACTNO, "缴费用户编号").getFieldValue();
			// 版本号
			String sysVersion = up.getFieldItem(tags.TAG_SYSVERSION, "版本号").getFieldValue().trim();
			
			// 版本检查2-不强制检查.
			pubfunc.checkVersion(2, strMobile, sysVersion, intMobileType + "", jgm);

    	    // 第十一步:用户是否受控进行检查-id-功能码-额度(-1临时不检查)
    	    pubfunc.checkCtlIsOpen(userInfo.getColValue("user_id").toString(), FUNC_CODE, -1);
    	    
			// 根据种类及地区编号获取该渠道的分类编号
			hm_bill = db.getBillTypeInfo(bill_type, bill_areaid, jgm);
			

			/*************************
			 * 查询银行系统 获取相应的查询数据
			 **************************/
			/** 上送银行的字段 */
			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
			ConnectToBank connectBank = new ConnectToBank();

			// The bank request carries the fixed value 880100 in `_jym`, the merchant and project
			// ids from `hm_bill`, and the bill customer number.
			bank_up.setString("_jym", String.valueOf(880100));
			bank_up.setString("MerId", hm_bill.get("mer_id").toString());
			bank_up.setString("PrjId", hm_bill.get("prj_id").toString());
			bank_up.setString("CustId", bill_userid);
			// Only `bill_userid` is trimmed before comparing. For example, "13813813800 " against
			// mobile 13813813800 gives PayFlag 1, and any other number gives 2.
			if(bill_userid.trim().equals(up.getMobileNumber())){
				bank_up.setString("PayFlag", "1");
			}else{
				bank_up.setString("PayFlag", "2");
			}
			bank_up.setString("RegJgm", userInfo.getColValue("reg_jgm").toString());

			// 上送银行
			if (connectBank.SendToBank(bank_up, bank_down) != 0) {
				// A nonzero result from `SendToBank` means the exchange itself failed, which
				// raises type 3. A bank `RespCode` other than "0" raises type 4 and carries the
				// bank's own message.
				throw new MBException(3, "3001", "", conn); // 与银行通信失败
			} else if (!"0".equals(bank_down.getString("RespCode"))) {
				// 银行返回错误
				String respMsg = bank_down.getString("RespMsg", "响应信息");
				throw new MBException(4, "4000", respMsg, conn);
			}

			// These customer fields are read once and repeated in every bill record and down item.
			String CustId = bank_down.getString("CustId", "缴费用户编号");
			String UserId = bank_down.getString("UserId", "用户标识号");
			String CustName = bank_down.getString("CustName", "缴费用户名称");
			String CustType = bank_down.getString("CustType", "缴费用户类型");

			/**
			 * 账单信息记录数 Y>0 解析LIST节点
			 */
	    int maxSize = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.maxSize").trim());
	    // `count` is `BillNum` capped at `maxSize`; for example, `BillNum` 12 with `maxSize` 10
	    // yields 10 bills. A non-numeric `BillNum` or config value throws `NumberFormatException`,
	    // which ends in the generic code-9 handler.
	    int count = 0;
	    if (Integer.parseInt(bank_down.getString("BillNum")) > maxSize) {
	        count = maxSize;
	    } else {
	        count = Integer.parseInt(bank_down.getString("BillNum"));
	    }
			for (int i = 0; i < count; i++) {
				// The commit ends the connection's current transaction right after the bill number
				// is taken and before the record is inserted.
				String bill_no = g.getBillInfoID();
				conn.commit();
				
				String pk1 = "";
				// `pk1` is a fresh UUID for each record. `bill_no` is the number shown to the
				// terminal as `TAG_BILLNO`.
				pk1 = UuidGenerator.generate();
				// 准备账单的记录
				HashMap hm_rec = new HashMap();
				hm_rec.put("pk1", pk1);
				hm_rec.put("bill_no", bill_no);				// 账单编号
				// Every record of one query stores the same top-level `BillNo` from the bank as
				// `query_no`.
				hm_rec.put("query_no", bank_down.getString("BillNo")); 	// 查询编号
				hm_rec.put("area_id", bill_areaid);			// 地区编号
				hm_rec.put("area_name", hm_bill.get("area_name")); // 地区名称
				hm_rec.put("bill_type", bill_type);			//缴费种类编号

				hm_rec.put("bill_name", hm_bill.get("bill_name"));
				hm_rec.put("bill_id", CustId);				// 缴费用户编号
				hm_rec.put("user_code", UserId);
				// The stored name passes through `SystemUtilEncoding.toISO`, while the field sent
				// down below uses `CustName` as received.
				hm_rec.put("user_name", SystemUtilEncoding.toISO(CustName)); // 缴费用户名称
				hm_rec.put("user_type", CustType);

				// `LIST` may be a single `subNode`, in which case every pass reuses that one node,
				// or a `Vector`, in which case pass i takes element i. Anything else, including an
				// absent `LIST`, throws 1098. `checkBankRecNum` validates `BillNum` against what
				// arrived.
				int iBillNum = Integer.parseInt(bank_down.getString("BillNum").toString());
				Object obj = bank_down.getMsg().get("LIST");
				subNode snGetBankDownMsg = null;
				if (obj instanceof subNode) {
					pubfunc.checkBankRecNum(iBillNum);
					snGetBankDownMsg = (subNode) obj;
				} else if (obj instanceof java.util.Vector) {
					pubfunc.checkBankRecNum(iBillNum,obj);
					snGetBankDownMsg = (subNode) bank_down.getVector("LIST").get(i);
				}else{
					throw new MBException(1, "1098", "", conn);
				}
				
				String bill_date = snGetBankDownMsg.getString("BillDate", "账单日期");
				String bill_amt = snGetBankDownMsg.getString("BillAmt", "缴费金额");
				// The begin and end dates are read without a label and feed both the stored record
				// and the note built below.
				String beg_date = snGetBankDownMsg.getString("BillBegDate");
				String end_date = snGetBankDownMsg.getString("BillEndDate");

				hm_rec.put("bill_date", bill_date);			// 账单日期
				hm_rec.put("bill_amt", bill_amt);			// 缴费金额
		        hm_rec.put("beg_date", beg_date);
		        hm_rec.put("end_date", end_date);
		        hm_rec.put("stauts", "0");

				// 记录到数据库
				db.insertFbill_rec(hm_rec);
				hm_rec = null;

				// 下送通用模板数据
				RecordItem item = new RecordItem();

				FieldItem typeid = new FieldItem();
				typeid.setFieldTag(tags.TAG_BILLTYPE);
				typeid.setFieldValue(bill_type);
				
				FieldItem areaid = new FieldItem();
				areaid.setFieldTag(tags.TAG_BILLAREANO);
				areaid.setFieldValue(bill_areaid);

				FieldItem field_userid = new FieldItem();
				field_userid.setFieldTag(tags.TAG_BILLCONTRACTNO);
				field_userid.setFieldValue(bill_userid);

				FieldItem field_username = new FieldItem();
				field_username.setFieldTag(tags.TAG_PAYNAME);
				LogUtil.log("CustName:"+CustName);
				field_username.setFieldValue(CustName);
				
				FieldItem field_date = new FieldItem();
				field_date.setFieldTag(tags.TAG_BILLDATE);
				// Dashes are stripped, so a date written YYYY-MM-DD is sent as YYYYMMDD.
				field_date.setFieldValue(bill_date.replaceAll("-", ""));


				// 判断账单应收金额是否小于0，大于等于0下送余额字段，小于0下送欠费金额字段
				FieldItem field_tran_amt = new FieldItem();
				// The amount is sent in cents: 35.60 gives 3560 under `TAG_PAYYE`, while -12.50
				// gives -1250, sent as 1250 under `TAG_PAYQFJE`. Zero counts as non-negative.
				int amt = Integer.parseInt(String.format("%.0f",Arith.mul(Double
						.parseDouble(bill_amt), 100,0)));
				if (amt >= 0) {
					field_tran_amt.setFieldTag(tags.TAG_PAYYE);
					field_tran_amt.setFieldValue(amt + "");
				} else {
					field_tran_amt.setFieldTag(tags.TAG_PAYQFJE);
					field_tran_amt.setFieldValue(Math.abs(amt) + "");
				}


				// 账单备注
				FieldItem field_note = new FieldItem();
				field_note.setFieldTag(tags.TAG_NOTE);
				// The note shows the billing period only when both dates are non-empty, trimmed
				// and dash-stripped and joined by a dash. Otherwise it falls back to `bill_date`
				// with its dashes kept.
				if (!beg_date.equals("") && !end_date.equals("")) {
					field_note.setFieldValue("计费周期:"+beg_date.trim().replaceAll("-", "") + "-"
							+ end_date.trim().replaceAll("-", ""));
				} else {
					field_note.setFieldValue(bill_date);
				}

				// 账单编号
				FieldItem field_billno = new FieldItem();
				field_billno.setFieldTag(tags.TAG_BILLNO);
				field_billno.setFieldValue(bill_no);

				// 下送数据项次序不能改变
				item.addFiledItem(field_billno);
				item.addFiledItem(field_tran_amt);
				item.addFiledItem(field_userid);
				item.addFiledItem(field_username);
				item.addFiledItem(field_date);
				item.addFiledItem(field_note);
				item.addFiledItem(areaid);
				item.addFiledItem(typeid);

				// Records build up on `down` in loop order, one per bill, each with these eight
				// fields.
				down.addRecordItem(item);
			}
			// `count` is zero when `BillNum` is 0 or `maxSize` is 0. The terminal then gets
			// response code 1 and a single message record, and the method still returns 0.
			if (count == 0) {
				// 没有要缴费的账单不下送账单
				down.setRespCode(1);
				RecordItem item = new RecordItem();
				FieldItem fitem = new FieldItem();
				fitem.setFieldTag(tags.TAG_APPENDMSG);
				fitem.setFieldValue("没有未缴费账单！");
				item.addFiledItem(fitem);
				down.addRecordItem(item);
			}
			return 0;
		} catch (MBException ex) {
			// 使用数据库中的系统代码进行异常处理
			// 清除下送模板数据
			down.clearAllRecordItems();
			// 返回码
			down.setRespCode(ex.getRespCode());
			// Records added before the failure are cleared, so the terminal receives only this
			// error record, with the exception's response code and its message appended to the
			// prefix.
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" + ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(),"err");
			return -1;
		} catch (Exception e) {
			// 清除模板数据
			down.clearAllRecordItems();
			// 系统异常
			down.setRespCode(9);
			// Any other exception maps to response code 9, with text looked up for code 9001, and
			// is logged with its stack.
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" + ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(),"err");
			return -1;
		}
	}

	// for test
	public static void main(String args[]) throws SQLException {
		// 上行
		upMsg up = new upMsg();
		// 下行
		DownMsg down = new DownMsg();
		// 过程
		stk2121 test = new stk2121();

		// The sample request supplies the four fields `execute` reads: bill type, area, contract
		// number and version.
		up.setMobileNumber("13813813800");
		up.setMobileType(1);
		up.setTranCode("2121");

		// 根据分户号查询
		test.conn.setAutoCommit(false);

		FieldItem item1 = new FieldItem();
		item1.setFieldTag(tags.TAG_BILLTYPE);
		item1.setFieldValue("1");

		FieldItem item2 = new FieldItem();
		item2.setFieldTag(tags.TAG_BILLAREANO);
		item2.setFieldValue("1001");

		FieldItem item5 = new FieldItem();
		item5.setFieldTag(tags.TAG_BILLCONTRACTNO);
		item5.setFieldValue("1234567890");
		
		FieldItem item6 = new FieldItem();
		item6.setFieldTag(tags.TAG_SYSVERSION);
		item6.setFieldValue("1");

		up.addFiledItem(item1);
		up.addFiledItem(item2);
		up.addFiledItem(item5);
		up.addFiledItem(item6);

		// The return code of `execute` is ignored. The result is inspected by printing each
		// field's tag in hex, its length and its value.
		test.execute(up, down);
		test.conn.commit();

		Vector vc = down.getRecordItems();
		for (int i = 0; i < vc.size(); i++) {
			RecordItem ri = (RecordItem) vc.get(i);
			Vector vcx = ri.getFiledItems();
			for (int ix = 0; ix < vcx.size(); ix++) {
				FieldItem fi = (FieldItem) vcx.get(ix);
				// 信息体字段名称
				System.out.println("信息体字段TAG=>["+"0x"+Integer.toHexString(fi.getFieldTag()) + "]");

				// 信息体字段长度
				System.out.println("信息体字段长度=>[" + fi.getFieldLen() + "]");

				// 信息体字段内容
				System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
			}

		}
	}

}
