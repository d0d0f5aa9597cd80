/*
 * Builds a card-issuance summary for every organization group under the current organization, and
 * only when that organization's LEVEL is "0". For each group, six count queries over fuser_info
 * split customers by status characters, mbs_num prefix and REG_DATE bounds taken from db.getTime.
 * Their sum is the total, zfks. All counts go into one inserted row per group, with a commit after
 * each row. Errors are logged and not rethrown, and the connection is returned in finally.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoFkltjDb;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class autoFkltj  extends TaskAction {

	public autoFkltj() {
		 
	}

	public void execute() throws Exception {
		
		autoFkltjDb db = new autoFkltjDb();
		
		LogUtil.log("现在开始更新发卡量统计表....", "auto");

		try {
			String currentTime = CalendarUtil.getDate_d(new Long(System
					.currentTimeMillis()), "yyyy-MM-dd");
			
			
			//获取当前系统提取数据时的机构代码（当前机构代码）
			CustomRow currentfmjgm = db.getLsJgm();
			
			String currentJgm = currentfmjgm.getColValue("jgm").toString();
			//获取当前时的年
			int year = Integer.parseInt(currentTime.substring(0, 4));
			//获取当前时的月
			int month = Integer.parseInt(currentTime.substring(5, 7));
			
			//统计区间的起止月份
			String beginDate =db.getTime(year, month, 15)+ "-01";
			
			String endDate = db.getTime(year, month, 3)+ "-01";
			
			//执行sql的日期
			String queryDate = db.getTime(year, month, 0)+ "-01";
			
			String endDateTime = db.getTime(year, month, 1)+ "-01";

			//仅当当前机构级别为0时更新其下所有机构
			if("0".equals(currentfmjgm.getColValue("LEVEL").toString())){
				
				//获取全部机构（包括当前机构）
				List jgm_list = null;
				
				//获机构代码
				jgm_list = db.getJgms(currentJgm);
				// Each group runs all six queries and is committed before the next group starts.
				// An exception stops the loop and leaves earlier groups committed.
				for (int i1 = 0; i1 < jgm_list.size(); i1++) {
					
					CustomRow fj = (CustomRow)jgm_list.get(i1);
					
					String groupJgm = fj.getColValue("groupJgm").toString();
					String jgmc = fj.getColValue("jgmc").toString();
					//在法金系统注册至当期末的所有柜面客户数
					int zxksl = 0;
					// Counts every customer in the group whose first status character is '1', with
					// no date bound.
					String sqlzxksl = "select count(*) as c from fuser_info where "
						+"  substr(status,1,1) = '1' and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') " ;
					
					//在法金系统注册至当期末的所有员工客户数
					int zygksl = 0;
					// Counts customers whose fifth status character is '1' and first is '0', with
					// no date bound.
					String sqlzygksl = "select count(*) as c from fuser_info where "
						+" substr(status,5,1) = '1' and substr(status,1,1) = '0' and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') " ;
					
					//按月支付型客户数：银行卡中托号为16为对公托
					
					int less15fygkmonth = 0;
					// Counts customers with prefix "16" and both status characters '0' registered
					// on or after endDate, with no upper bound.
					String sqlless15fygkmonth = "select count(*) as c from fuser_info where REG_DATE >= '"
						+endDate+"'"
								+" and substr(status,5,1) = '0' and substr(status,1,1) = '0' and substr(mbs_num,1,2) = '16'  "
								+"and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') " ;
					
					
					

					//按月支付型客户数：银行卡中托号为16为对公托
					int more3less15fygkmonth = 0;
					// Uses the same filters as the previous query but limits REG_DATE to the
					// window from beginDate up to, but not including, endDate. This is the window
					// autoFkl spreads by month.
					String sqlmore3less15fygkmonth = "select count(*) as c from fuser_info where REG_DATE >= '"
						+beginDate+"' and  REG_DATE < '"+endDate+"'"
								+" and substr(status,5,1) = '0' and substr(mbs_num,1,2)='16' and substr(status,1,1) = '0'  and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') " ;
					
					
					//按年支付型：银行卡中托号为86为对公托
					int less15fygkyear = 0;
					
					// Counts customers with prefix "86" and both status characters '0' registered
					// on or after beginDate.
					String sqlless15fygkyear = "select count(*) as c from fuser_info where REG_DATE >= '"
						+beginDate+"'"
								+" and substr(status,5,1) = '0' and substr(status,1,1) = '0' and substr(mbs_num,1,2) = '86'  "
								+"and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') " ;
					
					
					//统计区间开始之前注册的非员工客户数
					 int more15fygksl = 0;
					// Counts customers with both status characters '0' registered before
					// beginDate, whatever their mbs_num prefix.
					String sqlmore15fygksl = "select count(*) as c from fuser_info where REG_DATE < '"
						+beginDate+"'"
								+" and substr(status,5,1) = '0' and substr(status,1,1) = '0'   "
								+"and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') " ;
					
					//执行sql语句
					CustomRow cr1 = db.getCustomRow(sqlzxksl);
					// Each query returns a single row whose count column c is parsed with
					// Integer.parseInt.
					zxksl = Integer.parseInt(cr1.getColValue("c").toString());
					
					CustomRow cr2 = db.getCustomRow(sqlzygksl);
					zygksl = Integer.parseInt(cr2.getColValue("c").toString());
					
					CustomRow cr3 = db.getCustomRow(sqlless15fygkmonth);
					less15fygkmonth = Integer.parseInt(cr3.getColValue("c").toString());
					
					CustomRow cr4 = db.getCustomRow(sqlmore3less15fygkmonth);
					more3less15fygkmonth = Integer.parseInt(cr4.getColValue("c").toString());
					
					CustomRow cr5 = db.getCustomRow(sqlless15fygkyear);
					less15fygkyear = Integer.parseInt(cr5.getColValue("c").toString());
					
					CustomRow cr6 = db.getCustomRow(sqlmore15fygksl);
					more15fygksl = Integer.parseInt(cr6.getColValue("c").toString());
					
					int zfks = 0;
					// For example, counts of 10, 2, 5, 7, 3 and 20 give zfks = 47. The
					// date-bounded queries split at beginDate and endDate, so no customer is
					// counted twice, provided beginDate is not after endDate.
					zfks = zxksl + zygksl + less15fygkmonth + more3less15fygkmonth + less15fygkyear + more15fygksl; 
					
					
					String pk1 = UuidGenerator.generate(); // 主键id
					
					//组织数据
					HashMap hm_user = new HashMap();
					
					hm_user.put("pk1", pk1);
					hm_user.put("jgm", groupJgm);
					hm_user.put("jgmc", jgmc);
					hm_user.put("create_date", queryDate);
					// The map holds every count as a String, built by concatenating with the empty
					// string.
					hm_user.put("zfks", ""+zfks);
					hm_user.put("zxksl", ""+zxksl);
					hm_user.put("zygksl", ""+zygksl);
					hm_user.put("less15fygkmonth", ""+less15fygkmonth);
					hm_user.put("more3less15fygkmonth", ""+more3less15fygkmonth);
					hm_user.put("less15fygkyear", ""+less15fygkyear);
					hm_user.put("more15fygksl", ""+more15fygksl);
							
					
					db.insertfkltj(hm_user); // 将统计的数据插入到fkltj表

					db.commit(); // 提交数据
			
				} 
			}
			
		} catch (Exception ex) {

			// 打印异常日志，不往上抛

			LogUtil.log("更新发卡量统计表失败,请查看详细错误信息["
					+ ex.getMessage() + "]", "auto");

		} finally {
			db.returnConnection();

		}
		
		LogUtil.log("本次更新发卡量统计表表完成.....", "auto");
	}

	public static void main(String[] args) {

		autoFkltj au = new autoFkltj();
		// 系统变量
		SystemConfigUtil.LoadSystemConfig();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
	}

}
