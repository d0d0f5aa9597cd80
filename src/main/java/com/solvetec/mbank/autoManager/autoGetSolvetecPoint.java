/*
 * Awards points for recent transactions. It builds a comma list of transaction codes from the
 * SolvetecPointCfg config children and fetches transactions from a date a configured number of
 * days before today. For each transaction not yet counted, it looks up the points and inserts a
 * user point record. Each record is committed or rolled back on its own, so one failed insert does
 * not undo the others. An exception stops the loop, keeps earlier commits and is only logged.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.SolvetecPointDB;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 批量统计用户交易积分
 */
public class autoGetSolvetecPoint extends TaskAction
{



    public void execute() throws Exception
    {
        boolean flag = false;
        SolvetecPointDB db=new SolvetecPointDB();
        LogUtil.log("现在开始进行积分计算操作......","auto");  
        try
        {
        	String tranCode = "";
        	List l = SystemConfigUtil.getChildElement("SolvetecPointCfg");
        	// Each child's text loses its first three characters and gains a comma; children
        	// ending in 100 and 200 give "100,200,".
        	for(int i=0;i<l.size();i++)
        		tranCode += l.get(i).toString().substring(3).concat(",");
        	//查询用户交易信息
            List userTran = db.getAllUserTransInfo(autoMoveData.subDateByDays(CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMdd"),
					Integer.parseInt(SystemConfigUtil.getConfigValue(("SystemConfig.mBank.TimerTask.autoTask.autoGetSolvetecPoint[days]"))),"yyyyMMdd"),
					tranCode.substring(0, tranCode.length()-1));
            
            // An empty result ends the run here; the finally block still returns the connection.
            if(userTran==null || userTran.isEmpty())
            {
            	LogUtil.log("没有可以计算积分的交易","auto");  	
            	return;
            }
            
            // Manual commit lets each transaction's insert be committed or rolled back alone.
            db.setAutoCommit(false);
            for(int i=0;i<userTran.size();i++)
            {
            	 HashMap userPoint = new HashMap();
 	        	CustomRow cr = (CustomRow)userTran.get(i);
 	        	//检查该交易是否统计过积分
 	        	flag = db.checkUserPointInfo(cr.getColValue("bill_no").toString());
 	        	if(!flag)
 	        	{
 	        		LogUtil.log("该信息已统计积分,BillNo=["+cr.getColValue("bill_no").toString()+"]","auto");  	
 	        		db.rollback();
 	        		continue;
 	        	}
 	        	//查询交易对应积分
 	        	String temp = db.getSolvetecPoint(cr.getColValue("tran_code").toString(), 
 	        			Double.parseDouble(cr.getColValue("tran_amt").toString()));
 	        	// With no point scheme the bill is skipped without a rollback, since nothing has
 	        	// been written for it.
 	        	if(temp==null || temp.equals(""))
 	        	{
 	        		LogUtil.log("没有对应交易的加分方案,BillNo=["+cr.getColValue("bill_no").toString()+"]","auto");
 	        		continue;
 	        	}
 	        	userPoint.put("bill_no",cr.getColValue("bill_no"));    
 	        	userPoint.put("tran_date",cr.getColValue("tran_date"));                   	
 	        	userPoint.put("tran_time",cr.getColValue("tran_time"));
 	        	userPoint.put("user_id",cr.getColValue("user_id"));
 	        	userPoint.put("mb_num",cr.getColValue("mb_num"));   
 	        	userPoint.put("tran_code",cr.getColValue("tran_code"));    
 	        	userPoint.put("tran_amt",cr.getColValue("tran_amt"));
 	        	userPoint.put("points",temp); 
 	        	// Date and time are read from the clock in two calls, as yyyyMMdd and HH:mm:ss.
 	        	userPoint.put("point_date",CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMdd")); 
 	        	userPoint.put("point_time",CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss"));
 	        	
 	        	//插入用户积分信息表
 	        	flag = db.insertUserPointInfo(userPoint);
 	        	if(!flag)
 	        	{
 	        		LogUtil.log("统计用户积分错误,BillNo=["+cr.getColValue("bill_no").toString()+"]","auto");  	
 	        		db.rollback();
 	        		continue;
 	        	}
 	        	else
 	        		db.commit();
	        }	
        }
        catch(Exception ex)
        {
            // Failure is only logged; points committed before it stay.
            LogUtil.log("本次积分计算操作失败,请查看那错误日志["+ex.getMessage()+"]","auto");  
        }
        finally
        {
        	db.returnConnection();
        }
        LogUtil.log("本次积分计算操作完成......","auto");  
    }

    public static void main(String[] args)
    {
    	autoGetSolvetecPoint au=new autoGetSolvetecPoint();
        try
        {
            // Exceptions that escape execute are printed.
            au.execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
