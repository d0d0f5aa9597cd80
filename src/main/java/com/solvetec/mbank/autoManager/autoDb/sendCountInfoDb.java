/*
 * Builds two statistics text messages, sends each to every recipient in a system parameter, then
 * records the run date. CountCardInfo reads the previous send date through the Global helper. It
 * counts fuser_info rows cumulatively up to curDate, and counts ftrans_info and ftrans_log rows
 * from the previous send date up to but excluding curDate. It then assembles and sends the texts
 * and calls updateLastSendCardInfoDay last, so the next run's window starts where this one ended.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class sendCountInfoDb extends BaseDatabase
{
	/**
	 * Created during construction from this instance's connection; CountCardInfo uses it both to
	 * read parameters and to send.
	 */
	Global g=new Global(getConnection());
	
	/**
	更新上次发送卡信息统计消息的日期
	*/
	
	public boolean updateLastSendCardInfoDay(String date) throws Exception
	{  
		// Overwrites the stored date exactly as passed, so it must compare correctly against
		// tran_date in the next run's queries.
		String sql="update fsys_para set paravalue = '"+date+"' where paraname='LastSendCardInfo'";
		
		return this.executeSql(sql,this.getConnection());
	}
	
	
	public boolean CountCardInfo( String curDate) throws Exception
	{
		// Lower bound of the transaction window only; the four card counts ignore it.
		String lastSendDate=g.getSysParaByString("LastSendCardInfo"); 
		String ptzc="";
		// The four card queries differ only in the first and fifth characters of status and in
		// filtering on reg_date or close_date.
		String sql_1="SELECT count(*) as ptzc FROM fuser_info "
					+" WHERE  reg_date <= '"+curDate+"' "
					+" AND substr(status,1,1) = '0' "
					+" AND substr(status,5,1) = '0' ";

      
		String ptzx="";
		String sql_2="SELECT count(*) as ptzx FROM fuser_info "
					+" WHERE   CLOSE_DATE <= '"+curDate+"' "
					+" AND substr(status,1,1) = '1'"
					+" AND substr(status,5,1) = '0'";
       
	 
		String ygzc="";
		String sql_6="SELECT count(*) as ygzc FROM fuser_info "
					+" WHERE  reg_date <= '"+curDate+"'"
					+" AND substr(status,1,1) = '0' "
					+" AND substr(status,5,1) = '1' ";
       

		String ygzx="";
		String sql_7="SELECT count(*) as ygzx FROM fuser_info "
					+" WHERE   close_date <= '"+curDate+"'"
					+" AND substr(status,1,1) = '1' "
					+" AND substr(status,5,1) = '1' ";

		String sql_5="SELECT tran_code,count(bill_no) as tranCount FROM ftrans_info "
					+" WHERE tran_date >= '"+lastSendDate+"' "
					+" and tran_date <'"+curDate+"' "
					+" and tran_code != '8888' and ( tran_code='3220' or status=1  ) "
					+" GROUP BY tran_code ORDER BY tran_code";
		
		String totalTranAmt="";
		// coalesce turns the sum over an empty window into an empty string, which is later
		// reported as 0.
		String sql_8="select coalesce(sum(tran_amt),'') as totalTranAmt from ftrans_info" 
					+" where  tran_date >= '"+lastSendDate+"' " 
					+" and tran_date <'"+curDate+"' " 
					+" and  tran_code!='8888' and tran_code!='3220' and "
					+"  tran_code!='3330'  and status = 1 "; 

	    
		String sCountCx="";
		String sqlCx="select count(pk1) as countCX from ftrans_log where tran_code in(select tran_code from  ffunc_type where type=4) "
					+" and tran_date >= '"+lastSendDate+"' and tran_date < '"+curDate+"'";
		
		ptzc=executeQueryByPK(sql_1,getConnection()).getColValue("ptzc").toString();
		
		ptzx=executeQueryByPK(sql_2,getConnection()).getColValue("ptzx").toString();
		
		ygzc=executeQueryByPK(sql_6,getConnection()).getColValue("ygzc").toString();
		
		ygzx=executeQueryByPK(sql_7,getConnection()).getColValue("ygzx").toString();
		totalTranAmt=executeQueryByPK(sql_8,getConnection()).getColValue("totalTranAmt").toString();
		
		sCountCx=executeQueryByPK(sqlCx,getConnection()).getColValue("countCX").toString();

		
		List list=executeQueryByList(sql_5,getConnection());
    
         
		String tranMsg =SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name")+CalendarUtil.getDate_d(CalendarUtil.getLong_d(lastSendDate),"yyyyMMdd")+"至"
		+CalendarUtil.getDate_d(CalendarUtil.getLong_d(curDate),"yyyyMMdd")+":";
	
		
		// Codes returned by the grouped query but absent from this map are left out of the
		// message.
		HashMap hm = new HashMap();
		hm.put("2210","自助缴费");
		hm.put("3220","收款申请");
		hm.put("3320","付款确认");
		hm.put("3330","拒绝付款");
		hm.put("3410","行内转账");
		hm.put("5210","贷款还息");
		hm.put("6100","委托汇款");
		hm.put("6110","快速汇款");
		hm.put("9001","账单支付");
		hm.put("9002","充值支付");
		hm.put("9003","账单支付冲正");
		hm.put("9004","充值支付冲正");
		
		// Labels not yet reported; each label matched from the query is removed, so only the
		// remaining ones are later written with a zero count.
		ArrayList arrList = new ArrayList();
		arrList.add("自助缴费");
		arrList.add("收款申请");
		arrList.add("付款确认");
		arrList.add("拒绝付款");
		arrList.add("行内转账");
		arrList.add("贷款还息");
		arrList.add("委托汇款");
		arrList.add("快速汇款");
		arrList.add("账单支付");
		arrList.add("充值支付");
		arrList.add("账单支付冲正");
		arrList.add("充值支付冲正");
		
		String sTranName="";
		if (  sCountCx == null || "0".equals(sCountCx)){
			tranMsg += "查询交易0笔;" ;
		}else{
			tranMsg += "查询交易"+sCountCx+"笔;" ;
		}
		 
		if (list==null||list.size()==0)
		{
			// With no grouped rows every label is written with zero and without the brackets used
			// in the other branch.
			for ( int i=0;i<arrList.size();i++)
			{
				tranMsg = tranMsg+arrList.get(i)+"交易0笔;";
			}
		}else
		{
			for ( int j = 0; j < list.size(); j++)   
			{
				CustomRow cr = (CustomRow) list.get(j);
				sTranName = (String) hm.get(cr.getColValue("tran_code"));
				LogUtil.log(sTranName);
				if ( sTranName != null )
				{
					tranMsg = tranMsg + sTranName +"交易"+ cr.getColValue("tranCount").toString() +"笔;";
					// Example: a row with tran_code 3410 and tranCount 5 adds that label with 5
					// and removes it here, so the loop below writes bracketed zeros only for the
					// other eleven.
					arrList.remove(sTranName);
				}

			}  
			for ( int i=0;i<arrList.size();i++)
			{
				tranMsg = tranMsg+"["+arrList.get(i)+"]交易0笔;";
			}

		}
		
		if ( totalTranAmt == null || totalTranAmt.equals(""))
		{
			tranMsg = tranMsg+ "成功交易总额:0元";
		}else
		{
			tranMsg = (tranMsg+ "成功交易总额:"+totalTranAmt+"元");
		}
		String msg = SystemConfigUtil.getConfigValue("SystemConfig.BankInfo.name")
		+"截止"+(curDate.replaceAll("-",""))+":普通用户开卡"+ptzc+"张,销卡"+ptzx+"张;"
		+"员工开卡"+ygzc+"张,销卡"+ygzx+"张;" ;
				
		// Each ';'-separated entry is an integer and a target joined by ','; "2,abc" sends both
		// texts to "abc" with 2 as the integer argument, and an entry without a comma throws
		// ArrayIndexOutOfBoundsException.
		String[] mbs = g.getSysParaByString("CountMobile").split(";");
        for (int i = 0; i < mbs.length; i++)
        {
		  String[] countMb = mbs[i].split(",");
		  LogUtil.log("tranMsg========"+tranMsg);
  		  LogUtil.log("msg========"+msg);
		  Global.SendNote(countMb[1], Integer.parseInt(countMb[0]), tranMsg, 2);
		  Global.SendNote(countMb[1], Integer.parseInt(countMb[0]), msg, 2);
        }
          
        
		// Reached only if every send finished without throwing, so a failure leaves the stored
		// date unchanged and the same window is covered again.
		return updateLastSendCardInfoDay(curDate);
	}
}
