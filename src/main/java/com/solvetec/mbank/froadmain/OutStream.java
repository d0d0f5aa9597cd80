/*
 * Drains a child process's output stream line by line, copying each line to the log except the
 * three heartbeat markers. It kills the process when a restart line arrives, or when 30 minutes
 * have passed since the last "HeartBeatThread Run" line. The thread ends when the stream ends, or
 * after a read error once froadmain.isRun() is false.
 */
package com.solvetec.mbank.froadmain;

import com.solvetec.platform.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class OutStream extends Thread
{
    private InputStream in;
    private Process p;
    
    public OutStream(Process p, InputStream in)
    {
        this.p = p;
        this.in = in;
    }
    
    @Override
    public void run()
    {
        InputStreamReader ir = new InputStreamReader(in);
        LineNumberReader input = new LineNumberReader(ir);
        String line = "";
        long lasttime = System.currentTimeMillis();
        boolean flag = true;
        
        while (flag)
        {
            try
            {
                while ((line = input.readLine()) != null)
                {
                    if ((!line.equals("run")) && (!line.equals("HeartBeatThread Run")) && (!line.equals("HeartBeatThread reStart")))
                    {
                        LogUtil.log(line);
                    }
                    // An empty line leaves the inner loop but not the outer one, because line is
                    // not null, so reading resumes.
                    if ("".equals(line)) {
                        break;
                    }
                    if (line.equals("HeartBeatThread Run"))
                    {
                        lasttime = System.currentTimeMillis();
                    }
                    // The 1800000 ms limit is only checked when some line arrives, so a stream
                    // that goes silent never triggers it.
                    if ((System.currentTimeMillis() - lasttime > 1800000L) || (line.equals("HeartBeatThread reStart")))
                    {
                        if (line.equals("HeartBeatThread reStart")) {
                            LogUtil.log("主进程监测到手机银行业务重启指令，正在停止...", "infos");
                        } else {
                            LogUtil.log("主进程监测到手机银行业务系统超时，强制停止...", "infos");
                        }
                        p.destroy();
                    }
                }
                if (line == null) {
                    flag = false;
                }
            }
            catch (IOException e)
            {
                // While the program is still running, a read error just loops back to reading.
                if (!froadmain.isRun()) {
                    flag = false;
                }
            }
        }
    }
}
