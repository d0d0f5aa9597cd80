/*
 * Maintains per-user function control rows in ffunc_ctl, change requests in ffunc_chg_rec, and the
 * user's valid date in fuser_info, all through SQL strings run with the BaseDatabase helpers on
 * the connection given to the constructor. updateUserFunc is the main path. For status "1" it
 * checks the function code against the user's charge set. It then takes the valid date as the
 * latest of today, the row's own date and the latest date of related codes, and updates or inserts
 * the row. For "0" or "2" it hands off to updateFunc_ctl. The check methods throw MBException with
 * an error code picked by sType.
 */
package com.solvetec.mbank.pubfunc;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

public class Func  extends BaseDatabase
{
    public Func(Connection conn)
    {
        super(conn);
    }
    
    /**
     * Field initializers run after super(conn), so getConnection() here already returns the
     * constructor's connection and Global works on that same connection.
     */
    Global global = new Global(getConnection()); 
    
    /**
     * 当客户使用功能控制表记录不为空，设置主表信息的到用日期
     * @param userId 用户ID
     * @param mbnum  绑定号
     * @throws Exception
     */
    public void updateMinDate(String userId, String mbnum) throws Exception
    {
        // The minimum is taken over status=1 rows only, so the user's date becomes the earliest
        // valid date among the active rows for this binding number.
        String sql = "select min(valid_date) from ffunc_ctl where user_id = '"+ escapeSql(userId) +"' "
                + "and mb_num ='"+ escapeSql(mbnum) +"' and status=1";

        CustomRow cr = executeQueryByPK(sql,getConnection());
        
        String date = cr.getColValue(1).toString();
        
        // Only a non-blank date leads to an update; otherwise fuser_info is left as it is and
        // updateUserInfoDac is not called.
        if(date != null && !"".equals(date.trim()))
        {
        	sql = "update fuser_info set valid_date = '"+ date +"' where user_id = '"+ escapeSql(userId) +"'";
        	
            boolean result = executeSql(sql ,getConnection());
            
            if(!result)
                throw new MBException(1,"5000","",getConnection());
            // Runs only after the update has succeeded; a failed update throws error 5000 first.
            global.updateUserInfoDac(userId);
        	
        }    
    }
    
    /**
     * 更新客户功能控制表
     * @param hm
     * @throws Exception
     */
    
    public void updateFunc_ctl(HashMap hm) throws Exception
    {
        // Status is always written as 0, whatever hm holds. Both limits are parsed as float before
        // any SQL runs, so a non-numeric limit throws NumberFormatException. The match is on user
        // and tran_code only, without mb_num.
        String sql = "update ffunc_ctl set status = 0,tran_limit = "+ Float.parseFloat(hm.get("tran_limit").toString()) +","
                +"day_limit = "+ Float.parseFloat(hm.get("day_limit").toString()) +" where user_id = '"+ escapeSql(hm.get("user_id").toString()) +"' "
                +"and tran_code = '"+ escapeSql(hm.get("func_code").toString()) +"'";

        boolean result = executeSql(sql ,getConnection());
        
        if(!result)
            throw new MBException(1,"5000","",getConnection());
    }
    
    /**
     * 检查该用户的交易是否已经设置
     * @param user_id
     * @throws Exception
     */
    public boolean checkUserFuncCtl(String user_id, String trancode) throws Exception
    {
        String sql = "select user_id from ffunc_ctl where user_id = '"+ escapeSql(user_id) +"' and tran_code = '"+ escapeSql(trancode) +"'";
        
        CustomRow cr =  executeQueryByPK(sql,getConnection());
        
        // True when any row exists for the user and code, whatever its status.
        if(cr == null)
            return false;
        else
            return true;
    }
    
    /**
     * 更新客户功能控制
     * @param hm
     * @throws Exception
     */
    public void updateUserFunc(HashMap hm,String sType) throws Exception
    {
    	String errCode1 = "";
    	String errCode2 = "";
    	
    	// sType "1" and "2" select different error code pairs; any other value leaves both codes
    	// empty.
    	if("1".equals(sType)){
	    	errCode1 = "1115";
	    	errCode2 = "1116";
    	}else if("2".equals(sType)){
	    	errCode1 = "2047";
	    	errCode2 = "2048";
    	}
    	
        String status = hm.get("status").toString();
        String today = "";
        
        today = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
        
        // Only status "1" goes through the charge check and date calculation; "0" and "2" just
        // update limits; any other status does nothing.
        if(status.equals("1"))
        {
            String userId   = hm.get("user_id").toString();
            String funcCode = hm.get("func_code").toString();
            
            String sql = "";
            
            sql = "select * from fuser_info where user_id = '"+ escapeSql(userId) +"'";
            
            CustomRow crUser = executeQueryByPK(sql,getConnection());
            
            // Zero-based characters 4 and 5 of the user's status string select TARGET and mode;
            // for example "ABCD12" gives TARGET 1 and mode 2. The status must therefore be at
            // least six characters long. The branch jgm is mapped to its group through fm_jgm.
            sql = "select * from fcharge_set where  TARGET = "+ crUser.getColValue("status").toString().substring(4,5)+" "
                    + "and mode = "+ crUser.getColValue("status").toString().substring(5,6) +" "
                    + "and jgm = ( select groupjgm from fm_jgm where jgm= '"+ crUser.getColValue("reg_jgm").toString() +"')";
            
            List chargeList = executeQueryByList(sql ,getConnection());
            
            if(chargeList == null || chargeList.size() == 0)
                throw new MBException(1,errCode1,"",getConnection());
            
            String dbFunc = "";
            
            // The first charge item that contains funcCode as a substring is kept, and its text is
            // later placed verbatim inside the IN (...) list of the related-codes query.
            for(int i = 0; i < chargeList.size(); i++){
                String item = ((CustomRow)(chargeList.get(i))).getColValue("item").toString();
                if(item.indexOf(funcCode) != -1){
                    dbFunc = item;
                    break;
                }
            }
            if("".equals(dbFunc))
                throw new MBException(1, errCode2, funcCode, getConnection());
            
            String validDate_max = "";
            String validDate     = "";

            sql = "SELECT valid_date FROM ffunc_ctl WHERE user_id = '"+ escapeSql(userId) +"' and tran_code = '"+ escapeSql(funcCode) +"'";
            
            String validDate_me = "";
            
            // Falls back to today when the user has no row for this code or its date is blank.
            CustomRow crValidDate_me = executeQueryByPK(sql,getConnection());
            
            if(crValidDate_me != null && !crValidDate_me.getColValue(1).toString().trim().equals(""))
                validDate_me = crValidDate_me.getColValue(1).toString().trim(); 
            else
                validDate_me = today;
            
            // This is the latest valid date among the other codes in the same charge item,
            // excluding this code; with no such date it falls back to today.
            sql = "select max(valid_date) from ffunc_ctl where user_id = '"+ escapeSql(userId) +"' and tran_code in ("+ dbFunc +") "
                    + "and tran_code !='"+ escapeSql(funcCode) +"'";
                
            CustomRow crValidDate = executeQueryByPK(sql,getConnection());

            if( crValidDate != null && !crValidDate.getColValue(1).toString().trim().equals("") )
                validDate_max = crValidDate.getColValue(1).toString();
            else
                validDate_max = today;
            
            // The branches amount to taking the latest of today, the own date and the related
            // maximum. For example, own T-3 and related T+5 give T+5, and own T-3 with related T-1
            // gives T.
            if(CalendarUtil.compareDate(validDate_max,today,"yyyy-MM-dd") >= 0)
            {
                if(CalendarUtil.compareDate(validDate_me,today,"yyyy-MM-dd") >= 0)
                {
                    if(CalendarUtil.compareDate(validDate_me,validDate_max,"yyyy-MM-dd") >= 0)
                        validDate = validDate_me;
                    else
                        validDate = validDate_max;
                }
                else
                    validDate = validDate_max;
            }
            else
            {
                if(CalendarUtil.compareDate(validDate_me,today,"yyyy-MM-dd") < 0)
                    validDate = today;
                else
                    validDate = validDate_me;
            }

            // An existing row is updated in place. Otherwise a row is inserted with a new UUID and
            // positional values: id, user, mb_num, code, status, tran_limit, day_limit,
            // valid_date. mb_num is read from hm only on the insert path.
            if(checkUserFuncCtl(userId,funcCode))
                sql = "update ffunc_ctl set valid_date = '"+ validDate +"',status = "+ Integer.parseInt(hm.get("status").toString()) +","
                        +"tran_limit = "+ Float.parseFloat(hm.get("tran_limit").toString()) +","
                        +"day_limit = "+ Float.parseFloat(hm.get("day_limit").toString()) +"  "
                        +"where user_id = '"+ escapeSql(userId) +"' and tran_code = '"+ escapeSql(funcCode) +"'";
            else
                sql = "Insert Into ffunc_ctl values('"+ UuidGenerator.generate() +"','"+ escapeSql(hm.get("user_id").toString()) +"',"
                        +"'"+ escapeSql(hm.get("mb_num").toString()) +"','"+ escapeSql(funcCode) +"',"+ Integer.parseInt(hm.get("status").toString()) +","
                        +""+ Float.parseFloat(hm.get("tran_limit").toString()) +","+ Float.parseFloat(hm.get("day_limit").toString()) +",'"+ validDate +"')";

            if(!executeSql(sql ,getConnection()))
                throw new MBException(1,"5000","",getConnection());
        }
        else if(status.equals("2") || status.equals("0"))
        {
            updateFunc_ctl(hm);
        }
    }
    
    /**
     * 插入交易申请记录表
     * @param hm
     * @throws Exception
     */
    public void checkUserFuncChange(HashMap hm) throws Exception
    {
        // All fields are escaped or parsed up front, so a missing key or a non-numeric value
        // throws before any query runs.
        String pk1          = UuidGenerator.generate();
        String userId       = escapeSql(hm.get("user_id").toString());
        String tranCode     = escapeSql(hm.get("func_code").toString());
        double tranLimit    = Double.parseDouble(hm.get("tran_limit").toString());
        double dayLimit     = Double.parseDouble(hm.get("day_limit").toString());
        String status       = String.valueOf(Integer.parseInt(hm.get("status").toString()));
        String type         = String.valueOf(Integer.parseInt(hm.get("type").toString()));
        String sOperJgm     = escapeSql(hm.get("oper_jgm").toString());//操作员机构
        String sOperGy      = escapeSql(hm.get("operGy").toString());//操作员柜员
        
        // Looks for a control row that already holds exactly these status and limits. A change
        // record is written only when none matches, so resubmitting unchanged settings inserts
        // nothing.
        String sql = "select * from ffunc_ctl where user_id = '"+ userId +"' and tran_code = '"+ tranCode +"' "
                +"and status = "+ status +" and tran_limit = "+ tranLimit +" and day_limit = "+ dayLimit +" ";
        
        CustomRow crUserFunc = executeQueryByPK(sql,getConnection());
        
        if(crUserFunc == null)
        {
            // The date and the time come from two separate currentTimeMillis calls, and the final
            // column is written as an empty string.
            sql = "insert into ffunc_chg_rec values ('"+ pk1 +"','"+ userId +"','"+ CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd") +"',"
                + "'"+ CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss") +"','"+ tranCode +"',"
                +  ""+ tranLimit +","+ dayLimit +"," + status +","+ type +",'"+ sOperJgm +"','"+ sOperGy +"','')";
            
            if(!executeSql(sql ,getConnection()))
                throw new MBException(1,"5000","",getConnection());
        }
    }
    
    /**
     * 检查该交易Fft是否支持
     * @param funcCode 交易编码
     * @param isFftFlag 交易是否支持标识
     * @throws MBException
     */
    
    public void checkFuncForCor(String funcCode, int isFftFlag, String sType) throws MBException
    {
    	String errCode = "";
    	if("1".equals(sType)){
    		errCode = "1114";
    	}else if("2".equals(sType)){
    		errCode = "2046";
    	}
        // With the flag set to 1, only codes 3220 and 3410 pass; any other flag value skips the
        // check.
        if(isFftFlag == 1)
        {
            if(!funcCode.equals("3220") && !funcCode.equals("3410"))
                throw new MBException(1,errCode,"",getConnection());
        }
    }
    /**
     * 获取金额限次类型交易
     * @param jgm   机构码
     * @param iType  交易币种类型
     * @return List
     */
    public List getFuncTypeInfo(String jgm,int iType, String sType) throws Exception
    {
        jgm = escapeSql(jgm);
        // Active (status 1) rows for the group of the given branch, of type 0 or the requested
        // type.
        String sql = "SELECT * FROM FFUNC_DEPT_DETAIL WHERE status = 1 " 
                + "  and jgm = ( select groupjgm from fm_jgm where jgm= '"+ jgm +"')"
                + " and  (type=0 or type="+ iType +")";
        
        List list = executeQueryByList(sql,getConnection() );
        String errCode = "";
    	if("1".equals(sType)){
    		errCode = "1113";
    	}else if("2".equals(sType)){
    		errCode = "2013";
    	}
        // Only a null result throws; an empty list is returned to the caller as is.
        if(list == null)
            throw new MBException(1,errCode,"",getConnection());
        
        return list;
    }
    /**
     * 与getFuncTypeInfo相同，查询status = 0的记录
     */
    public List getFuncTypeInfoCL(String jgm,int iType, String sType) throws Exception
    {
        jgm = escapeSql(jgm);
        // Same query as getFuncTypeInfo but filtered to status 0 rows; empty and null results are
        // handled the same way.
        String sql = "SELECT * FROM FFUNC_DEPT_DETAIL WHERE status = 0 " 
                + "  and jgm = ( select groupjgm from fm_jgm where jgm= '"+ jgm +"')"
                + " and  (type=0 or type="+ iType +")";
        
        List list = executeQueryByList(sql,getConnection() );
        String errCode = "";
    	if("1".equals(sType)){
    		errCode = "1113";
    	}else if("2".equals(sType)){
    		errCode = "2013";
    	}
        if(list == null)
            throw new MBException(1,errCode,"",getConnection());
        
        return list;
    }
    /**
     * 本方法是检查交易的单笔限额是否小于等于日累计限额
     * @param tranLimit  单笔限额
     * @param dayLimit   日累计限额
     */
    public void checkTranLimt(String funcCode, String tranLimit, String dayLimit, String sType) throws Exception,MBException
    {
    	String errCode = "";
    	if("1".equals(sType)){
    		errCode = "1112";
    	}else if("2".equals(sType)){
    		errCode = "2016";
    	}
        // Equal limits pass; only a per-transaction limit strictly above the daily limit throws.
        if(Double.parseDouble(tranLimit) > Double.parseDouble(dayLimit))
            throw new MBException(1,errCode,"",getConnection());
    }
    /**
     * 本方法是检查交易的日累计限额是否小于柜台设置限额
     * @param dayLimit   日累计限额
     */
    public void checkBankLimit(String funcCode, String dayLimit, String jgm, String sType) throws Exception,MBException
    {
    	String errCode = "";
    	if("1".equals(sType)){
    		errCode = "1123";
    	}else if("2".equals(sType)){
    		errCode = "2017";
    	}
        // The branch parameter TranDayLimit is the ceiling. Because the test uses >=, the daily
        // limit must be strictly below it, so a value equal to the parameter is rejected.
        double bankLimt = Double.parseDouble( global.getSysParaDeptByString("TranDayLimit",jgm) );
        if(Double.parseDouble(dayLimit) >= bankLimt)
            throw new MBException(1,errCode,"",getConnection());
    }
    public static void main(String[] args) throws MBException 
    {
    }
}
