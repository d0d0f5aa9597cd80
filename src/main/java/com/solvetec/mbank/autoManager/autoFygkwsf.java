/*
 * Fills the non-employee-card uncharged-customer detail table for today. It counts the pending
 * customers, then reads them page by page. For each customer it asks the database helper for the
 * discount months and for the charge code and amount, then inserts one row with a new UUID key.
 * Paging is driven by the last user id handled, which each page query receives. Each row is
 * committed on its own, so a failure rolls back only the row in progress and stops the run,
 * leaving earlier rows in place.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoFygkwsfDb;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 非员工卡未收费客户明细表更新
 */
public class autoFygkwsf extends TaskAction
{
    public void execute() throws Exception
    {
    	autoFygkwsfDb db=new autoFygkwsfDb();
        LogUtil.log("现在开始更新非员工卡未收费客户明细表....","auto");

        try
        {
				int count=0;
                // Page size for getUserInfo, read from config; a missing or non-numeric value
                // throws inside the try, so the run ends with a log entry and nothing is inserted.
                int listnum=Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ListNumber").trim());
                String today=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
                String currentTime=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");//添加产生日期
        		// currentTime is in yyyy-MM-dd form, so characters 0-3 are the year and 5-6 the
        		// month; a month written 03 gives month1 = 3.
        		int year1=Integer.parseInt(currentTime.substring(0,4));
        		int month1=Integer.parseInt(currentTime.substring(5,7));
        		// Every row of this run gets this create_date: getTime for the current year and
        		// month with offset 0, with day 01 appended.
        		String queryDate1=db.getTime(year1,month1,0)+"-01";
                //查询待处理记录数
		    	count = db.getFygkwsf(today);
		    	//循坏读出
		    	String user_id = "";
		    	CustomRow crUser=null;
		    	String userId = "";                   //会员id  
				String userName = "";                 //会员名称
		    	String sJgm = "";                     //机构码
		    	String status = "";                   //客户状态
		    	String reg_date = "";                 //注册日期
		    	String reg_jgm = "";                  //注册机构码
		    	String mbNum = "";                    //手机号
		    	String valid_date = "";               //绑定日期
		    	HashMap hm_charge = new HashMap();          
		    	String tran_code = "";                //费用代码
		    	String item = "";
		    	double money =0.0;
		    	// Runs count/listnum+1 pages; 250 records at 100 per page give 3 pages, and 200
		    	// also give 3, the last one possibly empty, which only costs an extra query.
		    	for(int k=0;k<count/listnum+1;k++)//循坏读出
		    		{
		    			// user_id holds the last user id of the previous page ("" before the
		    			// first), so each query can continue after the rows already handled.
		    			List userInfoList = db.getUserInfo(today,listnum,user_id);
		    			for(int i = 0;i<userInfoList.size(); i++)
		    			{
		    				// Manual commit per row, so each insert below is committed on its own.
		    				db.setAutoCommit(false);
		    				crUser = (CustomRow)userInfoList.get(i);
		    				userId = crUser.getColValue("user_id").toString();
		    	    		userName =crUser.getColValue("user_name").toString();
		    	    		//取最近一次绑定日期折扣月数
		    	    		String DiscountMonth = db.getDiscountMonth(userId);
		    	    		sJgm=crUser.getColValue("jgm").toString();
		    	    		// Kept as the paging cursor for the next getUserInfo call.
		    	    		user_id = userId;  
		    	    		status = crUser.getColValue("status").toString();
		    	    		reg_date = crUser.getColValue("reg_date").toString();
		    	    		reg_jgm = crUser.getColValue("reg_jgm").toString();
		    		    	mbNum = crUser.getColValue("mb_num").toString(); 
		    	    		// The returned map must hold tran_code and money; a missing key makes
		    	    		// toString throw and ends the run.
		    	    		hm_charge = db.AllInOne(userId,status,reg_date,today,sJgm,DiscountMonth);   
		    	    		tran_code = hm_charge.get("tran_code").toString().trim();
		    	    		// Single quotes are removed, so a code list like 'A','B' is stored as
		    	    		// A,B.
		    	    		item = tran_code.replace("'","");
		    	    		money = Double.parseDouble(hm_charge.get("money").toString().trim());
		    	    		//插入到非员工未收费客户数据表
		    	    		String pk1 = UuidGenerator.generate(); 		    		
		    		        HashMap hm_user = new HashMap();
		    		        hm_user.put("pk1",pk1);
		    		        hm_user.put("reg_jgm",reg_jgm);
		    		        hm_user.put("user_id",userId);
		    		        hm_user.put("user_name",userName);
		    		        hm_user.put("reg_date",reg_date);     
		    		        hm_user.put("mbs_num",crUser.getColValue("mbs_num").toString().trim());             	
		    		        hm_user.put("mb_num",mbNum);
		    		        hm_user.put("create_date",queryDate1);
		    		        hm_user.put("item",item);
		    		        // Stored as Double text: 12.5 becomes "12.5" and 12 becomes "12.0".
		    		        hm_user.put("paymoney", money + "");
		    		        valid_date = crUser.getColValue("valid_date").toString().trim();
		    		        // valid_date must start with yyyy-MM; a shorter value throws
		    		        // StringIndexOutOfBoundsException and ends the run.
		    		        int year=Integer.parseInt(valid_date.substring(0,4));
		    	    		int month=Integer.parseInt(valid_date.substring(5,7));
		    	    		String queryDate=db.getTime(year,month,-1)+"-01";
		    	    		// The stored binding date is kept only when getTime for its year and
		    	    		// month with offset -1, plus day 01, equals today; otherwise today is
		    	    		// stored.
		    	    		if(!queryDate.equals(today))
		    	    			valid_date = today;
		    	    		hm_user.put("valid_date",valid_date);
		    		        db.insertFygkwsf(hm_user);
		    				db.commit();
		    				}
		    		}
        }
        catch(Exception ex)     
        {
            LogUtil.log("更新更新非员工卡未收费客户明细表失败,请查看详细错误信息["+ex.getMessage()+"]","auto");  
            // Rollback discards only the current uncommitted row; rows committed earlier stay.
            db.rollback();
        }
        finally
        {
        // The connection is returned whether or not the run failed.
        db.returnConnection();
        }
        LogUtil.log("本次更新非员工卡未收费客户明细表完成.....","auto");  
    }

    public static void main(String[] args)
    {
    	autoFygkwsf au=new autoFygkwsf();
        // Config is loaded before execute, because execute reads ListNumber from it.
        SystemConfigUtil.LoadSystemConfig();
        try
        {
            au.execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
