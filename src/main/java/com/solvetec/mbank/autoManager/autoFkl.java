/*
 * Builds a monthly table of card registrations for every organization group under the current
 * organization, and only when that organization's LEVEL is "0". For each group, one grouped query
 * counts non-employee registrations whose mbs_num starts with "16", per registration month, inside
 * a window derived from today through db.getTime. The counts are placed into twelve fixed month
 * slots and inserted as one row per group, with a commit after each row. Errors are logged and not
 * rethrown, and the connection is returned in finally.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoFklDb;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class autoFkl  extends TaskAction {

	public autoFkl() {
		 
	}

	public void execute() throws Exception {
		
		autoFklDb db = new autoFklDb();
		
		LogUtil.log("现在开始更新未满十五个月非员工按月支付型发卡量统计表....", "auto");

		try {
			String currentTime = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "yyyy-MM-dd");
			
			
			//获取当前系统提取数据时的机构代码（当前机构代码）
			CustomRow currentfmjgm = db.getLsJgm();
			
			// The current organization comes from db.getLsJgm. Its code selects the groups to
			// process, and its LEVEL decides whether anything runs.
			String currentJgm = currentfmjgm.getColValue("jgm").toString();
			//获取当前时的年
			int year = Integer.parseInt(currentTime.substring(0, 4));
			//获取当前时的月
			int month = Integer.parseInt(currentTime.substring(5, 7));
			
			//统计区间的起止月份
			String beginDate =db.getTime(year, month, 15)+ "-01";
			
			// The window bounds are db.getTime results with "-01" appended, for offsets 15 and 3.
			// The query keeps REG_DATE >= beginDate and < endDate. queryDate, for offset 0, is
			// only stored as create_date.
			String endDate = db.getTime(year, month, 3)+ "-01";
			
			//执行sql的日期
			String queryDate = db.getTime(year, month, 0)+ "-01";

			//仅当当前机构级别为0时更新其下所有机构
			if("0".equals(currentfmjgm.getColValue("LEVEL").toString())){
				
				//获取全部机构（包括当前机构）
				List jgm_list = null;
				
				//获机构代码
				jgm_list = db.getJgms(currentJgm);
				// Each group is committed on its own. A failure partway through leaves the rows
				// for earlier groups in place and skips the remaining groups.
				for (int i1 = 0; i1 < jgm_list.size(); i1++) {
					
					String[] user = new String[12];
					
					CustomRow fj = (CustomRow)jgm_list.get(i1);
					
					String groupJgm = fj.getColValue("groupJgm").toString();
					String jgmc = fj.getColValue("jgmc").toString();
					
					
					
					
					// Grouping by the first seven characters of REG_DATE gives one row per month:
					// column a holds the month key and column b holds its count.
					String shql = "select substr(REG_DATE,1,7) as a,count(*) as b from fuser_info where REG_DATE >= '"
						+beginDate+"' and  REG_DATE < '"+endDate+"'"
								+" and substr(status,5,1) = '0' and substr(mbs_num,1,2)='16' and substr(status,1,1) = '0'  and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') group by substr(REG_DATE,1,7) order by substr(REG_DATE,1,7)";
					
					List userLst = new ArrayList();
					
					userLst = db.getListBySql(shql);
					
					String time = "";
					// Slot i is matched against db.getTime(year, month, i+4). Offsets 4 through 15
					// therefore fill user[0] to user[11], which become m3month through m14month. A
					// month with no matching row keeps "0".
					for(int i=0;i<12;i++){
						time = db.getTime(year, month, i+ 4);
						user[i] = "0";
					for(int j=0;j<userLst.size();j++){
						CustomRow rs = (CustomRow)userLst.get(j);
						// Because the query groups by month, at most one result row matches each
						// slot's time string.
						if(time.equals(rs.getColValue("a").toString())){
							user[i]  = rs.getColValue("b").toString();
						}
					}
					}
					
					String pk1 = UuidGenerator.generate(); // 主键id
					
					HashMap hm_user = new HashMap();
					
					hm_user.put("pk1", pk1);
					hm_user.put("jgm", groupJgm);
					hm_user.put("jgmc", jgmc);
					hm_user.put("create_date", queryDate);
					hm_user.put("m3month", user[0]);
					hm_user.put("m4month", user[1]);
					hm_user.put("m5month", user[2]);
					hm_user.put("m6month", user[3]);
					hm_user.put("m7month", user[4]);
					hm_user.put("m8month", user[5]);
					hm_user.put("m9month", user[6]);
					hm_user.put("m10month", user[7]);
					hm_user.put("m11month", user[8]);
					hm_user.put("m12month", user[9]);
					hm_user.put("m13month", user[10]);
					hm_user.put("m14month", user[11]);
							
					
					db.insertlessthan15month(hm_user); // 插入统计数据

					db.commit(); // 提交数据
			
				} 
			}
			
		} catch (Exception ex) {

			// 打印异常日志，不往上抛

			LogUtil.log("更新未满十五个月非员工按月支付型发卡量统计表失败,请查看详细错误信息["
					+ ex.getMessage() + "]", "auto");

		} finally {
			db.returnConnection();

		}
		
		LogUtil.log("本次更新未满十五个月非员工按月支付型发卡量统计表完成.....", "auto");
	}

	public static void main(String[] args) {

		autoFkl au = new autoFkl();
		// 系统变量
		SystemConfigUtil.LoadSystemConfig();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
	}

}
