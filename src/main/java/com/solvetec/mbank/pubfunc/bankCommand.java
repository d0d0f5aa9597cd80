/*
 * Holds integer transaction codes as public constants; most follow the pattern 88xx00, where xx
 * steps by one.
 */
package com.solvetec.mbank.pubfunc;

public class bankCommand {
	public static final int BANKCODE_WZFZDCX = 880100;

	//缴费自动支付
	public static final int BANKCODE_JFZDZF = 880200;

	//账号余额查询
	public static final int BANKCODE_ZHYECX = 880300;

	//转账
	public static final int BANKCODE_ZZ = 880400;
	/**
	 * These two codes sit out of numeric order; only their values matter, not where they are
	 * declared.
	 */
	public static final int BANKCODE_ZFB = 882700;
	public static final int BANKCODE_ZFBCZ = 882800;
	public static final int BANKCODE_HK = 880500;

	public static final int BANKCODE_SFWF = 880600;
	/**
	 * 880666 breaks the 88xx00 pattern and shares its 8806 prefix with BANKCODE_SFWF's 880600.
	 */
	public static final int BANKCODE_NEWSFWF = 880666;

	public static final int BANKCODE_DZ = 880700;

	public static final int BANKCODE_DKFF = 880800;

	public static final int BANKCODE_DKZHCX = 880900;

	public static final int BANKCODE_DKHX = 881000;

	public static final int BANKCODE_DKXXCXRQ = 881100;

	public static final int BANKCODE_DKXXCXJE = 881200;

	//银行账户密码校验
	public static final int BANKCODE_YHZFMMYZ = 881300;

	//帐号明细查询
	public static final int BANKCODE_ZHMXCX = 881400;

	public static final int BANKCODE_SSHK = 881500;

	//信用卡还款
	public static final int BANKCODE_XYKHK = 881600;

	public static final int BANKCODE_SQZF = 881700;

	public static final int BANKCODE_HMHHCX = 881900;

	public static final int BANKCODE_ZQZR = 882100;

	public static final int BANKCODE_ZHKTGS = 882400;

	public static final int BANKCODE_DKLXSS = 882500;

	public static final int BANKCODE_PLFWF = 882600;


};
