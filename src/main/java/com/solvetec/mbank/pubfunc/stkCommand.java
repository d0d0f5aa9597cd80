/*
 * Holds code constants as public fields: four-digit string codes in the STKCODE_ and TranCode_
 * groups, and small integer values in the HZZL, HZZR, SENDMTTYPE, RespCode and TRANFLAG groups.
 * Several string codes share a value across groups, so a comparison by value cannot tell those
 * constants apart.
 */
package com.solvetec.mbank.pubfunc;

public class stkCommand {
	
    /**
     * Kept as a string, unlike the integer HZZL values below, so it is compared as text.
     */
    public static final String	ZJLX_SFZ = "1"; //身份证	
    /**
     * HZZL_ values run from 1 to 5, and HZZR_ZQZR reuses 1, so only the context shows which group
     * a stored 1 belongs to.
     */
    public static final int	HZZL_HNZZ = 1;
	public static final int	HZZL_KHHK = 2;
	public static final int	HZZL_SSHK = 3;
	public static final int	HZZL_XYKHK = 4;	//信用卡还款
	public static final int	HZZL_DHSQ = 5;
	public static final int	HZZR_ZQZR = 1;	//证券转入

	/**
	 * STKCODE_ values are strings, so compare them with equals rather than ==.
	 */
	public static final	String 	STKCODE_KPZC = "1100"; 
    public static final String	STKCODE_ZFZHYZ = "1102"; 
    public static final String	STKCODE_ZFMMXG = "1200"; 
    public static final String	STKCODE_JFZLGX = "1300";
	public static final String	STKCODE_HBZLGX = "1310"; 
    public static final String	STKCODE_DLMMCZ = "1400"; 
    public static final String	STKCODE_ZCDGX = "1500" ;  
    public static final String	STKCODE_ZCDMZGX = "1716"; 
    public static final String	STKCODE_JRHGX = "1600" ;  
    public static final String	STKCODE_GNQT = "1610" ;   
    public static final String	STKCODE_SFMSXZ = "1620" ; 
    public static final String	STKCODE_DQSFMSCX = "1630";
    public static final String	STKCODE_SFXQCX = "1640" ; 
    public static final String	STKCODE_GNZLGX = "1650" ; 
    public static final String	STKCODE_ZHBDGX = "1700" ; 
    public static final String	STKCODE_ZZHKZCGX = "1711";
    public static final String	SEKCODE_ZZHKZRGX = "1712";
    public static final String	STKCODE_QTCSGX = "1713" ; 
    public static final String	STKCODE_SKFSJLXGX = "1714";
    public static final String 	STKCODE_KPCSH = "1800"  ; 
    public static final String 	STKCODE_TZXX ="1900"    ; 
	/**
	 * STKCODE_GXKFDH further down holds the same value 7100, so a value check cannot distinguish
	 * the two.
	 */
	public static final String	STKCODE_KFHMGX = "7100" ;
	public static final String	STKCODE_YEDZTZ = "4510" ;
	public static final String STKCODE_DKDZTZ = "4513" ;
	public static final String STKCODE_SQZF = "3110" ;
	public static final String STKCODE_SQZFSJ = "3111" ;
	public static final String STKCODE_SQZFRQ = "3112" ;
	public static final String STKCODE_ZZHKZC = "3510" ;
	public static final String STKCODE_ZZHKZR = "3520" ;
	public static final String STKCODE_SKSQ = "3220" ;
	public static final String STKCODE_ZXFK = "3320" ;
	public static final String STKCODE_JJFK = "3330" ;
	public static final String STKCODE_DFKJL = "3321" ;
	public static final String STKCODE_DJFCX = "2121" ;
	public static final String	STKCODE_DJFQR = "2122" ;
	public static final String	STKCODE_JFEI = "2210" ;
	public static final String	STKCODE_JFEI1 = "2211" ;
	public static final String	STKCODE_JFEI2 = "2212" ;
	public static final String	STKCODE_FFDK = "5110" ;
	public static final String	STKCODE_DKHK = "5210" ;
	public static final String STKCODE_DKZHCX = "5211" ;
	/**
	 * Despite its TranCode_ prefix, this sits among the STKCODE_ values and continues the 521x run
	 * after STKCODE_DKZHCX.
	 */
	public static final String TranCode_DKLXSSCX = "5212" ;
	public static final String STKCODE_CXDZRQ = "4111" ;
	public static final String STKCODE_CXDZJE = "4112" ;
	public static final String STKCODE_CXDZJY = "4113" ;
	public static final String STKCODE_ZHYECX = "2310" ;
	public static final String STKCODE_ZHMXCX = "4512" ;
	public static final String STKCODE_DKXXRQ ="5221";
	public static final String STKCODE_DKXXJE ="5222";
	public static final String STKCODE_YEDZQR = "4511";
	public static final String STKCODE_DKZDQR ="4514";
	public static final String STKCODE_HMHHCX ="4516";
	public static final String STKCODE_YZMACX ="1901";
	public static final String STKCODE_ZHKTGS = "7300";
	public static final String STKCODE_XFJFCX = "4515";//消费积分查询

	public static final String STKCODE_GXKFDH ="7100" ;

	public static final String STKCODE_DXTZJY = "2000"	;
	

	/**
	 * Several TranCode_ values equal STKCODE_ ones: 3220, 3320, 3330, 2210, 5110 and 5210 appear
	 * in both groups.
	 */
	public static final String	TranCode_HNZZ = "3410" ;
	public static final String	TranCode_KHHK = "6100";
	public static final String	TranCode_SSHK = "6110";
	public static final String	TranCode_XYKHK = "6120";
	public static final String	TranCode_DHSQ = "6130";
	public static final String  TranCode_SQZF = "6200";
	public static final String 	TranCode_ZQZR = "6300";
	public static final String 	TranCode_SKSQ = "3220";
	public static final String  TranCode_ZXFK = "3320" ;
	public static final String  TranCode_JJFK = "3330" ;
	public static final String 	TranCode_JFEI = "2210" ;
	public static final String	TranCode_FFDK = "5110" ;
	public static final String	TranCode_DKHK = "5210" ;
	/**
	 * 8888 and 7777 stand apart from the 61xx to 63xx run above.
	 */
	public static final String  Trancode_JNFWF = "8888" ;
	public static final String  Trancode_NEWJNFWF = "7777" ;


	/**
	 * 9001 to 9004 are consecutive, and 9101 opens a separate hundred.
	 */
	public static final String 	TranCode_ZDZF= "9001";//自动支付
	public static final String 	TranCode_CZZF = "9002";//充值支付
	public static final String 	TranCode_ZDZFCZ = "9003";//自动支付撤销
	public static final String 	TranCode_CZZFCZ = "9004";//充值支付撤销
	public static final String	TranCode_ZDXTCZ = "9101";//自动销帐

	/**
	 * SENDMTTYPE_ values are distinct and consecutive from 1 to 11.
	 */
	public static final int SENDMTTYPE_ZHBDGX = 1;
	public static final int SENDMTTYPE_JFZLGX = 2;
	public static final int SENDMTTYPE_ZZHKZCGX = 3;
	public static final int SENDMTTYPE_ZZHKZRGX = 4;
	public static final int SENDMTTYPE_KFHMGX = 5;
	public static final int SENDMTTYPE_QTCSGX = 6;
	public static final int SENDMTTYPE_ZCDGX = 7;
	public static final int	SENDMTTYPE_HBZLGX = 8 ;
	public static final int	SENDMTTYPE_SKSJLXGX = 9 ;
	public static final int SENDMTTYPE_GNZLGX = 10;
	public static final int SENDMTTYPE_ZCDMZGX = 11;
	
	/**
	 * Zero marks success and 99 failure; no other response value is defined here.
	 */
	public static final int RespCode_succ = 0 ;
	public static final int RespCode_fail = 99;
	
	public static final int TRANFLAG_DEBIT = 1 ;
	public static final int TRANFLAG_CREDIT = 2;
	
	/**
	 * Switch flags are the strings "1" and "2", so any other stored value matches neither
	 * constant.
	 */
	public static final	String FUNC_ON =  "1"; 
	public static final	String FUNC_OFF = "2"; 
	

	
};
