/*
 * Parses incoming card-protected SMS messages and builds outgoing ones for a mobile banking front
 * end. parseUpSms looks up the user by phone number, splits the hex message header, derives a
 * session key through CardSecurity, checks the MAC, decrypts the body, records a transaction log
 * entry, applies the counter checks and hands the TLV body to parseContent, which fills the upMsg.
 * parseDownSms does the reverse: it encodes a DownMsg's records as length-prefixed TLV groups,
 * encrypts and signs them with a fresh session key, and cuts the result into numbered SMS
 * segments. SendSms delivers such segments to a configured SMS gateway over a socket, and each
 * parse method returns its parseDB connection in a finally block.
 */
package com.solvetec.mbank.smsSecurity;

import com.solvetec.mbank.froadqz.SmsDownMsg;
import com.solvetec.mbank.froadqz.SmsUpMsg;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.Chinese;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

/**
 * Has no fields: each call creates its own CardSecurity and parseDB, so an instance carries no
 * state between calls.
 */
public class parseSms {
	
	/**
	 * @see 取随机数
	 * @return
	 */
	private static String getRNumber() {
		// Makes four draws of 0..99 and joins them without padding, so the joined string has 4 to
		// 8 digits; for example 7, 45, 3 and 12 give "745312", which LeftFill turns into
		// "00745312". The result holds only digits, so it is also valid hex for the downlink
		// header.
		String rnumber = "";
		Random rdm = new SecureRandom();
		rnumber = rdm.nextInt(100) + ""
				+ rdm.nextInt(100) + ""
				+ rdm.nextInt(100) + ""
				+ rdm.nextInt(100);
		return Tools.LeftFill(rnumber, 8, "0");
	}

	/**
	 * @see 解析、处理上行短信
	 * @param mobile
	 * @param content
	 * @param mobiletype
	 * @param msg
	 * @return
	 */
	public boolean parseUpSms(String mobile, String content, int mobiletype,
			upMsg msg) {
		CardSecurity security = new CardSecurity();
		parseDB db = new parseDB();
        // k is the character cursor into the hex-encoded content; every field is two hex
        // characters per byte.
        msg.setMobileNumber(mobile);
        msg.setMobileType(mobiletype);
        int k = 0;
        try{
        	
        	/**
        	 * 判断用户信息是否存在
        	 * */
        	CustomRow cr = db.getUserInfoByMbNum(mobile);
        	// Without a registered user nothing is parsed; the sender is told by SMS and false is
        	// returned.
        	if(cr == null){
        		LogUtil.log("没有找到手机号["+mobile+"]对应的用户信息", "infos");
        		Global.SendNote(mobile,mobiletype, "手机号["+mobile+"]未注册示例支付手机银行卡或已解约", 9);
        		return false;
        	}
        	
    		String cardSN = cr.getColValue("mbs_num").toString();
    		String sUserId = cr.getColValue("user_id").toString();
    		String sRegJgm = cr.getColValue("reg_jgm").toString();
			
        	/**
        	 * 解包短信
        	 * */
        	int udl = Integer.parseInt(content.substring(k,k+2),16)*2;
        	k+=2;
        	String ver = content.substring(k,k+2);
        	msg.setCardVer(Integer.parseInt(ver,16));
        	k+=2;
        	String cardCounter = content.substring(k,k+8);
        	k+=8;
        	msg.setCardCounter(cardCounter);
        	String randNumber = content.substring(k,k+8);
        	msg.setCardRandNubmer(randNumber);
        	k+=8;
        	String cardMac = content.substring(k,k+8);
        	k+=8;
        	msg.setCardMac(cardMac);
        	String cardData = content.substring(k).trim();
        	// The header ends at k = 28, and udl counts from after the length byte, so the body
        	// must be udl - (k - 2) characters long; with udl = 52 that is 26. The body is trimmed
        	// before the comparison.
        	if(cardData.length() != (udl-k+2))
        	{
        		LogUtil.log("MO包长度不正确", "infos");
        		return false;
        	}
        	
        	/**
        	 * 获取SessionKey
        	 * */
        	String sessionKey = "";
        	// The key comes from the card serial and from the counter and random number carried in
        	// this message. The same key serves the MAC check, the body decryption and the
        	// decryption of encrypted TLV values in parseContent.
        	sessionKey = security.getSessionKDC(cardSN, cardCounter, randNumber);
        	
        	/**
        	 * 验签
        	 * */
        	if(!security.validateMac(sessionKey, cardCounter, randNumber, cardMac,cardData,cardSN))
        	{
        		LogUtil.log("验签失败", "infos");
        		String msg1 = "示例银行提醒您：您签约时绑定的手机银行卡卡号可能有误，请到签约机构核实";
            	// SendNoteByControl is an instance method, so a Global is built on the connection
            	// that parseDB already holds.
            	Global g = new com.solvetec.mbank.pubfunc.Global(db.getConnection());
            	g.SendNoteByControl(mobile, mobiletype, msg1, 0);
        		return false;
        	}
        	
        	/**
        	 * 解DSC
        	 * */
        	cardData = security.dencryptForMoData(sessionKey, cardData);
        	// The first four characters of the decrypted body are the transaction code, which is
        	// why parseContent starts reading at offset 4.
        	msg.setTranCode(cardData.substring(0,4));
        	// Stores the code in a JVM-wide system property keyed by the current thread's name, so
        	// other code on that thread can find it; the property is not removed here.
        	System.setProperty(Thread.currentThread().getName() + "_code",cardData.substring(0,4));
        	
        	/**
        	 * 记录交易日志
        	 * */
        	if(!db.addTransLog(msg.getPk1(),sUserId,mobile,msg.getTranCode(),cardCounter,sRegJgm))
        	{
        		// The log entry is written before the counter checks, so messages rejected by
        		// those checks are still logged.
        		LogUtil.log("保存交易日志失败！！！", "infos");
        		Global.SendNoteBy1900(mobile,mobiletype,"手机银行卡前置保存交易日志失败,请联系银行！",0);
        		return false;
        	}
        	
        	/**
        	 * 登陆之前重置Counter
        	 * */
        	if(msg.getTranCode().equals("1100"))
        	{
        		// For code 1100 the stored counter is deleted before CheckUserCounter runs, and a
        		// failed delete stops processing.
        		if(!db.DeleteUserCounter(mobile))
        		{
        			LogUtil.log("删除["+mobile+"]Counter失败", "infos");
        			Global.SendNoteBy1900(mobile,mobiletype,"手机银行卡前置清除卡片记数器失败,请联系银行！",0);
        			return false;
        		}
        	}
        	
        	/**
        	 * 比较Counter
        	 * */
        	if(!db.CheckUserCounter(sUserId,mobile, cardCounter))
        	{
        		// A counter refused by CheckUserCounter ends processing without sending any SMS.
        		LogUtil.log("Check["+mobile+"]Counter["+cardCounter+"]小于记录的Counter,请查看记录!", "infos");
        		return false;
        	}
        	
        	/**
        	 * 处理数据解析
        	 * */
        	parseContent(sessionKey,cardData, msg,security);
        	
        	/**
        	 * 打印日志
        	 * */
        	HashMap maps = msg.getFiledItems();
        	// HashMap iteration order is unspecified, so fields may be logged in a different order
        	// from the message.
        	Set keys = maps.keySet();
        	Iterator it = keys.iterator();
        	LogUtil.log("====================["+mobile.trim()+"] "+msg.getTranCode()+" MO start======================","infos");
			LogUtil.log("[上行MO]->用户号["+mobile.trim()+"],执行交易号["+msg.getTranCode()+"]","infos");

    		while (it.hasNext()) {
				String key = (String) it.next();
				FieldItem item = (FieldItem)maps.get(key);
				// Values of tags 0x02, 0x03, 0x0b, 0x3D and 0x3E are logged as ****** and never in
				// clear.
				if((item.getFieldTag() == 0x02) || (item.getFieldTag() == 0x03)|| (item.getFieldTag() == 0x0b)|| (item.getFieldTag() == 0x3D) || (item.getFieldTag() == 0x3E))
				{
					LogUtil.log("Tag=[0x"+Tools.LeftFill(Integer.toHexString(item.getFieldTag()),2,"0")+"],length["+item.getFieldLen()+"],values[******]","infos");
				}
				else
				{
					LogUtil.log("Tag=[0x"+Tools.LeftFill(Integer.toHexString(item.getFieldTag()),2,"0")+"],length["+item.getFieldLen()+"],values["+item.getFieldValue()+"]","infos");
				}
			}
			LogUtil.log("====================["+mobile.trim()+"] "+msg.getTranCode()+" MO end======================","infos");
			return true;
        }catch(Exception e){
			// Any exception lands here, for example a substring past the end of a short message or
			// a bad hex digit; the user is notified and false is returned.
			Global.SendNoteBy1900(mobile,mobiletype,"手机银行卡前置处理发生异常,请联系银行！",0);
        	LogUtil.logError(e, e.getMessage(), "err");
        	return false;
        }finally {
        	// Runs on every path, including the early returns, so the connection goes back to
        	// parseDB.
        	db.returnConnection();
		}
	}

	/**
	 * @see 解析TLV
	 * @param sessionKey
	 * @param data
	 * @param tupmsg
	 * @throws Exception
	 */
	private static void parseContent(String sessionKey, String data,
			upMsg tupmsg, CardSecurity security) throws Exception {
		// Skips the four-character transaction code. Each TLV is a one-byte tag, a one-byte value
		// length in bytes, and the value.
		int k = 4;
		String values = "";
		while (k < data.length()) {
			FieldItem item = new FieldItem();
			int tag = Integer.parseInt(data.substring(k, k + 2), 16);
			k += 2;
			int length = Integer.parseInt(data.substring(k, k + 2), 16) * 2;
			k += 2;
			String tempValues = data.substring(k, k + length);
			k += length;
			// A tag with the high bit set marks an encrypted value: the bit is cleared, so 0x85
			// becomes 0x05, and the value is decrypted. The plaintext starts with its own length
			// byte; "03ABCDEF00" gives 6 characters, "ABCDEF", and any padding after them is
			// dropped.
			if (tag >= 128) {
				int len = 0;
				tag = tag - 128;
				values = security.dencryptForDsc(sessionKey, tempValues);
				len = Integer.parseInt(values.substring(0, 2), 16) * 2;
				values = values.substring(2, len + 2);
			} else {
				values = tempValues;
			}
			tempValues = "";
			item.setFieldTag(tag);
			// 按TAG类型将十六进制值还原为可读值
			switch (tags.getTagType(item.getFieldTag())) {
			case 2:
				// Type 2 turns hex into decimal text: "01F4" becomes "500".
				values = Integer.parseInt(values, 16) + "";
				break;
			case 3:
				// Type 3 drops only the first leading zero ("0123" becomes "123"), which undoes
				// the single zero parseDownSms adds to odd-length values.
				if (values.startsWith("0"))
					values = values.replaceFirst("0", "");
				break;
			case 1:
				new Chinese();
				// Types 1 and 6 decode as UTF-16 big-endian without a byte order mark; on the
				// uplink the two types are handled the same way.
				values = new String(Tools.String2Hexbyte(values),
						"UnicodeBigUnmarked");
				break;
			case 4:
				// Type 4 decodes the bytes with the platform default charset.
				values = new String(Tools.String2Hexbyte(values));
				break;
			case 5:
				// Type 5 removes a trailing F pad nibble, which parseDownSms adds to odd-length
				// values.
				if (values.endsWith("F"))
					values = values.substring(0, values.length() - 1);
				break;
			case 6:
				new Chinese();
				values = new String(Tools.String2Hexbyte(values),
						"UnicodeBigUnmarked");
				break;
			default:
				// An unknown tag type aborts the whole parse, and parseUpSms then returns false.
				throw new Exception("TAG[0x"
						+ Tools.LeftFill(
								Integer.toHexString(item.getFieldTag()), 2, "0")
						+ "]类型不明确！");
			}
			// For tags 0x24, 0x31 and 0x32 the characters A and D become * and -, the reverse of
			// the mapping in parseDownSms.
			if(item.getFieldTag() ==0x24||item.getFieldTag() ==0x31||item.getFieldTag() ==0x32){
				values=values.replace('A', '*').replace('D', '-');
			}
			// The stored length is that of the decoded string, not the byte count on the wire.
			item.setFieldLen(values.length());
			item.setFieldValue(values);

			tupmsg.addFiledItem(item);
		}
	}

    
    /**
     * @see 将下行短信类封装解析成字符串数组
     * @param dmsg
     * @return
     */
    public String[] parseDownSms(DownMsg dmsg) throws Exception{
        CardSecurity security = new CardSecurity();
		parseDB db = new parseDB();
		int k = 0;
		String mac = "",allsimgleTlv="",simgleTlv="";
		int RecordsNum = 0;
		boolean flag = true;
		
		/**
		 * 取用户信息
		 */
		CustomRow cr = db.getUserInfoByMbNum(dmsg.getMobileNumber().trim());
		// The lookup happens before the try block, so a missing user throws without the SMS
		// notice; the connection is therefore returned here.
		if(cr == null){
    		LogUtil.log("没有找到手机号["+dmsg.getMobileNumber().trim()+"]对应的用户信息", "infos");
    		db.returnConnection();
    		throw new Exception("没有找到手机号["+dmsg.getMobileNumber().trim()+"]对应的用户信息");
    	}
		
		String cardSN = cr.getColValue("mbs_num").toString();
			
		try {
			/**
			 * 读取配置信息
			 */
			String Tar 		= Tools.byteArrayToHexString(SystemConfigUtil.getConfigValue("SystemConfig.mBank.mt.tar").getBytes()).toUpperCase();
			// SessionID is padded to one byte; the counter that follows is padded to 8 hex digits,
			// and both it and the random number go into the first segment in clear.
			String SessionID= Tools.LeftFill(Integer.toHexString(db.geSessionID(dmsg.getMobileNumber().trim())), 2, "0").toUpperCase();
	
			/**
			 * 获取序列
			 */
			String counter  = Tools.LeftFill(Integer.toHexString(db.getCounter(dmsg.getMobileNumber().trim())), 8, "0").toUpperCase();
				
			/**
			 * 获取随机数
			 */
			String rnumber 	= getRNumber().toUpperCase();
				
			/**
			 * 周期处理,解析记录集，同时计算记录数
			 */
				
			/**
			 * 取交易代码
			 */
			String data = dmsg.getTranCode().trim();
				
			/**
			 * 交易响应代码
			 */
			data += Tools.LeftFill(Integer.toHexString(dmsg.getRespCode())+"",2,"0");
				
			/**
			 * 取TLV集合
			 */
			Vector v = dmsg.getRecordItems();
			// At this point data holds the transaction code followed by the response code as one
			// hex byte.
			Iterator vit = v.iterator();
				
			/**
			 * 开始解析TLV集合
			 */
			LogUtil.log("[下行MT]->用户号["+dmsg.getMobileNumber().trim()+"],执行交易号["+dmsg.getTranCode()+"],卡片号["+cardSN+"]","infos");
		
			// flag drops to false once the size limit is reached, which ends both the record loop
			// and the field loop.
			while(flag&&vit.hasNext())
			{
				/**
				 *  取记录集，同时累计记录数
				 */
				k++;
					
				// RecordsNum counts every record that is started and loses one again when a
				// record's first field does not fit.
				RecordsNum++;
					
				RecordItem recorditem = (RecordItem)vit.next();
					
				Vector vector = recorditem.getFiledItems();
					
				Iterator it = vector.iterator();
						
				String values = "";
					
				simgleTlv = "";
				LogUtil.log("======================单项信息["+k+"]=========================","infos");
				while(flag&&it.hasNext())
				{
					FieldItem item = (FieldItem)it.next();
					
					/**
					 * 判断字符类型
					 */
					switch (tags.getTagType(item.getFieldTag())) {
					// Type 2 turns decimal text into hex of even length: "500" gives "1f4" and
					// then "01f4". The hex digits stay lowercase.
					case 2:
							
						/**
						 * 将可读数字转换为16进制,并判断长度，不够在左边补零
						 */
						values = Integer.toHexString(Integer.parseInt(item.getFieldValue().trim()));
						if(values.length()%2!=0)
							values = "0"+values;
						break;
							
					case 3:
							
						/**
						 * 16进制字符串长度为奇数时，在左边补零
						 */
						if(item.getFieldValue().trim().length()%2!=0)
							values = "0"+item.getFieldValue().trim();
						else
							values = item.getFieldValue().trim();
							
						break;
					case 1:
							
						/**
						 * 将可读文本转换为UniCode码
						 */
						values = Tools.byteArrayToHexString(item.getFieldValue().trim().getBytes("UnicodeBigUnmarked"));
						break;
					// Type 6 encodes like type 1 and adds an "80" prefix.
					case 6:
							
						/**
						 * 将可读文本转换为UniCode码，并加上80前缀
						 */
						values = Tools.byteArrayToHexString(item.getFieldValue().trim().getBytes("UnicodeBigUnmarked"));
						values = "80"+values;
						break;
					case 4:
							
						/**
						 * 将可读文本转换为ASCII码
						 */
						values = Tools.byteArrayToHexString(item.getFieldValue().trim().getBytes());
						break;
					case 5:
							
						/**
						 * 将可读文本转换为BCD码
						 */
						if(item.getFieldValue().length()%2!=0)
							values = item.getFieldValue().trim()+"F";
						else
							values = item.getFieldValue().trim();
						break;
					default:
						throw new Exception("TAG[0x"+Tools.LeftFill(Integer.toHexString(item.getFieldTag()), 2, "0")+"]类型不明确！");
					}	
					// Maps - and * to D and A so these tags travel as hex digits; parseContent
					// maps them back.
					if(item.getFieldTag() ==0x24||item.getFieldTag() ==0x31||item.getFieldTag() ==0x32){
						values=values.replace('-', 'D').replace('*', 'A');
						
					}
					// Empty values are skipped, except for transaction 1700, which keeps empty
					// fields.
					if(!dmsg.getTranCode().equals("1700") && values.length()<=0)
					continue;
					// Compares the encoded records so far, plus the open record, the new value and
					// 6 characters of tag, length and record length, with MeLen hex characters.
					// With MeLen 280, 200 + 60 + 20 + 6 = 286 stops encoding: the open record is
					// closed if it holds any field, otherwise it leaves the count.
					if((allsimgleTlv.length()+simgleTlv.length()+values.length()+3*2)>Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.mBank.mt.MeLen")))
					{
						if(simgleTlv.trim().length()!=0)
						{
							allsimgleTlv += Tools.LeftFill(Integer.toHexString(simgleTlv.length()/2)+"",2,"0");
							allsimgleTlv += simgleTlv;
						}
						else
							RecordsNum--;
						flag= false;
						continue;
					}
					 	
					
					
					/**
					 * 判断日志打印
					 */
					if((item.getFieldTag() == 0x02) || (item.getFieldTag() == 0x03)|| (item.getFieldTag() == 0x0b)|| (item.getFieldTag() == 0x3D) || (item.getFieldTag() == 0x3E))
					{
						LogUtil.log("Tag=[0x"+Tools.LeftFill(Integer.toHexString(item.getFieldTag()),2,"0")+"],length["+item.getFieldLen()+"],values[******]","infos");
					}
					else
					{
						LogUtil.log("Tag=[0x"+Tools.LeftFill(Integer.toHexString(item.getFieldTag()),2,"0")+"],length["+item.getFieldLen()+"],values["+item.getFieldValue()+"]","infos");
					}
					
					// Appends the tag, the value length in bytes and the value. LeftFill only
					// changes values shorter than two characters.
					simgleTlv += Tools.LeftFill(Integer.toHexString(item.getFieldTag()).toUpperCase(),2,"0");
					simgleTlv += Tools.LeftFill(Integer.toHexString(values.length()/2)+"",2,"0");
					simgleTlv += Tools.LeftFill(values+"",2,"0");
				}
				// A record gets its one-byte length prefix here only when its fields ran out
				// without hitting the size limit.
				if(flag)
				{
					allsimgleTlv +=Tools.LeftFill(Integer.toHexString(simgleTlv.length()/2)+"",2,"0");
					allsimgleTlv += simgleTlv;
				}
			}
			
			/**
			 * 交易1400不带记录总数
			 */
			if(!dmsg.getTranCode().equals("1400"))
				data += Tools.LeftFill(Integer.toHexString(RecordsNum),2,"0");
			
			/**
			 * 将所有TLV加入数据域中，并计算MAC
			 */
			data += allsimgleTlv;
				
			/**
			 * 得到会话密钥
			 */
			String sessionKey = "";
			// Uses the same counter and random number that the first segment carries in clear, so
			// the receiver can derive the same key.
			sessionKey = security.getSessionKDC(cardSN, counter, rnumber);
			
			/**
			 * 加密前数据
			 */
			LogUtil.log("加密前数据长度=======>["+data.length()+"]","infos");
			
			/**
			 * 数据加密
			 */
			data = security.MtXOR(sessionKey, data);
			
			/**
			 * 加密后数据
			 */
			LogUtil.log("加密后数据=======>["+data+"]","infos");
			// A null MAC aborts with a notice; the catch below then sends a second notice and
			// rethrows.
			mac = security.encryptMac(sessionKey, data);
			if(mac == null)
			{
				Global.SendNoteBy1900(dmsg.getMobileNumber(),dmsg.getMobileType(),"手机银行卡加签失败,请联系银行！",0);
				throw new Exception("数据加签失败！");
			}
			
			int iLen = data.length();
			// bodylen is the number of hex characters per segment. The first segment also carries
			// 24 characters of counter, random number and MAC (8 each), which leaves less room for
			// data.
			int bodylen =  Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.mBank.mt.SmsBodyLen"));
			
			// tempLen starts as the floor quotient, so the first test always holds and gives floor
			// + 1. The second test adds one more when the remainder plus 24 exceeds a body. With
			// 300 and 140: 2 becomes 3, and 20 + 24 fits, so there are 3 segments.
			int tempLen=iLen / bodylen;
			if(iLen >= tempLen * bodylen){
				tempLen++;
			}
			if((iLen % bodylen + 24) > bodylen){
				tempLen++;
			}
			
			int smsCount = tempLen;
			
			String []contents = new String[smsCount];
			/**
			 * 拼包
			 */
			for(int i = 1 ; i<=smsCount;i++)
			{
				String content = "";
				content += Tar;
				content += Tools.LeftFill(Integer.toHexString(0)+"",2,"0");
				content += SessionID;
				content += Tools.LeftFill(smsCount+"",2,"0");
				content += Tools.LeftFill(i+"",2,"0");
				
				if(i==1)
				{
					content += counter;
					content += rnumber;
					content += mac;
					if(data.length() > bodylen - 24)
					{
						content += data.substring(0, bodylen - 24);
					}
					else
					{
						content += data;
					}
					// From here on iLen is the offset in data where the next segment starts.
					iLen = bodylen - 24;
				}
				else
				{
					
					if(data.length() > iLen + bodylen)
					{
						content += data.substring(iLen, iLen + bodylen);
					}
					else
					{
						content +=data.substring(iLen);
					}
					
					iLen +=bodylen;
				}
				
				String cardSn = "";
				
				// cardSn is always empty, so this always runs: the "00" placeholder is replaced by
				// the byte length of the rest; 160 characters give "50".
				if("".equals(cardSn)){
					String newContent = content.substring(Tar.length()+2, content.length());
					String smsLenth = Tools.LeftFill(Integer.toHexString(newContent.length()/2), 2, "0").toUpperCase();
					
					content = Tar + smsLenth + newContent;
				}
					contents[i-1] = content;
					
				LogUtil.log("[下行MT]->用户号["+
									dmsg.getMobileNumber().trim()+"],执行交易号["+
									dmsg.getTranCode()+"]cardSN["+
									cardSN+"],内容长度["+
									content.length()+"],内容["+
									content+"]","infos");
			}
			return contents;
		} catch (Exception e) {
			// Failures inside the try notify the user by SMS and are then rethrown to the caller.
			Global.SendNoteBy1900(dmsg.getMobileNumber(),dmsg.getMobileType(),"手机银行卡响应处理失败,请联系银行！",0);
			throw e;
		}finally {
			db.returnConnection();
		}
	}
    
    /**
     * Runs parseDownSms on one record holding a long text field with tag 30, which exercises the
     * size limit; the user lookup needs the configured database.
     */
    public static void main(String[] args)
    {
    	DownMsg msg = new DownMsg();
    	RecordItem ritem = new RecordItem();
    	FieldItem item = new FieldItem();
    	
    	item.setFieldTag(30);
    	item.setFieldValue("主关联账户账号:[**098798]\n户名:张三\n余额(元):111111.11\n可用余额(元):111111.1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111]");
    	ritem.addFiledItem(item);
    	msg.addRecordItem(ritem);
    	msg.setMobileNumber("13800000000");
    	msg.setTranCode("2310");
		 try
		 {
		 parseSms ps = new parseSms();
		 ps.parseDownSms(msg);
		 }
		 catch(Exception e){
		 LogUtil.log(e, e.getMessage(), "err");
		 }
    }
		
    public static boolean SendSms(String mobile,int mobiletype,String respPk,int msg_fmt,String []contents,int level){
    	// Mobile type 3 always raises the level to 3, whatever was passed.
    	if(mobiletype == 3){
    		level = 3;
    	}
		String ip = SystemConfigUtil.getConfigValue("SystemConfig.mBank.froadqz.smsqz.smsIP");
		int port = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.mBank.froadqz.smsqz.smsPort"));
		SmsUpMsg up = new SmsUpMsg();
		
		try{
	    	SocketManager socket = new SocketManager("",ip,port);
			String data = "";
	
	    	// Segments go out as msg1..msgN next to their count.
	    	up.setValue("mobile",mobile);
	    	up.setValue("mobiletype", mobiletype+"");
	    	up.setValue("msg_fmt", msg_fmt+"");
	    	up.setValue("msglevel",level+"");
	    	up.setValue("count", contents.length+"");
	    	up.setValue("RespPk", respPk);
	    	for(int i=0;i<contents.length;i++){
	    		up.setValue("msg"+(i+1), contents[i]);
	    	}

	    	data=up.toString();
			LogUtil.log("qzSms["+socket.getSocket().getLocalPort()+"]发送:\n"+data,"qzSms");
			

			// Sends data's byte length plus 4 through int2byte, then the payload; the first 4
			// bytes of the reply are skipped below.
			socket.send(Tools.int2byte(data.getBytes().length+4));
			socket.send(data.getBytes());
			
			byte []bresp = socket.read();
			
			byte []bytes = new byte[bresp.length-4];
			
			System.arraycopy(bresp, 4, bytes, 0, bresp.length-4);
			
			String sResp = new String(bytes);
			
			SmsDownMsg smsDown = new SmsDownMsg();
			smsDown.setValueByString(sResp);
			LogUtil.log("qzSms["+socket.getSocket().getLocalPort()+"]响应["+sResp+"]","qzSms");
			// Success is a stat value of "0"; any other value returns false.
			if(smsDown.getValueByKey("stat").equals("0")){
				socket.freeSocket();
				return true;
			}else{
				socket.freeSocket();
				return false;
			}
		}catch(Exception e){
			// Exceptions are logged and end in the final return false.
			LogUtil.logError(e, e.getMessage(), "err");
		}
    	return false;
    }
			
    public void Test(String cmd,String time1,String time2,String time3,String time4,String time5,String time6,String time7) throws IOException
    {
    	// Characters 8-9, 10-11, 12-13 and 14-16 are read as hours, minutes, seconds and
    	// milliseconds: "123045123" there gives 12*3600 + 30*60 + 45 + 0.123 = 45045.123. The
    	// differences give the durations of the stages between the seven timestamps.
    	double t1 = Double.parseDouble(time1.substring(8, 10)) * 3600 + Double.parseDouble(time1.substring(10, 12))*60 + Double.parseDouble(time1.substring(12, 14)) + Double.parseDouble(time1.substring(14, 17))/1000;
    	double t2 = Double.parseDouble(time2.substring(8, 10)) * 3600 + Double.parseDouble(time2.substring(10, 12))*60 + Double.parseDouble(time2.substring(12, 14)) + Double.parseDouble(time2.substring(14, 17))/1000;
    	double t3 = Double.parseDouble(time3.substring(8, 10)) * 3600 + Double.parseDouble(time3.substring(10, 12))*60 + Double.parseDouble(time3.substring(12, 14)) + Double.parseDouble(time3.substring(14, 17))/1000;
    	double t4 = Double.parseDouble(time4.substring(8, 10)) * 3600 + Double.parseDouble(time4.substring(10, 12))*60 + Double.parseDouble(time4.substring(12, 14)) + Double.parseDouble(time4.substring(14, 17))/1000;
    	double t5 = Double.parseDouble(time5.substring(8, 10)) * 3600 + Double.parseDouble(time5.substring(10, 12))*60 + Double.parseDouble(time5.substring(12, 14)) + Double.parseDouble(time5.substring(14, 17))/1000;
    	double t6 = Double.parseDouble(time6.substring(8, 10)) * 3600 + Double.parseDouble(time6.substring(10, 12))*60 + Double.parseDouble(time6.substring(12, 14)) + Double.parseDouble(time6.substring(14, 17))/1000;
    	double t7 = Double.parseDouble(time7.substring(8, 10)) * 3600 + Double.parseDouble(time7.substring(10, 12))*60 + Double.parseDouble(time7.substring(12, 14)) + Double.parseDouble(time7.substring(14, 17))/1000;
    	
    	
    	String str = "短信处理开始时间:" + time1 + " 处理结束时间:" + time7 + " 总耗时:" + (t7-t1) +
    	"  其中取用户时间:" +(t2-t1) +
    	" 获取短信相关信息时间：" + (t3 - t2) +
    	"  报文格式转换时间:" + (t4 - t3) +
    	" 加密时间：" + (t5 - t4) +
    	"加签时间：" + (t6 - t5) +
    	"组包时间：" + (t7 - t6) + "\n";
    	// The summary is appended to WORKDIR/logs/Test/<cmd>.txt, and the file is created if it is
    	// missing.
    	File infofile = new File(System.getProperty("WORKDIR")+"/logs/Test/"+cmd+".txt");
    	if(!infofile.exists())
    	{
    		infofile.createNewFile();
    	}
    	FileWriter infow = new FileWriter(infofile, true);
    	infow.write(str.toString());
    	infow.close();
    }
    
    public static void Test2(String cmd,String time1,String time2)
    {
    	// Uses the same time-of-day parsing as Test, for two timestamps.
    	double t1 = Double.parseDouble(time1.substring(8, 10)) * 3600 + Double.parseDouble(time1.substring(10, 12))*60 + Double.parseDouble(time1.substring(12, 14)) + Double.parseDouble(time1.substring(14, 17))/1000;
    	double t2 = Double.parseDouble(time2.substring(8, 10)) * 3600 + Double.parseDouble(time2.substring(10, 12))*60 + Double.parseDouble(time2.substring(12, 14)) + Double.parseDouble(time2.substring(14, 17))/1000;
    	
    	
    	String str = "短信发送开始时间:" + time1 + " 处理结束时间:" + time2 + " 总耗时:" + (t2-t1) +
    	"\n";
    	// Unlike Test, any file error here is swallowed.
    	try
    	{
			File infofile = new File(System.getProperty("WORKDIR")+"/logs/Test/"+cmd+".txt");
			if(!infofile.exists())
			{
				infofile.createNewFile();
			}
			FileWriter infow = new FileWriter(infofile, true);
			infow.write(str.toString());
			infow.close();
    	}
    	catch(Exception e)
    	{}
    }
}
