/*
 * Handles transaction 992100, a customer information lookup. The search criteria are user id,
 * mobile number, ID number and SIM number, any of which may be absent. execute builds one SQL
 * string from the criteria, restricts it by institution and orders it by user_id. It runs that
 * string against user_info and user_info_bc and copies the fields of the row pairs into the down
 * message. Failures set RespCode and RespMsg and return -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt992100db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ywqt992100 extends iywqtface	
{
	/**
	   * 功能描述:用户信息查询接口
	   * @param up:上行报文
	   * @param down:下行报文
	   */
	public int execute(ywqtUpMsg up,ywqtDownMsg down)
	{
    //_jym
	String JYM="992100";
	ywqt992100db db=new ywqt992100db(conn);
	ywqtPubFunc pubfunc=new ywqtPubFunc(conn);
	//全局错误业务类
	GlobalErr ge = new GlobalErr(conn);
	//创建User_Info容器
	CustomRow userInfo = null;
	// Nothing here writes to the database; main still commits on success and rolls back otherwise.
	try
	{
	//获取上行报文中的交易码    
    String _jym=up.getValueByKey("_jym","交易码");
    //获取柜员号
	String gyh = up.getValueByKey("gyh","柜员号");
	//获取机构码
	String _jgm = up.getValueByKey("_jgm","机构码");	
	//用户id
	String userId = up.getValueByKey("UserId");
	//卡号
	String simNumber = up.getValueByKey("SIMNumber");
	//身份证
	String idNumber = up.getValueByKey("IdNumber");
	//手机号
	String mbNumber = up.getValueByKey("MBNumber");			
	// 检查交易码是否已经关闭
	pubfunc.checkJYM(_jym,JYM);			
		// 如果用户id为空
		if((null==userId)||(userId.equals("")))		
		{
			// Null and empty criteria are both turned into "", so getUserAllInfo receives "" for
			// every absent criterion.
			userId="";
		}
		// 如果手机号为空
		if((null==mbNumber)||(mbNumber.equals("")))
		{
			mbNumber="";
		}
		// 如果身份证为空
		if((null==idNumber)||(idNumber.equals("")))
		{
			idNumber="";
		}
		// 如果卡号为空
		if((null==simNumber)||(simNumber.equals("")))
		{
			simNumber="";
		}
		// 执行查询获得sql字段
		String sql=db.getUserAllInfo(userId,mbNumber,idNumber,simNumber,_jgm);			        
		// 获取用户所属机构判断逻辑
		sql+=pubfunc.getSqlWhereJgm(_jgm);
		// The institution filter and ordering are appended to the same string that both later
		// queries use, so both result lists come back in user_id order.
		sql+=" order by user_id";
		// An empty result raises error 2022 with the mobile number as its detail, even when the
		// search used another criterion.
		List list=db.getUserInfoInUserId(sql);			
		if((list==null)||(list.size()==0))
		throw new MBException(1,"2022",mbNumber,conn);
				    
		// The second list is read with the identical SQL, and the loop below pairs its rows with
		// the first list by index.
		List listUserInfoBc=db.getUserInfoBc(sql);
		if((listUserInfoBc==null)||(listUserInfoBc.size()==0))
		throw new MBException(1,"2022",mbNumber,conn);	
		
		HashMap hm = new HashMap();	//创建Hashmap容器 
			// 输出字段user_info
			// 客户号
			String userID = "";
			// 客户姓名
			String user_name="";
			// 客户所属金管码
			String jgm = "";
			// 身份证类型
			String idcard_type ="";
			// 身份证号
			String idcard_num = "";
			// 电话号码
			String mb_num = ""; 
			// 电话类型
			String mb_type = "";
			// sim卡号
			String mbs_num = "";
			// 客户地址
			String address = "";
			// 客户zipcode
			String zipcode = "";
			// 客户状态
		    String status = "";
		    // 账户注册日期
			String reg_date = "";
			// 有效期
			String valid_date = "";
			// 销户期
			String close_date ="";
			// 客户注册时所在机构编码
			String reg_jgm = "";
			// 输出字段user_info_bc
			// 收费比例
			String discount = "";
			// 客户经理号
			String khjl = "";
			
			// The loop stops at the shorter list. Each pass overwrites the output variables, so
			// the response carries the fields of the last row pair; with three users found, only
			// the third is returned.
			for(int i = 0;i < list.size()&&i < listUserInfoBc.size();i++)
			{
				// 获取user_info信息
				hm = db.getUserInfo(list.get(i));							
				// 客户号
				userID = hm.get("user_id").toString();
				// 客户姓名
				user_name = SystemUtilEncoding.getGBK(hm.get("user_name").toString());
				// 客户所属金管码
				jgm = hm.get("jgm").toString();
				// 身份证类型
				idcard_type = hm.get("idcard_type").toString();
				// 身份证号
				idcard_num = hm.get("idcard_num").toString();
				// 电话号码
				mb_num = hm.get("mb_num").toString(); 
				// 电话类型
				mb_type = hm.get("mb_type").toString();
				// sim卡号
				mbs_num = hm.get("mbs_num").toString();
				// 客户地址
				address = SystemUtilEncoding.getGBK(hm.get("address").toString());
				// 客户zipcode
				zipcode = hm.get("zipcode").toString();
				// 客户状态
			    status = hm.get("status").toString();
			    // 账户注册日期
				reg_date = hm.get("reg_date").toString();
				// 有效期
				valid_date = hm.get("valid_date").toString();
				// 销户期
				close_date = hm.get("close_date").toString();
						//客户注册时所在机构编码
						reg_jgm = hm.get("reg_jgm").toString();
						
						// hm is reused for the user_info_bc row, so the user_info values must
						// already be copied out above.
						hm = null;
						// 获取user_info_bc信息
						hm = db.getKhjlByUserIdForUserInfoBc(listUserInfoBc.get(i));
				        // 收费比例
						discount = hm.get("discount").toString();
						// 客户经理号
						khjl = hm.get("khjl").toString();
						// The manager code is logged both raw and after GBK conversion.
						LogUtil.log("khjl===="+khjl);
						LogUtil.log(SystemUtilEncoding.getGBK(khjl));
						String s = khjl;
			}
					//填充错误代码
					down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ); 
					//填充错误信息描述
					down.setValue(ywqtCommand.RespMsg,"交易成功");
					// 客户号
					down.setValue("UserId",userID);
					// 客户姓名
					down.setValue("UserName",user_name);
					// 客户所属金管码
					down.setValue("_jgm",jgm);
					// 身份证类型
					down.setValue("IdType",idcard_type);
					// 身份证号
					down.setValue("IdNumber",idcard_num);
					// 电话号码
					down.setValue("MBNumber",mb_num);	
					// 电话类型
					down.setValue("MBType",mb_type);
					// sim卡号
					down.setValue("SIMNumber",mbs_num);
					// 客户地址 
					down.setValue("Address",address);
					// 客户zipcode
					down.setValue("ZipCode",zipcode);
					// 客户状态
					down.setValue("UserStatus",status);
				    // 账户注册日期
					down.setValue("RegDate",reg_date);
					// 有效期
					down.setValue("ValidDate",valid_date);
					// 销户期
					down.setValue("CloseDate",close_date);
					// 客户注册时所在机构编码
					down.setValue("RegJGM",reg_jgm);
					// 收费比例
					down.setValue("Discount",discount);
					// 客户经理号
					down.setValue("Khjl",khjl);
		}	
	    catch(MBException e)
	    {
		    // 增加错误日志
		    LogUtil.log(e,e.getMessage(),"err");
		    // 返回异常码
		    down.setValue(ywqtCommand.RespCode,e.getRespCode()+"");
		    // 返回异常描述
		    down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
		    // A check failure returns -1 with the exception's code and message, and the body
		    // fields are left unset.
		    return -1;					    
	    }
	    catch(Exception e)
	    { 
	    //增加错误日志
		    LogUtil.log(e,e.getMessage(),"err");
		    //返回异常码
		    down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_fail);
		    //返回异常描述
		    down.setValue(ywqtCommand.RespMsg,ge.getErrMsgByCode("9000"));
		    // Unexpected exceptions report the message stored under code 9000 with the fail code.
		    return -1;				    
	    }
	    // 0 means at least one row pair was found and copied into down.
	    return 0;
	 }
   
	/**
	 * Runs one sample query with auto-commit off, prints the response code, message and whole
	 * message, then commits on 0 and rolls back otherwise.
	 */
	public static void main(String args[]) throws SQLException
	{
		ywqt992100 test=new ywqt992100();
		ywqtDownMsg down=new ywqtDownMsg();
	    ywqtUpMsg up=new ywqtUpMsg();
	    test.conn.setAutoCommit(false);
		//测试字段
		up.setValue("_jym","992100");
		up.setValue("gyh","073");
		up.setValue("MBNumber","13900000000");
		up.setValue("_jgm","320223001");
		up.setValue("UserId","2011083000000013");
		up.setValue("SIMNumber","99000004");
		up.setValue("IdNumber","000000199001010000");
	    int i =test.execute(up,down);
	    System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
	    System.out.println(down.toString());
	    if(i==0)
	    test.conn.commit();
	    else test.conn.rollback();
	    
	}

}
