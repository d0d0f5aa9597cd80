/*
 * Archives old rows. execute reads each entry under moveDataTables from the system config and
 * splits it on semicolons into source table, target table, day count, date column and date format.
 * It computes a cutoff that many days before today in that format. Rows whose date column is at or
 * before the cutoff are copied into the target table and then deleted from the source, and the
 * pair is committed only if both statements succeed.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.batchDb;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 *<店面>定期迁移数据表
 */

public class autoMoveData extends TaskAction {

	public void execute() throws Exception {
		boolean flag = false;
		batchDb db = new batchDb();
        LogUtil.log("自动进行数据转移开始", "auto");
		try{
			List l = SystemConfigUtil.getChildElement("moveDataTables");
			for(int i=0;i<l.size();i++){
				String[] tables = SystemConfigUtil.getConfigValue("SystemConfig.moveDataTables."+l.get(i)).split(";");
				// Formatting today with the entry's own pattern and parsing it back later drops
				// whatever the pattern does not hold, such as the time of day.
				String cur_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), tables[4]);
				int days = Integer.parseInt(tables[2]);
			    String begDate = subDateByDays(cur_date,days,tables[4]);
			    String temp = " "+tables[3]+" <= '"+begDate+"' ";
			    LogUtil.log("现在开始进行["+ tables[1] +"]数据转移......", "auto");
				db.setAutoCommit(false);
				String sql = "insert into "+tables[1]+" select * from "+tables[0]+" where "+temp+"";
				flag = batchDb.executeSql(sql,db.getConnection());
				// A failed copy is rolled back, and the loop moves to the next entry without
				// attempting the delete.
				if(!flag){
					db.rollback();
					LogUtil.log("数据转移：插入[" + tables[1] + "]失败", "auto");
				}else{
					sql = "delete from "+tables[0]+" where "+temp+"";
					flag = batchDb.executeSql(sql,db.getConnection());
					if(flag){
						db.commit();
					}else{
						db.rollback();
						LogUtil.log("数据转移:删除[" + tables[0] + "]失败", "auto");
					}
					LogUtil.log("本次进行["+ tables[1] +"]数据转移结束......", "auto");
				}
			}

		} catch (Exception ex) {
			// An exception, such as a short entry or a bad date pattern, stops the remaining
			// entries; entries committed earlier stay moved.
			LogUtil.log("自动进行数据转移操作失败," + "请查看详细错误信息["
					+ ex.getMessage() + "]", "auto");
		} finally {
			db.returnConnection();
		}

		LogUtil.log("自动进行数据转移结束", "auto");
	}
	
	public static void main(String[] args) {
		//初始化配置文件
		SystemConfigUtil.LoadSystemConfig();
		autoMoveData au = new autoMoveData();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 public static String subDateByDays(String date, int days,String format) throws Exception{
		  SimpleDateFormat  sdf = new SimpleDateFormat(format);
		  long curDateTimes = sdf.parse(date).getTime();
		  // parseLong makes the whole product a long; 30 days gives 2,592,000,000 ms, which is
		  // above the int maximum of 2,147,483,647.
		  long daysTimes = Long.parseLong(String.valueOf(days))*24*3600*1000;
		  long result = curDateTimes-daysTimes;
		  Date d = new Date();
		  d.setTime(result);
		  return sdf.format(d).toString();
	}

}
