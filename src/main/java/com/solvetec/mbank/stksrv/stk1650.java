/*
 * Rebuilds the user's function menu. execute loads the user row and rejects a '1' at status index
 * 8's neighbour, index 11. It then asks stkPubFunc for the open functions selected by one status
 * character and the branch code, and passes that list to GlobalMT, which fills the reply. It runs
 * none of the status, date or function-open checks used by the other handlers, and adds no text
 * record on success. A failure clears the reply and adds one APPENDMSG record that begins with the
 * update-failed text.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.GlobalMT;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/*************
 * 功能菜单更新交易
 * 依据用户的缴费模式,布防费用和黑(白)名单设置
 **********/
public class stk1650 extends istkface{

	public int execute(upMsg up,DownMsg down)
	{
		
		String JYM = "1650"; //业务号
		String FUNC_CODE = "1650";   //功能号
		
		stkPubFunc pubfunc = new stkPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		// GlobalMT shares the inherited connection and is the component that writes the menu
		// records into down on the success path.
		GlobalMT gm = new GlobalMT(conn);
		CustomRow userInfo = null;   //用户信息
		

		String strMobile   = up.getMobileNumber();  //sim卡上行时得到的手机号
        int intMobileType = up.getMobileType();		//手机号类型
		String strUpTranCode = up.getTranCode();  //上行交易码
		
		
		down.setTranCode(strUpTranCode);   //表示手机单位发过来这个交易码
		down.setMobileNumber(strMobile);   //表示本记录对应这个手机号
		down.setMobileType(intMobileType);
		down.setRespCode(0);
		
		try {
			pubfunc.checkJYM(strUpTranCode, JYM);
			 userInfo = pubfunc.getUserInfo(strMobile);
            userInfo.getColValue("user_id").toString();
            String status  = userInfo.getColValue("status").toString();
			String jgm = userInfo.getColValue("jgm").toString();

			// A status shorter than 12 characters makes substring throw, which ends in response
			// code 9; a '1' at index 11 is rejected with response code 1.
			String userType = status.substring(11,12);
			if("1".equals(userType)){
				throw new MBException(1,"圆鼎e盾用户无法使用此功能!");
			}
			
			// The one-character string at status index 8, together with the jgm column, selects
			// which functions come back. A status with a '0' at index 8, for example, passes "0".
			List list_allFunc = pubfunc.getAllFunc(status.substring(8,9),jgm);  //获得开放的功能

			// setFuncMTMsg writes its records straight into down, so nothing more is added here
			// before returning 0.
			gm.setFuncMTMsg(list_allFunc,down);  //设置下发消息
			
			
			return 0;
		} catch (MBException ex) {
			// Clearing matters here because an exception raised partway through setFuncMTMsg would
			// otherwise leave menu records mixed with the failure text.
			down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			
			//返回信息
			RecordItem item = new RecordItem();							
	        FieldItem fitem = new FieldItem();
	        fitem.setFieldTag(tags.TAG_APPENDMSG);   
	        fitem.setFieldValue("更新失败"+ex.getRespMsg());
	        item.addFiledItem(fitem);                              
	        down.addRecordItem(item);
    
            LogUtil.log(ex , ex.getMessage(),"err");
			
			return -1;
		}catch(Exception e){
    		// Exceptions other than MBException get response code 9 and the text stored under
    		// error code 9001, behind the same update-failed prefix.
    		down.clearAllRecordItems();
			down.setRespCode(9);
    		
    		RecordItem item = new RecordItem();							
	        FieldItem fitem = new FieldItem();
	        fitem.setFieldTag(tags.TAG_APPENDMSG);   
	        fitem.setFieldValue("更新失败"+ge.getErrMsgByCode("9001"));
	        item.addFiledItem(fitem);                              
	        down.addRecordItem(item);
            LogUtil.log(e , e.getMessage(),"err");
	        
    		return -1;
    	}		
	}
	
	
	/**
	 * Driver: it sends tran code 1714 through checkJYM against 1650, runs execute on the inherited
	 * connection, and prints every field of every reply record.
	 */
	public static void main (String args[]) throws SQLException
	{
		System.out.println("开始测试stk1713");
		DownMsg down = new DownMsg();
		upMsg up = new upMsg();
		stk1650  test;
		test = new stk1650();
		
		up.setMobileNumber("13900000001");
		up.setMobileType(1);
		up.setTranCode("1714");
		FieldItem fitem = new FieldItem();
		fitem.setFieldTag(33);
		fitem.setFieldValue("0");
		up.addFiledItem(fitem);

		// Auto-commit is off, so the work done in execute is committed only after execute returns,
		// whichever value it returned.
		test.conn.setAutoCommit(false);
		test.execute(up, down);
		test.conn.commit();
		
		//-----------------------------------------------打印结果-----------------------------------
		Vector vc = down.getRecordItems();
		for(int i = 0;i<vc.size();i++){    //遍历记录块
			RecordItem ri = (RecordItem)vc.get(i);
			Vector vcx = ri.getFiledItems();
			for(int ix = 0;ix<vcx.size();ix++){   //遍历域
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>["+fi.getFieldTag()+"]");
		        System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
		        System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");				
			}
		}
	}

	
	

}
