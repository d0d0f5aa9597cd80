/*
 * Queue worker that turns a 1900 map into a downstream message carrying the mobile number, mobile
 * type and text, then passes it to Global.SendToCard; any other transaction code is only delayed.
 */
package com.solvetec.mbank.flowControl;

import com.solvetec.flow.control.sms.MQMessageService;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.platform.utils.LogUtil;

import java.util.Map;

public class MQServiceImpl extends MQMessageService {
	public void execute(Map<String, Object> content) {
		try {
			String tranCode=String.valueOf(content.get("tranCode"));
			if("1900".equals(tranCode)){
					String mobile=String.valueOf(content.get("mobile"));
					String mobileType=String.valueOf(content.get("mobileType"));
					String msg=String.valueOf(content.get("msg"));
					
					DownMsg dmsg = new com.solvetec.mbank.stkfunc.DownMsg();
					dmsg.setMobileNumber(mobile.trim());
					dmsg.setTranCode(tranCode);
					dmsg.setRespCode(0);
					// A missing mobileType becomes the string "null" through String.valueOf, so
					// Integer.valueOf throws; the outer catch logs this and nothing is sent.
					dmsg.setMobileType(Integer.valueOf(mobileType));
					
					RecordItem ritem=new RecordItem();
					FieldItem item=new FieldItem();
					item.setFieldTag(tags.TAG_APPENDMSG);
					item.setFieldValue(msg.trim());
					ritem.addFiledItem(item);					
					dmsg.addRecordItem(ritem);
					Global.SendToCard(dmsg, 9);
			}
			// Runs for every message, whatever its code, so each call takes at least half a
			// second.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			LogUtil.log(e, e.getMessage(), "err");
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
		}
	}

}
