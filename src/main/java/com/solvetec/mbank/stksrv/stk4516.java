/*
 * Answers a query for one bank branch by its location and bank type. execute checks the request's
 * trade code, loads the user by mobile number and runs the user and service checks. It then
 * resolves a node code from the province and a city code from the city or region. With these and
 * the bank filters it reads one bank row and returns its cnapsno and banknm as one APPENDMSG
 * record. Any failure clears the reply and returns a single error record. main builds a sample
 * request and prints the reply fields.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk4516db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

public class stk4516 extends istkface
{
	
	/**
	 * Returns 0 with one APPENDMSG record on success, or -1 with one error record on failure. The
	 * header fields of down are set before the try block, so error replies carry them too.
	 */
	public int execute(upMsg up,DownMsg down)
	{
		
		String JYM = "4516";
		//	定义使用变量
		stkPubFunc			pubfunc = new stkPubFunc(this.conn);
		stk4516db			stkdb = new stk4516db(this.conn);
		CustomRow 			userInfo = null;
		GlobalErr      		ge = new GlobalErr(conn); 
		int					flag = 0;
		// Maps the HBNUM value to the code passed to getBankInfo; for example "4" gives "103". A
		// value not in the map makes get return null, so toString at the getBankInfo call throws
		// and the generic handler replies with code 9.
		HashMap				hm_hbbh = new HashMap();
		//初始化一些使用的变量：行别编号到行别代码的对照
		hm_hbbh.put("1", "402");
		hm_hbbh.put("2", "301");
		hm_hbbh.put("3", "102");
		hm_hbbh.put("4", "103");
		hm_hbbh.put("5", "105");
		hm_hbbh.put("6", "104");
		hm_hbbh.put("7", "308");
		hm_hbbh.put("255", "0");
		
		//	上送信息体字段
		String strMobile 		= up.getMobileNumber();
		int    intMobileType 	= up.getMobileType();
		String strUpTranCode	= up.getTranCode();
				
		//下送信息体，设置必输字段
		down.setTranCode(strUpTranCode);
		down.setMobileNumber(strMobile);	
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		try{
			//验证上送交易码是否和该子类交易对应
			pubfunc.checkJYM(strUpTranCode, JYM);
			String sProName = up.getFieldItem(tags.TAG_PRONAME,"省名").getFieldValue();
			String sCityName = up.getFieldItem(tags.TAG_CITYNAME,"市名").getFieldValue();
			// Read without a label and may be blank; the branch below then looks up the city code
			// by city name alone.
			String sRegionName = up.getFieldItem(tags.TAG_REGIONNAME).getFieldValue();
			String sHbNum = up.getFieldItem(tags.TAG_HBNUM,"行别编号").getFieldValue();
			String sZhName = up.getFieldItem(tags.TAG_ZHNAME,"").getFieldValue();
			String sBankName = "";
//			 获取用户信息
			userInfo =pubfunc.getUserInfo(strMobile);
			String user_id = userInfo.getColValue("user_id").toString();
			String status = userInfo.getColValue("status").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			
			//检查用户频率交易限制
			pubfunc.checkstatus2(status);//检查status用户状态
			pubfunc.checkValidDate(status,user_id,"");//检查用户有效期
			pubfunc.checkUserInfoDac(user_id);//判断是否需要验证身份
			
			pubfunc.checkSysIsOpenFfuncCode("4516");
			pubfunc.checkJgmIsOpenFfuncCode("4516", sJgm);
			pubfunc.checkIsBankOff("4516", sJgm);
			pubfunc.checkIsUserOff(user_id, "4516", sJgm);
			pubfunc.checkIsProhibitTran(strMobile,sJgm);

			// "255" means the caller names the bank directly, and getBankInfo gets flag 0. Any
			// other value gives flag 1, and sBankName stays empty.
			if("255".equals(sHbNum)){
				flag = 0;
				sBankName = up.getFieldItem(tags.TAG_BANKNAME,"银行名称").getFieldValue();
			}
			else{
				flag = 1;
				String sHbName = up.getFieldItem(tags.TAG_HBNAME,"行别编号").getFieldValue();
				CustomRow cr = stkdb.getBankNameByHbNum(sHbNum);
				// Compares the request's HBNAME with the GBK-converted lname and sname of the row
				// for sHbNum. checkVersion with 8 is called only when neither name matches.
				if(!sHbName.equals(SystemUtilEncoding.getGBK(cr.getColValue("lname")
						.toString()))&&
					!sHbName.equals(SystemUtilEncoding.getGBK(cr.getColValue("sname")
							.toString()))){
					
				     pubfunc.checkVersion(
								 8, 
								 strMobile, 
								 "", 
							     intMobileType + "", 
								 ""
								);
				}
				
			
			}
			// Request text is converted with toISO before every database query, and database text
			// is converted back with getGBK for comparison and output.
			sBankName = SystemUtilEncoding.toISO(sBankName);
			sZhName = SystemUtilEncoding.toISO(sZhName);
			String sNodeCode = stkdb.getNodeCodeByProName(SystemUtilEncoding.toISO(sProName));
			String sCityCode = "";
			if(sRegionName==null||"".equals(sRegionName.trim()))
			sCityCode = stkdb.getCityCodeByCityName(SystemUtilEncoding.toISO(sCityName));
			else
			sCityCode = stkdb.getCityCodeByRegionName(SystemUtilEncoding.toISO(sRegionName),SystemUtilEncoding.toISO(sCityName));
			CustomRow crBankInfo = stkdb.getBankInfo(sNodeCode,sCityCode,sBankName,sZhName,hm_hbbh.get(sHbNum).toString(),flag);
			// The reply holds two lines: the cnapsno value and the GBK-converted banknm.
			String sMsg = "行号:"+crBankInfo.getColValue("cnapsno").toString()+
						"\n行名:"+SystemUtilEncoding.getGBK(crBankInfo.getColValue("banknm").toString());
			//返回信息体组合
			RecordItem item = new RecordItem();
			FieldItem  fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(sMsg);
			item.addFiledItem(fitem);
			down.addRecordItem(item); 
			return 0;
		}catch(MBException ex){
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem  fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex, ex.getMessage(), "err");
			return -1;
		}catch(Exception e){
			// Any non-MBException, such as a null from a missing column or map entry, gives
			// response code 9 and the text for "9001".
			down.clearAllRecordItems();
			down.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem  fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue(ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e, e.getMessage(), "err");
			return -1;
		}
		
	}
	
	/**
	 * Test run with HBNUM "4", which maps to "103" and takes the flag 1 path. It loads system
	 * config before execute, and the printed loop shows each reply field's tag, length and value.
	 */
	public static void main(String[] args) throws SQLException {
		System.out.println("开始测试stk4516");
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		stk4516 test = new stk4516();
		SystemConfigUtil.LoadSystemConfig();
		up.setMobileNumber("13800000000");
		up.setMobileType(1);
		up.setTranCode("4516");
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(tags.TAG_PRONAME);
		fitem.setFieldValue("上海");
		up.addFiledItem(fitem);
		
		FieldItem fitem1 = new FieldItem();
		fitem1.setFieldTag(tags.TAG_CITYNAME);
		fitem1.setFieldValue("上海");
		up.addFiledItem(fitem1);
		
		FieldItem fitem2 = new FieldItem();
		fitem2.setFieldTag(tags.TAG_REGIONNAME);
		fitem2.setFieldValue("");
		up.addFiledItem(fitem2);
		
		
		FieldItem fitem3 = new FieldItem();
		fitem3.setFieldTag(tags.TAG_HBNUM);
		fitem3.setFieldValue("4");
		up.addFiledItem(fitem3);
		
		FieldItem fitem4 = new FieldItem();
		fitem4.setFieldTag(tags.TAG_HBNAME);
		fitem4.setFieldValue("农信");
		up.addFiledItem(fitem4);
		
		FieldItem fitem5 = new FieldItem();
		fitem5.setFieldTag(tags.TAG_BANKNAME);
		fitem5.setFieldValue("");
		up.addFiledItem(fitem5);
		
		FieldItem fitem6 = new FieldItem();
		fitem6.setFieldTag(tags.TAG_ZHNAME);
		fitem6.setFieldValue("大道");
		up.addFiledItem(fitem6);
		
		
		// Autocommit is turned off here, so work done inside execute is committed only by the
		// commit call after it.
		test.conn.setAutoCommit(false);
		
		test.execute(up, down);
		
		test.conn.commit();
		Vector vc = down.getRecordItems();
		for(int i = 0 ; i< vc.size() ; i++){
			RecordItem ri = (RecordItem) vc.get(i);
			Vector vcx = ri.getFiledItems();
			for(int ix = 0 ; ix< vcx.size() ; ix++){
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>[" + fi.getFieldTag()+"]");
				System.out.println("信息体字段长度=>[" + fi.getFieldLen()+"]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue()+"]");
			}
		}
	}

}
