/*
 * Heartbeat thread with two modes chosen by type. Type 1 loops while froadmain.isRun() holds,
 * opening and closing a database connection every distance milliseconds and logging heartbeat
 * lines, after first starting a type 0 thread. Type 0 sleeps five seconds, logs "run", then starts
 * a fresh type 0 thread, forming a chain that keeps logging until the program stops running.
 */
package com.solvetec.mbank.froadmain;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;

public class HeartBeatThread extends Thread
{
    private int type;
    private long priTime = 0L;
    private long distance = 900000L;
    private String strdistance = "";
    
    public HeartBeatThread(int type)
    {
        this.type = type;
    }
    
    @Override
    public void run()
    {
        strdistance = SystemConfigUtil.getConfigValue("SystemConfig.System.distance");
        if (strdistance != null && !strdistance.trim().equals("")) {
            if (Integer.parseInt(strdistance) > 0) {
                // The config value is in minutes, so "5" gives 300000 ms; a blank, missing or
                // non-positive value keeps the 15-minute default.
                distance = Integer.parseInt(strdistance) * 60 * 1000;
            }
        }
        if (type == 1)
        {
            HeartBeatThread h = new HeartBeatThread(0);
            h.start();
            while (froadmain.isRun())
            {
                try
                {
                    // priTime starts at 0, so the first pass always opens a connection.
                    if (System.currentTimeMillis() - priTime > distance)
                    {
                        Connection conn = DBConnection.getConnection();
                        
                        DBConnection.closeConnection(conn);
                        LogUtil.log("心跳运行", "infos");
                        LogUtil.log("HeartBeatThread Run");
                        
                        priTime = System.currentTimeMillis();
                    }
                    Thread.sleep(5000L);
                }
                catch (java.lang.Exception e)
                {
                    LogUtil.log(e, e.getMessage(), "err");
                }
            }
            return;
        }
        try
        {
            Thread.sleep(5000L);
        }
        catch (InterruptedException e)
        {
            LogUtil.log(e, e.getMessage(), "err");
        }
        LogUtil.log("run");
        if (froadmain.isRun())
        {
            HeartBeatThread h = new HeartBeatThread(0);
            h.start();
        }
    }
}
