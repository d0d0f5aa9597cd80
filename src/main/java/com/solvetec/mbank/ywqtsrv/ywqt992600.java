/*
 * Looks up loss-report change records for one mobile-banking user and returns them as a list. The
 * user id and mobile number are each filled in from the other when missing, and the supplied
 * number must match the one stored for the user. The type and date filters are normalised, then
 * the records are queried and each row is copied into a subNode added to the LIST vector, with
 * listNum set to the row count. Every failure is turned into a response code and message, and the
 * method returns -1 instead of throwing.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt992600db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.util.List;
import java.util.Vector;

public class ywqt992600 extends iywqtface
{
	/**
	 * Returns 0 after writing a success response, or -1 after writing the error code and message.
	 * It uses the inherited connection conn for every lookup and for the error texts.
	 */
	public int execute(ywqtUpMsg up, ywqtDownMsg down)
	{
		
		String JYM       = "992600";
	    ywqt992600db ywqtdb = new ywqt992600db(conn);
	    ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
	    GlobalErr ge = new GlobalErr(conn);
	    
	    CustomRow userInfo = null;
	    
	    try
	    {
	        String jym      	= up.getValueByKey("_jym", "交易码");
	        String userId       = up.getValueByKey("UserId");
	        String mbNumber 	= up.getValueByKey("MBNumber");
	        String type        		= up.getValueByKey("Type");
	        String tranDate    			= up.getValueByKey("TranDate");
	        
	        String gyh     		= up.getValueByKey("gyh", "柜员号");
	        String jgm     		= up.getValueByKey("_jgm", "机构码");
	        
	        //直连处理
	        pubfunc.checkJYM(jym, JYM);
	        
	        // With no user id, the id is taken from the row found by mobile number. A null column
	        // value makes toString throw, which ends in the generic handler with code 9001.
	        if(userId == null || userId.equals("")){
	        	userInfo = ywqtdb.getUserInfo(mbNumber);
	        	userId = userInfo.getColValue("user_id").toString();
	        }
	        if(mbNumber == null || mbNumber.equals("")){
	        	userInfo = ywqtdb.getUserInfoById(userId);
	        	mbNumber = userInfo.getColValue("mb_num").toString();
	        }
	         
	        // The user is read again by id even if it was just resolved, so sqlMobie always comes
	        // from the stored record and not from the request.
	        userInfo = ywqtdb.getUserInfoById(userId);
	        
	        //根据userId查询出帐户绑定的手机号码
	        String sqlMobie = userInfo.getColValue("mb_num").toString();
	        
	        if(mbNumber != null || !mbNumber.equals("")) //做手机号比对
	        {
	        	// Any difference between the request number and the stored one stops the query
	        	// with error 2085 before records are read.
	        	if(mbNumber.equals(sqlMobie) == false)
	        	{
	        		throw new MBException(1, "2085", "", conn);
	        	}
	        }
	       
	       
	        // A null or empty type is treated the same as "0". All three become "" so the query
	        // applies no type filter.
	        if(type==null || type.equals("") || type.equals("0"))//为0,则查询所有类型的挂失记录
	        {
	        	type="";
	        }
	        
	        //格式化时间查询条件
	        if(!"".equals(tranDate))
	        {
	        	// getDateFormat1 runs only for a non-empty date, so an empty TranDate leaves the
	        	// date unfiltered.
	        	tranDate = pubfunc.getDateFormat1(tranDate);
	        }        
	       
	        //查询挂失变更记录表信息,返回多条记录
	        List rptLostRecs = ywqtdb.getRptLostRec(userId,mbNumber,type,tranDate,jgm);
	        // A null or empty result fails with 2100, so a success response always carries at
	        // least one LIST entry.
	        if(rptLostRecs == null || rptLostRecs.size() == 0)	
	        {
	            throw new MBException(1, "2100", "", conn);
	        }
	      
	        
	        String mb_num="";
	        String new_mbs_num="";
	        String old_mbs_num="";
	        String oper_type="";
	        String oper_date="";
	        String oper_gy1="";
	        String oper_gy2="";
	        String oper_jgm="";
	        
	        // listNum is taken once from the result size and sent back as a string, so it always
	        // equals the number of LIST entries.
	        int listNum = rptLostRecs.size();
	        Vector vectorDown = new Vector();
           
	        for(int i=0;i<rptLostRecs.size();i++)
	        {
	            // Each element is cast to CustomRow, and each column is turned into a string with
	            // toString. A null column makes the whole call fail with 9001.
	            CustomRow cr = (CustomRow)rptLostRecs.get(i);
	        
	            subNode snDown = new subNode();  
	          
	            snDown.setString("MBNumber", cr.getColValue("mb_num").toString());
	            snDown.setString("OldMbsNum", cr.getColValue("old_mbs_num").toString());
	            snDown.setString("NewMbsNum", cr.getColValue("new_mbs_num").toString());
	           
	            // When the filter equals "0", each entry reports Type as "0". Otherwise it reports
	            // the row's own oper_type.
	            if(type.equals("0"))
	            {
	            	snDown.setString("Type", "0"); 
	            }
	            else
	            {
	            	snDown.setString("Type", cr.getColValue("oper_type").toString()); 
	            }
	            snDown.setString("OperDate", cr.getColValue("oper_date").toString());
	            snDown.setString("OperGy1", cr.getColValue("oper_gy1").toString());
	            snDown.setString("OperGy2", cr.getColValue("oper_gy2").toString());
	            snDown.setString("OperJGM", cr.getColValue("oper_jgm").toString());             
	            vectorDown.add(snDown);
	        }
	            
	        
	        
	       
	        // Success fills four fields: response code, message, the count as text and the vector
	        // of subNodes under LIST.
	        down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
	        down.setValue(ywqtCommand.RespMsg, "交易成功");
	        down.setValue("listNum", listNum+"");
	        down.setVector("LIST", vectorDown);
	        
	        return 0;
	    }
	    catch(MBException e)
	    {
	        // Business errors keep the code and message carried by the MBException.
	        LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
	        down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
	        return -1;
	    }
	    catch (Exception e)
	    {
	        // Any other exception is reported with the generic fail code and the text that
	        // GlobalErr holds for code 9001.
	        LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
	        down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
	        return -1;
	    }
	}
	/**
	 * Standalone harness: builds a sample request with empty Type and TranDate, runs execute and
	 * prints the response code, message and full response.
	 */
	public static void main(String[] args)
	{
		ywqt992600 test = new ywqt992600();


		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		
		up.setValue("_jym", "992600"); //交易码
		up.setValue("UserId", "2011081400000002"); //客户ID
		up.setValue("MBNumber", "13800000001");    //手机号码
		up.setValue("Type", "");					   //操作类型
		up.setValue("TranDate", "");    		   //交易日期
		
		
		//下面为必传标识
		up.setValue("gyh", "gyh002");  //柜员号
		up.setValue("_jgm", "320223004");  //机构号
	
		test.execute(up, down);	
	
		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg)); 

		System.out.println(down.toString());
	}
}
