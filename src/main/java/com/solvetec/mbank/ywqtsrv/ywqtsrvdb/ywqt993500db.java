/*
 * Maintains a customer's registered accounts in facct_reg and logs account changes to
 * facct_chg_rec. Updates and inserts throw MBException 5000 when executeSql reports failure. After
 * a successful write they call Global.updateDac with the user id, so the central copy is refreshed
 * only once the local row is written. The change log compares the request with the stored row, so
 * it belongs before the update it describes.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;

import java.sql.Connection;
import java.util.HashMap;
import static com.solvetec.platform.pubfunc.Tools.escapeSql;

/**
 * DAC业务功能相关
 */
public class ywqt993500db extends BaseDatabase
{
    public ywqt993500db(Connection iConnection)
    {
        super(iConnection);
    }    
    /**
     * Parsed when the object is built; a non-numeric RespCode_fail would make construction throw
     * NumberFormatException.
     */
    int errNum=Integer.parseInt(ywqtCommand.RespCode_fail) ;
    /**
     * Created after super(iConnection) has run, so Global uses the same connection as this
     * object's SQL.
     */
    Global g=new Global(getConnection());    

    /**
	 * 签约账户
	 */
	public void updateFAcct_Reg(HashMap hm) throws Exception{
		// The row is identified by user_id, acct_type and acct_idx. The institution, account,
		// name, alias and status are all overwritten, and acct_type, acct_idx and status must
		// parse as integers.
		String sql="update facct_reg set acct_jgm = '"+escapeSql(hm.get("acct_jgm"))+"'" ;
		sql+=",account = '"+escapeSql(hm.get("account"))+"'";
		sql+=",acct_name = '"+escapeSql(hm.get("acct_name"))+"'";
		sql+=",alias = '"+escapeSql(hm.get("alias"))+"'";
		sql+=",status = "+Integer.parseInt(hm.get("status").toString());
		sql+=" where user_id = '"+escapeSql(hm.get("user_id"))+"' and acct_type = "+Integer.parseInt(hm.get("acct_type").toString())
			+" and acct_idx = "+Integer.parseInt(hm.get("acct_idx").toString())+"";
		boolean result=executeSql(sql,getConnection());
        if(!result)
        {
            throw new MBException(5, "5000", "",getConnection());
        }
		//调用中心刷客户账户信息表
	    g.updateDac(hm.get("user_id").toString());
	}
	
	/**
	 * 检查用户签约账户是否存在
	 * @param user_id
	 */
	public boolean checkUserAcct(String user_id,String acct_type,String acct_idx)throws Exception{
		// True if any facct_reg row exists for this user, account type and index; both type and
		// index must parse as integers.
		String strsql = "select * from facct_reg where user_id = '"+user_id+"' and acct_type = "
										+Integer.parseInt(acct_type)+" and acct_idx = "+Integer.parseInt(acct_idx);
		CustomRow cr = (CustomRow) executeQueryByPK(strsql,getConnection());
		if (cr == null) {
			return false; //用户账户未签约
		}
		return true;
	}
	
	/**
	 * 增加签约账户
	 */
	public void insertFAcct_Reg(HashMap hm)throws Exception{
		// reg_jgm is filled from the oper_jgm entry and the dac column always receives the literal
		// 'dac'.
		String sql="Insert Into facct_reg(pk1,user_id,mb_num,acct_jgm,account,acct_name,alias,acct_type,acct_idx,status,reg_jgm,dac) values('"
										+hm.get("pk1").toString()+"','"
										+hm.get("user_id").toString()+"','"
										+hm.get("mb_num").toString()+"','"
										+hm.get("acct_jgm").toString()+"','"
										+escapeSql(hm.get("account"))+"','"
										+escapeSql(hm.get("acct_name"))+"','"
										+escapeSql(hm.get("alias"))+"',"
										+Integer.parseInt(hm.get("acct_type").toString())+","
										+Integer.parseInt(hm.get("acct_idx").toString())+","
										+Integer.parseInt(hm.get("status").toString())+",'"
										+ hm.get("oper_jgm").toString()+"','dac')";
		boolean result=executeSql(sql,getConnection());
        if(!result)
        {
            throw new MBException(5, "5000", "",getConnection());            
        }
        //调用中心刷客户账户信息表
        g.updateDac(hm.get("user_id").toString());
	}
	
	/**
	 * 检查客户账户变更记录表中是否有相同记录
	 */
	public void checkUserAcctChange(HashMap hm)throws Exception{
		// The values are escaped and normalised once, so the duplicate check and the log insert
		// use the same text; parsing status, acct_type and acct_idx as integers drops leading
		// zeros.
		String userId=escapeSql(hm.get("user_id"));
		String acctJgm = escapeSql(hm.get("acct_jgm"));
		String account = escapeSql(hm.get("account"));
		String acctName = escapeSql(hm.get("acct_name"));
		String status = String.valueOf(Integer.parseInt(hm.get("status").toString()));
		String acctType = String.valueOf(Integer.parseInt(hm.get("acct_type").toString()));
		String acctIdx = String.valueOf(Integer.parseInt(hm.get("acct_idx").toString()));
		String sOperJgm = escapeSql(hm.get("oper_jgm"));
		String alias=escapeSql(hm.get("alias"));
		String oper_gy1=escapeSql(hm.get("oper_gy1"));
		String oper_gy2=escapeSql(hm.get("oper_gy2"));
		
		//判断记录是否重复
		String sql="select * from facct_reg where user_id = '"+userId+"'and acct_jgm = '"+acctJgm+"'" +
				" and account = '"+account+"' and acct_name = '"+acctName+"'"+" and" +
						" alias = '"+alias+"'  and " +
						"acct_type = "+acctType+" and acct_idx = "+acctIdx+" and status = "+status +" and reg_jgm = '"+sOperJgm+"'";
		// A match on every field, including reg_jgm against the operator institution, means
		// nothing changed and no log row is written.
		CustomRow crAcct = (CustomRow) executeQueryByPK(sql,getConnection());
		String pk1="";
	    // The UUID is generated even when the match means no log row is inserted.
	    pk1= UuidGenerator.generate();	
		if (crAcct == null) {
			sql = "insert into facct_chg_rec values ('"
	            + pk1+"','"
	            + userId+"','" 
	            + CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd")+"','"
			    + CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss")+"','"
	            + account+"','" 
	            + acctName+"','" 
	            +alias+"','"
	            +acctJgm+"'," 
	            +acctType+","
				+acctIdx+","
	            +status+",'"+sOperJgm+"','" +oper_gy1+"','"+oper_gy2+"')"; 
			if(!executeSql(sql,getConnection()))
	            throw new MBException(5, "5000", "",getConnection());	
		}
	}
}
