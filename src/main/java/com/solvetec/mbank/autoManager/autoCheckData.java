/*
 * Moves suspect transaction rows into separate tables, driven by the entries under CheckDataTables
 * in the system config. For each entry it copies the matching rows from a source table to a target
 * table, resets status and chk_status on the copies, and marks the source rows with chk_status 2.
 * The three statements are committed together or all rolled back. subDateByDays supplies the
 * cutoff date used in the match.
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


public class autoCheckData extends TaskAction {

    public void execute() throws Exception {
        LogUtil.log("自动进行可疑数据转移开始", "auto");
        boolean flag = false;
        String sql;
        batchDb db = new batchDb();
        // Only rows with one of these transaction codes are ever moved.
        String tranCode = "'2210','3320','3410','6120','6200','6300','5110','5210','8888'";

        try {
            List l = SystemConfigUtil.getChildElement("CheckDataTables");
            for (int i = 0; i < l.size(); i++) {
                String temp;
                // Each config value is split on ';' into source table, target table, days back,
                // date column, date format, chk_status list and status list, in that order. An
                // entry with fewer than seven fields throws and ends the whole run.
                String[] tables = SystemConfigUtil.getConfigValue("SystemConfig.CheckDataTables." + l.get(i)).split(";");
                String cur_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()), tables[4]);
                int days = Integer.parseInt(tables[2]);
                String begDate = subDateByDays(cur_date, days, tables[4]);
                // The cutoff is compared as a quoted string in the format from field 4, so the
                // match follows that format's ordering.
                temp = " " + tables[3] + " <= '" + begDate + "'" + " AND chk_status in (" + tables[5] + ") " + "AND status in (" + tables[6] + ") " + "AND tran_code in (" + tranCode + ")";

                LogUtil.log("现在开始进行[" + tables[1] + "]可疑数据转移......", "auto");

                db.setAutoCommit(false);
                // select * only works if the target table has the source table's columns in the
                // same order.
                sql = "insert into " + tables[1] + " select * from " + tables[0] + " where " + temp;

                LogUtil.log("执行[" + sql + "]语句，进行可疑数据转移......", "auto");

                flag = batchDb.executeSql(sql, db.getConnection());
                if (!flag) {
                    db.rollback();

                    LogUtil.log("可疑数据转移:插表[" + tables[1] + "]失败", "auto");
                } else
                {
                    // The copied rows get status 0 and chk_status 1, selected with the same filter
                    // plus chk_status != 1.
                    sql = "update " + tables[1] + " set status = 0,chk_status = 1 " + "where chk_status != 1 AND " + temp;
                    flag = batchDb.executeSql(sql, db.getConnection());

                    if (!flag) {
                        db.rollback();

                        LogUtil.log("可疑数据转移:更新[" + tables[1] + "]失败", "auto");
                    } else {
                        // The source rows are marked with chk_status 2 last, so the copy and both
                        // updates are committed together or rolled back together.
                        sql = "update " + tables[0] + " set chk_status = 2 " + "where " + temp;
                        flag = batchDb.executeSql(sql, db.getConnection());

                        if (flag) {

                            LogUtil.log("可疑数据转移:更新[" + tables[0] + "]成功", "auto");
                            db.commit();

                            LogUtil.log("本次进行[" + tables[1] + "]可疑数据转移结束......", "auto");
                        } else {

                            db.rollback();

                            LogUtil.log("可疑数据转移:更新[" + tables[0] + "]失败", "auto");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception stops all remaining entries; entries committed earlier stay in place.
            LogUtil.log("自动进行可疑数据转移处理失败[" + ex + "]", "auto");
        } finally {
            db.returnConnection();
        }

        LogUtil.log("自动进行可疑数据转移结束", "auto");

    }

    public static void main(String[] args) {
        SystemConfigUtil.LoadSystemConfig();

        autoCheckData au = new autoCheckData();

        try {
            au.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses date with the given format, subtracts days times 86,400,000 ms, and formats the
     * result the same way. The day count is widened to long before multiplying, because 30 days is
     * 2,592,000,000 ms, which is beyond int range. Input that does not parse throws.
     */
    public static String subDateByDays(String date, int days, String format) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        long curDateTimes = sdf.parse(date).getTime();
        long daysTimes = Long.parseLong(String.valueOf(days)) * 24 * 3600 * 1000;

        long result = curDateTimes - daysTimes;

        Date d = new Date();

        d.setTime(result);

        return sdf.format(d).toString();
    }
}
