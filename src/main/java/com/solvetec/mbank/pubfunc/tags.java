/*
 * Defines integer codes that label fields in mBank messages, each with a Chinese comment naming
 * the field, and maps a code to a numbered tag type read from system configuration. getTagType
 * turns a code into a "0x"-prefixed hex string and returns the index of the first configured type
 * list that contains it, or 0 if none does. The codes are public static but not final, so they are
 * not compile-time constants and cannot be used as switch case labels. Several codes share a value
 * with another code, and those codes also get the same type from the lookup.
 */
package com.solvetec.mbank.pubfunc;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.Tools;

public class tags {
    public static int TAG_BILLNO = 0x01;                                   //账单编号
    public static int TAG_OLDPAYPWD = 0x02;                                //原支付密码
    public static int TAG_NEWPAYPWD = 0x03;                                //新支付密码
    public static int TAG_TRANDATE = 0x4;                                  //交易日期
    public static int TAG_TRANTIME = 0x67;                                 //交易时间
    public static int TAG_BEGDATE = 0x05;                                  //起始日期
    public static int TAG_ENDDATE = 0x06;                                  //终止日期
    public static int TAG_BILLTYPE = 0x07;                                 //账单类型
    public static int TAG_BILLCONTRACTNO = 0x08;                           //账单合同号
    public static int TAG_AACPWD = 0x09;                                   //网银帐号密码
    public static int TAG_BANKID = 0x0a;                                   //机构号码
    public static int TAG_PAYPWD = 0x0b;                                   //用户支付密码
    public static int TAG_PAYMPNUM = 0x0c;                                 //支付银行联名账号
    public static int TAG_TRANNAME = 0x0d;                                 //交易名称
    public static int TAG_TRANTYPE = 0x0e;                                 //交易类型
    public static int TAG_TRANAMT = 0x0f;                                  //交易金额
    public static int TAG_BILLAREANO = 0x10;                               //账单区号
    public static int TAG_BILLAREA = 0x11;                                 //账单地区
    public static int TAG_BILLFLAG = 0x12;                                 //账单标识
    public static int TAG_PAYSTATUS = 0x13;                                //付款状态
    public static int TAG_REQDATE = 0x14;                                  //请求日期
    public static int TAG_MBTYPE = 0x15;                                   //运营商类型
    public static int TAG_GATMPNUM = 0x16;                                 //客户联名账号
    public static int TAG_MBNAME = 0x17;                                   //用户名称
    public static int TAG_HANDFLAG = 0x18;                                 //手机告警接受状态
    /**
     * Written in decimal: 24 is 0x18, the same code as TAG_HANDFLAG, so a field with this code
     * cannot be told apart from the alert-status field by its code alone.
     */
    public static int TAG_MENU = 24;										 //菜单
    public static int TAG_PAYBANKID = 0x19;                                //支付机构号码
    public static int TAG_SIMSERIAL = 0x1a;                                //sim卡序列号
    public static int TAG_BILLDATE = 0x1b;                                 //账单日期
    public static int TAG_PAYACTIDX = 0x1c;                                //联名卡序列号
    public static int TAG_REMARK = 0x1d;                                   //备注
    public static int TAG_APPENDMSG = 0x1e;                                //附加信息
    public static int TAG_PREACTIDX = 0x1f;                                //提取有效期跨行查询;跨组机具号跨行查询
    public static int TAG_BILLNAME = 0x20;                                 //缴费逻辑组名
    public static int TAG_SYSVERSION = 0x21;                               //系统版本
    public static int TAG_SMSGATENUM = 0x22;                               //短信网关号码 移动业务标识
    /**
     * Same value 0x22 as TAG_SMSGATENUM above, so getTagType returns one type for both.
     */
    public static int TAG_YIDONG = 0x22;//移动业务标识
    public static int TAG_NEW_YIDONG = 0x79;//移动业务标识
    /**
     * 0x1D is also the code of TAG_REMARK, so the two resolve to the same type.
     */
    public static int TAG_LIANTONG = 0x1D;
    /**
     * 0x1F is also the code of TAG_PREACTIDX, so the two resolve to the same type.
     */
    public static int TAG_DIANXIN = 0x1F;
    /**
     * Integer.toHexString gives "f1", already two digits, so the lookup key for this code is
     * "0xF1".
     */
    public static int TAG_ERROR_COUNT=0xF1;
    public static int TAG_GATBANK = 0x23;                                  //网关行号
    public static int TAG_GATACCOUNT = 0x24;                               //网关账号
    public static int TAG_GATACTNAME = 0x25;                               //网关户名
    public static int TAG_RMTREGION = 0x26;                                //汇款地区
    public static int TAG_RMTPURPOSE = 0x27;                               //汇款用途
    public static int TAG_RMTSTATUS = 0x28;                                //汇兑处理状态
    public static int TAG_RMPTYPE = 0x2a;                                  //收款人账号类型
    public static int TAG_RMPNAME = 0x2b;                                  //收款人户名
    public static int TAG_RMPTYPE1 = 0x2c;                                 //付款人拆分账号类型
    public static int TAG_RMPNAME1 = 0x2d;                                 //付款人拆分户名
    public static int TAG_RMPCONTROL = 0x2e;                               //是否控制跨行拆分账号
    public static int TAG_RMPISPWD = 0x2f;                                 //是否需要汇兑密码
    public static int TAG_ACTNAME = 0x30;                                  //开户名称
    public static int TAG_ACCOUNT = 0x31;                                  //帐号
    public static int TAG_PAYACCOUNT = 0x32;                               //缴费帐号
    public static int TAG_PAYACTNAME = 0x33;                               //缴费户名
    public static int TAG_GAINERNAME = 0x34;                               //收款人名称
    public static int TAG_NOTE = 0x35;                                     //错账通知书号
    public static int TAG_ACTTYPE = 0x36;                                  //帐户类型
    public static int TAG_ACTIDX = 0x37;                                   //帐户序号
    /**
     * Most codes stay at or below 0x7d, but this one, TAG_IDENTIFYCODE (0x9d) and TAG_ERROR_COUNT
     * (0xF1) are higher. Type lists must spell them out in the same "0x" plus uppercase form.
     */
    public static int TAG_ACTID = 0x9E;                                    //帐户id
    public static int TAG_PAYYE = 0x38;                                    //帐户余额
    public static int TAG_PAYQFJE = 0x39;                                  //账户欠费金额
    public static int TAG_PAYNAME = 0x3a;                                  //卡商名
    public static int TAG_IDNUMBER = 0x3b;                                 //用户证件号码
    public static int TAG_PROOFMARK = 0x3c;                                //用户冠字号码
    public static int TAG_ONEBANKPWD = 0x3d;                               //一方密码
    public static int TAG_TWOBANKPWD = 0x3e;                               //二方密码
    public static int TAG_REASON = 0x3f;                                   //拒绝理由
    public static int TAG_REJECT = 0x40;                                   //黑名单拒绝理由
    public static int TAG_JYZY = 0x41;                                     //询证单状态
    public static int TAG_DZRQ = 0x42;                                     //对账日期
    public static int TAG_PRONAME = 0x43;                                  //省名称
    public static int TAG_CITYNAME = 0x44;                                 //市名称
    public static int TAG_BANKNAME = 0x45;                                 //银行名称
    public static int TAG_REGIONNAME = 0x46;                               //网点名称
    public static int TAG_ZHNAME = 0x47;                                   //支行名称
    public static int TAG_PRINCIPAL = 0x48;                                //本金
    public static int TAG_DURATION = 0x49;                                 //期限
    public static int TAG_DKLX = 0x4a;                                     //贷款利率
    public static int TAG_DKZJE = 0x4b;                                    //贷款总金额
    public static int TAG_DKFL = 0x4c;                                     //贷款分类
    public static int TAG_ACCTTYPE = 0x4d;                                 //用户账户类别
    public static int TAG_USERBANKID = 0x4e;                               //用户机构号
    public static int TAG_DKHM = 0x4f;                                     //贷款号码
    public static int TAG_CREACCOUNT = 0x50;                               //信用卡帐号
    public static int TAG_CORACCOUNT = 0x51;                               //联名卡帐号
    public static int TAG_CCTEL = 0x29;                              //CTC组呼企业查询
    public static int TAG_FFTCCTEL = 0x52;                              //CTC组呼号码
    public static int TAG_FFTDXKF = 0x73;									 //接入号
    public static int TAG_FFTWAPURL = 0x74;									 //第三方wap页面
    public static int TAG_PAYCHARGENO = 0x53;                              //业务收费标准
    public static int TAG_OPENDATE = 0x54;                                 //开户日期
    public static int TAG_FUNCCODE = 0x55;                                 //功能代码
    public static int TAG_FUNCNAME = 0x56;                                 //功能名（功能名称）
    public static int TAG_FUNCSTATUS = 0x57;                               //功能状态
    public static int TAG_TRANLIMIT = 0x58;                                //单笔限额
    public static int TAG_DAYLIMIT = 0x59;                                 //当日限额
    public static int TAG_DUEDATE = 0x5a;                                  //到期日
    public static int TAG_ZFZH = 0x5b;                                     //支付账户
    public static int TAG_DXTZBS = 0x5c;                                   //短信提醒标识
    public static int TAG_JESX = 0x5d;                                     //金额上限
    public static int TAG_JEXX = 0x5e;                                     //金额下限
    public static int TAG_HFZHLX = 0x5f;                                   //还贷账户类型
    public static int TAG_QTCSGX = 0x60;                                   //其他参数
    public static int TAG_PAYBANKNAME = 0x61;                              //缴费银行名称
    public static int TAG_DZZT = 0x62;                                     //对账状态
    public static int TAG_PAYNO = 0x63;                                    //缴费号码
    public static int TAG_BILLPWD = 0x64;                                  //创建账单密码
    public static int TAG_ACCREDIT = 0x65;                                 //授权验证码
    public static int TAG_MOBILENO = 0x66;                                 //绑定手机号码
    public static int TAG_HBNUM = 0x68;                                    //红包编号
    public static int TAG_HBNAME = 0x69;                                   //红包名称
    public static int TAG_FLAG = 0x6a;                                     //确认标志
    public static int TAG_CHANNEL = 0x75;//渠道号
    public static int TAG_SIGNDATA = 0x76;//签名数据
    public static int TAG_PWDSIGN = 0x77;//明文密码加密验签标识

    public static int TAG_UPSIGN       = 0x70;  //上位机验签域
    public static int TAG_IDENTIFY     = 0x6e; //业务验签唯一标识
    public static int TAG_IDENTIFYCODE = 0x9d; //签名信息 
    public static int TAG_INFO_FLAG = 0x6c; //信息确认标志

    public static int TAG_MODE = 0x7B;
    public static int TAG_FROM = 0x7A;

    public static int TAG_MENUNAME = 0x7d;//菜单名称 ;
    
    /**
     * 查找tag标签类型
     */
    public static int getTagType( int tag )
    {
        // Builds the key to search for in the type lists. The prefix "0x" stays lowercase, because
        // toUpperCase is applied only to the hex digits returned by Tools.LeftFill, which is
        // called with width 2 and fill "0". For example, TAG_BANKID 0x0a starts as toHexString
        // "a", so configured lists must write keys with a lowercase "0x" and uppercase digits to
        // match.
        String stag = "0x"+Tools.LeftFill( Integer.toHexString( tag ), 2, "0" ).toUpperCase();
        
        // Reads how many type lists exist. Integer.parseInt throws NumberFormatException if the
        // configured value is null or not a plain integer, so this entry must be present. A value
        // of 0 or below skips the loop, and the method returns 0.
        int index = Integer.parseInt( SystemConfigUtil.getConfigValue("SystemConfig.mBank.tags.types[index]") );
        // Types are numbered from 1, matching the suffix of the per-type keys, so a match never
        // returns 0. The value 0 is left free to mean that no list matched.
        for( int i=1; i<=index; i++ )
        {
            // The method keeps no cache of its own: every call reads the count and each list from
            // configuration again.
            String type = SystemConfigUtil.getConfigValue("SystemConfig.mBank.tags.types.type"+i);
            // A list that is missing or empty is skipped. Matching is a case-sensitive substring
            // test, so one list can hold many keys in any separator format.
            if( type!=null && !type.equals("") && type.indexOf( stag )!=-1 )
            {
                // The first match wins: if a code appears in several lists, the type with the
                // lowest number is returned.
                return i;
            }
        }
        // Reached when no configured list contains the key, including when the count is 0.
        return 0;
    }
}
