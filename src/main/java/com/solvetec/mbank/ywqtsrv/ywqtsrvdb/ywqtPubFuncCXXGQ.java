/*
 * Runs database checks and updates for customer, organisation, bill and transaction records, all
 * over the one Connection passed to the constructor and the Global helper built from it. Lookups
 * go through executeQueryByPK or executeQueryByList, and a missing row or a broken rule is
 * reported by throwing MBException with a numeric code. Organisation scope comes from fm_jgm: a
 * code's level, its group code, and a recursive walk of child codes. Payment and refund handlers
 * set ftrans_info and FBILL_PLATF_INFO statuses from the bank result and commit, then return or
 * throw; on a timeout they first commit a pending status and run a one-off reconciliation with the
 * bank.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.autoManager.autoDb.accountDb;
import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 业务 其他类项目支撑公共类
 * 
 */

public class ywqtPubFuncCXXGQ extends BaseDatabase
{
    /**
     * Integer form of ywqtCommand.RespCode_fail, parsed once for each instance; construction fails
     * with NumberFormatException if that constant is not numeric text.
     */
    int  errNum = Integer.parseInt( ywqtCommand.RespCode_fail );

    /**
     * Source of system parameters (TranSwitch, QuerySwitch, BatchFlag, discount bounds, number
     * ranges) and of the DAC updates; it shares this object's connection.
     */
    Global g;

    /**
     * 业务功能 构造方法
     * 
     * @param conn为数据库连接
     */

    public ywqtPubFuncCXXGQ( Connection conn )
    {
        // The superclass must hold the connection first, because the next line builds Global from
        // getConnection().
        super( conn );
        // Global is created on the same connection, so its parameter reads and DAC updates run in
        // the same transaction as this class's SQL.
        g = new Global( getConnection() );
    }

    /**
     * 功能:查询客户信息
     * 
     * @param user_id 客户标识
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2036:“手机银行网点无权访问该客户”
     */
    public CustomRow getUserInfo( String user_id ) throws Exception, MBException
    {

        // Unlike the two variants below, this lookup applies no status filter, so cancelled
        // customers are found too.
        String sql = "select * from fuser_info where user_id=?";
        CustomRow cr = null;
        cr = executeQueryByPK( sql, new Object[] { user_id }, getConnection() );
        if ( null == cr )
        {
            // Error 2036 is passed the user_id as its detail text; getUserInfoBc below reports a
            // missing backup row the same way.
            throw new MBException( 1, "2036", user_id, getConnection() );
        }
        return cr;
    }

    /**
     * Finds a customer only while the first character of status is '0', the same active filter
     * used by the duplicate checks further down.
     */
    public CustomRow getUserInfoMoById( String user_id ) throws Exception, MBException
    {
        String sql = "select * from fuser_info where user_id=? and substr(status,1,1) =  '0'";

        CustomRow cr = null;
        cr = executeQueryByPK( sql, new Object[] { user_id }, getConnection() );
        if ( null == cr )
        {
            // Thrown with an empty code and a full message text instead of a catalogued code, so
            // the caller sees this wording as it is written here.
            throw new MBException( 1, "", "该客户[" + user_id + "]在执行下推退款时，手机银行卡已解约 ", getConnection() );
        }
        return cr;
    }

    /**
     * Same active-customer filter as getUserInfoMoById, but the row is keyed by mobile number, and
     * a miss gives code 1001.
     */
    public CustomRow getUserInfoMo( String mb_num ) throws Exception, MBException
    {
        String sql = "select * from fuser_info where mb_num='" + mb_num + "' and substr(status,1,1) =  '0'";

        CustomRow cr = null;
        cr = executeQueryByPK( sql, getConnection() );
        if ( null == cr )
        {
            throw new MBException( 1, "1001", mb_num, getConnection() );
        }
        return cr;
    }

    /**
     * 功能:修改客户状态
     * 
     * @param user_id 客户标识
     * @param status 用户新状态
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2000 修改失败
     */
    public void updateUserStatus( String user_id, String status ) throws Exception, MBException
    {
        // Overwrites the whole status string; to change one position, build the new value first
        // with setCharOfString.
        String sql = "UPDATE fuser_info SET status = ? WHERE user_id =?";
        boolean result = executeSql( sql, new Object[] { status, user_id }, getConnection() );
        if ( !result )
        {
            // Error class 5 is thrown when executeSql reports failure; in that case the DAC update
            // on the next line does not run.
            throw new MBException( 5, "2000", "", getConnection() );
        }
        // Runs only after the status write succeeds, so the DAC data is refreshed from the updated
        // row.
        g.updateUserInfoDac( user_id );
    }

    /**
     * 功能:将字符串某位重新赋值
     * 
     * @param str 待处理的字符串
     * @param index 要改变的位置
     * @param ch 改变的位置的新值
     */
    public String setCharOfString( String str, int index, char ch )
    {
        // index must lie within 0..length-1, or setCharAt throws StringIndexOutOfBoundsException;
        // e.g. ("0000000000", 6, '1') returns "0000001000", which is the position checkStatus
        // reads for error 2076.
        StringBuffer strbuf = new StringBuffer( str );
        strbuf.setCharAt( index, ch );
        return strbuf.toString();
    }

    /**
     * 功能：查询相应机构的渠道控制情况
     * 
     * @param jgm 机构码
     * @errcd 2013：出错
     */
    public int getFuncTypeCnt( String jgm, int iType ) throws Exception
    {

        // The organisation is first mapped to its group code through fm_jgm, so every branch of
        // one group shares one rule set; type 0 rows always count in addition to rows of the given
        // iType.
        String sql =
                     "Select count(*) as c From FFUNC_DEPT_DETAIL WHERE  status = 1 " + "  and jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm + "') and (type=0 or type="
                                     + iType + ")";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr == null )
        {
            // A count query normally yields one row, so this 2013 path only covers an empty result
            // from executeQueryByPK.
            throw new MBException( 1, "2013", "", getConnection() );
        }

        // The count arrives as an Object and is converted through its string form, so it works
        // whatever numeric type the driver returns.
        return Integer.parseInt( cr.getColValue( "c" ).toString() );
    }

    /**
     * 功能：查询相应机构的渠道控制情况
     * 
     * @param jgm 机构码
     * @errcd 2013：出错
     */
    public List getFuncTypeInfo( String jgm, int iType ) throws Exception
    {

        // Same filter as getFuncTypeCnt, returning the rows themselves instead of their count.
        String sql =
                     "SELECT * FROM FFUNC_DEPT_DETAIL WHERE  status = 1 " + "  and jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm + "') and  (type=0 or type="
                                     + iType + ")";
        List list = executeQueryByList( sql, getConnection() );
        if ( list == null )
        {
            throw new MBException( 1, "2013", "", getConnection() );
        }
        return list;

    }

    /**
     * 功能：判断是否存在与该机构对应的渠道权限细则
     * 
     * @param jgm 机构码
     * @param tranCode 交易码
     * @throws MBException 业务异常
     * @throws Exception
     * @errcd 2071:该客户的手机交易中没有交易码为[" + tranCode + "]的交易权限
     */
    public void checkFuncTypeInfo( String jgm, String tranCode, int iType ) throws Exception
    {
        // Matches one transaction code in the group's active rules; the type clause is appended on
        // the next line.
        String sqlCount = "SELECT count(*) c FROM FFUNC_DEPT_DETAIL WHERE  tran_code = '" + tranCode + "'" + "  and status = 1 " + "  and jgm = ( select groupjgm from fm_jgm where jgm= '"
                          + jgm + "') ";

        // Type 0 rows apply to every channel type, so a code allowed under type 0 passes whatever
        // iType is.
        sqlCount += " and (type=0 or type=" + iType + ")";
        CustomRow cr = executeQueryByPK( sqlCount, getConnection() );
        // No null check here: the count row is expected to exist, and a count of 0 means the group
        // has no active rule for tranCode.
        if ( Integer.parseInt( cr.getColValue( "c" ).toString() ) <= 0 )
        {
            throw new MBException( 1, "2071", tranCode, getConnection() );
        }
    }

    /**
     * 功能：查询相应机构的已开通的缴费类型
     * 
     * @param jgm 机构码
     * @throws MBException 业务异常
     * @throws Exception
     */
    public int getBillTypeCnt( String jgm ) throws Exception
    {
        // Counts active bill types of the organisation's group, resolved through fm_jgm the same
        // way as the channel checks.
        String sql =
                     "SELECT count(*) as c FROM FBILL_TYPE WHERE status = 1 and " + "jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm + "')";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        return Integer.parseInt( cr.getColValue( "c" ).toString() );
    }

    /**
     * 功能： 查询相应机构的已开通的缴费类型
     * 
     * @param jgm 机构码
     * @throws MBException 业务异常
     * @throws Exception
     */
    public List getBillTypeInfo( String jgm ) throws Exception
    {
        // Returns the group's active bill types ordered by bill_type; the list is returned
        // unchecked, possibly null.
        String sqlCount = "SELECT * FROM FBILL_TYPE WHERE status = 1 and " + " jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm + "') ORDER BY bill_type ";
        List list = executeQueryByList( sqlCount, getConnection() );
        return list;
    }

    /**
     * 功能：通过交易中的客户状态判断客户是否能进行金融交易
     * 
     * @param status 客户实时状态
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2022、2038、2039：客户状态不允许交易
     *        2076：该客户端已被锁定，需要提前到达银行解锁
     */
    public void checkStatus( String status ) throws MBException
    {
        // status must be at least 7 characters long, or substring throws
        // StringIndexOutOfBoundsException; positions 0, 1 and 6 are tested in that order, and the
        // first match decides the error.
        if ( status.substring( 0, 1 ).equals( "1" ) )
        {
            throw new MBException( 1, "2022", "", getConnection() );
        }
        // Position 1 has two blocking values: '1' gives 2038 and '2' gives 2039; any other value
        // passes this test.
        if ( status.substring( 1, 2 ).equals( "1" ) )
        {
            throw new MBException( 1, "2038", "", getConnection() );
        }
        else if ( status.substring( 1, 2 ).equals( "2" ) )
        {
            throw new MBException( 1, "2039", "", getConnection() );
        }
        // Extra test on position 6 that checkStatus2 and checkStatus3 leave out, so only this
        // variant rejects with 2076.
        if ( status.substring( 6, 7 ).equals( "1" ) )
        {
            throw new MBException( 1, "2076", "", getConnection() );
        }
    }

    /**
     * 功能：通过交易中的客户交易状态判断客户是否能进行金融交易
     * 
     * @param status 客户实时交易状态
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2022、2038、2039：客户状态不允许交易
     */
    public void checkStatus2( String status ) throws MBException
    {
        // Same tests as checkStatus on positions 0 and 1 only, so status needs just 2 characters
        // here.
        if ( status.substring( 0, 1 ).equals( "1" ) )
        {
            throw new MBException( 1, "2022", "", getConnection() );
        }
        if ( status.substring( 1, 2 ).equals( "1" ) )
        {
            throw new MBException( 1, "2038", "", getConnection() );
        }
        else if ( status.substring( 1, 2 ).equals( "2" ) )
        {
            throw new MBException( 1, "2039", "", getConnection() );
        }
    }

    /**
     * 功能：通过交易中的客户交易状态判断客户是否能进行金融交易 存在一笔未冲正的交易,被允许进入(只用在终端确认时)
     * 
     * @param status 客户实时交易状态
     * @throws Exception
     * @throws MBException 业务异常类
     */
    public void checkStatus3( String status ) throws MBException
    {
        // Leaves out the position-0 test of checkStatus2, so a '1' in position 0 is let through;
        // only position 1 is checked.
        if ( status.substring( 1, 2 ).equals( "1" ) )
        {
            throw new MBException( 1, "2038", "", getConnection() );
        }
        else if ( status.substring( 1, 2 ).equals( "2" ) )
        {
            throw new MBException( 1, "2039", "", getConnection() );
        }
    }

    /**
     * 功能:获得客户所属的注册机构码
     * 
     * @param user_id 客户标识
     * @errcd 没有查询到注册机构
     * @return 注册机构
     */
    public String getUserRegJgm( String user_id ) throws Exception
    {
        // Reads only reg_jgm; a missing customer gives error class 5 with code 5000, not 2036 as
        // in getUserInfo.
        String sql = "Select reg_jgm From fuser_info where user_id = ?";
        CustomRow cr = executeQueryByPK( sql, new Object[] { user_id }, getConnection() );
        if ( cr == null ) throw new MBException( 5, "5000", "", getConnection() );
        return (String) cr.getColValue( "reg_jgm" );
    }

    /**
     * 功能：判断通过客户实际机构码机构进入的客户,只能交易使用本机构号登记的客户
     * 
     * @param reg_jgm 客户注册机构
     * @param _jgm 金融交易的网点机构码
     * @errcd 2035：本机构为无权操作该客户
     */
    public void checkTranRights( String reg_jgm, String _jgm ) throws Exception, MBException
    {
        // The rule applies only while the TranSwitch parameter is 1; with any other value every
        // organisation may trade for any customer.
        int iTranSwitch = g.getSysParaByint( "TranSwitch" );
        // An exact string comparison: a parent organisation of reg_jgm is rejected the same as an
        // unrelated one.
        if ( iTranSwitch == 1 && !reg_jgm.equals( _jgm ) )
        {
            throw new MBException( 1, "2035", reg_jgm, getConnection() );
        }
    }

    /**
     * 功能:通过机构码,返回机构码的级别
     * 
     * @param _jgm 机构码
     * @return int 机构码级别
     * @errcd 2077：根据传送机构码无法查询数据库
     */
    public int getJgmLevelByJgm( String _jgm ) throws SQLException, MBException
    {
        // level of the given code in fm_jgm; getSqlWhereJgm and checkQueryRights treat 0 as
        // unrestricted and getMaxLevel() as the bottom of the tree.
        String sSql = "select level from fm_jgm where jgm='" + _jgm + "'";
        CustomRow crFmJmg = executeQueryByPK( sSql, getConnection() );
        if ( crFmJmg == null )
        {
            throw new MBException( 1, "2077", _jgm, getConnection() );
        }
        // The level column is converted through its string form, so a null level would fail here
        // with NullPointerException.
        int iLevel = Integer.parseInt( crFmJmg.getColValue( "level" ).toString() );
        return iLevel;
    }

    /**
     * 功能:判断查询功能时，通过客户实际机构码机构进入的客户,只能查询使用本机构号登记的客户
     * 
     * @param user_id 客户标识
     * @param sJgm 机构码
     * @errcd 2036:手机银行网点无权访问该客户
     */
    public void checkQueryRights( String user_id, String sJgm ) throws Exception, MBException
    {
        // The level lookup runs even when QuerySwitch is off, so an unknown sJgm still raises
        // 2077.
        int iQuerySwitch = g.getSysParaByint( "QuerySwitch" );
        int iLevel = getJgmLevelByJgm( sJgm );
        // Level 0 skips the check entirely; other levels go through the tree walk below only while
        // QuerySwitch is 1.
        if ( iQuerySwitch == 1 && iLevel != 0 )
        {
            checkUserRegJgmIsOperJgm( user_id, sJgm, iLevel );
        }

    }

    /**
     * 功能：判断机构码是否为用户注册码，如果不是，继续取其子机构码进行循环，直到取到该GROUP级别的下属全部级别
     * 
     * @param userRegJgm 客户注册机构
     * @param sJgm 传送机构码
     * @param iLevel 机构等级
     * @errcd 2036：“手机银行网点无权访问该客户“
     */

    public void checkUserRegJgmIsOperJgm( String userRegJgm, String sJgm, int iLevel ) throws Exception, SQLException, MBException
    {
        // The highest level number in FM_JGM marks organisations with no children below them.
        int iMaxLevel = getMaxLevel(); // 取到最高级别
        // At that lowest level there is nothing further to search, so only an exact match of the
        // two codes is accepted.
        if ( iLevel == iMaxLevel ) // 到达最大级别了
        {
            if ( userRegJgm.equals( sJgm ) )
            {
                return;
            }
            else
            {
                throw new MBException( 1, "2036", "", getConnection() );
            }
        }
        else
        { // 不等于最大级别
            // When the codes differ, the registering organisation must appear among all
            // descendants of sJgm; equal codes pass with no query.
            if ( !userRegJgm.equals( sJgm ) ) // 用户注册机构不等于传送机构码
            {
                StringBuffer sbChildJgm = new StringBuffer();
                // Each child is appended as "','code", depth first; for children A and B, where A
                // has child A1, the buffer becomes "','A','A1','B".
                sbChildJgm = checkIsChildJgm( sbChildJgm, sJgm );
                // 取得传送接口机构号的全部子机构号
                sbChildJgm.delete( 0, 2 );
                sbChildJgm.append( "'" );
                // A plain substring search over the built list; a match anywhere in it counts as
                // found.
                if ( sbChildJgm.indexOf( userRegJgm ) == -1 )
                {
                    throw new MBException( 1, "2036", "", getConnection() );
                }
            }
        }
    }

    /**
     * 功能 :把所有的子机构取出
     */
    private StringBuffer checkIsChildJgm( StringBuffer sbChildJgm, String sJgm ) throws SQLException, MBException
    {
        // Direct children of sJgm, found through superjgm; each child is then searched the same
        // way, so the whole subtree is collected.
        String sChildJgmSql = "select jgm from fm_jgm where superjgm='" + sJgm + "'";
        List listChildJgm = executeQueryByList( sChildJgmSql, getConnection() );
        if ( listChildJgm != null )
        {
            for ( int k = 0; k < listChildJgm.size(); k++ )
            {
                String sCurJgm = ( (CustomRow)listChildJgm.get( k ) ).getColValue( "jgm" ).toString();
                // The separator comes before each code, so the caller has to trim the first two
                // characters or supply an opening quote of its own.
                sbChildJgm.append( "','" + sCurJgm );
                // Recursion depth equals the depth of the organisation tree below sJgm; it ends
                // when a code has no children.
                sbChildJgm = checkIsChildJgm( sbChildJgm, sCurJgm );
            }
            // The buffer is returned and also changed in place, so callers can use either the
            // return value or their own reference.
            return sbChildJgm;
        }
        else
        {
            return sbChildJgm;
        }
    }

    /**
     * 功能:查询机构码的最大级别
     * 
     * @return int型最大级别
     */
    private int getMaxLevel() throws SQLException
    {
        // Used by the tree walk and the WHERE builder to tell the lowest level; no null check, so
        // FM_JGM must have rows.
        String sSql = "select max(level) as ml from FM_JGM";
        CustomRow cr = executeQueryByPK( sSql, getConnection() );
        return Integer.parseInt( cr.getColValue( "ml" ).toString() );
    }

    /**
     * 功能:得到该机构管辖下的机构的查询条件
     * 
     * @return 条件字符串
     */
    public String getSqlWhereJgm( String sJgm ) throws SQLException, MBException
    {
        // Builds a filter fragment that begins with " and ", ready to be appended to an existing
        // WHERE clause.
        int iLevel = getJgmLevelByJgm( sJgm );
        int iMaxLevel = getMaxLevel();
        String sSqlWhere = "";
        if ( iLevel == 0 )
        {
            // Level 0 sees every customer, so the fragment is a condition that is always true.
            sSqlWhere = " and 1=1";
        }
        else if ( iLevel == iMaxLevel )
        {
            // Lowest-level organisations see only customers they registered themselves.
            sSqlWhere = " and reg_jgm = '" + sJgm + "'";
        }
        else
        {
            StringBuffer sbChildJgm = new StringBuffer();
            // The code itself is put first, so an organisation also sees its own customers; with
            // children A and A1 the list becomes 'X','A','A1'.
            sbChildJgm.append( "'" + sJgm );
            sbChildJgm = checkIsChildJgm( sbChildJgm, sJgm );
            // Closes the last quoted code; with no children the list is just 'X'.
            sbChildJgm.append( "'" );
            // 合并自身
            sSqlWhere = " and reg_jgm in (" + sbChildJgm + ")";
        }
        // The returned text is meant to follow a WHERE clause that already has a condition.
        return sSqlWhere;
    }

    /**
     * Wraps the organisation filter in a user_id subquery, so it can be appended to queries on
     * tables keyed by user_id rather than reg_jgm.
     */
    public String getSqlWhereUserIdByJgm( String sJgm ) throws SQLException, MBException
    {
        // The leading "1=1" lets the " and ..." fragment from getSqlWhereJgm be appended directly.
        String sql =
                     " and user_id in(select user_id from fuser_info where 1=1 " + getSqlWhereJgm( sJgm )

                                     + " order by user_id)";
        return sql;
    }

    /**
     * 功能：检验客户标识是否存在
     * 
     * @param user_id 客户标识
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2078：客户不存在
     */
    public void checkUserId( String user_id ) throws Exception, MBException
    {
        // Checks existence only, with no status filter, so cancelled customers also pass.
        String sql = "Select * from fuser_info where user_id = ?";
        CustomRow cr = executeQueryByPK( sql, new Object[] { user_id }, getConnection() );
        if ( cr == null ) throw new MBException( 1, "2078", user_id, getConnection() );
    }

    /**
     * 功能：检验客户折扣是否合法
     * 
     * @param discount
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2011：折扣低于限定值 2081：折扣超过限定值
     */
    public void checkDiscount( double discount ) throws Exception, MBException
    {
        // Both bounds are read as text from the parameters and parsed per call; a non-numeric
        // value fails with NumberFormatException.
        String SysDiscount1 = g.getSysParaByString( "discount1" );
        String SysDiscount2 = g.getSysParaByString( "discount2" );
        // The bounds are inclusive: a discount equal to discount1 or to discount2 passes, and the
        // exception carries the bound that was crossed.
        if ( discount < Double.parseDouble( SysDiscount1 ) ) throw new MBException( 1, "2011", SysDiscount1, getConnection() );
        if ( discount > Double.parseDouble( SysDiscount2 ) ) throw new MBException( 1, "2081", SysDiscount2, getConnection() );
    }

    /**
     * 功能：检验付款方式
     * 
     * @param payKind 付款方式
     * @jgm 机构码
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2009：客户录入付款方式不在规定的范围内
     *        2010：付款方式超过系统的限定
     */
    public void checkPayKind( String payKind, String jgm ) throws Exception, MBException
    {
        String payKindDb = g.getSysParaByString( "PayKind" );
        // Only the literal values "0", "1" and "2" are accepted before the system setting is
        // consulted.
        if ( !payKind.equals( "0" ) && ( !payKind.equals( "1" ) && ( !payKind.equals( "2" ) ) ) )
        {
            throw new MBException( 1, "2009", payKind, getConnection() );
        }
        else
        {
            // PayKind is searched as one string, e.g. with "01" stored, kind "2" is refused with
            // 2010 while "0" and "1" pass.
            if ( payKindDb.indexOf( payKind ) < 0 ) throw new MBException( 1, "2010", payKind, getConnection() );
        }
    }

    /**
     * 功能：验证接口交易码是否合法
     * 
     * @param _jym 接口交易码
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2032：接口交易码错误
     */
    public void checkJYM( String _jym, String JYM ) throws MBException
    {
        // Exact, case-sensitive comparison of the received code with the expected one; _jym must
        // not be null.
        if ( !_jym.equals( JYM ) ) throw new MBException( 1, "2032", _jym, getConnection() );
    }

    /**
     * 功能：检验客户证件类型和证件号是否重复
     * 
     * @param IdType 证件类型
     * @param IdNumber 证件号
     * @throws sql异常
     * @throws MBException 业务异常类
     * @errcd 2003：证件号不可重复
     */
    public void checkIdcard( String IdType, String IdNumber, String jgm ) throws Exception, MBException
    {
        // Duplicates are counted only among active customers (first status character '0') of
        // exactly this jgm, not of the whole group.
        String sql =
                     "Select count(*) as c From fuser_info Where idcard_type = '" + IdType + "'" + "and idcard_num = '" + IdNumber + "' and substr(status,1,1) = '0'"
                                     + " and jgm='" + jgm + "'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( Integer.parseInt( cr.getColValue( "c" ).toString() ) > 0 )
        {
            throw new MBException( 1, "2003", IdNumber, getConnection() );
        }
    }

    /**
     * 功能：检验手机号是否存在
     * 
     * @param MBNumber 手机号
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2004 手机号不可重复
     */
    public void checkMBNumber( String MBNumber ) throws Exception, MBException
    {
        // Checks mobile numbers across all organisations, and uses error class 6 instead of the
        // class 1 used by most checks here.
        String sql = "Select count(*) as c From fuser_info Where mb_num = '" + MBNumber + "' and substr(status,1,1) = '0'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( Integer.parseInt( cr.getColValue( "c" ).toString() ) > 0 )
        {
            throw new MBException( 6, "2004", MBNumber, getConnection() );
        }
    }

    /**
     * Variant that reads the matching row instead of counting, so the error text can carry the
     * value found in column c.
     */
    public void checkMBNumber1( String MBNumber ) throws Exception, MBException
    {
        // The alias c is put on mb_num, so the value added to the message below comes from that
        // column.
        String sql = "Select mb_num as c From fuser_info Where mb_num = '" + MBNumber + "' and substr(status,1,1) = '0'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr != null )
        {
            String agaUserId = cr.getColValue( "c" ).toString();
            throw new MBException( 6, "2004", MBNumber + "已存在客户的ID为:" + agaUserId, getConnection() );
        }
    }

    /**
     * 功能：检验mbs_num是否存在
     * 
     * @param Mbs_number mbs编号
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2006 客户MBS账号已被注册
     */
    public void checkMbs_num( String Mbs_number ) throws Exception, MBException
    {
        // Same active-only duplicate rule as checkMBNumber, applied to mbs_num with error 2006.
        String sql = "Select count(*) as c From fuser_info Where mbs_num = '" + Mbs_number + "' and substr(status,1,1) = '0'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( Integer.parseInt( cr.getColValue( "c" ).toString() ) > 0 )
        {
            throw new MBException( 1, "2006", Mbs_number, getConnection() );
        }
    }

    /**
     * 功能：检验该机构是否超员
     * 
     * @param jgm 机构码
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2007 该机构已经超员
     */
    public void checkEmpCount( String jgm ) throws Exception, MBException
    {
        // The limit is read per organisation, while the count below covers the whole group that
        // jgm belongs to.
        String empMax = g.getSysParaDeptByString( "MaxEmp", jgm );

        // Counts active customers (status position 1 is '0') whose fifth status character is '1'.
        String sql =
                     "select count(*) as c from fuser_info where jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm + "') and substr(status,1,1) ='0'"
                                     + " and substr(status,5,1) ='1'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );

        // 加上本次新增的一人后是否超过上限
        if ( Integer.parseInt( cr.getColValue( "c" ).toString() ) + 1 > Integer.parseInt( empMax ) )
        {
            throw new MBException( 1, "2007", "", getConnection() );
        }
    }

    /**
     * 功能：查询DAC等级
     * 
     * @param user_id 客户标识
     * @throws Exception
     */
    public void checkUserInfoDAC( String user_id ) throws Exception
    {
        // Only passes the call on to Global, which uses the same connection.
        g.CheckUserInfoDac( user_id );
    }

    /**
     * 功能：公告信息通告
     * 
     * @param fileName 文件名
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2073:短信下载文件已经存在 2074:短信指定文件不存在
     */
    public void checkFileNameIsTrue( String fileName ) throws MBException, SQLException
    {
        // Two checks in order: the file name must not yet be registered in fnotice_ctl, then the
        // file must exist on disk.
        String sql = "select * from fnotice_ctl where filename = '" + fileName + "'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr != null )
        {
            throw new MBException( 1, "2073", fileName, getConnection() );
        }

        String sFileNamePath = SystemConfigUtil.getConfigValue( "SystemConfig.project.filePath" );
        // The configured directory and the name are joined as plain text, so the configured path
        // has to end with a separator.
        File file = new File( sFileNamePath + fileName );
        if ( !file.exists() )
        {
            throw new MBException( 1, "2074", fileName, getConnection() );
        }
    }

    /**
     * 功能：公告信息通告
     * 
     * @param fileName 文件名
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2074:短信指定文件不存在
     */
    public void checkPlFileNameIsTrue( String fileName ) throws MBException, SQLException
    {
        // Checks existence only, under a different configured directory; unlike
        // checkFileNameIsTrue it does not look at fnotice_ctl.
        String sFileNamePath = SystemConfigUtil.getConfigValue( "SystemConfig.project.pLfilePath" );
        File file = new File( sFileNamePath + fileName );
        if ( !file.exists() )
        {
            throw new MBException( 1, "2074", fileName, getConnection() );
        }
    }

    /**
     * 功能：登记公告文件控制信息
     * 
     * @param hmNoticeCtl 登记参数map(键为:jym,filename,date,status)
     * @throws Exception
     * @errcd 5000 登记失败
     */
    public void insertNoticeCtl( HashMap hmNoticeCtl ) throws Exception
    {
        String pk1 = "";
        // A new UUID is the primary key of each control row, so repeated calls with the same file
        // name add separate rows.
        pk1 = UuidGenerator.generate();
        // jym, filename, date and status are all required; a missing key ends in
        // NullPointerException before any SQL runs.
        String sJym = hmNoticeCtl.get( "jym" ).toString();
        String sFileName = hmNoticeCtl.get( "filename" ).toString();
        String sAcctDate = hmNoticeCtl.get( "date" ).toString();
        String sStatus = hmNoticeCtl.get( "status" ).toString();
        // Record date and time come from the clock at insert, while the accounting date is taken
        // from the map.
        String sRecDate = CalendarUtil.getDate_d( new Long( System.currentTimeMillis() ), "yyyy-MM-dd" );
        String sRecTime = CalendarUtil.getDate_d( new Long( System.currentTimeMillis() ), "HH:mm:ss" );
        // Positional VALUES with no column list: the order pk, jym, filename, accounting date,
        // record date, record time, two empty fields, status must match the fnotice_ctl layout.
        String sql =
                     "insert into fnotice_ctl values ('" + pk1 + "','" + sJym + "','" + sFileName + "','" + sAcctDate + "','" + sRecDate
                                     + "','" + sRecTime + "','" + "" + "','" + "" + "'," + Integer.parseInt( sStatus ) + ")";

        // Error 5000 when executeSql reports failure; the caller owns the commit.
        boolean flag = executeSql( sql, getConnection() );
        if ( !flag )
        {
            throw new MBException( 1, "5000", "", getConnection() );
        }
    }

    /**
     * 功能：更新功能文件状态(fnotice_ctl)
     * 
     * @param fileName 文件名
     * @throws Exception
     * @return 是否执行成功
     */
    public boolean updateNoticeCtlStatus( String fileName ) throws Exception
    {
        // Sets status 1 and stamps the operation date and time on every fnotice_ctl row with this
        // file name.
        String sOperDate = CalendarUtil.getDate_d( new Long( System.currentTimeMillis() ), "yyyy-MM-dd" );
        String sOperTime = CalendarUtil.getDate_d( new Long( System.currentTimeMillis() ), "HH:mm:ss" );
        String sql =
                     "UPDATE fnotice_ctl SET status = 1,oper_date='" + sOperDate + "',oper_time='" + sOperTime + "'  WHERE filename ='" + fileName
                                     + "'";
        // The result is returned instead of thrown, so the caller decides what an unsuccessful
        // update means.
        return executeSql( sql, getConnection() );
    }

    /**
     * 功能：黑名单用户登录限制
     * 
     * @param idCard
     * @param idNumber
     * @param jgm
     * @throws MBException 业务异常类
     * @errcd 2002：该证件号在黑名单中
     */
    public void checkIsBanSign( String idCard, String idNumber, String jgm ) throws SQLException, MBException
    {
        // Looks for a level '0' entry with this certificate type and number among the group's
        // blacklist rows.
        String sSql =
                      "select * from fblacklist where idcard_type = '"
                                      + idCard

                                      + "' and "
                                      + " idcard_num='"
                                      + idNumber
                                      + "'"
                                      + "  and level='0' "
                                      + " and jgm = ( select groupjgm from fm_jgm where jgm= '" + jgm + "')";

        CustomRow cr = executeQueryByPK( sSql, getConnection() );
        if ( cr != null )
        {
            throw new MBException( 1, "2002", idNumber, getConnection() );
        }
    }

    /**
     * 非私密客户肯定登陆不了
     * 
     * @param status
     * @throws MBException 业务异常类
     * @errcd 2044：该客户非私密客户无法注册
     */
    public void checkIsPrivate( String status ) throws SQLException, MBException
    {
        // status must have at least 9 characters; only '0' at index 8 passes here, the opposite of
        // checkIsPublic.
        if ( status.charAt( 8 ) != '0' )
        {
            throw new MBException( 1, "2044", "", getConnection() );
        }
    }

    /**
     * 功能：私密客户肯定短信也得不了
     * 
     * @param status
     * @throws MBException 业务异常类
     * @errcd 2068：该客户私密客户无法申请短信通知
     */
    public void checkIsPublic( String status ) throws SQLException, MBException
    {
        // Only '1' or '2' at index 8 passes, so for any status this check and checkIsPrivate
        // cannot both pass.
        if ( status.charAt( 8 ) != '1' && status.charAt( 8 ) != '2' )
        {
            throw new MBException( 1, "2068", "", getConnection() );
        }
    }

    /**
     * 功能：验证用户密码时候合法、简单
     * 
     * @param password
     * @throws MBException 业务异常类
     * @errcd 2079:密码过于简单,须重新设置密码
     */
    public void checkPwdIsSimple( String password ) throws MBException
    {
        int flag = 0;
        // Passwords shorter than 6 characters are refused before the pattern scan.
        if ( password.length() < 6 )
        {
            throw new MBException( 1, "2079", "", getConnection() );
        }
        // 整个密码为连续的顺序或者逆序
        for ( int i = 0; i < password.length() - 2; i++ )
        {
            // Each character is parsed as an int, so a non-digit character throws
            // NumberFormatException instead of MBException.
            int p1 = Integer.parseInt( password.substring( i, i + 1 ) );
            int p2 = Integer.parseInt( password.substring( i + 1, i + 2 ) );
            int p3 = Integer.parseInt( password.substring( i + 2, i + 3 ) );
            int d1 = p2 - p1;
            // For a leading 0 the step is measured as 10 - p2, so 0 is treated as coming after 9
            // in the sequence.
            if ( p1 == 0 ) d1 = 10 - p2;
            if ( ( p3 - p2 == d1 || ( p2 == 0 && p3 - 10 == d1 ) ) || ( d1 > 0 && 10 - p2 == d1 ) || ( d1 <= 0 && p2 == -d1 ) )
            {
                flag = 1;
            }
            else
            {
                flag = 0;
                break;
            }
        }
        if ( flag == 1 )
        {
            throw new MBException( 1, "2079", "", getConnection() );
        }
    }

    /**
     * 功能：日期格式转换为"yyyy-MM-dd"
     * 
     * @param sDate 原日期
     */
    public String getDateFormat1( String sDate )
    {
        // Parses sDate into milliseconds with CalendarUtil.getLong_d and formats them back, so
        // sDate must be in a form getLong_d accepts.
        return CalendarUtil.getDate_d( CalendarUtil.getLong_d( sDate ), "yyyy-MM-dd" );
    }

    /**
     * 功能：通用返回参数检查
     * 
     * @param iFuncNum 应该要返回的Vector长度
     * @param obj 要检查的Vector 返回值
     * @throws MBException 业务异常类
     * @errcd 1099:无此笔交易的处理权限
     */
    public void checkBankRecNum( int iFuncNum, Object obj ) throws MBException
    {
        // obj must be a Vector, or the cast throws ClassCastException; e.g. expecting 3 elements
        // and receiving 2 gives error 1099.
        Vector vTemp = (Vector)obj;
        if ( vTemp.size() != iFuncNum ) throw new MBException( 1, "1099", "", getConnection() );
    }

    /**
     * 功能：通用返回参数检查
     * 
     * @param iFuncNum 应该要返回的参数个数
     * @throws MBException 业务异常类
     * @errcd 1099:无此笔交易的处理权限
     */
    public void checkBankRecNum( int iFuncNum ) throws MBException
    {
        // Single-value form: only a count of exactly 1 passes.
        if ( iFuncNum != 1 ) throw new MBException( 1, "1099", "", getConnection() );
    }

    /**
     * 功能：通过客户号去备份表查询客户信息
     * 
     * @param user_id 客户标识
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 2036：手机银行网点无权访问该客户
     */
    public CustomRow getUserInfoBc( String user_id ) throws Exception, MBException
    {
        // Same lookup as getUserInfo but on the backup table fuser_info_bc, with the same 2036
        // error when nothing is found.
        String sql = "select * from fuser_info_bc where user_id=?";
        CustomRow cr = null;
        cr = executeQueryByPK( sql, new Object[] { user_id }, getConnection() );
        if ( null == cr )
        {
            throw new MBException( 1, "2036", user_id, getConnection() );
        }
        return cr;
    }

    // 银行对账用
    /**
     * 时启批量交易，同一时间只能启动一个批量（对账，银行清算）
     * 
     * @return false批量启动，true成功启动
     * @throws Exception
     */
    public boolean getBatchFlag() throws Exception
    {
        // BatchFlag 1 means a batch is already running; any other value lets this call claim the
        // flag.
        int flag = g.getSysParaByint( "BatchFlag" );
        if ( flag == 1 )
        {
            return false;
        }
        else
        {
            // Writes '1' and commits right away, so other sessions reading the parameter see the
            // batch as started; updBatchFlag must be called afterwards to release it.
            String sql = "update fsys_para set paravalue = '1' where paraname = 'BatchFlag'";
            executeUpdate( sql, getConnection() );
            commit();
            return true;
        }
    }

    /**
     * 关闭批量标志
     * 
     * @return
     * @throws Exception
     * @throws MBException
     */
    public boolean updBatchFlag() throws Exception, MBException
    {
        // Resets BatchFlag to '0' and commits, so a later getBatchFlag can start a new batch; it
        // always returns true.
        String sql = "update fsys_para set paravalue = '0' where paraname = 'BatchFlag'";
        executeUpdate( sql, getConnection() );
        commit();
        return true;
    }

    /**
     * 检查手机号与运营商信息是否匹配
     * 
     * @param mbType 运营商信息
     * @param mb_num 手机号
     */
    public void checkMbType( String mbType, String mb_num ) throws MBException, Exception
    {
        // An unknown number prefix fails inside getMobileTypeByMobileNum with 2083, before the
        // 2084 mismatch here can be raised.
        String mbTypeC = getMobileTypeByMobileNum( mb_num );
        if ( !mbType.equals( mbTypeC ) ) throw new MBException( 1, "2084", mbType, getConnection() );
    }

    /**
     * 返回运营商信息
     * 
     * @param mobileNum
     * @return 1—移动 2—联通 3—电信
     */
    public String getMobileTypeByMobileNum( String mobileNum ) throws MBException, Exception
    {
        String ydType = g.getSysParaByString( "ydType" ); // 移动号段
        String ltType = g.getSysParaByString( "ltType" ); // 联通号段
        String dxType = g.getSysParaByString( "dxType" ); // 电信号段
        // mobileNum must have at least 3 characters; its first three digits are searched for in
        // each carrier's prefix parameter.
        String ind = mobileNum.substring( 0, 3 );
        // The carriers are tried in this fixed order and the first parameter string containing the
        // prefix decides the result; a null parameter is skipped.
        if ( ydType != null && ydType.indexOf( ind ) >= 0 ) return "1";
        if ( ltType != null && ltType.indexOf( ind ) >= 0 ) return "2";
        if ( dxType != null && dxType.indexOf( ind ) >= 0 ) return "3";
        throw new MBException( 1, "2083", "", getConnection() );
    }

    /**
     * 获得某级机构的所有法人的手机号
     * 
     * @param 机构码
     * @return 法人号码信息
     */
    public List getGyMbNumByJgm( String reg_jgm ) throws SQLException
    {
        // Exact match on jgm with no group mapping; the list is returned unchecked, possibly null.
        String sSql = "select * from finf_mb_reg where jgm='" + reg_jgm + "'";
        List cr = executeQueryByList( sSql, getConnection() );
        return cr;
    }

    /**
     * 功能：记录交易信息
     * 
     * @param hm 交易信息(必需键为:pk1、bill_no、user_id、mb_num、tran_code、tran_amt、acct_idx、account、acct_name、status、chk_status，其余字段可选)
     * @throws Exception 系统异常
     * @throws MBException 业务异常类
     * @errcd 5000：数据库操作失败
     */
    public void insertTransInfo( HashMap hm ) throws Exception, MBException
    {
        // pk1, bill_no, user_id, mb_num, tran_code, tran_amt, acct_idx, account, acct_name, status
        // and chk_status are read without null checks, so a missing one ends in
        // NullPointerException.
        String pk1 = hm.get( "pk1" ).toString();
        String bill_no = hm.get( "bill_no" ).toString();
        // Date and time are stamped from the clock at insert and are not taken from the map.
        String tran_date = CalendarUtil.getDate_d( new Long( System.currentTimeMillis() ), "yyyy-MM-dd" );
        String tran_time = CalendarUtil.getDate_d( new Long( System.currentTimeMillis() ), "HH:mm:ss" );
        String user_id = hm.get( "user_id" ).toString();
        String mb_num = hm.get( "mb_num" ).toString();
        String tran_code = hm.get( "tran_code" ).toString();
        String tran_amt = hm.get( "tran_amt" ).toString();
        String acct_idx = hm.get( "acct_idx" ).toString();
        String account = hm.get( "account" ).toString();
        String acct_name = hm.get( "acct_name" ).toString();
        String status = hm.get( "status" ).toString();
        String cor_billno = "";
        // Each optional key falls back to a default: empty text, or "0" / "0.00" for the numeric
        // columns.
        if ( hm.get( "cor_billno" ) != null ) cor_billno = hm.get( "cor_billno" ).toString();
        String cor_userid = "";
        if ( hm.get( "cor_userid" ) != null ) cor_userid = hm.get( "cor_userid" ).toString();
        String cor_idx = "0";
        if ( hm.get( "cor_idx" ) != null ) cor_idx = hm.get( "cor_idx" ).toString();

        String cor_info = "";
        if ( hm.get( "cor_info" ) != null ) cor_info = hm.get( "cor_info" ).toString();
        String cor_name = "";
        if ( hm.get( "cor_name" ) != null ) cor_name = hm.get( "cor_name" ).toString();
        String cor_bank = "";
        if ( hm.get( "cor_bank" ) != null ) cor_bank = hm.get( "cor_bank" ).toString();
        String cor_date = "";
        if ( hm.get( "cor_date" ) != null ) cor_date = hm.get( "cor_date" ).toString();
        String charge = "0.00";
        if ( hm.get( "charge" ) != null ) charge = hm.get( "charge" ).toString();
        String tran_note = "";
        if ( hm.get( "tran_note" ) != null ) tran_note = hm.get( "tran_note" ).toString();
        String chk_status = hm.get( "chk_status" ).toString();
        String refund = "0";
        if ( hm.get( "refund" ) != null ) refund = hm.get( "refund" ).toString();
        String payflag = "0";
        if ( hm.get( "payflag" ) != null ) payflag = hm.get( "payflag" ).toString();
        // 添加手续费
        String fee = "0.00";
        if ( hm.get( "fee" ) != null ) fee = hm.get( "fee" ).toString();
        String memo = "";
        if ( hm.get( "memo" ) != null ) memo = hm.get( "memo" ).toString();
        String memo2 = "";
        if ( hm.get( "memo2" ) != null ) memo2 = hm.get( "memo2" ).toString();
        String memo3 = "";
        if ( hm.get( "memo3" ) != null ) memo3 = hm.get( "memo3" ).toString();
        String jgm = "";
        if ( hm.get( "jgm" ) != null ) jgm = hm.get( "jgm" ).toString();
        String Reserve1 = "";
        if ( hm.get( "Reserve1" ) != null ) Reserve1 = hm.get( "Reserve1" ).toString();
        String Reserve2 = "";
        if ( hm.get( "Reserve2" ) != null ) Reserve2 = hm.get( "Reserve2" ).toString();
        String Reserve3 = "";
        if ( hm.get( "Reserve3" ) != null ) Reserve3 = hm.get( "Reserve3" ).toString();

        // Positional VALUES with no column list, so the order must match ftrans_info; tran_amt,
        // acct_idx, status, cor_idx, charge, chk_status, refund, payflag and fee go in unquoted
        // and must hold numeric text.
        String sql =
                     "INSERT INTO ftrans_info VALUES('" + pk1 + "','" + bill_no + "','" + tran_date + "','" + tran_time + "','" + user_id
                                     + "','" + mb_num + "','" + tran_code + "'," + tran_amt + "," + acct_idx + ",'" + account + "','"

                                     + acct_name + "'," + status + ",'" + cor_billno + "','" + cor_userid + "'," + cor_idx + ",'" + cor_info
                                     + "','" + cor_name + "','" + cor_bank + "','" + cor_date + "'," + charge + ",'" + tran_note + "'," + chk_status
                                     + "," + refund + "," + payflag + "," + fee + ",'" + memo + "','" + memo2 + "','" + memo3 + "','" + jgm + "','"
                                     + Reserve1 + "','" + Reserve2 + "','" + Reserve3 + "')";
        // The full statement is logged before it runs, which helps when the column order and the
        // table do not match.
        LogUtil.log( "sql===============" + sql );
        boolean result = executeSql( sql, getConnection() );
        // Error class 5 with 5000 when executeSql reports failure; the caller owns the commit.
        if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
    }

    /**
     * 功能:查询客户账户信息
     * 
     * @param user_id 客户标识
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 1007: FACCT_REG表中无对应的acct_idx的值
     */
    public List getUserAccount( String user_id ) throws Exception, MBException
    {

        // Accounts whose acct_name equals the text 未设置 are left out; that text is converted with
        // SystemUtilEncoding.toISO, as other text written to the database here is, and results are
        // ordered by acct_idx.
        String sql =
                     "select * from facct_reg where  user_id = '" + user_id + "' and acct_name!='" + SystemUtilEncoding.toISO( "未设置" )
                                     + "' order by acct_idx";
        List list = executeQueryByList( sql, getConnection() );
        if ( list == null )
        {
            throw new MBException( 1, "1007", "", getConnection() );
        }
        return list;
    }

    /**
     * 功能：更新账单流水及流水情况
     * 
     * @param bill_no 流水号
     * @param bank_down 要返回的数据
     * @param iToBank 判断接口状态
     * @throws Exception
     * @throws MBException 业务异常类
     * @throws SQLException
     * @errcd 4000接口执行不成功 3002：当前交易不存在 3000：中心处理超时
     */
    public void updateTransStatusBill( String bill_no, BankDownMsg bank_down, int iToBank ) throws Exception, MBException, SQLException
    {
        // 根据与银行的通讯结果更新流水
        if ( iToBank == 0 ) // 与银行通讯成功
        {
            // Each branch writes its statuses and commits before any exception is thrown, so the
            // recorded outcome stays in the database even though the caller sees an error.
            if ( !bank_down.getString( "RespCode" ).equals( "0" ) ) // 银行返回失败
            {
                // 更新流水状态
                updateTranStatus( bill_no, "8" );
                // 修改第三方流水信息表
                updateFBILL_PLATF_INFO( bill_no, "5" );
                // Commits status 8 on ftrans_info and 5 on the third-party row before raising 4000
                // with the bank's RespMsg.
                commit();
                // RespMsg is read with a second argument, and the bill number is added so the
                // message points to the transaction.
                String respMsg = bank_down.getString( "RespMsg", "响应信息" ) + ",账单流水号:" + bill_no + ",扣款失败";
                throw new MBException( 4, "4000", respMsg, getConnection() );
            }
            else
            {
                // 更新流水状态
                updateTranStatus( bill_no, "1", "1" );
                // Success writes status 1 with chk_status 1 on ftrans_info and 4 on the
                // third-party row, and returns without an exception.
                updateFBILL_PLATF_INFO( bill_no, "4" );
                commit();
                return;
            }
        }
        else if ( iToBank == 1 ) // 与银行通讯失败
        {
            // 更新流水状态
            updateTranStatus( bill_no, "8" );
            // 修改第三方流水信息表冲正
            updateFBILL_PLATF_INFO( bill_no, "5" );
            // Same statuses as a bank-side rejection, but reported with class 3 and code 3002.
            commit();
            String respMsg = "账单流水号:" + bill_no + "," + "该笔支付宝交易扣款失败。";
            throw new MBException( 3, "3002", respMsg, getConnection() );
        }
        else if ( iToBank == 2 || iToBank == 3 )
        { // 通讯超时，发起单笔对账
            // Status 9 is committed first, so the row keeps that status even when the
            // reconciliation below cannot reach the bank.
            updateTranStatus( bill_no, "9" );
            commit();
            // Only 0 and 1 from autoOneAccount are treated as final; 2, -1 and 3 fall through to
            // the timeout error.
            int autoResult = autoOneAccount( bill_no );
            if ( autoResult == 0 ) // 对账结果为失败
            {
                String respMsg = "银行已对账,扣款失败";
                throw new MBException( 4, "4000", respMsg, getConnection() );
            }
            else if ( autoResult == 1 ) // 对账结果为成功
            {
                // Returns without a further status write here; autoOneAccount's own database
                // object handles the result.
                return;
            }
            else
            // 对账结果不确定
            {
                String respMsg = "账单流水号:" + bill_no + ",扣款超时";
                throw new MBException( 2, "3000", respMsg, getConnection() );
            }
        }
        else
        // 其他通讯结果
        {
            // 更新流水状态
            updateTranStatus( bill_no, "9" );
            // Any iToBank outside 0..3 is treated like an unresolved timeout, but without a
            // reconciliation attempt.
            commit();
            String respMsg = "账单流水号:" + bill_no + ",扣款超时";
            throw new MBException( 2, "3000", respMsg, getConnection() );
        }
    }

    /**
     * 功能：系统与银行对单方法
     * 
     * @param bill_no 流水号
     * @throws Exception
     * @throws MBException 业务异常类
     */
    private int autoOneAccount( String bill_no ) throws Exception, MBException
    {
        // Reconciliation results are written through a separate accountDb object with its own
        // commit and rollback, not through this class's commit().
        accountDb db = new accountDb(); // 对账数据库操作对象
        // 3 is the undecided value; it stays when the bill cannot be found, when the bank is
        // unreachable, or when doAction reports failure.
        int result = 3;
        db.setAutoCommit( false ); // 设置手动提交
        LogUtil.log( "现在开始对账......", "infos" );
        String msg = "";
        // getTransInfo finds only rows with chk_status 0, so a bill already reconciled returns 3
        // at once.
        CustomRow TransInfo = getTransInfo( bill_no );
        if ( null == TransInfo )
        {
            msg = new String( "没有符合条件的账单信息!" );
            LogUtil.log( msg, "infos" );
            return result;
        }

        // Amount and organisation come from the stored transaction, not from the caller, so the
        // bank is asked about what was recorded.
        String TranAmt = TransInfo.getColValue( "tran_amt" ).toString(); // 交易金额
        String RegJgm = TransInfo.getColValue( "jgm" ).toString(); // 机构码
        BankUpMsg bank_up = new BankUpMsg();
        BankDownMsg bank_down = new BankDownMsg();

        ConnectToBank connectBank = new ConnectToBank();

        bank_up.setString( "_jym", "880700" );
        bank_up.setString( "BillNo", bill_no );
        bank_up.setString( "TranAmt", TranAmt );
        bank_up.setString( "RegJgm", RegJgm );

        // iToBank uses the same meaning as in the callers' branches: 0 means the exchange
        // finished, any other value ends here with only a log line.
        int iToBank = connectBank.SendToBank( bank_up, bank_down );
        if ( iToBank != 0 )
        {
            if ( iToBank == 1 )
            {
                msg = new String( "与银行通讯失败" );
            }
            else if ( iToBank == 2 || iToBank == 3 )
            {
                msg = new String( "与银行通讯超时" );
            }
            else
            {
                msg = new String( "中心处理错误，请联系银行" );
            }
            LogUtil.log( msg, "infos" );
        }
        else
        {
            // A bank rejection becomes -1; otherwise TranFlag "0", "1" or "2" maps to the same
            // number and any other value to -1, e.g. TranFlag "1" gives 1, which callers treat as
            // paid.
            if ( !bank_down.getString( "RespCode" ).equals( "0" ) )
            {
                msg = bank_down.getString( "RespMsg", "响应信息" );
                result = -1;
            }
            else
            {
                String sTranFlag = bank_down.getString( "TranFlag" );
                if ( "0".equals( sTranFlag ) )
                {
                    result = 0;
                }
                else if ( "1".equals( sTranFlag ) )
                {
                    result = 1;
                }
                else if ( "2".equals( sTranFlag ) )
                {
                    result = 2;
                }
                else result = -1;
            }
            // doAction runs for every mapped result, including -1; its list holds "true" or
            // "false" at index 0 and a message at index 1.
            List lMsg = db.doAction( result, TransInfo );
            // A reported failure rolls back the accountDb changes and turns the result into 3, so
            // callers report a timeout instead of a final outcome.
            if ( lMsg.get( 0 ).toString().equals( "false" ) )
            {
                db.rollback();
                result = 3;
            }
            msg = lMsg.get( 1 ).toString();
            LogUtil.log( msg, "infos" );

            // Commit runs after a rollback as well; in that case there is nothing left to commit.
            db.commit();
        }
        return result;
    }

    /**
     * 功能：查询未对账的交易流水
     * 
     * @param bill_no 流水号
     * @return 交易流水，查询不到或出错时返回null
     */
    private CustomRow getTransInfo( String bill_no )
    {
        // chk_status 0 keeps rows that were already reconciled from being processed again.
        String sql = "SELECT * FROM ftrans_info WHERE  chk_status = 0 AND bill_no = '" + bill_no + "'";
        try
        {
            CustomRow cr = executeQueryByPK( sql, getConnection() );
            return cr;
        }
        catch ( Exception e )
        {
            // Any failure of the query is folded into null, which autoOneAccount treats the same
            // as a missing bill.
            return null;
        }
    }

    /**
     * 功能：更新第三方账单的支付状态
     * 
     * @param bill_no 流水号
     * @param status 流水状态
     * @throws Exception
     * @errcd 5000 修改失败
     */
    public void updateFBILL_PLATF_INFO( String bill_no, String status ) throws Exception, MBException
    {
        // status is put in unquoted and must be numeric text; it applies to every FBILL_PLATF_INFO
        // row with this bill_no.
        String sql = "update FBILL_PLATF_INFO set PAY_STATUS = " + status + " where bill_no = '" + bill_no + "'";
        boolean result = executeSql( sql, getConnection() );
        if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
    }

    /**
     * 功能：发起退款时更新原交易流水情况
     * 
     * @param bill_no 流水号
     * @param status 流水状态
     * @throws Exception
     * @errcd 5000 修改失败
     */
    public void updateFBILL_PLATF_INFO_PLATBILL( String bill_no, String status ) throws Exception, MBException
    {
        // Same statement as updateFBILL_PLATF_INFO, kept as a separate entry point for the refund
        // path.
        String sql = "update FBILL_PLATF_INFO set PAY_STATUS = " + status + " where bill_no = '" + bill_no + "'";
        boolean result = executeSql( sql, getConnection() );
        if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
    }

    /**
     * 功能：更新原交易的退款流水情况
     * 
     * @param Ybill_no 原流水号
     * @param bill_no 退款流水号
     * @param tran_date 退款日期
     * @param tran_time 退款时间
     * @throws Exception
     * @errcd 5000 修改失败
     */
    public void updateREFUND_BILL_NO( String Ybill_no, String bill_no, String tran_date, String tran_time ) throws Exception, MBException
    {
        // Links the refund to the original payment row: stores the refund bill number, date and
        // time, and sets PAY_STATUS 8 in the same statement.
        String sql =
                     "update FBILL_PLATF_INFO set REFUND_BILL_NO = '" + bill_no + "', " + "PAY_STATUS = 8 ," + "REFUND_DATE = '" + tran_date + "', "
                                     + "REFUND_TIME = '" + tran_time + "' " + " where bill_no = '" + Ybill_no + "'";
        boolean result = executeSql( sql, getConnection() );
        if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
    }

    /**
     * 功能：更新流水状态
     * 
     * @param bill_no 流水号
     * @param status 流水状态
     * @throws Exception
     * @errcd 5000 修改失败
     */
    public void updateTranStatus( String bill_no, String status ) throws Exception, MBException
    {
        // Changes status only; chk_status is left as it is, so the row stays visible to
        // getTransInfo while chk_status is 0.
        String sql = "update ftrans_info set status = " + status + " where bill_no = '" + bill_no + "'";
        boolean result = executeSql( sql, getConnection() );
        if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
    }

    /**
     * 功能：更新交易备注
     * 
     * @param bill_no 流水号
     * @param msg 备注信息
     * @throws Exception
     * @errcd 5000 修改失败
     */
    public void updateTranNote( String bill_no, String msg ) throws Exception, MBException
    {
        // The note is converted with SystemUtilEncoding.toISO before it is placed in the
        // statement.
        String sql = "update ftrans_info set TRAN_NOTE = '" + SystemUtilEncoding.toISO( msg ) + "' where bill_no = '" + bill_no + "'";
        boolean result = executeSql( sql, getConnection() );
        if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
    }

    /**
     * 功能：更新流水状态
     * 
     * @param bill_no 流水号
     * @param status 流水状态
     * @param chk_status 对账状态
     * @throws Exception
     * @errcd 5000 修改失败
     */
    public void updateTranStatus( String bill_no, String status, String chk_status ) throws Exception, MBException
    {
        // Sets both status and chk_status; once chk_status is non-zero the row no longer matches
        // getTransInfo.
        String sql = "update ftrans_info set status = " + status + ",chk_status = " + chk_status + " where bill_no = '" + bill_no + "'";

        boolean result = executeSql( sql, getConnection() );
        if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
    }

    /**
     * 功能：更新或创建客户累计交易限额
     * 
     * @param user_id 客户标识
     * @param tran_type 交易类型
     * @param tran_amt 交易金额
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 5000 修改失败
     */
    public void updateUserTranSum( String user_id, String tran_type, double tran_amt, int tran_flag ) throws Exception, MBException
    {
        boolean result = false;
        String pk1 = "";
        // One total is kept per user, transaction code, calendar day and tran_flag, so a new day
        // starts a new row.
        String sql =
                     "select * from ftran_sum where user_id = '" + user_id + "' and tran_code = '" + tran_type + "' and tran_date = '"
                                     + CalendarUtil.getDate_d( new Long( System.currentTimeMillis() ), "yyyy-MM-dd" ) + "' and tran_flag = "
                                     + tran_flag + " ";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr != null )
        { // 已有当日记录，则累加
            // Adds to the stored amount in SQL, e.g. 100 recorded today plus tran_amt 50 leaves
            // 150.
            sql =
                  "UPDATE ftran_sum SET amount = amount +" + tran_amt + " WHERE  user_id = '" + user_id + "' "
                                  + "and tran_code = '" + tran_type + "'and  tran_date = '"
                                  + CalendarUtil.getDate_d( new Long( System.currentTimeMillis() ), "yyyy-MM-dd" ) + "' and tran_flag = " + tran_flag
                                  + " ";
            result = executeSql( sql, getConnection() );
            if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
        }
        else
        { // 没有记录，则创建新纪录
            pk1 = UuidGenerator.generate();
            // Positional insert (pk, user, code, date, amount, flag) for the first amount of the
            // day.
            sql =
                  "INSERT INTO ftran_sum VALUES ('" + pk1 + "','" + user_id + "','" + tran_type + "','"
                                  + CalendarUtil.getDate_d( new Long( System.currentTimeMillis() ), "yyyy-MM-dd" ) + "'," + tran_amt + "," + tran_flag
                                  + ")";
            result = executeSql( sql, getConnection() );
            if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
        }
    }

    /**
     * 功能 根据流水号检查第三方抵扣支付是否存在
     * 
     * @param BILL_NO
     * @return
     * @throws Exception
     */
    public CustomRow getFBILL_PLATF_INFO( String BILL_NO ) throws Exception
    {
        String sql = "SELECT * FROM FBILL_PLATF_INFO WHERE BILL_NO = '" + BILL_NO + "'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr == null )
        {
            // Uses error class 100 with the message 数据库无此流水, unlike the class 5 used by the other
            // missing-row lookups.
            throw new MBException( 100, "5000", "数据库无此流水", getConnection() );
        }
        return cr;
    }

    /**
     * 功能 根据流水号检查账单明细
     * 
     * @param bill_no
     * @throws Exception
     */
    public CustomRow getFtransInfo( String bill_no ) throws Exception, MBException
    {
        // Matches on bill_no with no chk_status filter, so reconciled rows are returned too.
        String sql = "select * from ftrans_info where  bill_no = '" + bill_no + "'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr == null ) throw new MBException( 5, "5000", "", getConnection() );
        return cr;
    }

    /**
     * 功能:根据账号查询客户账户信息
     * 
     * @param ACCOUNT 账号
     * @throws Exception
     * @throws MBException 业务异常类
     * @errcd 1007: FACCT_REG表中无对应的账户
     */
    public CustomRow getUserAccountByBillNo( String ACCOUNT ) throws Exception, MBException
    {

        // Only accounts with STATUS 1 match; the parameter is an account number despite the method
        // name.
        String sql = "select * from facct_reg where  ACCOUNT = '" + ACCOUNT + "' and STATUS= 1";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr == null )
        {
            throw new MBException( 1, "1007", "", getConnection() );
        }
        return cr;
    }

    /**
     * 功能：更新退款账单流水及流水情况
     * 
     * @param bill_no 流水号
     * @param bank_down 要返回的数据
     * @param iToBank 判断接口状态
     * @param Ybill_no 原账单流水号
     * @throws Exception
     * @throws MBException 业务异常类
     * @throws SQLException
     * @errcd 4000接口执行不成功 3002：当前交易不存在 3000：中心处理超时 9000：其他通讯结果
     */
    public void updateTransStatusBillCZ( String bill_no, BankDownMsg bank_down, int iToBank, String Ybill_no ) throws Exception, MBException,
                                                                                                              SQLException
    {
        // 根据与银行的通讯结果更新流水
        if ( iToBank == 0 ) // 与银行通讯成功
        {
            // Mirrors updateTransStatusBill, but the third-party status is written on the original
            // payment Ybill_no, using 7 on failure and 9 on success.
            if ( !bank_down.getString( "RespCode" ).equals( "0" ) ) // 银行返回失败
            {
                // 更新流水状态
                updateTranStatus( bill_no, "8" );
                // 修改第三方流水信息表
                updateFBILL_PLATF_INFO( Ybill_no, "7" );
                commit();
                String respMsg = bank_down.getString( "RespMsg", "响应信息" ) + "(退款失败)" + "账单流水号:" + Ybill_no;
                throw new MBException( 4, "4000", respMsg, getConnection() );
            }
            else
            {

                // 更新流水状态
                updateTranStatus( bill_no, "1", "1" );
                // Success writes status 1 with chk_status 1 on the refund transaction and 9 on the
                // original payment row, then commits.
                updateFBILL_PLATF_INFO( Ybill_no, "9" );
                commit();
                commit();
                return;
            }
        }
        else if ( iToBank == 1 ) // 与银行通讯失败
        {
            // 更新流水状态
            updateTranStatus( bill_no, "8" );
            // 修改第三方流水信息表冲正
            updateFBILL_PLATF_INFO( Ybill_no, "7" );
            commit();
            String respMsg = "账单流水号:" + Ybill_no + "," + "退款失败";
            throw new MBException( 3, "3002", respMsg, getConnection() );
        }
        else if ( iToBank == 2 || iToBank == 3 )
        { // 通讯超时，发起单笔对账
            // The refund's own bill_no is reconciled, while messages name the original Ybill_no.
            updateTranStatus( bill_no, "9" );
            commit();
            int autoResult = autoOneAccount( bill_no );
            if ( autoResult == 0 ) // 对账结果为失败
            {
                String respMsg = "银行已对账,扣款失败";
                throw new MBException( 4, "4000", respMsg, getConnection() );
            }
            else if ( autoResult == 1 ) // 对账结果为成功
            {
                return;
            }
            else
            // 对账结果不确定
            {
                String respMsg = "账单流水号:" + Ybill_no + "退款超时";
                throw new MBException( 2, "3000", respMsg, getConnection() );
            }
        }
        else
        // 其他通讯结果
        {
            // 更新流水状态
            updateTranStatus( bill_no, "9" );
            // Unlike the payment version, an unrecognised iToBank here reports code 9000.
            commit();
            String respMsg = "账单流水号:" + Ybill_no;
            throw new MBException( 2, "9000", respMsg, getConnection() );
        }
    }

    /**
     * 功能 检查订单流水是否存在第三方
     * 
     * @param PAY_STATUS
     * @throws MBException
     */
    public void checkBillStates( String PAY_STATUS, String Ybill_no ) throws Exception, MBException
    {
        // Only PAY_STATUS "4" or "7" passes; any other value gives 1704. Ybill_no is not used
        // here.
        if ( !( PAY_STATUS.equals( "4" ) ) && !( PAY_STATUS.equals( "7" ) ) ) throw new MBException( 4, "1704", "", getConnection() );// 此单作废。

    }

    /**
     * 功能 检查订单流水是否存在第三方
     * 
     * @param PAY_STATUS
     * @throws MBException
     */
    public void checkBillStatesBy1( String PAY_STATUS, String Ybill_no ) throws Exception, MBException
    {
        // With "1" the original row is set to 3 and committed with no error; any other value sets
        // 5, commits, and then throws 1703, so the status change remains after the exception.
        if ( PAY_STATUS.equals( "1" ) )
        {
            updateFBILL_PLATF_INFO( Ybill_no, "3" );
            commit();
        }
        else
        {
            // 修改对接主体流水表的状态为退款失败
            updateFBILL_PLATF_INFO( Ybill_no, "5" );
            commit();
            throw new MBException( 11, "1703", "", getConnection() );// 此单第三方未支付。
        }

    }

    /**
     * Looks the row up by the third party's bill number instead of the internal bill_no.
     */
    public CustomRow getFBILL_PLATF_INFO_PLATBILL( String platfbill_no ) throws Exception
    {
        String sql = "SELECT * FROM FBILL_PLATF_INFO WHERE PLATFBILL_NO = '" + platfbill_no + "'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr == null )
        {
            throw new MBException( 5, "5000", "", getConnection() );
        }
        return cr;
    }

    /**
     * Same lookup, but on a miss it first writes an empty bill_no into the reply before throwing
     * 1705.
     */
    public CustomRow getFBILL_PLATF_INFO_PLATBILL( String platfbill_no, UpMsg up ) throws Exception
    {
        String sql = "SELECT * FROM FBILL_PLATF_INFO WHERE PLATFBILL_NO = '" + platfbill_no + "'";
        LogUtil.log( "sql=================" + sql );
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr == null )
        {
            String bill_no = "";
            // The reply object is changed before the throw, so a caller that still sends it back
            // sends an empty bill_no.
            up.setValue( "bill_no", bill_no );
            throw new MBException( 5, "1705", "扣款失败", getConnection() );
        }
        return cr;
    }

    /**
     * 功能 字符串值判断
     * 
     * @param formerField 三方账户号
     * @param latterField 平台账户号
     * @throws Exception
     * @return
     */
    public boolean judgeOfString( String formerField, String latterField ) throws Exception
    {
        // Plain equality of the two account numbers; formerField must not be null.
        boolean result = true;
        // 公共账户号平台与报文不符
        if ( !formerField.equals( latterField ) ) result = false;
        return result;
    }

    /**
     * Returns the text from index 5 up to the first "<"; pAYEE must contain "<" at index 5 or
     * later, or substring throws.
     */
    public String separatePublicAcctNo( String pAYEE ) throws Exception
    {
        int endIndex = pAYEE.indexOf( "<" );
        return ( pAYEE.substring( 5, endIndex ) );
    }

    /**
     * Returns the text between the first "<" and the first ">", e.g. "...<示例企业>" gives 示例企业.
     */
    public String separatePublicAcctNoName( String pAYEE ) throws Exception
    {
        int startIndex = pAYEE.indexOf( "<" );
        int endIndex = pAYEE.indexOf( ">" );
        return ( pAYEE.substring( startIndex + 1, endIndex ) );
    }

    /**
     * Runs separatePublicAcctNo on a sample value; "<" is at index 21, so characters 5..20 are
     * printed: 6789012345678901.
     */
    public static void main( String[] args ) throws MBException, Exception
    {
        Connection conn = null;
        ywqtPubFuncCXXGQ pub = new ywqtPubFuncCXXGQ( conn );
        String acctNo = pub.separatePublicAcctNo( "123456789012345678901<示例企业>" );
        System.err.println( acctNo );
    }

    /**
     * 功能 根据流水号查询FBILL_PUSH_DOWN表，已存在则报错
     * 
     * @param bILLNO
     * @return
     * @throws Exception
     */

    public CustomRow checkFBILL_PUSH_DOWN( String bILLNO ) throws Exception
    {
        // Used as a duplicate guard before insertFBILL_PUSH_DOWN; it only returns when no row
        // exists, so its return value is always null.
        String sql = "SELECT * FROM FBILL_PUSH_DOWN WHERE BILL_NO = '" + bILLNO + "'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr != null )
        {
            // Reported with code 5000 and the message 该支付账单已经存在, in class 1 rather than the class
            // 5 used for database failures.
            throw new MBException( 1, "5000", "该支付账单已经存在", getConnection() );
        }
        return cr;
    }

    /**
     * 功能 插入FBILL_PUSH_DOWN表
     * 
     * @param hmFBILLPUSHDOWN
     * @throws MBException
     * @throws Exception
     */
    public void insertFBILL_PUSH_DOWN( HashMap hmFBILLPUSHDOWN ) throws MBException, Exception
    {
        // Explicit column list, so the order of the values must match it; every key must be
        // present, and TRAN_AMT, REFUND_AMT, REFUND_TYPE and STATUS are parsed before the SQL is
        // built, so bad numbers fail before the database is touched.
        String sql =
                     "INSERT INTO FBILL_PUSH_DOWN (PK1,BILL_NO,PAY_NO,CREATOR,PAYERMBNUM,USER_ID,USER_NAME,PAYEE,PublicAcct,PublicAcctName,CLIENTACCT,CLIENTACCTNAME,CURRENCY_TYPE,TRAN_AMT,BILL_NOTE,BILL_PAY_DATE,BILL_PAY_VALID_DATE,TRAN_DATE,TRAN_TIME,REFUND_TYPE,REFUND_AMT,REFUND_NOTE,STATUS,REG_JGM)  VALUES('"
                                     + UuidGenerator.generate()

                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "BILL_NO" ).toString()
                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "PAY_NO" ).toString()
                                     + "','"
                                     + SystemUtilEncoding.toISO( hmFBILLPUSHDOWN.get( "CREATOR" ).toString() )
                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "PAYERMBNUM" ).toString()
                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "USER_ID" ).toString()
                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "USER_NAME" ).toString()
                                     + "','"
                                     + SystemUtilEncoding.toISO( hmFBILLPUSHDOWN.get( "PAYEE" ).toString() )
                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "PublicAcct" ).toString()
                                     + "','"
                                     + SystemUtilEncoding.toISO( hmFBILLPUSHDOWN.get( "PublicAcctName" ).toString() )
                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "CLIENTACCT" ).toString()
                                     + "','"
                                     + SystemUtilEncoding.toISO( hmFBILLPUSHDOWN.get( "CLIENTACCTNAME" ).toString() )
                                     + "','"
                                     + SystemUtilEncoding.toISO( hmFBILLPUSHDOWN.get( "CURRENCY_TYPE" ).toString() )
                                     + "',"
                                     + Double.parseDouble( hmFBILLPUSHDOWN.get( "TRAN_AMT" ).toString() )
                                     + ",'"
                                     + SystemUtilEncoding.toISO( hmFBILLPUSHDOWN.get( "BILL_NOTE" ).toString() )

                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "BILL_PAY_DATE" ).toString()
                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "BILL_PAY_VALID_DATE" ).toString()
                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "TRAN_DATE" ).toString()
                                     + "','"
                                     + hmFBILLPUSHDOWN.get( "TRAN_TIME" ).toString()
                                     + "',"
                                     + Integer.parseInt( hmFBILLPUSHDOWN.get( "REFUND_TYPE" ).toString() )
                                     + ","
                                     + Double.parseDouble( hmFBILLPUSHDOWN.get( "REFUND_AMT" ).toString() )
                                     + ",'"
                                     + SystemUtilEncoding.toISO( hmFBILLPUSHDOWN.get( "REFUND_NOTE" ).toString() )
                                     + "',"
                                     + Integer.parseInt( hmFBILLPUSHDOWN.get( "STATUS" ).toString() )
                                     + ",'"
                                     + hmFBILLPUSHDOWN.get( "REG_JGM" ).toString() + "')";

        // The caller owns the commit; only a failure reported by executeSql is turned into 5000.
        boolean result = executeSql( sql, getConnection() );
        if ( !result )
        {
            throw new MBException( 5, "5000", "", getConnection() );
        }

    }

    public void updateBillInfo( int status, String bill_no ) throws MBException, Exception
    {
        // status is an int, so it is put in unquoted; every FBILL_PUSH_DOWN row with this bill_no
        // is updated.
        String sql = "update FBILL_PUSH_DOWN set status = " + status + " where bill_no = '" + bill_no + "'";
        boolean result = executeSql( sql, getConnection() );
        if ( !result ) throw new MBException( 5, "5000", "", getConnection() );
    }

    /**
     * 功能 根据支付/退款流水号查询全部头寸信息
     * 
     * @param bill_no
     * @param type
     * @return
     * @throws Exception
     */
    public CustomRow getFbill_push_down( String bill_no, int type ) throws Exception
    {
        // type 1 looks the bill up by PAY_NO and type 2 by REFUND_NO.
        String add = "";
        if ( type == 1 )
        {
            add = "PAY_NO";
        }
        else if ( type == 2 )
        {
            add = "REFUND_NO";
        }

        String sql = "SELECT * FROM Fbill_push_down WHERE " + add + " = '" + bill_no + "'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr == null )
        {
            // Thrown with an empty code and the message 无此交易流水.
            throw new MBException( 1, "", "无此交易流水", getConnection() );
        }
        return cr;
    }

    /**
     * 第三方支付需求
     * 
     * @param bill_no 支付或退款的流水号
     * @return 交易流水信息
     * @throws MBException
     * @throws Exception
     */
    public CustomRow getFtrans_info( String bill_no ) throws Exception
    {
        // The payment or refund number is matched against Reserve2, the column insertTransInfo
        // fills from the optional Reserve2 key.
        String sql = "SELECT * FROM ftrans_info WHERE Reserve2 = '" + bill_no + "'";
        CustomRow cr = executeQueryByPK( sql, getConnection() );
        if ( cr == null )
        {
            sql = "SELECT * FROM Fbill_push_down WHERE pay_no = '" + bill_no + "'";
            throw new MBException( 1, "", "无此交易流水", getConnection() );
        }
        return cr;
    }
}
