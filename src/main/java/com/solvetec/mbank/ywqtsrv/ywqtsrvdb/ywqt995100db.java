/*
 * Validates and records mobile-banking user registrations. Uniqueness checks count rows in
 * fuser_info whose status starts with '0', by mobile number, service number or ID card. Limit,
 * employee-count and pay-kind checks compare input with system parameters read through Global.
 * Inserts go into fuser_info, fuser_info_bc, ffunc_ctl and fuser_auth, and into ffunc_chg_rec when
 * a function setting changes. Input arrives as HashMaps keyed by column-like names. Strings are
 * quote-escaped with sqlLiteral and numbers parsed or normalized with sqlNumber before
 * concatenation. Each write runs through executeSql, and a false result becomes MBException 5000.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class ywqt995100db extends BaseDatabase{
    public ywqt995100db(Connection conn) {
        super (conn);
    }

    private static String sqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * A null value becomes the SQL literal null; otherwise the trimmed text is parsed as a
     * BigDecimal, so non-numeric text throws NumberFormatException. For example, " 1.50 " gives
     * 1.50 and "1E+2" gives 100.
     */
    private static String sqlNumber(Object value) {
        return value == null ? "null" : new BigDecimal(value.toString().trim()).toPlainString();
    }
    /**
     * This field initializer runs after the super(conn) call in the constructor, so Global is
     * built from whatever getConnection() returns at that point.
     */
    Global g = new Global(getConnection());
    /**
     * Returns false when an active row already uses this mobile number and true when it is free;
     * the count(*) query yields a row even when nothing matches.
     */
    public boolean checkMBNumber(String MBNumber) throws Exception {
        String sql = "Select count(*) as c From fuser_info Where mb_num = '"+sqlLiteral(MBNumber)+"' and substr(status,1,1) = '0'";
        CustomRow cr = executeQueryByPK(sql, this.getConnection());
        if (Integer.parseInt(cr.getColValue("c").toString())>0) return false;
        return true;
    }
    
    public boolean checkMbs_num(String Mbs_number) throws Exception {
        String sql = "Select count(*) as c From fuser_info Where mbs_num = '"+sqlLiteral(Mbs_number)+"' and substr(status,1,1) = '0'";
        CustomRow cr = executeQueryByPK(sql, this.getConnection());
        if (Integer.parseInt(cr.getColValue("c").toString())>0) return false;
        return true;
    }

    /**
     * Text from the first '.' onward is cut off before comparing with TranDayLimit. For example,
     * "5000.99" becomes 5000 and passes when TranDayLimit is 5000.
     */
    public boolean checkLimit(String dayLimit) throws Exception {
        double bankLimt = Double.parseDouble(g.getSysParaByString("TranDayLimit"));
        if (dayLimit.indexOf(".")!=-1) dayLimit = dayLimit.substring(0,dayLimit.indexOf("."));
        if (Double.parseDouble(dayLimit) <= bankLimt) return true;
        return false;
    }

    /**
     * Values are positional: 17 taken from the map, followed by the constants 0, 1 and 'DAC', so
     * their order must match the table's column order. idcard_type and idcard_num skip toString,
     * so a missing key writes the text "null"; any other missing key throws NullPointerException.
     */
    public void insertUserInfo(HashMap hm) throws Exception{
        String sql = "Insert Into fuser_info " +
        "values ('"+sqlLiteral(hm.get("pk1").toString())+"','"+sqlLiteral(hm.get("user_id").toString())+"',"+
        "'"+sqlLiteral(hm.get("user_name").toString())+"','"+sqlLiteral(hm.get("jgm").toString())+"',"+
        "'"+sqlLiteral(hm.get("idcard_type"))+"','"+sqlLiteral(hm.get("idcard_num"))+"','"+sqlLiteral(hm.get("mb_num").toString())+"',"+
        ""+Integer.parseInt(hm.get("mb_type").toString())+",'"+sqlLiteral(hm.get("mbs_num").toString())+"','"+sqlLiteral(hm.get("address").toString())+"',"+
        "'"+sqlLiteral(hm.get("reg_jgm").toString())+"','"+sqlLiteral(hm.get("reg_date").toString())+"','"+sqlLiteral(hm.get("valid_date").toString())+"',"+
        "'"+sqlLiteral(hm.get("close_date").toString())+"','"+sqlLiteral(hm.get("pay_pwd").toString())+"','"+sqlLiteral(hm.get("zipcode").toString())+"',"+
        "'"+sqlLiteral(hm.get("status").toString())+"',"+ "0,1,'DAC')";
        Connection conn = getConnection();
        boolean result = executeSql(sql,conn);
        if(!result)
        {
            throw new MBException(5, "5000", "",getConnection());
        }
        // Reached only on success, since a false result has already thrown; it then runs
        // Global.updateUserInfoDac for the new user_id.
        if (result){
            g.updateUserInfoDac(hm.get("user_id").toString());
        }
    }
    
    /**
     * discount, Deposit and Charge are parsed as doubles. discount_month is converted with
     * toString before sqlNumber, so a missing key throws instead of writing null. Empty strings,
     * 0.00 and a single space fill the remaining columns.
     */
    public void insertUserInfoBC(HashMap hm) throws Exception{
        String sql = "Insert Into fuser_info_bc " +
        "values ('"+sqlLiteral(hm.get("pk1").toString())+"','"+sqlLiteral(hm.get("user_id").toString())+"',"+
        "'"+sqlLiteral(hm.get("user_name").toString())+"','"+sqlLiteral(hm.get("mb_num").toString())+"',"+
        "'"+sqlLiteral(hm.get("auth_code").toString())+"',"+Double.parseDouble(hm.get("discount").toString())+",'"+sqlLiteral(hm.get("khjl").toString())+"',"+
        "'',"+Double.parseDouble(hm.get("Deposit").toString())+","+Double.parseDouble(hm.get("Charge").toString())+","+
        "'"+sqlLiteral(hm.get("operGy").toString())+"','',0.00,"+
        ""+sqlNumber(hm.get("discount_month").toString())+",' ')";
        boolean result = executeSql(sql,this.getConnection());
        if(!result)
        {
            throw new MBException(5, "5000", "",getConnection());
        }
        
    }

    /**
     * status is written as an int and both limits as Java doubles, so a tran_limit of "100"
     * appears as 100.0 in the SQL.
     */
    public void insertFunc_ctl(HashMap hm) throws Exception{
        String sql = "Insert Into ffunc_ctl values("+
                "'"+sqlLiteral(hm.get("pk1").toString())+"','"+sqlLiteral(hm.get("user_id").toString())+"','"+sqlLiteral(hm.get("mb_num").toString())+"',"+
                "'"+sqlLiteral(hm.get("func_code").toString())+"',"+Integer.parseInt(hm.get("status").toString())+","+
                Double.parseDouble(hm.get("tran_limit").toString())+","+Double.parseDouble(hm.get("day_limit").toString())+","+
                "'"+sqlLiteral(hm.get("valid_date").toString())+"')";
        boolean result = executeSql(sql,this.getConnection());
        if(!result)
        {
            throw new MBException(5, "5000", "",getConnection());
        }
    }
    
    /**
     * Counts rows whose status has '0' in position 1 and '1' in position 5, adds one for the user
     * being added, and compares the total with MaxEmp. For example, with MaxEmp 10 and 10 rows
     * counted, 11 > 10 returns false.
     */
    public boolean checkEmpCount() throws Exception{
        String empMax = g.getSysParaByString("MaxEmp");
        String sql ="select count(*) as c from fuser_info where substr(status,1,1) ='0' and substr(status,5,1) ='1'";
        CustomRow cr = executeQueryByPK(sql, this.getConnection());
        if ((Integer.parseInt(cr.getColValue("c").toString())+1)> Integer.parseInt(empMax)) return false;
        return true;
    }
    
    /**
     * This is a substring test on the PayKind parameter. For example, "123" accepts "2" and "23",
     * and an empty payKind always passes because indexOf("") is 0.
     */
    public boolean checkPayKind(String payKind) throws Exception{
        String payKindDb = g.getSysParaByString("PayKind");
        if (payKindDb.indexOf(payKind)<0) return false;
        return true;
    }
    
    /**
     * Rejects an ID type and number pair already held by an active row.
     */
    public boolean checkIdcard(String IdType, String IdNumber) throws Exception{
        String sql = "Select count(*) as c From fuser_info Where idcard_type = '"+sqlLiteral(IdType)+"'and idcard_num = '"+sqlLiteral(IdNumber)+"' and substr(status,1,1) = '0'";
        CustomRow cr = executeQueryByPK(sql, this.getConnection());
        if (Integer.parseInt(cr.getColValue("c").toString())>0) return false;
        return true;
    }
    
    /**
     * Looks for an ffunc_ctl row with the same user, tran_code, status and both limits. When none
     * matches, the setting is new or changed, so a row stamped with the current date and time and
     * the constant 2 is added to ffunc_chg_rec. ffunc_ctl itself is not written here.
     */
    public void checkUserFuncChange(HashMap hm) throws Exception {
        String pk1 = UuidGenerator.generate();
        String userId = hm.get("user_id").toString();
        String tranCode = hm.get("func_code").toString();
        double tranLimit = Double.parseDouble(hm.get("tran_limit").toString());
        double dayLimit = Double.parseDouble(hm.get("day_limit").toString());
        String status = hm.get("status").toString();
        String operJgm = hm.get("oper_jgm").toString();
        String sOperGy = hm.get("operGy").toString();
        // The limits are concatenated as doubles (100 becomes 100.0), so the equality test relies
        // on the database comparing them numerically.
        String sSql = "select * from ffunc_ctl where user_id = '"+sqlLiteral(userId)+"' and tran_code = '"+sqlLiteral(tranCode)+"' and status = "+sqlNumber(status)
                +" and  tran_limit = "+tranLimit+" and day_limit = "+dayLimit+" ";
        CustomRow crUserFunc = executeQueryByPK(sSql, this.getConnection());
        if (crUserFunc==null){
            sSql = "insert into ffunc_chg_rec values ('"+pk1+"','"+sqlLiteral(userId)+"','"
                    +CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd")+"','"
                    +CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss")+"','"
                    +sqlLiteral(tranCode) +"',"+tranLimit+","
                    +dayLimit+","+sqlNumber(status)+",2,'"+sqlLiteral(operJgm)+"','"+sqlLiteral(sOperGy)+"','')";
            if(!executeSql(sSql,this.getConnection()))
            {
                throw new MBException(5, "5000", "",getConnection());
            }
        }
    }
    /**
     * Returns the groupjgm value for the institution code, and raises MBException 2077 when no row
     * exists.
     */
    public String getGroupJgm(String _jgm) throws SQLException, MBException {
        String sSql = "select groupjgm from fm_jgm where jgm='" + sqlLiteral(_jgm) + "'";
        CustomRow cr = executeQueryByPK(sSql, this.getConnection());
        if (cr != null) {
            return cr.getColValue("groupjgm").toString();
        }
        throw new MBException(5, "2077", "",getConnection());
    }
    
    /**
     * user_type, status and CHANNELFLAG go through sqlNumber without toString, so an absent key
     * writes SQL null. The last three columns are empty strings.
     */
    public void insertUserAuth(HashMap hm) throws Exception{
        String sql = "Insert Into fuser_auth values " +
                "('"+sqlLiteral(hm.get("pk1").toString())+"','"+sqlLiteral(hm.get("user_id").toString())+"',"+
                "'"+sqlLiteral(hm.get("open_date").toString())+"','"+sqlLiteral(hm.get("close_date").toString())+"',"+sqlNumber(hm.get("user_type"))+","+
                ""+sqlNumber(hm.get("status"))+","+sqlNumber(hm.get("CHANNELFLAG"))+",'','','')";
        Connection conn = getConnection();
        boolean result = executeSql(sql,conn);
        if(!result)
        {
            throw new MBException(5, "5000", "",getConnection());
        }
    }
}
