/*
 * Handles a bill status notice. It mirrors the request envelope into the reply and finds the local
 * bill through the platform serial number. It then changes that bill's status for the notice types
 * that carry one, texts the request's note to the payer's phone, and reports success. Fields are
 * read from the UpMsg and written into the DownMsg by exact key strings. Any exception after the
 * envelope is set turns the reply into a failure with result -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.billsrv.billface;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt970200db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

//账单状态通知
public class ywqt970500 extends billface {

	@Override
	public int execute(UpMsg InMsg, DownMsg OutMsg) {

		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		ywqt970200db db = new ywqt970200db(conn);
		Global g = new Global(db.getConnection());
		CustomRow userInfo = null;

		// From and to are swapped and signMethod and id are echoed, so the reply goes back to the
		// sender of this notice.
		OutMsg.setValue("signMethod", InMsg.getValueByKey("signMethod"));
		OutMsg.setValue("from", InMsg.getValueByKey("to"));
		OutMsg.setValue("to", InMsg.getValueByKey("from"));
		OutMsg.setValue("type", "response");
		OutMsg.setValue("id", InMsg.getValueByKey("id"));
		OutMsg.setValue("contentType", "keyvalue");
		OutMsg.setValue("keepliver", "null");
		OutMsg.setValue("contentCharset", "gb2312");
		OutMsg.setValue("content:", "");

		
		try {
			String PLATFBILL_NO = InMsg.getValueByKey("账单流水号:","账单流水号");
			String CREATOR = InMsg.getValueByKey("创建人:","创建人");
			String PAYER = InMsg.getValueByKey("支付人:","支付人");
			String RECIPIENT = InMsg.getValueByKey("收款人:","收款人");
			String CUSTOMER_PRODUCT = InMsg.getValueByKey("附加参数:","附加参数");
			String BILL_TYPE = InMsg.getValueByKey("账单类型:","账单类型");
			String CURRENCY_TYPE = InMsg.getValueByKey("币种:","币种");
			String TRAN_AMT = InMsg.getValueByKey("金额:","金额");
			String BILL_RATE = InMsg.getValueByKey("费率:","费率");
			String TRAN_MIN = InMsg.getValueByKey("有效期:","有效期");
			String ZDZT = InMsg.getValueByKey("账单状态:","账单状态");
			String CREATDATE = InMsg.getValueByKey("创建时间:","创建时间");
			String PAY_NO = InMsg.getValueByKey("支付流水号1:");
			String PAY_RESULT = InMsg.getValueByKey("支付结果1:");
			String PAY_NO1 = InMsg.getValueByKey("支付流水号2:");
			String PAY_RESULT2 = InMsg.getValueByKey("支付结果2:");
			String SM = InMsg.getValueByKey("说明:");
			String jym = InMsg.getValueByKey("jym");
			String zftype = InMsg.getValueByKey("zftype");
			// Only the first character of the bill status picks the branch below; an empty status
			// throws here and ends in the failure reply.
			String ZDZTNumb = ZDZT.substring(0, 1);

			String msg = "";
			String msg1 = "";

			// The platform serial number is mapped to the local BILL_NO, which the status and note
			// updates use.
			CustomRow cr = pubfunc.getFBILL_PLATF_INFO_PLATBILL(PLATFBILL_NO);
			String bill_no = cr.getColValue("BILL_NO").toString();
			
			// zftype picks the reply text. Only codes 1 and 2 change stored status, and code 1
			// does so only when the status starts with 4. An unknown code leaves the reply text
			// empty.
			if (zftype.equals("1")) {
				msg = "账单/9已支付通知";
			
				if (ZDZTNumb.equals("8")) {
				} else if (ZDZTNumb.equals("4")) {
					pubfunc.updateFBILL_PLATF_INFO(bill_no, "6");
					// The recipient's first five characters select when the second payment voucher
					// is saved as the bill's transaction note. A recipient shorter than five
					// characters throws.
					String type = RECIPIENT.substring(0, 5);
					if (type.equals("14204")) {
						String mobileCZM = InMsg.getValueByKey("支付凭据2:");
						msg1 = "充值码" + mobileCZM;
						pubfunc.updateTranNote(bill_no, msg1);
					}
				} else if (ZDZTNumb.equals("7")) {
				}
			} else if (zftype.equals("2")) {
				msg = "账单/11已失败通知";
				pubfunc.updateFBILL_PLATF_INFO(bill_no, "9");
				
			} else if (zftype.equals("3")) {
				msg = "账单/15超时通知";
			} else if (zftype.equals("4")) {
				msg = "账单/16异常通知";
			} else if (zftype.equals("5")) {
				msg = "账单/12支付已退款通知";
			}
			// Characters 5 to 15 of the payer are taken as the phone number: the sample payer
			// 1120313800000000<...> gives 13800000000. The status write above has already run, so
			// a failure here still ends in a -1 reply.
			String strMobile = PAYER.substring(5,16);
			userInfo = pubfunc.getUserInfoMo(strMobile);
			String mobiletype=userInfo.getColValue("MB_TYPE").toString();
			int mobileType =Integer.parseInt(mobiletype);
			
			LogUtil.log("返回给客户的信息["+SM+"]","infos");
			g.SendNoteByControl(strMobile, mobileType, SM, 0);
			

			OutMsg.setValue("回应:", msg);
			OutMsg.setValue("操作结果:", "0");
			OutMsg.setValue("错误描述:", "成功");
			OutMsg.setValue("账单流水号:", PLATFBILL_NO);

			return 0;
		} catch (MBException e) {
			// Both handlers reply with the paid-notice text whatever zftype was. They echo the
			// serial number read only under its colon key.
			LogUtil.log(e, e.getMessage(),"err");
			OutMsg.setValue("回应:", "账单/9已支付通知");
			OutMsg.setValue("操作结果:", "-1");
			OutMsg.setValue("错误描述:", "失败");
			OutMsg.setValue("账单流水号:", InMsg.getValueByKey("账单流水号:"));
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(),"err");
			OutMsg.setValue("回应:", "账单/9已支付通知");
			OutMsg.setValue("操作结果:", "-1");
			OutMsg.setValue("错误描述:", "失败");
			OutMsg.setValue("账单流水号:", InMsg.getValueByKey("账单流水号:"));
			return -1;
		}
	}

	public static void main(String[] aa) {
		ywqt970500 aaa = new ywqt970500();
		UpMsg InMsg = new UpMsg();
		DownMsg OutMsg = new DownMsg();
		InMsg.setValue("创建方流水:", "20101027000008");
		InMsg.setValue("支付人:","1120313800000000<测试用户名下账号6200000000000000000001>");
		InMsg.setValue("收款人:","152030000000000000000000001<示例商务服务有限公司>");
		InMsg.setValue("支付类型:", "请求支付");
		InMsg.setValue("币种:", "人民币");
		InMsg.setValue("金额:", "1000.00");
		InMsg.setValue("说明:", "充值码验证手机号:13900000000");
		aaa.execute(InMsg, OutMsg);
		System.out.println(OutMsg.toString());
	}
}
