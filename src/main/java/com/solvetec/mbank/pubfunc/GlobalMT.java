/*
 * Builds update messages (DownMsg) for mobile banking cards and hands them to Global.SendToCard,
 * reading users, accounts, bill types, transfer types, functions and system parameters through
 * this object's connection. updateMT is the main path. It counts the matching users and pages
 * through them in user_id order. For each user it picks a transaction code and record layout by
 * sendType, then fills the message with RecordItem/FieldItem pairs from the builder methods.
 * updateSpNumber, updateErrorCount and updateMode repeat the same paging loop for single-purpose
 * messages. sendCardLogout sends one logout message, first rebinding a reserved mobile record when
 * a card number is given.
 */
package com.solvetec.mbank.pubfunc;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GlobalMT extends BaseDatabase
{
	public GlobalMT(Connection conn)
	{
		super(conn);
	}
	/**
	 * Error category passed as the first MBException argument for the coded lookups (1004, 1007,
	 * 1008, 1009, 1010, 1117); other throws here pass 1 directly.
	 */
	private static int STKERR = 1;
	/**
	 * Field initializers run after super(conn), so getConnection() already returns the
	 * constructor's connection and g is built on that same one.
	 */
	Global g = new Global(getConnection());
	/**
	 * Limits the users to the org code fmjgm and all its descendant orgs; an empty fmjgm removes
	 * that filter.
	 */
	public boolean sendUpdateMT(int sendType,String mbNum,String mbType,String fmjgm,int level) throws Exception 
	{
		return updateMT(sendType,mbNum,mbType,fmjgm,level);
	}
	
	/**
	 * The empty fmjgm makes updateMT use the user query without a reg_jgm condition.
	 */
	public boolean sendUpdateMT(int sendType,String mbNum,String mbType,int level) throws Exception 
	{
		return updateMT(sendType,mbNum,mbType,"",level);
	}
	
	/**
	 * mbNum is either one mobile number or "*" for every matching user of mobile type mbType.
	 * sendType 1 to 11 picks the update kind, and level is passed unchanged to Global.SendToCard.
	 * The return value is the result of the last SendToCard call only, because failed sends are
	 * just logged. Any check that throws ends the whole batch, including users not yet reached.
	 */
	public boolean updateMT(int sendType, String mbNum, String mbType, String fmjgm, int level) throws Exception,MBException,SQLException
	{
		boolean flag = false;
		int num = 1;
		int count = 0;
		// Page size from configuration, so SystemConfigUtil must have loaded its settings first; a
		// non-numeric value throws NumberFormatException before any query runs.
		int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue(
				"SystemConfig.project.ListNumber").trim());
		String msg = "";
		// Last user_id handled. getAllUserInfo takes it back so each page starts strictly after it
		// (keyset paging by user_id).
		String userid = ""; 
		if(mbNum.equals("*"))
		{
			count = getAllUserInfoCT(fmjgm,mbType);
		}
		else
		{
			count = 1;
		}
		LogUtil.log("count===["+count+"]count/listnum===["+(count/listnum+1)+"]");
		// Integer division gives count/listnum+1 passes. For example, count 250 with listnum 100
		// gives 3 passes of at most 100 rows, the last holding 50. For a single number, count is
		// 1, so there is one pass.
		for(int k = 0; k< count/listnum+1; k++)
		{
			List list_userInfo; 
			// An empty fmjgm selects the overload without the org filter, matching how
			// getAllUserInfoCT counted in that case.
			if("".equals(fmjgm))
			{
				list_userInfo = getAllUserInfo(mbNum,mbType,listnum,userid);
			}else
			{
				list_userInfo = getAllUserInfo(mbNum,mbType,fmjgm,listnum,userid);
			}
			// An empty page ends the batch with error 1004 instead of finishing quietly.
			if(list_userInfo == null||list_userInfo.size() == 0)
			{
			throw new MBException(STKERR, "1004", "", getConnection());
			}
			for(int i =0; i<list_userInfo.size();i++)
			{
				DownMsg stk_down =  new DownMsg();
				stk_down.setRespCode(0);
				CustomRow cr = (CustomRow)list_userInfo.get(i);
				stk_down.setMobileType(Integer.parseInt(mbType));
				String MBNumber = cr.getColValue("mb_num").toString();
				stk_down.setMobileNumber(MBNumber);
				String user_id = cr.getColValue("user_id").toString();
				String status = cr.getColValue("status").toString();
				String jgm = cr.getColValue("reg_jgm").toString();
				// Stored before any check below can throw or skip, so the next page still starts
				// after this user.
				userid = user_id;
				
				RecordItem item = new RecordItem();
				// The character at status index 11 gives the user type, and "1" sets isUserAuth. A
				// status shorter than 12 characters throws StringIndexOutOfBoundsException.
				String userType = status.substring(11, 12);
				boolean isUserAuth = "1".equals(userType);
				// e-shield users only accept parameter, main menu and menu name updates
				if(isUserAuth && (6==sendType||7==sendType||11==sendType)){
				}else if(isUserAuth){
					throw new MBException(1, "圆鼎e盾用户无法使用此功能!");
				}
				// The reverse rule: sendType 11 is refused for users whose type character is not
				// "1".
				if(!isUserAuth&&11==sendType){
					throw new MBException(1, "普通贴膜卡用户无法使用主菜单名字更新功能!");
				}
				switch(sendType){
				// Account binding. Status index 8 picks the layout. '1' sends one placeholder
				// record without reading accounts, '0' sends each account with acct_name, and any
				// other value sends each with its alias.
				case 1:
					msg = "账户绑定信息";
					stk_down.setTranCode("1700");
					if(status.charAt(8) == '1'){
						item = sendMTUserAcct1();
						stk_down.addRecordItem(item);
						break;
					}
					// getUserAccount returns only status-1 accounts whose name is not the unset
					// marker, and it throws its own Exception when none match.
					List list_user_acct = getUserAccount(MBNumber,user_id);
					if(list_user_acct == null || list_user_acct.size()==0)
					{
						throw new MBException(STKERR, "1007", "", getConnection());
					}
					else 
					{
						if(status.charAt(8) == '0')
						{
							for(int j = 0; j< list_user_acct.size(); j++)
							{
								item = sendMTUserAcct(list_user_acct.get(j),"1");
								stk_down.addRecordItem(item);
							}
						}else
						{
							for(int j = 0; j< list_user_acct.size(); j++)
							{
								item = sendMTUserAcct2(list_user_acct.get(j),"1");
								stk_down.addRecordItem(item);
							}
						}
					}
					break;
				case 2:
					stk_down.setTranCode("1300");
					msg = "缴费种类更新";
					// Bill types come from the group org of the user's reg_jgm; none found is
					// error 1008.
					List list_bill = getBillType(jgm);
					if(list_bill == null || list_bill.size()==0)
					{
						throw new MBException(STKERR, "1008", "", getConnection());
					}else
					{  
						sendMTBillType(list_bill,stk_down,jgm);
					}
					break;
				case 3:
					stk_down.setTranCode("1711");
					msg = "关联转出更新";
					// Outbound transfer types are filtered by the role digit at status index 8 and
					// by the row's jgm column, not reg_jgm. Inside the switch, continue moves to
					// the next user without sending. A "*" batch therefore skips users with no
					// types, while a single number raises error 1009.
					List list_tranType = getAllTranType("1",cr.getColValue("status").toString().substring(8,9),cr.getColValue("jgm").toString());
					if(list_tranType == null || list_tranType.size()==0)
					{
						if(mbNum.equals("*")){ 
							continue;
						}
						throw new MBException(STKERR, "1009", "", getConnection());
					}else
					{
						int newTranType=3;
						setTranTypeMTMsg(list_tranType,stk_down,newTranType);
					}
					break;
				case 4:
					stk_down.setTranCode("1712");
					msg = "特约转入更新";
					// Same as case 3, with transfer kind "2", tag set 4 and error 1010.
					List list_tranTypeIn = getAllTranType("2",cr.getColValue("status").toString().substring(8,9),
																				cr.getColValue("jgm").toString());
					if(list_tranTypeIn == null || list_tranTypeIn.size()==0)
					{
						if(mbNum.equals("*")){ 
							continue;
						}
						throw new MBException(STKERR, "1010", "", getConnection());
					}else
					{
						int newTranType=4;
						setTranTypeMTMsg(list_tranTypeIn,stk_down,newTranType);
					}
					break;
				case 5:
					stk_down.setTranCode("7100");
					msg = "客服号码更新";
					// The fields come from system parameters, so every user in the batch receives
					// the same values.
					sendMTCustomerService(stk_down,cr.getColValue("reg_jgm").toString());
					break;
				case 6:
					stk_down.setTranCode("1713");
					msg = "其它参数更新";
					// One record holding the PINWRGCNT parameter.
					sendMTPwdWrgNum(stk_down);
					break;
				case 7:
					stk_down.setTranCode("1500");
					msg = "主菜单更新";
					// The status character at index 8 is parsed as one digit and selects the
					// MENU<digit> parameter; a non-digit there throws NumberFormatException.
					item = sendMTMenu(Integer.parseInt(""+cr.getColValue("status").toString().charAt(8)),
													MBNumber);
					stk_down.addRecordItem(item);
					break;
				case 8:
					stk_down.setTranCode("1310");
					msg = "行别种类更新";
					List listBankKind = getAllBankType();
					for(int j = 0; j<listBankKind.size();j++)
					{
						// Only the first 10 bank types, in numeric bnktype order, go into the
						// message.
						if(j==10)
							break;
						CustomRow crBankKind = (CustomRow)listBankKind.get(j); 
						item = sendMTBankType(crBankKind);
						stk_down.addRecordItem(item);
					}
					break;
				case 9:
					stk_down.setTranCode("1714");
					msg = "收款方手机类型更新";
					// getAllMobileType throws when nothing matches, so this loop always has rows.
					List listMobileType = getAllMobileType();
					for(int j =0; j<listMobileType.size(); j++)
					{
						CustomRow crMobileType = (CustomRow)listMobileType.get(j);
						item = sendMTMobileType(crMobileType);
						stk_down.addRecordItem(item);
					}
					break;
				case 10:
					stk_down.setTranCode("1650");
					msg = "功能种类更新";
					// Functions enabled for the user's group org and role digit. A "*" batch skips
					// users with none, while a single number raises error 1117.
					List list_allFunc = getAllFunc(cr.getColValue("status").toString().substring(8,9),
																cr.getColValue("jgm").toString());
					if(list_allFunc == null ||list_allFunc.size()==0)
					{
						if(mbNum.equals("*")) 
							continue;
						throw new MBException(STKERR, "1117", "", getConnection());
					} else
					{
						setFuncMTMsg(list_allFunc,stk_down);
					}
					break;
				case 11:
					stk_down.setTranCode("1716");
					msg = "主菜单名字更新";
					item = sendMTMenuName(Integer.parseInt(""+cr.getColValue("status").toString().charAt(8)),
													MBNumber);
					stk_down.addRecordItem(item);
					break;
				default:
					// An unknown sendType throws on the first user that passes the type checks,
					// before any message is sent.
					throw new MBException(1, "1097", "", getConnection());
				}
				// Each user gets a separate message, and flag is overwritten by each send.
				flag = Global.SendToCard(stk_down, level);
				if(!flag){
					LogUtil.logError("发送" + msg + "更新失败", "err");
				}
			}
		}
		return flag;
	}
	
	/**
	 * One record per mobile type: the name column as the type value and the GBK-converted cname as
	 * its display name.
	 */
	public static RecordItem sendMTMobileType(CustomRow crMobileType)
	{
		RecordItem item = new RecordItem();	
		FieldItem fieldMobileType = new FieldItem();
		fieldMobileType.setFieldTag(tags.TAG_MBTYPE);
		fieldMobileType.setFieldValue(crMobileType.getColValue("name").toString());
		item.addFiledItem(fieldMobileType);
		FieldItem fieldMBTypeName = new FieldItem();
		fieldMBTypeName.setFieldTag(tags.TAG_MBNAME);
		fieldMBTypeName.setFieldValue(
				SystemUtilEncoding.getGBK(crMobileType.getColValue("cname").toString()));
		item.addFiledItem(fieldMBTypeName);
		return item;
	}
	/**
	 * Dictionary rows of type mbType with flag 1, ordered by name; an empty result is error 1096.
	 */
	private List getAllMobileType() throws SQLException, MBException
	{
		String sSql = "select * from FM_DIC where type = 'mbType' and flag = '1' order by name";
		List list = executeQueryByList(sSql,getConnection());
		if(list == null || list.size() ==0)
		{
			throw new MBException(1, "1096", "", getConnection());
		}
		return list;
	}
	
	/**
	 * One record per bank row: the bnktype code and the GBK-converted short name.
	 */
	public static RecordItem sendMTBankType(CustomRow crBankKind)
	{
		RecordItem item = new RecordItem();
		FieldItem fieldBankType = new FieldItem();
		fieldBankType.setFieldTag(tags.TAG_HBNUM);
		fieldBankType.setFieldValue(crBankKind.getColValue("bnktype").toString());
		item.addFiledItem(fieldBankType);
		FieldItem fieldBankName = new FieldItem();
		fieldBankName.setFieldTag(tags.TAG_HBNAME);
		fieldBankName.setFieldValue(
		SystemUtilEncoding.getGBK(crBankKind.getColValue("sname").toString()));
		item.addFiledItem(fieldBankName);
		return item;
	}
	
	public  List getAllBankType() throws SQLException,MBException
	{
		// The cast to signed sorts bnktype numerically, so 2 comes before 10 instead of after it
		// as text.
		String sSql = "select * from F_HMHBDZ where status=1 order by cast(bnktype as signed)";
		List list = executeQueryByList(sSql, getConnection());
		if(list.size() == 0 || list == null){
			throw new MBException(1, "1019", "", getConnection());
		}
		return list;
	}
	
	/**
	 * type is the role digit from status index 8. Users with a matching authentication record get
	 * the shared MENUYDED bitmap; all others get MENU<type>.
	 */
	public RecordItem sendMTMenu(int type,String mb_num) throws Exception
	{
		String sMenuValue = "";
		if(getUserAuth(mb_num)==null)
		{
			sMenuValue = getAllMenu("MENU"+type);
		}
		else
		{
			sMenuValue = getAllMenu("MENUYDED");
		}
		// The parameter holds a binary string that is sent as hex. For example, "101101" gives 45,
		// sent as "2d". Leading zeros are dropped, and a value above Integer.MAX_VALUE throws
		// NumberFormatException.
		String menusCon = Integer.toHexString(Integer.parseInt(sMenuValue,2));
		LogUtil.log("菜单=====>["+menusCon+"]["+sMenuValue+"]","infos");
		RecordItem item = new RecordItem();
		FieldItem fieldMenu = new FieldItem();
		fieldMenu.setFieldTag(tags.TAG_MENU);
		fieldMenu.setFieldValue(menusCon);
		item.addFiledItem(fieldMenu);
		return item;
	}
	
	public RecordItem sendMTMenuName(int type,String mb_num) throws Exception
	{
		String menuNameValue = "";
		// The MAINMENU_NAME parameter, trimmed, so every user receives the same name.
		menuNameValue = g.getSysParaByString("MAINMENU_NAME").trim();
		LogUtil.log("菜单名字=====>["+menuNameValue+"]","infos");
		RecordItem item = new RecordItem();
		FieldItem fieldMenuName = new FieldItem();
		fieldMenuName.setFieldTag(tags.TAG_MENUNAME);
		fieldMenuName.setFieldValue(menuNameValue);
		item.addFiledItem(fieldMenuName);
		return item;
	}
	
	/**
	 * Returns paravalue of the fsys_para row with this name; no row is error 1026 carrying the
	 * name.
	 */
	private String getAllMenu(String sMenuType) throws Exception
	{
		String sSql = "select * from fsys_para where paraname = '"+escapeSql(sMenuType)+"' ";
		CustomRow cr = executeQueryByPK(sSql, getConnection());
		if(cr == null)
		{
			throw new MBException(1, "1026", sMenuType, getConnection());
		}
		return cr.getColValue("paravalue").toString();
	}

	/**
	 * Builds one record of four fields from the KFTEL, FFTKFTEL, FFTMSG and FFTWAP parameters,
	 * each trimmed, added to stk_down in that order.
	 */
	public void sendMTCustomerService(DownMsg stk_down,String jgm) throws Exception
	{
		String bank_tel = g.getSysParaByString("KFTEL").trim();
		String fft_tel = g.getSysParaByString("FFTKFTEL").trim();
		String fft_msg = g.getSysParaByString("FFTMSG").trim();
		String fft_wap = g.getSysParaByString("FFTWAP").trim();
		FieldItem field_bank_tel = new FieldItem();
		field_bank_tel.setFieldTag(tags.TAG_CCTEL);
		field_bank_tel.setFieldValue(bank_tel);
		FieldItem field_fft_tel = new FieldItem();	
		field_fft_tel.setFieldTag(tags.TAG_FFTCCTEL);
		field_fft_tel.setFieldValue(fft_tel);
		FieldItem field_fft_msg = new FieldItem();
		field_fft_msg.setFieldTag(tags.TAG_FFTDXKF);
		field_fft_msg.setFieldValue(fft_msg);
		FieldItem field_fft_wap = new FieldItem();
		field_fft_wap.setFieldTag(tags.TAG_FFTWAPURL);
		field_fft_wap.setFieldValue(fft_wap);
		RecordItem item = new RecordItem();
		item.addFiledItem(field_bank_tel);
		item.addFiledItem(field_fft_tel);
		item.addFiledItem(field_fft_msg);
		item.addFiledItem(field_fft_wap);
		stk_down.addRecordItem(item);
	}
	public void sendMTPwdWrgNum(DownMsg stk_down) throws Exception
	{
		// Sent as returned, with no trim, unlike the other parameters read here.
		String pinWrgCnt = g.getSysParaByString("PINWRGCNT");
		RecordItem item = new RecordItem();
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(tags.TAG_QTCSGX);
		fitem.setFieldValue(pinWrgCnt);
		item.addFiledItem(fitem);
		stk_down.addRecordItem(item);
	}
	/**
	 * sendType 3 selects the HZZC_VERSION parameter and the RMP tags; any other value selects
	 * TYZR_VERSION and the RMP*1 tags. The message starts with a version record. Then comes one
	 * record per transfer type with type id, GBK name, control string, password flag and mode.
	 */
	public void setTranTypeMTMsg(List list_tranType,DownMsg stk_down,int sendType) throws Exception
	{
		String version = "";
		int iTranName=0;
		int iTranType=0;
		if(3==sendType){
			version = g.getSysParaByString("HZZC_VERSION").trim();
			iTranName = tags.TAG_RMPNAME;
			iTranType = tags.TAG_RMPTYPE;
		}
		else
		{
			version = g.getSysParaByString("TYZR_VERSION").trim();
			iTranName = tags.TAG_RMPNAME1;
			iTranType = tags.TAG_RMPTYPE1;
		}
		RecordItem record = new RecordItem();
		FieldItem item = new FieldItem();
		item.setFieldTag(tags.TAG_SYSVERSION); 
		item.setFieldValue(version);
		record.addFiledItem(item);
		stk_down.addRecordItem(record); 
		for(int j=0;j<list_tranType.size();j++)
		{
			CustomRow cr = (CustomRow)list_tranType.get(j);
			record = new RecordItem();
			item = new FieldItem();
			item.setFieldTag(iTranType);
			item.setFieldValue(cr.getColValue("tranid").toString().trim());
			record.addFiledItem(item);
			item = new FieldItem();
			item.setFieldTag(iTranName);
			item.setFieldValue(
			SystemUtilEncoding.getGBK(cr.getColValue("tranname").toString().trim()));
			record.addFiledItem(item);
			item = new FieldItem();
			item.setFieldTag(tags.TAG_RMPCONTROL);
			// The control string has a fixed width: 12 characters for kind 3 and 8 otherwise.
			// Longer values are cut, so a 14-character tag keeps its first 12. Shorter ones go
			// through Tools.rigntFill with "0" to that width.
			String tag =  cr.getColValue("tags").toString().trim();
			if(3 == sendType)
			{
				if(tag.length()>12)
				{
					tag = tag.substring(0, 12);
				}
				else
				{
					tag = Tools.rigntFill(tag, 12, "0");
				}
			}
			else
			{
				if(tag.length()>8)
				{
					tag = tag.substring(0, 8);
				}
				else
				{
					tag = Tools.rigntFill(tag, 8, "0");
				}
			}
			item.setFieldValue(tag);
			record.addFiledItem(item);
			item = new FieldItem();
			item.setFieldTag(tags.TAG_RMPISPWD);
			item.setFieldValue(cr.getColValue("ispwd").toString().trim());
			record.addFiledItem(item);
			item = new FieldItem();
			item.setFieldTag(tags.TAG_HFZHLX);
			item.setFieldValue(cr.getColValue("tranmode").toString().trim());
			record.addFiledItem(item);
			stk_down.addRecordItem(record);
		}
	}
	
	/**
	 * One record per function row: the trimmed tran_code and the GBK-converted cnname.
	 */
	public void setFuncMTMsg(List list_allFunc,DownMsg stk_down) throws Exception
	{
		for(int j = 0; j<list_allFunc.size(); j++)
		{
			CustomRow cr = (CustomRow)list_allFunc.get(j);
			RecordItem record = new RecordItem();
			FieldItem item = new FieldItem();
			item.setFieldTag(tags.TAG_FUNCCODE);
			item.setFieldValue(cr.getColValue("tran_code").toString().trim());
			record.addFiledItem(item);
			item = new FieldItem();
			item.setFieldTag(tags.TAG_FUNCNAME);
			item.setFieldValue(
					SystemUtilEncoding.getGBK(cr.getColValue("cnname").toString().trim()));
			record.addFiledItem(item);
			stk_down.addRecordItem(record); 
		}
	}
	
	/**
	 * At least one of mbs_num or mb_num must be non-empty, or a plain Exception is thrown before
	 * anything is sent. A non-empty mbs_num takes precedence, and the message then goes to the
	 * reserved number from ResetCardMobileNum instead of mb_num.
	 */
	public boolean sendCardLogout(String mbs_num,String mb_num,String user_id) throws Exception 
	{
		boolean flag = false;
		DownMsg stk_down = new DownMsg();
		if((mbs_num!=null&&!mbs_num.equals("")) || (mb_num!=null&&!mb_num.equals("")))
		{
			stk_down.setRespCode(0);
			stk_down.setTranCode("1800");
			if(mbs_num!=null && !mbs_num.equals(""))
			{
				// The parameter is read as two comma-separated parts: index 0 becomes the mobile
				// type and index 1 the number. With fewer than two parts this throws
				// ArrayIndexOutOfBoundsException.
				String[] user_mb = g.getSysParaByString("ResetCardMobileNum").split(",");
				flag = changeUserInfo(mbs_num,user_mb[1],user_mb[0],user_id);
				if(!flag)
				{
					throw new Exception("更新注销专用手机信息失败");
				}
				commit();//下发MT时另取连接按手机号查卡号, 先提交
				stk_down.setMobileNumber(user_mb[1]);
				stk_down.setMobileType(Integer.parseInt(user_mb[0]));
			}
			else
			{
				stk_down.setMobileNumber(mb_num);
				// The mobile type comes from the fuser_info row for mb_num whose status starts
				// with '0'.
				stk_down.setMobileType(Integer.parseInt(getUserMbType(mb_num)));
			}
			// Sent at level 0; a failed send is logged and returned as false.
			flag = Global.SendToCard(stk_down,0);
			if(!flag)
				LogUtil.logError("发送卡片注销MT失败", "err");
		}
		else
		{
			throw new Exception("上传手机号或手机银行卡号错误");
		}
		return flag;
	}
	
	/**
	 * Builds a reg_jgm IN list of jgm and all its descendants. For "*" it pages through users of
	 * mbType in user_id order after userId; otherwise it selects the rows for one mb_num. num is
	 * passed to executeQueryByList as the page size.
	 */
	public List getAllUserInfo(String mb_num,String mbType,String jgm,int num,String userId) throws Exception
	{
		StringBuffer sb	= new StringBuffer();
		sb.append("('"+escapeSql(jgm));
		sb = getChildJgm(sb,jgm);
		sb.append("')");
		String flag = "";
		if(mb_num.equals("*"))
		{
			if(userId.equals(""))
				flag = " and mb_type = "+toNumber(mbType)+" order by user_id";
			else 
				flag = " and mb_type = "+toNumber(mbType)+" and user_id > '"+escapeSql(userId)+"' order by user_id";
		}else
			flag = " and mb_num = '"+escapeSql(mb_num) +"'  and mb_type = "+toNumber(mbType);
		// substr(status,1,1) = '0' keeps only rows whose status starts with '0', the same filter
		// the other user queries here use.
		String sql = "select * from fuser_info where 1=1 "+" and reg_jgm in "+sb.toString()+" and substr(status,1,1) = '0' "+flag;
		LogUtil.log("sql2==========" + sql);
		List list = executeQueryByList(sql,num,getConnection());
		return list;
	}
	
	/**
	 * Walks fm_jgm depth-first by superjgm and appends each child as ','<code>. With A → B → C,
	 * the buffer "('A" becomes "('A','B','C", and the caller closes it. The hierarchy must have no
	 * cycles, or the recursion never ends.
	 */
	private StringBuffer getChildJgm(StringBuffer sbChildJgm, String sJgm) throws SQLException, MBException
	{
		String sChildJgmSql = "select jgm from fm_jgm where superjgm='" + escapeSql(sJgm) + "'";
		List listChildJgm = executeQueryByList(sChildJgmSql, getConnection());
		if(listChildJgm != null){
			for(int k = 0; k < listChildJgm.size(); k++){
				String sCurJgm = ((CustomRow)listChildJgm.get(k)).getColValue("jgm").toString();
				sbChildJgm.append("','"+escapeSql(sCurJgm));
				sbChildJgm = getChildJgm(sbChildJgm,sCurJgm);
			}
		}else{
			return sbChildJgm;
		}
		return sbChildJgm;
		
	}
	
	/**
	 * Doubles single quotes so a value fits inside a quoted SQL literal, for example O'Neil
	 * becomes O''Neil; null passes through.
	 */
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Numeric columns are written unquoted, so the value is parsed as a long first; a blank or
	 * non-numeric string throws NumberFormatException.
	 */
	private static long toNumber(String value)
	{
		return Long.parseLong(value.trim());
	}
	
	/**
	 * Counts users of mbType, limited to jgm and its descendants unless jgm is empty. Any failure
	 * inside the try, including a non-numeric mbType, returns 0, and the callers' page loop then
	 * still makes one pass.
	 */
	public int getAllUserInfoCT(String jgm,String mbType) throws Exception
	{
		String flag = "";
		StringBuffer sb	= new StringBuffer();
		sb.append("('"+escapeSql(jgm));
		sb = getChildJgm(sb,jgm);
		sb.append("')");
		if(jgm.equals(""))
		{
			flag = "";
		}
		else
		{
			flag = " and reg_jgm in "+sb.toString();
		}
		try
		{
			String sql = "select count(*) as c from fuser_info where 1=1 "+" and mb_type = "+toNumber(mbType)+flag+" and substr(status,1,1) = '0' ";
			LogUtil.log("SQL ===>"+sql);
			CustomRow cr = executeQueryByPK(sql, getConnection());
			return Integer.parseInt(cr.getColValue("c").toString().trim());
		}catch(Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * No org filter; otherwise the same paging and single-number queries as the five-argument
	 * overload.
	 */
	public List getAllUserInfo(String mb_num,String mbType,int num,String userId) throws Exception
	{
		String flag = "";
		if(mb_num.equals("*"))
		{
			if(userId.equals(""))
				flag = " and 1=1 and mb_type = "+toNumber(mbType)+" order by user_id";
			else 
				flag = " and 1=1 and mb_type = "+toNumber(mbType)+" and user_id > '"+escapeSql(userId)+"' order by user_id";
		}else
			flag = " and mb_num = '"+escapeSql(mb_num) +"' and mb_type = "+toNumber(mbType);
		String sql = "select * from fuser_info where substr(status,1,1) = '0'"+flag;
		LogUtil.log("sql1==========" + sql);
		List list = executeQueryByList(sql,num,getConnection());
		return list;	
	}
	
	public List getUserAccount(String mb_num,String user_id) throws Exception
	{
		// Only accounts with status 1 whose name differs from the unset marker, converted with
		// toISO, are returned; none found throws a plain Exception.
		String sql = "select * from facct_reg where  user_id = '"+escapeSql(user_id)+"' and mb_num = '"+escapeSql(mb_num)+"'  and acct_name != '"+SystemUtilEncoding.toISO("未设置")+"' and status = 1";
		LogUtil.log("sql=======================<<<<<<<<<<."+sql);
		List list = executeQueryByList(sql,getConnection());
		if(list == null || list.size()==0)
			throw new Exception("没有用户的相关帐户信息!"); 
		return list;
	}
	
	/**
	 * Record for one account row, using acct_name as the display name. The account type field
	 * always carries "1", and accountId fills the bank-id field.
	 */
	public static RecordItem sendMTUserAcct(Object obj,String accountId)
	{
		CustomRow cr = (CustomRow)obj;
		RecordItem item = new RecordItem();
		FieldItem field_type = new FieldItem();
		field_type.setFieldTag(tags.TAG_ACTTYPE);
		field_type.setFieldValue(cr.getColValue("acct_type").toString());
		field_type.setFieldValue("1");
		FieldItem field_idx = new FieldItem();
		field_idx.setFieldTag(tags.TAG_ACTIDX);
		field_idx.setFieldValue(cr.getColValue("acct_idx").toString());
		FieldItem field_name = new FieldItem();
		field_name.setFieldTag(tags.TAG_ACTNAME);
		field_name.setFieldValue(
		SystemUtilEncoding.getGBK(cr.getColValue("acct_name").toString()));
		FieldItem field_account = new FieldItem();
		field_account.setFieldTag(tags.TAG_ACCOUNT);
		field_account.setFieldValue(cr.getColValue("account").toString());
		FieldItem field_id = new FieldItem();
		field_id.setFieldTag(tags.TAG_USERBANKID);
		field_id.setFieldValue(accountId);
		item.addFiledItem(field_type);
		item.addFiledItem(field_idx);
		item.addFiledItem(field_name);
		item.addFiledItem(field_account);
		item.addFiledItem(field_id);
		return item;
	}
	
	/**
	 * Same layout as sendMTUserAcct, but shows the alias column as the name.
	 */
	public static RecordItem sendMTUserAcct2(Object obj,String accountId) throws Exception
	{
		CustomRow cr = (CustomRow)obj;
		RecordItem item = new RecordItem();
		FieldItem field_type = new FieldItem();
		field_type.setFieldTag(tags.TAG_ACTTYPE);
		field_type.setFieldValue("1");
		FieldItem field_idx = new FieldItem();
		field_idx.setFieldTag(tags.TAG_ACTIDX);
		field_idx.setFieldValue(cr.getColValue("acct_idx").toString());
		FieldItem field_name = new FieldItem();
		field_name.setFieldTag(tags.TAG_ACTNAME);
		field_name.setFieldValue(
		SystemUtilEncoding.getGBK(cr.getColValue("alias").toString()));
		FieldItem field_account = new FieldItem();
		field_account.setFieldTag(tags.TAG_ACCOUNT);
		field_account.setFieldValue(cr.getColValue("account").toString());
		FieldItem field_id = new FieldItem();
		field_id.setFieldTag(tags.TAG_USERBANKID);
		field_id.setFieldValue(accountId);
		item.addFiledItem(field_type);
		item.addFiledItem(field_idx);
		item.addFiledItem(field_name);
		item.addFiledItem(field_account);
		item.addFiledItem(field_id);
		return item;
	}
	/**
	 * Placeholder record with type 1, index 1, an empty name and account, and no bank-id field.
	 */
	public static RecordItem sendMTUserAcct1() throws Exception
	{
		RecordItem item = new RecordItem();
		FieldItem field_type = new FieldItem();
		field_type.setFieldTag(tags.TAG_ACTTYPE);
		field_type.setFieldValue("1");
		FieldItem field_idx = new FieldItem();
		field_idx.setFieldTag(tags.TAG_ACTIDX);
		field_idx.setFieldValue("1");
		FieldItem field_name = new FieldItem();
		field_name.setFieldTag(tags.TAG_ACTNAME);
		field_name.setFieldValue("");
		FieldItem field_account = new FieldItem();
		field_account.setFieldTag(tags.TAG_ACCOUNT);
		field_account.setFieldValue("");
		item.addFiledItem(field_type);
		item.addFiledItem(field_idx);
		item.addFiledItem(field_name);
		item.addFiledItem(field_account);
		return item;
	}
	/**
	 * The first record carries the JFEI_VERSION parameter for jgm. Each bill type then gets one
	 * record: type, GBK name, four fields per area row from getBillInfo, and a closing info flag
	 * of "1". The four area fields are id, name, money flag and a flag whose value is always "1".
	 * A bill type with no area rows still gets type, name and the closing flag.
	 */
	public void sendMTBillType(List list_bill,DownMsg stk_down,String jgm) throws Exception
	{
		
		RecordItem item_info = new RecordItem();
		FieldItem field_version = new FieldItem();
		field_version.setFieldTag(tags.TAG_SYSVERSION);
		String version = g.getSysParaDeptByString("JFEI_VERSION",jgm).trim();
		field_version.setFieldValue(version);
		item_info.addFiledItem(field_version);
		stk_down.addRecordItem(item_info); 
		for(int j = 0; j<list_bill.size(); j++)
		{
			CustomRow cr  = (CustomRow)list_bill.get(j); 
			item_info = new RecordItem();
			FieldItem field_type = new FieldItem();
			field_type.setFieldTag(tags.TAG_BILLTYPE);
			field_type.setFieldValue(cr.getColValue("bill_type").toString());
			item_info.addFiledItem(field_type);
			FieldItem field_name = new FieldItem();
			field_name.setFieldTag(tags.TAG_BILLNAME);
			field_name.setFieldValue(
			SystemUtilEncoding.getGBK(cr.getColValue("bill_name").toString()));
			item_info.addFiledItem(field_name);
			List bill_info = getBillInfo(cr.getColValue("bill_type").toString(),jgm);
			for(int i = 0; i<bill_info.size(); i++)
			{
				FieldItem field_areaname = new FieldItem();
				field_areaname.setFieldTag(tags.TAG_BILLAREANO);
				field_areaname.setFieldValue(((CustomRow)bill_info.get(i)).getColValue("area_id").toString());
				item_info.addFiledItem(field_areaname);
				 FieldItem field_areaid = new FieldItem();
				field_areaid.setFieldTag(tags.TAG_BILLAREA);
				field_areaid.setFieldValue(
				SystemUtilEncoding.getGBK(((CustomRow)bill_info.get(i)).getColValue("area_name").toString()));
				item_info.addFiledItem(field_areaid);
				FieldItem field_moneyflag = new FieldItem();
				field_moneyflag.setFieldTag(tags.TAG_BILLFLAG);
				field_moneyflag.setFieldValue(((CustomRow)bill_info.get(i)).getColValue("money_flag").toString());
				item_info.addFiledItem(field_moneyflag);
				FieldItem field_flag = new FieldItem();
				field_flag.setFieldTag(tags.TAG_FLAG);
				field_flag.setFieldValue(((CustomRow)bill_info.get(i)).getColValue("mode").toString());
				field_flag.setFieldValue("1");
				item_info.addFiledItem(field_flag);
			}
			FieldItem field_info_flag = new FieldItem();
			field_info_flag.setFieldTag(tags.TAG_INFO_FLAG);
			field_info_flag.setFieldValue("1");
			item_info.addFiledItem(field_info_flag);
			stk_down.addRecordItem(item_info); 
		}
	}
	
	/**
	 * Bill types of the group org that jgm belongs to; grouping by bill_type and bill_name returns
	 * each pair once even when several rows share it.
	 */
	public List getBillType(String jgm) throws Exception
	{
		String sql = "select bill_type,bill_name from fbill_type where" +
		" status = 1 and jgm = ( select groupjgm from fm_jgm where jgm= '"+escapeSql(jgm)+"') " +
				"group by bill_type,bill_name";
		return executeQueryByList(sql, getConnection());
	}
	
	/**
	 * userRole "0" maps to role 1, and anything else, including null, maps to 2; function rows of
	 * type 0 apply to both roles. Only transfer types whose code is enabled for the group org of
	 * jgm are returned.
	 */
	public List getAllTranType(String type,String userRole,String jgm) throws Exception
	{
		if("0".equals(userRole)){
			userRole = "1";
		}else{
			userRole = "2";
		}
		String sql = "select * from ftrans_type where trantype = '"+escapeSql(type)+"'" +
		" and trancode in(select tran_code from ffunc_dept_detail where " +
		"jgm = ( select groupjgm from fm_jgm where jgm= '"+escapeSql(jgm)+"') " +
				"and (type = 0 or type = "+userRole+") and status = 1 ) and status = '1' ";
		return executeQueryByList(sql,getConnection());
	}
	
	/**
	 * Same role mapping as getAllTranType, except that stype must not be null here.
	 */
	public List getAllFunc(String stype,String jgm) throws Exception
	{
		int itype = 0;
		if(stype.equals("0"))
			itype = 1;
		else
			itype = 2;
		String sql = "Select * From FFUNC_DEPT_DETAIL WHERE" +
				" status = 1   and jgm = ( select groupjgm from fm_jgm where jgm= '"+escapeSql(jgm)+"') and (type=0 or type="+itype+") ";
		return executeQueryByList(sql, getConnection());
	}
	/**
	 * If a row with status starting '0' already uses mb_num, it is updated in place to point at
	 * mbs_num with sessionid and counterid reset. Otherwise a new row is inserted with a generated
	 * id. Either way it returns executeSql's result.
	 */
	public boolean changeUserInfo(String mbs_num,String mb_num,String mb_type,String user_id) throws Exception  
	{
		boolean result = true;
		String sql_select = "select count(*) as c from fuser_info where mb_num = '"+escapeSql(mb_num)
								+"' and substr(status,1,1) = '0'";
		String sql_update = "";
		String sql_insert = "";
		// result starts true, and false here means such a row exists; the variable is then reused
		// for the outcome of the write.
		if(Integer.parseInt((executeQueryByPK(sql_select, getConnection())).getColValue("c").toString()) > 0)
			result = false;
		if(!result)
		{
			sql_update = "update fuser_info set mbs_num = '"+escapeSql(mbs_num)+"',sessionid= 0,counterid=2147483645 where mb_num = '"
									+escapeSql(mb_num)+"' and substr(status,1,1) = '0'";
			result = executeSql(sql_update, getConnection());
		}
		else
		{
			String pk1 = "";
			pk1 = UuidGenerator.generate();
			// Positional insert, so the value list must match the fuser_info column order exactly.
			sql_insert = "insert into fuser_info values ('" + pk1 + "','" 
								+ escapeSql(user_id) +"','手机注销专用户','','01','000000000000000000','"
								+ escapeSql(mb_num)+"',"+Integer.parseInt(mb_type)+",'"
								+ escapeSql(mbs_num) + "','手机银行卡卡片注销专用帐户','Acme','','','','','','"
								+ "0000000000000000" + "',0,0,'DAC')";
			result = executeSql(sql_insert, getConnection());			
		}    	
		return result;
	}
	
	public String getUserMbType(String mb_num) throws Exception
	{
		String sql = "select * from fuser_info where mb_num = '"+escapeSql(mb_num)+"' and substr(status,1,1) ='0'";
		return (executeQueryByPK(sql, getConnection())).getColValue("mb_type").toString();
	}
	
	public List getBillInfo(String billType) throws Exception
	{
		String sql = "select * from fbill_type where bill_type =" +toNumber(billType)+" and status = 1 ";
		return executeQueryByList(sql, getConnection());
	}
	
	/**
	 * Area rows of one bill type within the group org of jgm, read by sendMTBillType.
	 */
	public List getBillInfo(String billType,String jgm) throws Exception
	{
		String sql = "select * from fbill_type where bill_type =" +toNumber(billType)+" and status = 1 and jgm = ( select groupjgm from fm_jgm where jgm= '"+escapeSql(jgm)+"')";
		return executeQueryByList(sql, getConnection());
	}
	
	/**
	 * Authentication record with user_type 1 and status other than 2 for the user of mb_num;
	 * sendMTMenu treats a null result as having none.
	 */
	public CustomRow getUserAuth(String mb_num)throws Exception, MBException{
		String sql ="select fa.* from fuser_info fi,fuser_auth fa where fi.user_id = fa.user_id and fi.mb_num='"+escapeSql(mb_num)+"' " +
				"and substr(fi.status,1,1) = '0' and fa.user_type=1 and fa.status!=2";
		return executeQueryByPK(sql, getConnection());
	}
	
	/**
	 * Same lookup keyed directly by user_id.
	 */
	public CustomRow getUserAuthByUserId(String userId)throws Exception, MBException{
		String sql ="select * from fuser_auth where user_id='"+escapeSql(userId)+"' and user_type='1' and status!='2'";
		return executeQueryByPK(sql, getConnection());
	}
	
	/**
	 * Sends transfer-type update kind 3 to every matching user of mobile type 1 at level 0. The
	 * config load must come before sendUpdateMT, which reads ListNumber.
	 */
	public static void main(String[] args)
	{
		Connection conn = DBConnection.getConnection();
		GlobalMT gm = new GlobalMT(conn);
		SystemConfigUtil.LoadSystemConfig();
		try {
			gm.sendUpdateMT(3, "*", "1", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pages users like updateMT, but always through the org-filtered query, and sends code 1600 to
	 * each user at level 9. mbType must parse as an integer; its emptiness is checked only after
	 * the first page is fetched.
	 */
	public  boolean updateSpNumber(String mb_num,String mbType,String jgm) throws Exception {
		boolean flag = false;
		List list_userInfo = new ArrayList();
		int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue(
				"SystemConfig.project.ListNumber").trim());
		String userid = ""; 
		int count = 0;
		int num = 1;
		
			if(mb_num.equals("*"))
			{
				count = getAllUserInfoCT(jgm,mbType);
			}
			else
			{
				count = 1;
			}
			LogUtil.log("count===["+count+"]count/listnum===["+(count/listnum+1)+"]");
			for(int k = 0; k< count/listnum+1; k++)
			{
				list_userInfo = getAllUserInfo(mb_num,mbType,jgm,listnum,userid);
				if(list_userInfo == null||list_userInfo.size() == 0)
				{
				throw new Exception("没有相关用户信息");
				}
				String accessNumber ="";
				if ("".equals(mbType)) {
					throw new Exception("手机类型不能为空");
				}else{
					accessNumber = g.getAccessNumberByType(mbType);
					for(int i =0; i<list_userInfo.size();i++)
					{
						userid = ((CustomRow)list_userInfo.get(i)).getColValue("user_id").toString();
						DownMsg stk_down =  new DownMsg();
						stk_down.setRespCode(0);
						stk_down.setTranCode("1600");
						stk_down.setMobileType(Integer.parseInt(mbType));
						String MBNumber = ((CustomRow)list_userInfo.get(i)).getColValue("mb_num").toString();
						stk_down.setMobileNumber(MBNumber);
						RecordItem item = new RecordItem();
						FieldItem field_spnum = new FieldItem();
						String cardSn = "";
						// cardSn is empty at this point, so the record is built from the
						// access-number rows. Each row adds one field tagged by its type 1, 2 or
						// 3; a row with another type still adds a field, with no tag set here.
						if ("".equals(cardSn)) {
							List<CustomRow> list = g.getAccessNumber();
							CustomRow cr = null;
							for (int j = 0; j < list.size(); j++) {
								FieldItem fd = new FieldItem();
								cr = (CustomRow) list.get(j);
								String type = cr.getColValue("type").toString();
								String value = cr.getColValue("access_number").toString();
								if ("1".equals(type)) {
									fd.setFieldTag(tags.TAG_NEW_YIDONG);
								} else if ("2".equals(type)) {
									fd.setFieldTag(tags.TAG_LIANTONG);
								} else if ("3".equals(type)) {
									fd.setFieldTag(tags.TAG_DIANXIN);
								}
								fd.setFieldValue(value);
								item.addFiledItem(fd);
							}
						} else {
							field_spnum.setFieldTag(tags.TAG_SMSGATENUM);
							field_spnum.setFieldValue(accessNumber);
							item.addFiledItem(field_spnum);
						}
						stk_down.addRecordItem(item);
						flag = Global.SendToCard(stk_down,9);
						if(!flag)
							LogUtil.logError("发送接入号更新MT失败", "err");
					}
				}
			}
		return flag;
	}
	
	/**
	 * Same paging as updateSpNumber. Each user gets code 1715 with one field holding the error
	 * count for mbType, which is read again for every user.
	 */
	public  boolean updateErrorCount(String mb_num,String mbType,String jgm) throws Exception {
		boolean flag = false;
		List list_userInfo = new ArrayList();
		int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue(
				"SystemConfig.project.ListNumber").trim());
		String userid = ""; 
		String errorCount ="";
		int count = 0;
		int num = 1;
		
			if(mb_num.equals("*"))
			{
				count = getAllUserInfoCT(jgm,mbType);
			}
			else
			{
				count = 1;
			}
			for(int k = 0; k< count/listnum+1; k++)
			{
				list_userInfo = getAllUserInfo(mb_num,mbType,jgm,listnum,userid);
				if(list_userInfo == null||list_userInfo.size() == 0)
				{
				throw new Exception("没有相关用户信息");
				}
					for(int i =0; i<list_userInfo.size();i++)
					{
						userid = ((CustomRow)list_userInfo.get(i)).getColValue("user_id").toString();
						DownMsg stk_down =  new DownMsg();
						stk_down.setRespCode(0);
						stk_down.setTranCode("1715");
						stk_down.setMobileType(Integer.parseInt(mbType));
						String MBNumber = ((CustomRow)list_userInfo.get(i)).getColValue("mb_num").toString();
						stk_down.setMobileNumber(MBNumber);
						RecordItem item = new RecordItem();
						FieldItem field_spnum = new FieldItem();
						String cardSn = "";
						
						errorCount = g.getErrorCount(mbType);
						if ("".equals(cardSn)) {
							field_spnum.setFieldTag(tags.TAG_ERROR_COUNT);
							field_spnum.setFieldValue(errorCount);
							item.addFiledItem(field_spnum);
							stk_down.addRecordItem(item);
							flag = Global.SendToCard(stk_down,9);
							if(!flag)
								LogUtil.logError("发送最大通道异常次数更新MT失败", "err");
					}
				}
			}
		return flag;
	}
	
	/**
	 * Same paging again. Each user gets code 1718 with one record holding vmode and vfrom as
	 * passed in, sent at level 9.
	 */
	public boolean updateMode(String mb_num,String mbType,String jgm,String vmode,String vfrom) throws Exception 
	{
		boolean flag = false;
		List list_userInfo = new ArrayList();
		int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue(
				"SystemConfig.project.ListNumber").trim());
		String userid = ""; 
		int count = 0;
		int num = 1;
		
			if(mb_num.equals("*"))
			{
				count = getAllUserInfoCT(jgm,mbType);
			}
			else
			{
				count = 1;
			}
			LogUtil.log("count===["+count+"]count/listnum===["+(count/listnum+1)+"]");
			for(int k = 0; k< count/listnum+1; k++)
			{
				list_userInfo = getAllUserInfo(mb_num,mbType,jgm,listnum,userid);
				if(list_userInfo == null||list_userInfo.size() == 0)
				{
				throw new Exception("没有相关用户信息");
				}
				
					for(int i =0; i<list_userInfo.size();i++)
					{
						userid = ((CustomRow)list_userInfo.get(i)).getColValue("user_id").toString();
						DownMsg stk_down =  new DownMsg();
						stk_down.setRespCode(0);
						stk_down.setTranCode("1718");
						stk_down.setMobileType(Integer.parseInt(mbType));
						String MBNumber = ((CustomRow)list_userInfo.get(i)).getColValue("mb_num").toString();
						stk_down.setMobileNumber(MBNumber);
						RecordItem item = new RecordItem();
						FieldItem field_mode = new FieldItem();
						
						field_mode.setFieldTag(tags.TAG_MODE);
						field_mode.setFieldValue(vmode);
						item.addFiledItem(field_mode);
						
						FieldItem field_from = new FieldItem();
						
						field_from.setFieldTag(tags.TAG_FROM);
						field_from.setFieldValue(vfrom);
						item.addFiledItem(field_from);
						
						stk_down.addRecordItem(item);
						flag = Global.SendToCard(stk_down,9);
						if(!flag)
							LogUtil.logError("发送验证模式MT失败", "err");
					}
				
			}
		return flag;
	}
}
