/*
 * Holds string constants for mBank business operations. These are six- or seven-digit operation
 * codes, and four-digit function codes grouped as transaction, query, update and
 * suspend/start/cancel functions. Further values are one-character status, fee and user-type
 * flags, response codes, the names "RespCode" and "RespMsg", and two int posting flags. None of
 * them carry any behaviour. The operation codes, function codes and flags are final, while
 * RespCode_succ, RespCode_fail, RespCode and RespMsg are public static but not final and so can be
 * reassigned.
 */
package com.solvetec.mbank.pubfunc;

public class ywqtCommand {
   /**
    * Operation codes carry a 99 prefix, and several pairs differ only in the last two digits. For
    * example, 990600 is account binding and 990601 is account query, and 990500 is function lock
    * and 990501 is function query.
    */
   public final static String YWQTCODE_DSGMZC    = "990100"; //成为代收机构的服务注册
   public final static String YWQTCODE_YHKTGNCX  = "990101"; //银行开通功能查询
   public final static String YWQTCODE_GMZX      = "990200"; //服务注销
   public final static String YWQTCODE_ZLCX      = "990201"; //资料查询
   public final static String YWQTCODE_GSJG      = "990300"; //更换手机号码功能
   public final static String YWQTCODE_BKHK      = "990400"; //变卡(挂失)换卡业务申请
   public final static String YWQTCODE_GNSD      = "990500"; //功能锁定
   public final static String YWQTCODE_GNCX      = "990501"; //功能查询 
   public final static String YWQTCODE_ZHBD      = "990600"; //账户绑定
   public final static String YWQTCODE_ZHCX      = "990601"; //账户查询
   public final static String YWQTCODE_ZFMM      = "990700"; //修改支付密码
   public final static String YWQTCODE_DLMM      = "990800"; //修改登录密码
   public final static String YWQTCODE_ZLXG      = "991100"; //修改资料项目
    
    /**
     * The generic queries use 992x00 codes. The codes from 993100 to 993500 repeat the
     * registration, data change, cancellation, lock and binding operations of the 990 range under
     * a 993 prefix.
     */
    public final static String YWQTCODE_TYXXCX   = "992100"; //通用信息查询
    public final static String YWQTCODE_TYZHCX   = "992200"; //通用账户查询
    public final static String YWQTCODE_TYGNCX   = "992300"; //通用功能查询
    public final static String YWQTCODE_TYJYLS   = "992400"; //通用交易流水
    public final static String YWQTCODE_TYGSHK   = "992600"; //通用变更手机号码功能
    public final static String YWQTCODE_TYFWFLS  = "992700"; //通用服务费流水
    public final static String YWQTCODE_KHTZ     = "992800"; //客户通知
    public final static String YWQTCODE_DKDZXXCX = "992900"; //对客对帐信息查询
    public final static String YWQTCODE_MMCZDJBCX = "993000"; //密码重置登记薄查询
    public  final static String YWQTCODE_DGGMZC   = "993100";//对个成为代收机构服务注册
    public  final static String YWQTCODE_DGZLXG   = "993200";//对个连名卡资料修改
    public  final static String YWQTCODE_DGGMZX   = "993300";//对个服务注销
    public  final static String YWQTCODE_DGGNSD   = "993400";//对个功能锁定
    public  final static String YWQTCODE_DGZHBD   = "993500";//对个账户绑定
    public  final static String YWQTCODE_YEDZXXCX = "993800";//查询余额账户对账信息
    public  final static String YWQTCODE_DKCJTZ   = "994100";//贷款传值提醒
    public  final static String YWQTCODE_YEDZTZ   = "994200";//生成余额账户对账信息
    public  final static String YWQTCODE_DKDZTZ   = "994300";//生成贷款对账信息
    public  final static String YWQTCODE_KFHMGX   = "997100";//更新客服号码
    /**
     * These automatic-deduction codes, from 9970200 to 9970900, have seven digits, one more than
     * the other operation codes here.
     */
    public  final static String YWQTCODE_ZDKK      = "9970200";//缴费自动扣款
    public  final static String YWQTCODE_ZDCX      = "9970500";//缴费自动扣款
    public  final static String YWQTCODE_ZDCZ      = "9970300";//缴费自动扣款
    public  final static String YWQTCODE_ZDDZ     = "9970400";//缴费自动扣款
    public  final static String YWQTCODE_ZDTK      = "9970900";//缴费自动退扣
    
    public  final static String YWQTCODE_PLJS      = "994400";//生成贷款账户的批量记息流水
    public  final static String YWQTCODE_YDEDBD      = "995100";//设置移动业务最长绑定期限
    /**
     * 881900 and 882000 are the only operation codes here without the 99 prefix.
     */
    public  final static String YWQTCODE_SJHJY      = "881900"; //手机和检验
    public  final static String YWQTCODE_DXXFQQ      = "882000"; //短信消费请求
   //交易功能代码
   public final static String FUNC_DXTZ   = "2000"; //短信提醒功能
   public final static String FUNC_JFEI   = "2210"; //缴费查询并缴费
   public final static String FUNC_JFEI1   = "2211"; //批量定制缴费查询并缴费
   public final static String FUNC_JFEI2   = "2212"; //个人定制缴费查询并缴费
   public final static String FUNC_SKSQ   = "3220"; //委托收款
   public final static String FUNC_FKQR   = "3320"; //批量付款
   public final static String FUNC_HNZZ   = "3410"; //跨行转帐

   public final static String FUNC_HUIK    = "6100"; //同行汇款
   public final static String FUNC_DKFF    = "5110"; //贷款发放
   public final static String FUNC_DKHK    = "5210"; //贷款还款
   public final static String FUNC_SSHK    = "6110"; //实时还款
   public final static String FUNC_XYKHK   = "6120"; //信用卡还款
   public final static String FUNC_DHSQ    = "6130"; //电话申请
   public final static String FUNC_SQZF    = "6200"; //授权支付
   public final static String FUNC_ZQZR    = "6300"; //同行债权转让
   //查询功能代码
   public final static String FUNC_DQSFMSCX = "1630"; //电取说明书查询
   public final static String FUNC_SFXQCX   = "1640"; //说明书下钱查询
   public final static String FUNC_YZMACX   = "1901"; //验证码申请功能

   public final static String FUNC_DJFJLCX   = "2121"; //登记缴费记录查询
   public final static String FUNC_ZHXXCX    = "2310"; //帐户信息查询
   public final static String FUNC_DCLSKSQJL = "3321"; //待处理的收款申请记录

   public final static String FUNC_SJJYDZRQ   = "4111"; //实际交易对账日期
   public final static String FUNC_SJJYDZJE   = "4112"; //实际交易对账金额
   public final static String FUNC_SJJYDZZL   = "4113"; //实际交易对账种类
   public final static String FUNC_ZHMXCX     = "4512"; //号码（帐号）明细的查询
   public final static String FUNC_HMHHCX     = "4516"; //余额账户号码(帐号)货币种类的查询
   public final static String FUNC_DKZHCX     = "5211"; //贷款账户查询
   public final static String FUNC_DKLXSSCX   = "5212"; //贷款利息试算查询
   public final static String FUNC_DKXXCXRQ   = "5221"; //贷款信息查询日期
   public final static String FUNC_DKXXCXJE   = "5222"; //贷款信息查询金额
   //修改功能代码
   public final static String FUNC_JFZLGX  = "1300"; //金(批量缴费)融卡缴费资料更新

   public final static String FUNC_HBZLGX  = "1310"; //红包资料更新
   public final static String FUNC_ZCDGX   = "1500"; //注册（代收机构的）登记更新申请
   public final static String FUNC_GNZLGX  = "1650"; //功能资料更新
   public final static String FUNC_ZHBDGX  = "1700"; //账户绑定更新
   public final static String FUNC_ZZHKZCGX  = "1711"; //账号控制注册更新
   public final static String FUNC_ZZHKZRGX  = "1712"; //账号控制注销更新
   public final static String FUNC_QTCSGX  = "1713"; //其它参数更新
   public final static String FUNC_SJLXGX  = "1714"; //手机类型更新
   public final static String FUNC_GXKFDH   = "7100"; //更新客服电话
   //暂停、启动及注销功能代码
   public final static String FUNC_JNFWF       = "8888"; //计费功能
   public final static String FUNC_KPZC        = "1100"; //客户注册的服务

   public final static String FUNC_ZFMMXG      = "1200"; //支付密码修改

   public final static String FUNC_KTFW        = "1610"; //客户对代收机构开通服务

   public final static String FUNC_SFMSXZ      = "1620"; //说明书下载

   public final static String FUNC_KPZX        = "1800"; //客户服务注销

   public final static String FUNC_JJFK = "3330"; //紧急（批量）付款
    public final static String FUNC_YEDZQR = "4511"; //余额账户对账确认
    public final static String FUNC_DKDZQR = "4514"; //贷款对账确认
    public final static String FUNC_ZHKTGS = "7300"; //账户开通功能
    public final static String FUNC_BASIC = "9999"; //基础服务功能

   
   //功能状态代码
   public final static String FUNC_ON          = "1"; //开通
   public final static String FUNC_OFF         = "0"; //关闭

   //注册及缴费标准代码
   public final static String FWF_FREE         = "0"; //免费
   public final static String FWF_MONTH        = "1"; //收取包月费用
   public final static String FWF_YEAR         = "2"; //收取包年费用

   
   //员工代码
   public final static String USER_NOTEMP = "0"; //非员工

   /*支持代收标识 */
   public final static String USER_ISEMP           = "1"; //支持代收
   
   /* 获取用户信息时用户类型标识
   0 =优能卡用户
   1 =短信银元用户(e盾支持短信功能)
   */
    public final static String USER_TYPE_STK = "0"; //优能卡用户
    public final static String USER_TYPE_E = "1"; //短信用户
   
   /* 应答代码 */
    public static String RespCode_succ = "0";   //交易成功
    /**
     * String.valueOf(9) yields "9", so failure is the string "9" and success is "0".
     */
    public static String RespCode_fail = String.valueOf(9);	   //交易失败

   /* 应答信息 */
    public static String RespCode =  "RespCode";    //应答代码
    public static String RespMsg = "RespMsg";       //应答信息
    /**
     * Posting-result flags are ints, unlike the string codes above: 1 means the debit entry
     * succeeded and 2 means the credit entry succeeded.
     */
    public final static int TRANFLAG_DEBIT = 1;          //记借方帐成功
    public final static int TRANFLAG_CREDIT = 2;            //记贷方帐成功
}
