/*
 * Lists a user's recent payment bills. It loads the user by mobile number through ywqtPubFunc and
 * runs the shared status and function-open checks against function code "3321" rather than the
 * request's code. It then fetches the user's transactions through stk7630db and caps them at the
 * system parameter QueryPayCnt. Each kept row becomes one reply record built by getEachItem7630.
 * The request's tran code is not checked. Failures clear the reply, set a response code and return
 * -1.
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
import com.solvetec.mbank.stksrv.stksrvdb.stk7630db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class stk7630 extends istkface {

	@Override
	public int execute(upMsg up, DownMsg down) {
		String mobile_num = up.getMobileNumber();

		int mobile_type = up.getMobileType();
		String tran_code = up.getTranCode();
		// 通用方法
		stkPubFunc pubfunc = new stkPubFunc(this.conn);
		GlobalErr ge = new GlobalErr(this.conn);
		ywqtPubFunc ywqtfunc = new ywqtPubFunc(this.conn);
		stk7630db db7630 = new stk7630db(this.conn);
		Global g = new Global(this.conn);

		CustomRow userInfo = null; // 用户信息
		int count = 0;

		// 执行SQL查询SQL(Wap版支付查询，查询数量由系统表SYS_PARA:QueryPayCnt设置)
		List<CustomRow> list_authTrans_bill = new ArrayList<CustomRow>();

		// 给down对象赋值
		down.setTranCode(tran_code);
		down.setMobileNumber(mobile_num);
		down.setMobileType(mobile_type);

		try {
			// 1. 获取用户信息
			userInfo = ywqtfunc.getUserInfoMo(mobile_num);
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();

			// 2. 验证用户状态信息
			pubfunc.checkstatus2(status);
			pubfunc.checkValidDate(status, user_id, "");
			// 2.2 检查用户废入账业务信息
			pubfunc.checkUserInfoDac(user_id);
			// 1.0 检查系统后台是否开放功能码
			pubfunc.checkSysIsOpenFfuncCode("3321");

			// 1.0 检查机构金融功能状态
			pubfunc.checkJgmIsOpenFfuncCode("3321", reg_jgm);

			// 2.1 检查银行端功能及后台是否开放
			pubfunc.checkIsBankOff("3321", reg_jgm);

			// 2.2 检查用户功能是否开放
			pubfunc.checkIsUserOff(user_id, "3321", reg_jgm);

			// 1.0 检查手机号是否被禁止交易
			pubfunc.checkIsProhibitTran(mobile_num, reg_jgm);
			// 3. 执行取最近几笔帐单SQL(Wap版支付查询，查询数量由系统表SYS_PARA:QueryPayCnt设置)
			int query_size = g.getSysParaByint("QueryPayCnt");
			// The cap is read before the list is fetched; both must succeed before any record is
			// added.
			list_authTrans_bill = db7630.getTransInfoWap(user_id);

			// 循环次数取 query_size，总数量，以最小者为准
			if (list_authTrans_bill.size() > query_size) {
				count = query_size;
				list_authTrans_bill = pubfunc.sortList(list_authTrans_bill);
			} else {
				count = list_authTrans_bill.size();
			}

			RecordItem item = new RecordItem();
			HashMap<String, String> param = new HashMap<String, String>();
			CustomRow cr = null;

			// The param map is reused and cleared after each row. A null in any of the four
			// columns throws NullPointerException on toString, which the generic catch reports as
			// code 9.
			for (int i = 0; i < count; i++) {
				cr = list_authTrans_bill.get(i);
				param.put("bill_no", cr.getColValue("INN_BILL_NO").toString());
				param.put("tran_amt", cr.getColValue("TRAN_AMT").toString());
				param.put("channel_code", cr.getColValue("CHANNELSCODE")
						.toString());
				param.put("additional", cr.getColValue("ADDITIONAL").toString());
				// The returned item replaces the one created before the loop, so each bill adds
				// its own record.
				item = db7630.getEachItem7630(param);
				down.addRecordItem(item);
				param.clear();
			}

		} catch (MBException e) {
			// Records already added for earlier bills are removed, so the reply holds only the
			// failure message.
			down.clearAllRecordItems();
			down.setRespCode(e.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" + e.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			e.printStackTrace();
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		} catch (Exception e) {
			down.clearAllRecordItems();
			down.setRespCode(9);

			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" + ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);

			down.addRecordItem(item);
			e.printStackTrace();
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
		list_authTrans_bill = null;
		// The success path sets no response code in this method.
		return 0;
	}
}
