/*
 * Builds the fee charged to each eligible user of fuser_info and records it in fcharge_fygkwsf,
 * using SQL run on the inherited connection. getFygkwsf counts candidates, and getUserInfo pages
 * through them by user_id. For one user, AllInOne sums the fcharge_set items whose function codes
 * the user holds in ffunc_ctl, applies a discount and a system cap, then limits the result to the
 * two shares read from FDivPercent by getFFTMoney and getYHMoney. insertFygkwsf stores the row the
 * caller builds from that result. Dates are compared as "yyyy-MM-dd" strings, so inputs must be
 * zero-padded for string order to match calendar order.
 */
package com.solvetec.mbank.autoManager.autoDb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class autoFygkwsfDb extends BaseDatabase {
	/**
	 * Built once per instance from getConnection(); it is used only to read the MAX_FEE_M and
	 * MAX_FEE_Y system parameters in AllInOne.
	 */
	Global g = new Global(getConnection());
	
	/**
	 * 获取应处理数量
	 * 
	 * @return int
	 */
	public int getFygkwsf(String today) {
		// 生成SQL语句
		StringBuilder sb = new StringBuilder();
		
		// Unlike getUserInfo, the count also includes users whose first status character is '1'
		// and whose close_date is today or later, so the count can exceed the rows that
		// getUserInfo returns.
		sb.append("select count(*) as c ");
		sb.append("FROM fuser_info WHERE valid_date<'");
		sb.append(today);
		sb.append("' and ((substr(status,1,1) = '0' ) or (substr(status,1,1) = '1' and close_date >= '");
		sb.append(today);
		sb.append("')) ");
		sb.append("  AND  substr(status,5,1) = '0' AND substr(status,6,1) != '3' ");

		String strSql = sb.toString();

		// 执行查询
		try {
			CustomRow cr = executeQueryByPK(strSql, getConnection());
			// Any failure, including a missing row or a non-numeric count, is reported as 0
			// instead of an exception.
			return Integer.parseInt(cr.getColValue("c").toString().trim());
		} catch (Exception e) {
			// 查询数据库异常
			return 0;
		}
	}

	/**
	 * 获取用户信息
	 * 
	 * @return List
	 */
	public List getUserInfo(String today,int listnum,String user_id) throws Exception {
		String strSql="";
		// 生成SQL语句
		if(user_id.equals("")){
			StringBuilder sb = new StringBuilder();
			sb.append("select *  ");
			sb.append("FROM fuser_info WHERE valid_date<'");
			sb.append(today);
			sb.append("' and substr(status,1,1) = '0'");
			sb.append("  AND  substr(status,5,1) = '0' AND substr(status,6,1) != '3' order by user_id");
	
			 strSql = sb.toString();

		}else{
			StringBuilder sb = new StringBuilder();
			sb.append("select *  ");
			sb.append("FROM fuser_info WHERE valid_date<'");
			sb.append(today);
			sb.append("' and substr(status,1,1) = '0'");
			sb.append("  AND  substr(status,5,1) = '0' AND substr(status,6,1) != '3' ");
			sb.append("AND user_id > '");
			sb.append(user_id);
			sb.append("' order by user_id");
	
			strSql = sb.toString();
		}

		LogUtil.log("strSql===>"+strSql);
		// 执行查询
		return executeQueryByList(strSql,listnum, getConnection());

	}
	
	/**
	 * 获取资费折扣期
	 * 
	 * @return String
	 */
	public String getDiscountMonth(String userId) throws Exception {
		String sql = "select * from fuser_info_bc where user_id = '"+userId+"'";
		CustomRow cr = executeQueryByPK(sql, getConnection());
		// A null value2 column gives null, which AllInOne treats the same as an empty discount
		// period.
		String value2 = cr.getColValue("value2") == null ? null : cr.getColValue("value2").toString();
		return value2;

	}
	/**
	 * Returns tran_code (quoted codes joined by commas across all items), money and fftmoney as
	 * strings. status needs at least six characters because getFuncList and the cap choice read
	 * positions 4 and 5.
	 */
	public HashMap AllInOne(String userId,String status,String reg_date,String today,String jgm,String DiscountMonth) throws Exception {
		int i;
		int j;
		double max_fee;
		String	tran_code = "";
		String effedate = "";
		double	cmoney = 0; //缺省收费标准
		double	pmoney = 0; //优惠收费标准
		String item = "";
		String max_date = "";
		int mode = 0;
		// Months since registration, rounded up; getFFTMoney and getYHMoney use it to pick
		// FDivPercent bands.
		int month = getMonth(reg_date,today);;
		CustomRow crFunc = new CustomRow();
		CustomRow cr = new CustomRow();
		int type = 0;
		int period = 0;
		double money = 0.00;
		double fftmoney = 0.00;
		double yhmoney = 0.00;
		double discount=1;

		// The stored discount applies when no discount period is set, or while today is on or
		// before reg_date plus DiscountMonth months. In every other case, and when the stored
		// discount is empty, the factor stays 1.
		if(DiscountMonth == null || "".equals(DiscountMonth)){
			String sDiscount = getDiscount(userId);
			if(!"".equals(sDiscount)) discount = Double.parseDouble(sDiscount);

		}else{
			String newDate = CalendarUtil.addMonth(reg_date, Integer.parseInt(DiscountMonth), "yyyy-MM-dd");
			
			if(CalendarUtil.compareDate(today, newDate, "yyyy-MM-dd")<=0){
				String sDiscount = getDiscount(userId);
				if(!"".equals(sDiscount)) discount = Double.parseDouble(sDiscount);
			}
		}
		
		HashMap charge_set = new HashMap();
		
		List l_charge = getFuncList(status,today,jgm);

		//tran_code定义是否存在权限开通
		if(l_charge ==null || l_charge.isEmpty()){
			LogUtil.log("没有找到收费配置","auto");
		     throw new Exception("没有找到收费配置");
		}

		// For each configured item, money grows only if the user holds matching function codes and
		// the latest valid_date among them is today or earlier.
		for(i=0;i<l_charge.size();i++){
			crFunc = (CustomRow)l_charge.get(i);
			cmoney = Double.parseDouble(crFunc.getColValue("money").toString().trim());
			pmoney = Double.parseDouble(crFunc.getColValue("FAV_MONEY").toString().trim());
			item = crFunc.getColValue("item").toString().trim();
			type = Integer.parseInt(crFunc.getColValue("type").toString().trim());
			period = Integer.parseInt(crFunc.getColValue("period").toString().trim());
			effedate = crFunc.getColValue("effedate").toString().trim();

			List l_list = getFuncCode(userId,item);

			if(l_list != null && l_list.size()>0){
				// Reset for each item; getMaxDate against "" returns the first date, because any
				// string compares greater than or equal to "".
				max_date = "";
				for(j=0;j<l_list.size();j++){
					cr = (CustomRow)l_list.get(j);
					if(cr == null){
						//查询功能号表出错
						LogUtil.log("没有找到功能号","auto");
				    	throw new Exception("没有找到功能号");
					}
					// The codes accumulate across every item, not per item, giving a list such as
					// 'x','y' that is ready for an SQL IN clause.
					if(tran_code.equals("")){
						tran_code = tran_code +"'"+ cr.getColValue("tran_code").toString().trim()+"'";
					}else{
						tran_code = tran_code +"," + "'"+ cr.getColValue("tran_code").toString().trim()+"'";
					}
					max_date = getMaxDate(cr.getColValue("valid_date").toString().trim(),max_date);
				}
				if(max_date.compareTo(today)<=0){
					// With a positive period, a user who registered on or after effedate pays the
					// favourable pmoney until reg_date plus the period (months for type 1, years
					// for type 2), then pays cmoney. A user who registered before effedate always
					// pays cmoney. A type other than 1 or 2 always pays pmoney.
					if((type == 1 && period > 0) || (type == 2 && period > 0)){
						if(reg_date.compareTo(effedate)<0){	//开通日期为生效日之前
							money += cmoney;
						}else if(compareDate(today,reg_date,type+"",period+"")<0){
							money += pmoney;
						}else{
							money += cmoney;
						}
					}else if((type == 1 && period <= 0) || (type == 2 && period <= 0)){
						money += cmoney;
					}else{
						money += pmoney;
					}
				}
			}
		 }

		// Multiplied by discount, which is 1 when no discount applies.
		money = Arith.mul(money, discount,2);
		
		// charAt(5) is the same character that the SQL reads as substr(status,6,1). '1' selects
		// the monthly cap and mode 1; any other value selects the yearly cap and mode 2.
		if(status.charAt(5) == '1'){
			max_fee =  Double.parseDouble(g.getSysParaByString("MAX_FEE_M").trim());
			mode = 1; //月
		}else{
			max_fee = Double.parseDouble(g.getSysParaByString("MAX_FEE_Y").trim());
			mode = 2; //年
		}

		LogUtil.log("money===>"+money);
		// For example, money 150 with max_fee 100 becomes 100.
		money = java.lang.Math.min(money,max_fee);
		// Amounts at or below 0.005 get no shares, so the min below turns a money of 0.004 into 0.
		if(money > 0.005){
			fftmoney = getFFTMoney(month,jgm,money,mode);
			yhmoney = getYHMoney(month,jgm,money,mode);
		}
		// The charge never exceeds the two shares combined: money 100 with fftmoney 30 and yhmoney
		// 50 gives 80.
		money = java.lang.Math.min(money,Arith.add(fftmoney,yhmoney));

		charge_set.put("tran_code",tran_code);
		charge_set.put("money",String.valueOf(money));
		charge_set.put("fftmoney",String.valueOf(fftmoney));
		LogUtil.log("fftmoney====>"+fftmoney);
		return charge_set;
	}
	 //计算已开通的月数，不足一个月按一个月算
	 public int getMonth(String begin_date,String end_date) throws Exception{
	        
	        // yy starts at -1, so after the 12-month stepping loop it holds the number of
	        // completed years. mm likewise counts the months stepped past before end_date is
	        // passed.
	        int yy = -1;
	        int mm = -1;
	        String date = begin_date;

	        // A start date on or after the end date counts as one month.
	        if(begin_date.compareTo(end_date)>=0){
	        	return 1;
	        }

	        while(date.compareTo(end_date)<=0){
	            date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd"));
	            date = CalendarUtil.addMonth(date,12,"yyyy-MM-dd");
	            yy++;
	        }
	        // Under one full year, months are stepped from begin_date. An end exactly 3 months
	        // after the start steps four times (mm reaches 3) and returns 4.
	        if(yy <= 0){
	        	date = begin_date;
		        while(date.compareTo(end_date)<=0){
	        		date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd"));
	        		date = CalendarUtil.addMonth(date,1,"yyyy-MM-dd");
		        	mm++;
		        }
		        return mm+1;
	        }
	        
	        // Restarts from begin_date plus the completed years. An end 14 months and some days
	        // after the start gives yy 1 and mm 2, and returns 12+2+1 = 15.
	        date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd"));
	        date = CalendarUtil.addMonth(date,12*yy,"yyyy-MM-dd");
	        
	        while(date.compareTo(end_date)<=0){
        		date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(date,"yyyy-MM-dd"),"yyyy-MM-dd"));
        		date = CalendarUtil.addMonth(date,1,"yyyy-MM-dd");
	        	mm++;
	        }
	        return 12*yy+mm+1;
	 }
	 
	 public String getDiscount(String user_id) throws Exception {
	        
	        // Returns "" when the discount column is null, and AllInOne then keeps a factor of 1.
	        String sql	= "select discount from fuser_info_bc where user_id = '"+user_id+"'";
	        String discount = "";
	        CustomRow cr = executeQueryByPK(sql,getConnection());  
		    if(cr.getColValue("discount")!= null){
		    	discount = cr.getColValue("discount").toString().trim();
		    }
	        return discount;
	  }
	  
	  public List getFuncList(String status,String today,String jgm) throws Exception {
	        
	        // charAt(4) and charAt(5) are substr positions 5 and 6 in the other queries. The
	        // configuration is read for the group jgm mapped in fm_jgm, and only rows effective on
	        // today are kept.
	        String sql	= "select * from fcharge_set where target = " + status.charAt(4) +
	       	   		      " and mode = " + status.charAt(5) +
				          " and effedate <= '"+today+"' and expirydate >= '"+today+"'" +
	       	   			  " and jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"')";
	       
			return executeQueryByList(sql,getConnection());  
	  }
	  
	  public List getFuncCode(String user_id,String item) throws Exception {
	        
	        // item is placed inside IN(...) unchanged, so fcharge_set.item must already hold a
	        // list of codes in SQL form. Only rows with status 1 count.
	        String sql	= "select * from ffunc_ctl where user_id = '"+user_id+"' and "   +
		   		      	  "tran_code in("+item+") and status = 1";
		   		      	  
		    
		   List list = executeQueryByList(sql, getConnection());
		   return list;
	  }
	  
	  public String getMaxDate(String date1,String date2) throws Exception {
	      	 // Plain string comparison; on a tie date1 is returned.
	      	 int flag = date1.compareTo(date2);
	      	 if(flag >= 0){
	      		 return date1;
	      	 }else{
	      		 return date2;
	      	 }
	    	   
	     }
	  public int compareDate(String today,String begin_date,String type,String period) throws Exception {
	      	 
	      	 // begin_date is moved forward by period months for type "1" or by period years for
	      	 // type "2"; any other type leaves it unchanged. AllInOne reads a negative result as
	      	 // today being before the shifted date.
	      	 if(type.equals("1")){
	          
	               begin_date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd"));
	               begin_date = CalendarUtil.addMonth(begin_date,Integer.parseInt(period),"yyyy-MM-dd");
	          }else if(type.equals("2")){
	          	 begin_date = new String(CalendarUtil.getDate_d(CalendarUtil.getDate(begin_date,"yyyy-MM-dd"),"yyyy-MM-dd"));
	               begin_date = CalendarUtil.addMonth(begin_date,12*Integer.parseInt(period),"yyyy-MM-dd");	    	   }
	          int flag = CalendarUtil.compareDate(today, begin_date, "yyyy-MM-dd");
	          
	          return flag;
	       }
	       //市场推广期
	       public double getYHMoney(int month,String jgm,double money,int mode) throws Exception {
	          
	          String sql = "";
	          double yhmoney = 0.00;

	          // In yearly mode, each of 12 consecutive months starting at month adds money/12
	          // times the bankration of the band with period1 < month <= period2. For example,
	          // money 120 at month 11, with bands 0-12 at 0.5 and 12-24 at 0.4, gives 2*10*0.5 +
	          // 10*10*0.4 = 50.
	          if(mode != 1){
	          	for(int i=0;i<12;i++){
	      	   	      sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and "+ 
	       			         	  "period1 < " + month + " and period2 >=" + month;
	       			      	  
	       			      CustomRow cr = executeQueryByPK(sql,getConnection());
	       			      if(cr != null && cr.getColValue("bankration")!= null){
	       				      yhmoney = Arith.add(yhmoney,Arith.mul(Arith.div(money,12,2),Double.parseDouble(cr.getColValue("bankration").toString().trim()),2),2);
	       			      }
	       			      // This only advances the local copy used to choose the band, and months
	       			      // without a band add nothing.
	       			      month++;
	            }
	            return yhmoney;
	       	}
	       	   // In monthly mode there is a single lookup for the current month, and the whole
	       	   // money is multiplied by its ratio.
	       	   sql = "select bankration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and "+
	       			         	  "period1 < " + month + " and period2 >=" + month;
	       			      	  
	       	   CustomRow cr = executeQueryByPK(sql,getConnection());
	       	   if(cr.getColValue("bankration")!= null){
	       				      yhmoney = Arith.mul(money,Double.parseDouble(cr.getColValue("bankration").toString().trim()),2);
	       	   }
	          
	          return yhmoney;
	      }
	        public double getFFTMoney(int month,String jgm,double money,int mode) throws Exception {
	     	  
	           String sql = "";
	           double fftmoney = 0.00;
	           // Mirrors getYHMoney but reads fftration. Yearly mode spreads money over 12 monthly
	           // bands; monthly mode applies one band's ratio to the whole amount.
	           if(mode != 1){
	           	for(int i=0;i<12;i++){
	       	   	      sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and "+ 
	       	   		  	 "period1 < " + month + " and period2 >="+month;
	       			      	  
	       			      CustomRow cr = executeQueryByPK(sql,getConnection());
	       			      if(cr != null && cr.getColValue("fftration")!= null){
	       				    	  fftmoney = Arith.add(fftmoney,Arith.mul(Arith.div(money,12,2),Double.parseDouble(cr.getColValue("fftration").toString().trim()),2),2);
	       			      	}
	       			      	month++;
	            }
	            return fftmoney;
	        	}
	       	   sql = "select fftration from FDivPercent where jgm = ( select groupjgm from fm_jgm where jgm= '"+jgm+"') and "+
	       	   	                 "period1 < " + month + " and period2 >="+month;
	       			      	  
	       	   CustomRow cr = executeQueryByPK(sql,getConnection());
	       	   if(cr.getColValue("fftration")!= null){
	       				    	  fftmoney = Arith.mul(money,Double.parseDouble(cr.getColValue("fftration").toString().trim()),2);
	       	   }
	           return fftmoney;
	       }

		/**
		 * 添加欠费停开信息
		 * 
		 * @param hm
		 */
		public void insertFygkwsf(HashMap hm) throws Exception {

			// 生成SQL语句
			StringBuilder sSQL = new StringBuilder();

			// Values are inserted by position, so their order must match the columns of
			// fcharge_fygkwsf. A paymoney that is not numeric throws NumberFormatException before
			// any SQL runs.
			sSQL.append("Insert Into fcharge_fygkwsf values ('");
			sSQL.append(hm.get("pk1").toString()); //主键
			sSQL.append("','");
			sSQL.append(hm.get("reg_jgm").toString()); //注册机构码
			sSQL.append("','");
			sSQL.append(hm.get("user_id").toString()); //用户号
			sSQL.append("','");
			sSQL.append(escapeSql(hm.get("user_name").toString())); //用户名称
			sSQL.append("','");
			sSQL.append(hm.get("reg_date").toString()); //注册时间
			sSQL.append("','");
			sSQL.append(hm.get("mbs_num").toString()); //mbs帐号
			sSQL.append("','");
			sSQL.append(hm.get("mb_num").toString()); //用户手机号
			sSQL.append("','");
			sSQL.append(hm.get("create_date").toString()); //处理时间（年月）
			sSQL.append("','");
			sSQL.append(hm.get("item").toString()); //权限项
			sSQL.append("',");
			sSQL.append(Double.parseDouble(hm.get("paymoney").toString())); // 应缴费用
			sSQL.append(",'");
			sSQL.append(hm.get("valid_date").toString()); //处理时间
			sSQL.append("')");

			// A false result from executeSql is raised as MBException(5, "5000").
			String strSql = sSQL.toString();

			// 执行SQL语句
			boolean result = executeSql(strSql, getConnection());

			// 根据执行结果, 返回错误信息
			if (!result) {
				// 数据库操作错误
				throw new MBException(5, "5000", "", getConnection());
			}

		}

	/**
	 * @return 从year年month月向前推i个月后的年月(yyyy-MM)
	 */
	  public String getTime(int year,int month,int i){
	  	String time ="";
	  	// Year 5, month 2 with i 3 gives month -1; the loop then makes it year 4, month 11,
	  	// returned as "0004-11".
	  	month = month-i;
	  	while(true){//月份为负或0时向前进位
				if(month>0) break; 
				//循环直至成正月份
				year-=1;
				month+=12;
			}
			// The year is left-padded to four digits and the month to two.
			for(int j=0;j<4-String.valueOf(year).length();j++){//不足4位前面补0
				time += "0";
			}
			time = time+year;
			time = time+"-";
			for(int j=0;j<2-String.valueOf(month).length();j++){
				time += "0";
			}
			time = time+month;
			return time;
	  }
}
