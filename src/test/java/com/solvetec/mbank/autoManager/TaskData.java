/*
 * Shared helpers for report-task tests: run one task synchronously, build per-run customer
 * identifiers, compute dates and insert customers. Every identifier ends with RUN and a two-digit
 * index, so different runs and different customers get distinct keys.
 */
package com.solvetec.mbank.autoManager;

import com.solvetec.mbank.TestDb;
import com.solvetec.mbank.TestProgram;
import com.solvetec.platform.base.TaskAction;

import java.time.LocalDate;

import stubs.StandIns;

/**
 * 测试用: 像 froadmain TaskAction 一样运行一个定时任务(setLevel(1), 立即执行一次); 本组测试的客户号段:
 * 手机 13815+运行号+序号, 账号 62170015..., 客户号 0015...(排在生成的客户号之前), 证件 1995 年出生。
 */
class TaskData {

	/**
	 * Last four digits of the epoch second, zero-padded; the value repeats every 10000 seconds.
	 */
	static final String RUN = String.format("%04d", System.currentTimeMillis() / 1000 % 10000);

	static final String TODAY = LocalDate.now().toString();

	static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

	static void run(TaskAction task) throws Exception {
		TestProgram.start();
		StandIns.start();
		task.setLevel(1);
		task.start();
		task.join();
	}

	static String mobile(int i) {
		return "13815" + RUN + String.format("%02d", i);
	}

	static String account(int i) {
		return "6217001500" + RUN + String.format("%02d", i);
	}

	static String userId(int i) {
		return "0015000000" + RUN + String.format("%02d", i);
	}

	static String idNumber(int i) {
		// The index is written as 0, two digits and X, for example 7 gives "007X".
		return "1101011995" + RUN + String.format("0%02dX", i);
	}

	static String card(int i) {
		return "8615" + RUN + String.format("%02d", i);
	}

	/**
	 * 当月往前 n 个月的1号
	 */
	static String month(int n) {
		// month(0) is the first of the current month; month(2) is the first of the month two
		// months earlier.
		return LocalDate.now().withDayOfMonth(1).minusMonths(n).toString();
	}

	/**
	 * 客户 i(状态串 status, 卡号 mbs), 注册与所属机构 jgm
	 */
	static void user(int i, String jgm, String regDate, String validDate, String status, String mbs) throws Exception {
		// jgm fills both jgm and reg_jgm. close_date is yesterday only when the status string
		// starts with '1', otherwise empty.
		TestDb.exec("insert into fuser_info (pk1,user_id,user_name,jgm,idcard_type,idcard_num,mb_num,mb_type,mbs_num,reg_jgm,"
				+ "reg_date,valid_date,close_date,status,sessionid,counterid) values ('" + userId(i) + "','" + userId(i)
				+ "','测试" + i + "','" + jgm + "','1','" + idNumber(i) + "','" + mobile(i) + "',1,'" + mbs + "','" + jgm + "','"
				+ regDate + "','" + validDate + "','" + (status.startsWith("1") ? YESTERDAY : "") + "','" + status + "',1,1)");
	}
}
