/*
 * Builds a monthly card-count statistic for each branch group. execute finds the current
 * organisation, and only when its LEVEL is 0 does it walk the groups under it. For each group it
 * runs three counts over fuser_info, restricted to users registered in that group's organisations,
 * and inserts one row holding the counts and their total. Each group's row is committed on its
 * own, so an exception stops the loop but leaves earlier groups' rows committed.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.autoManager.autoDb.autoN15fygYearDb;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

/**
 *<店面>未满十五个月非员工预付年费型发卡量统计表
 */

public class autoN15fygYear extends TaskAction {

	@Override
	public void execute() throws Exception {
		autoN15fygYearDb db = new autoN15fygYearDb();
        LogUtil.log("现在开始更新未满十五个月非员工预付年费型发卡量统计表....", "auto");
		try{
			String currentTime = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), "yyyy-MM-dd");
			CustomRow currentfmjgm = db.getLsJgm();
			String currentJgm =  currentfmjgm.getColValue("jgm").toString();
			// Year and month are read from fixed positions of the yyyy-MM-dd string: characters 0
			// to 3 and 5 to 6.
			int year = Integer.parseInt(currentTime.substring(0, 4));
			int month = Integer.parseInt(currentTime.substring(5, 7));
			// Each date is db.getTime's result with -01 appended; beginDate splits registrations
			// between the less15 and more15 counts, and queryDate becomes the row's create_date.
			String beginDate = db.getTime(year, month, 15)+"-01";
			String endDate = db.getTime(year, month, 3)+"-01";
			String queryDate = db.getTime(year, month, 0)+"-01";
			String create_date = db.getTime(year, month, 1)+"-01";
			// Any other LEVEL inserts nothing, and the run still logs completion.
			if("0".equals(currentfmjgm.getColValue("LEVEL").toString())){//总行流水机构
				List jgm_list = null;
				jgm_list = db.getJgms(currentJgm);
				for(int i=0;i<jgm_list.size();i++){
					String[] user = new String[12];
					CustomRow fj = (CustomRow)jgm_list.get(i);
					String groupJgm = fj.getColValue("groupJgm").toString();
					String jgmc = fj.getColValue("jgmc").toString();
					int less15 = 0;
					// SQL substr is 1-based, so substr(status,5,1) is the fifth character; all
					// three queries require it to be 0 and mbs_num to start with 86, and they
					// limit REG_JGM to organisations of the current group.
					String sql = "select count(*) as c from fuser_info where REG_DATE >= '"+beginDate+"' and substr(status,5,1) = '0' and substr(status,1,1) = '0' and substr(mbs_num,1,2) = '86'  "+
					             "and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') ";
					LogUtil.log("sql1=="+sql);
					CustomRow dcr = db.getCustomRow(sql);
					less15 = Integer.parseInt(dcr.getColValue("c").toString());
					int more15 = 0;
					// Same filter with REG_DATE before beginDate, so less15 and more15 never count
					// the same user.
					sql = "select count(*) as c from fuser_info where REG_DATE < '"+beginDate+"' and substr(status,5,1) = '0' and substr(status,1,1) = '0' and substr(mbs_num,1,2) = '86'  "+
                          "and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') ";
					LogUtil.log("sql2=="+sql);
					dcr = db.getCustomRow(sql);
					more15 = Integer.parseInt(dcr.getColValue("c").toString());
					int nocard =0;
					// This count ignores REG_DATE and requires the first status character to be 1
					// instead of 0, so it shares no users with the two counts above.
					sql = "select count(*) as c from fuser_info where  substr(status,5,1) = '0' and substr(status,1,1) = '1' and substr(mbs_num,1,2) = '86'  "+
		           	      "and  REG_JGM in (select  jgm from fm_jgm where GROUPJGM = '"+groupJgm+"') ";
					dcr = db.getCustomRow(sql);
					nocard = Integer.parseInt(dcr.getColValue("c").toString());
					int ljfkl = 0;
					// For example, counts of 3, 5 and 2 give a total of 10, stored as ljfkl, while
					// the 2 is also stored as ljxkl.
					ljfkl = less15+more15+nocard;
					// pk1 is a new UUID for each group's row.
					String pk1 = UuidGenerator.generate();
					HashMap hm_user = new HashMap();
					hm_user.put("pk1", pk1);
					hm_user.put("jgm", groupJgm);
					hm_user.put("jgmc", jgmc);
					hm_user.put("create_date", queryDate);
					hm_user.put("ljfkl", ljfkl+"");
					hm_user.put("less15", less15+"");
					hm_user.put("more15", more15+"");
					hm_user.put("ljxkl", nocard+"");
					db.insertfn15fygyear(hm_user);
					db.commit();
					}
				}
		} catch (Exception ex) {
			LogUtil.log("更新未满十五个月非员工预付年费型发卡量统计表失败,"+"请查看详细错误信息["+ ex.getMessage() + "]", "auto");
		} finally {
			db.returnConnection();
		}

		LogUtil.log("本次更新未满十五个月非员工预付年费型发卡量统计表完成.....", "auto");
	}
	public static void main(String[] args) {
		autoN15fygYear au = new autoN15fygYear();
		//初始化配置文件
		SystemConfigUtil.LoadSystemConfig();
		try {
			au.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
