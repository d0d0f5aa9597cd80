/*
 * Reports, cancels or changes a user's loss state by setting the second character of the status
 * string according to OperCode, then writes an operation record. After the transaction code,
 * branch rights, user access and db.doCheckStatus checks pass, codes 2 and 4 also need an existing
 * loss entry. When the LostSwitch parameter is 1, those codes must also be done at the branch
 * stored with that entry. The status is updated before the record is inserted, and codes 2 and 4
 * then update the loss status. Failures map to response codes as in the other handlers and return
 * -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt990300db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

/**
 *@ClassName:ywqt990300
 *@Description:挂失销户
 */
public class ywqt990300 extends iywqtface{
	
	/**
	 *@Title:execute
	 *@Description:交易执行主体方法
	 *@param up
	 *@param down
	 *@return int
	*/

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		String JYM = "990300";
		ywqt990300db db = new ywqt990300db(conn);
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		CustomRow userInfo = null;
		try {
			String _jym = up.getValueByKey("_jym","交易码");
			String user_id = up.getValueByKey("UserId", "用户号");
			String operCode = up.getValueByKey("OperCode", "OperCode");
			String gyh = up.getValueByKey("gyh");
			//柜员所在机构号
			String _jgm = up.getValueByKey("_jgm","机构码");
//			校验交易码
			pubfunc.checkJYM(_jym, JYM);
//			需要查询用户信息
			userInfo = pubfunc.getUserInfo(user_id);
			
			String mb_num = userInfo.getColValue("mb_num").toString();
			String status = userInfo.getColValue("status").toString();
			String mbs_num = userInfo.getColValue("mbs_num").toString();
			String reg_jgm = userInfo.getColValue("reg_jgm").toString();
			
//			 reg_jgm用户登记机构号		_jgm柜员所在机构号
			pubfunc.checkTranRights(reg_jgm,_jgm);
			pubfunc.checkUserInfoDAC(user_id);
			
			//判断状态
			db.doCheckStatus(user_id, operCode, status);
			
			// Only codes 2 and 4 act on an existing loss, so only they require one to exist.
			if(operCode.equals("2") || operCode.equals("4")){
				db.checkUserLost(user_id);
			}
			Global g = new Global(conn);
			//开关打开时，只能在挂失登记机构办理
			if( 1 == g.getSysParaByint("LostSwitch") ){
				if(operCode.equals("2")){
					// The second argument, 1 here and 4 below, matches the oper_type this method
					// writes for codes 1 and 3 respectively.
					String userLostJgm = db.getUserLostJgm(user_id,1);
					// Only the stored branch is trimmed, while the teller branch is compared as
					// received. Error 2031 reports the stored branch.
					if( !userLostJgm.trim().equals(_jgm) ){
						throw new MBException(1,"2031",userLostJgm,conn);
					}
				}
				if(operCode.equals("4")){
					String userLostJgm = db.getUserLostJgm(user_id,4);
					if( !userLostJgm.trim().equals(_jgm) ){
						throw new MBException(1,"2031",userLostJgm,conn);
					}
				}
			}
			
			//按操作码重置用户状态第2位
			if(operCode.equals("1")){
				// Index 1 is the second character. Code 1 sets '1', code 3 sets '2', and codes 2
				// and 4 set '0'; for example, "000000000000" with code 3 becomes "020000000000".
				// Any other code throws 2034 before the status update.
				status = pubfunc.setCharOfString(status, 1, '1');
			}else if(operCode.equals("3")){
				status = pubfunc.setCharOfString(status, 1, '2');
			}else if(operCode.equals("2")|| operCode.equals("4")){
				status = pubfunc.setCharOfString(status, 1, '0');
			}else{
				throw new MBException(1,"2034",operCode,conn);
			}
			//更新状态
			LogUtil.log("status:"+status);
			// The new status is written before the record insert.
			pubfunc.updateUserStatus(user_id,status);
			
			String operType ="";
			
//			再插库  frpt_lost
			if(operCode.equals("1")){
				// Mapping: 1→"1", 2→"2", 3→"4", 4→"5". Unknown codes were already rejected above,
				// so operType is never left empty.
				operType="1";
			}else if(operCode.equals("2")){
				operType="2";
			}else if(operCode.equals("3")){
				operType="4";
			}else if(operCode.equals("4")){
				operType="5";
			}
			
			// The date and the time are formatted separately, as "yyyy-MM-dd" and "HH:mm:ss".
			String oper_date = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
			String oper_time = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
			String pk1 = UuidGenerator.generate();
			
			HashMap hm_user = new HashMap();
			hm_user.put("pk1",pk1);
			hm_user.put("user_id",user_id);
			hm_user.put("mb_num",mb_num);
			hm_user.put("old_mbs_num",mbs_num);
			hm_user.put("oper_type",operType);
			hm_user.put("oper_date",oper_date);
			hm_user.put("oper_time",oper_time);
			hm_user.put("oper_jgm",_jgm);
			// The record is always written with status "0" and an empty second teller.
			hm_user.put("status","0");
			hm_user.put("oper_gy1",gyh);
			hm_user.put("oper_gy2","");
			db.insertFrptLostRec(hm_user);
			hm_user=null;
			
			if("2".equals(operCode) || "4".equals(operCode)){
				// For codes 2 and 4 the loss status update runs last, after the record is
				// inserted.
				db.updateLostStatus(user_id);
			}
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg,"交易成功");
			
		} catch (MBException e) {
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,String.valueOf(e.getRespCode()));
			down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e,e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg,ge.getErrMsgByCode("9001"));
			return -1;
		}
		return 0;
	}
	
	public static void main(String args[]) {
		// Runs execute on a hand-built request and prints only the response code and message.
		ywqt990300 test = new ywqt990300();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym","990300");
		up.setValue("gyh","0000");
		up.setValue("_jgm","32012116");
		up.setValue("UserId","2017042100000001");
		up.setValue("OperCode","2");

		test.execute(up,down);
		System.out.println(down.getValueByKey(ywqtCommand.RespCode)+"==="+down.getValueByKey(ywqtCommand.RespMsg));
	}

}
