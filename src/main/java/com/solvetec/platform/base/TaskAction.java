/*
 * Runs a subclass's execute on its own thread. With level 1 it executes once. Otherwise it checks
 * every second, while the TimerTask run flag stays on, whether the due time from nextTime has
 * passed. Each execution logs its start and end, and the connections it took are returned
 * afterwards.
 */
package com.solvetec.platform.base;

import com.solvetec.mbank.froadmain.froadmain;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.Calendar;

/**
 * 定时任务: level 1 立即执行一次; 否则按配置每天 time(HH:mm:ss) 执行, 或每隔 interval 分钟执行,
 * 直到定时任务停止(autoStop)。
 */
public abstract class TaskAction extends Thread {

	private int level = 0;

	private String time = "";

	private long interval = 0;

	public void setLevel(int level) {
		this.level = level;
	}

	public void setSchedule(String time, String interval) {
		this.time = time;
		// Minutes become milliseconds, so "5" gives 300000. An empty string means no interval.
		this.interval = interval.length() > 0 ? Long.parseLong(interval) * 60 * 1000 : 0;
	}

	public abstract void execute() throws Exception;

	public void run() {
		if (level == 1) {
			runOnce();
			return;
		}
		long next = nextTime(System.currentTimeMillis());
		while (froadmain.isRun("TimerTask")) {
			if (System.currentTimeMillis() >= next) {
				runOnce();
				// With neither time nor interval, nextTime returns now, so the task runs once
				// right away and the thread ends.
				if (time.length() == 0 && interval == 0) {
					return;
				}
				next = nextTime(System.currentTimeMillis());
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt ends the task thread.
				return;
			}
		}
	}

	private void runOnce() {
		try {
			LogUtil.log("定时任务[" + getClass().getName() + "]开始", "auto");
			execute();
			LogUtil.log("定时任务[" + getClass().getName() + "]结束", "auto");
		} catch (Exception e) {
			LogUtil.log(e, "定时任务[" + getClass().getName() + "]异常", "auto");
		} finally {
			BaseDatabase.returnConnections();
		}
	}

	private long nextTime(long now) {
		if (interval > 0) {
			// interval takes precedence over time when both are set.
			return now + interval;
		}
		if (time.length() == 0) {
			return now;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(CalendarUtil.getDate(CalendarUtil.getDate_d(new Long(now), "yyyy-MM-dd") + " " + time,
				"yyyy-MM-dd HH:mm:ss"));
		// If today's time has already passed, for example 02:00:00 checked at 10:00, the run moves
		// to the same time tomorrow.
		if (c.getTimeInMillis() <= now) {
			c.add(Calendar.DATE, 1);
		}
		return c.getTimeInMillis();
	}
}
