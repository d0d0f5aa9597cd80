/*
 * Reads user and account rows by mobile number and account, writes system parameters in fsys_para,
 * and checks that a batch file exists in the configured receive directory. Every statement is
 * built by concatenating values escaped with sqlLiteral and run through the inherited
 * executeQueryByPK or executeSql on getConnection(). When the file is missing,
 * checkPlFileNameIsTrue first resets two parameters through the setters and then raises an error.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class ywqt994400db extends BaseDatabase{
    String pk1 = UuidGenerator.generate();
    public ywqt994400db(Connection conn) {
        
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
     * becomes O''Neil; a null argument becomes the text "null" through String.valueOf.
     */
    private static String sqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * Returns null when no row matches; otherwise the status column is returned under the key
     * userStatus, while user_id and mb_type keep their column names.
     */
    public HashMap getUserInfo(String strMobileNo) throws SQLException
    {
        String sql = "Select status, user_id,mb_type from fuser_info where mb_num='" + sqlLiteral(strMobileNo) + "'";
        CustomRow cr = executeQueryByPK(sql, this.getConnection());
        if (cr == null) 
        {
            return null;
        }
        HashMap hm = new HashMap();
        hm.put("userStatus", cr.getColValue("status"));
        hm.put("user_id", cr.getColValue("user_id"));
        hm.put("mb_type", cr.getColValue("mb_type"));
        return hm;
    }

    public String getAcctIdxByAccount(String account,String userId) throws SQLException
    {
        String sql = "select acct_idx from facct_reg where user_id = '"+sqlLiteral(userId)+"' and account = '"+sqlLiteral(account)+"'";
        CustomRow cr = executeQueryByPK(sql, this.getConnection());
        if (cr == null) 
        {
            return null;
        }
        // Concatenating with "" turns the column value into a String, so a null column value comes
        // back as "null".
        return cr.getColValue("acct_idx")+"";
    }
    public void setSysParaByString(String key, String value) throws Exception {
        // Only the key is trimmed before matching paraname; the value is stored as given.
        String sql = "update fsys_para set paravalue='"+sqlLiteral(value)+"' where paraname='"+sqlLiteral(key.trim())+"'";
        if(!executeSql(sql,this.getConnection()))
        {
            throw new MBException(5, "5000", "",getConnection());
        }        
    }
    
    /**
     * Like setSysParaByString, but also writes filename into the remark column.
     */
    public void setSysParaByStringPl(String key, String value,String filename) throws Exception {
        String sql = "update fsys_para set paravalue='"+sqlLiteral(value)+"' , remark = '"+sqlLiteral(filename)+"' where paraname='"+sqlLiteral(key.trim())+"'";
        if(!executeSql(sql,this.getConnection()))
        {
            throw new MBException(5, "5000", "",getConnection());
        }        
    }
    
    public void checkPlFileNameIsTrue(String fileName) throws MBException, SQLException, Exception{
        String sFileNamePath = SystemConfigUtil.getConfigValue("SystemConfig.project.pLRecvfilePath");
        // The configured path is joined to fileName with no separator added, so the config value
        // must end with one.
        File file = new File(sFileNamePath + fileName);
        if(!file.exists()){
            // PLDZFlag is set to 2 and PLFlag to 0 with an empty remark before error 2074 is
            // raised with the file name.
            this.setSysParaByString("PLDZFlag", "2");
            this.setSysParaByStringPl("PLFlag", "0", "");
            throw new MBException(1,"2074",fileName,getConnection());
        }
    }
}
