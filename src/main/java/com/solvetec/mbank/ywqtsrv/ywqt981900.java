/*
 * Handles request 981900, which sends one text to many mobile numbers through Global.SendNote. The
 * flag field picks the recipients: 0 pages through users filtered by phone type and branch code, 1
 * uses a comma list from the request, 2 pages through the numbers the db helper returns for SMS,
 * and 3 sends to a range of sequence numbers. The batch flag from ywqtPubFunc must be free before
 * any sending starts, and it is updated in a finally block once the attempt ends, whatever its
 * result. Errors become the response code and message with a return of -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt981900db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description:
 * <p>批量发送短信</p>
 * 页面交易号981900
 */
public class ywqt981900 extends iywqtface{

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		ywqt981900db db = new ywqt981900db(conn);
		List userList = new ArrayList();
		try{
			String _jym = up.getValueByKey("_jym","交易码");
			if(!_jym.equals("981900"))
			    throw new MBException(errNum,"上传交易码["+_jym+"]与本交易981900不匹配!");
			ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
			// When the flag is busy this throws before the inner try, so the finally that updates
			// the flag does not run.
			if(!pubfunc.getBatchFlag())
				throw new MBException(errNum, "批量业务正在运行，请稍后重试!");
			
			String mb_num = "";
			int count = 0;
			// ListNumber is the page size for every paged branch; a value of zero makes the
			// page-count division throw, which the inner catch reports as a failure.
			int listnum = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ListNumber").trim());
			String mflag = up.getValueByKey("flag","标志位");
			String msgs = up.getValueByKey("content","发送内容");
			LogUtil.log(msgs+"<<<<<<<<<<<<==============");
			try{
				if("0".equals(mflag)){
					String mbtype = up.getValueByKey("mbType","手机类型");
					String msg = up.getValueByKey("content","发送内容");
					String jgm = up.getValueByKey("jgm","机构码");
					count = db.getUserInfoCT(mbtype,jgm);
					CustomRow cr = null;
					// The page count is count/listnum + 1, so 250 users with a page size of 100
					// give 3 queries; mb_num keeps the last number sent and is passed into the
					// next query.
					for(int j =0;j<((count/listnum) +1);j++){
						userList = db.getUserInfo(mbtype, jgm, mb_num, listnum);
						for(int i =0;i<userList.size();i++){
							cr = (CustomRow)userList.get(i);
							mb_num = cr.getColValue("mb_num").toString().trim();
							Global.SendNote(mb_num, Integer.parseInt(cr.getColValue("mb_type").toString()), msg, 9);
						}
					}
				}else if("1".equals(mflag)){
					String mbType = up.getValueByKey("mbType","手机类型");
					String mbNums = up.getValueByKey("mbNums","手机号码");
					String msg = up.getValueByKey("content","发送内容");
					String[] mbNum = null;
					if(mbNums != null){
						// Java's split drops the trailing empty field, so "a,b" becomes ["a","b"]
						// and a single number becomes a one-element array.
						mbNum = (mbNums.concat(",")).trim().split(",");
						for(int i = 0 ; i<mbNum.length;i++){
							Global.SendNote(mbNum[i], Integer.parseInt(mbType), msg, 9);
						}
					}
				}else if("2".equals(mflag)){
					String msg = up.getValueByKey("content","发送内容");
					count = db.getSmsMbNumCT();
					CustomRow cr = null;
					// Paged like flag 0: the mb_num left by the previous page is handed to the
					// next getSmsMbNum call.
					for(int j =0;j<((count/listnum) +1);j++){
						List smsNumList = db.getSmsMbNum(mb_num,listnum);
						for(int i =0;i<smsNumList.size();i++){
							cr = (CustomRow)smsNumList.get(i);
							mb_num = cr.getColValue("mb_num").toString().trim();
							Global.SendNote(mb_num, Integer.parseInt(cr.getColValue("mb_type").toString()), msg, 9);
						}
					}
				}else if("3".equals(mflag)){
					String msg = up.getValueByKey("content","发送内容");
					String mbType = up.getValueByKey("mbType","手机类型");
					String xuhao = up.getValueByKey("mbXuHao","序号");
					String mobileNumber = up.getValueByKey("mobileNumber","手机号码段");
					if(xuhao != null){
						// mbXuHao must be "begin,end"; any other field count sends nothing and
						// still reports success.
						String[] mbXuHao = (xuhao.concat(",")).trim().split(",");
						if(mbXuHao.length ==2){
							int begXuHao = Integer.parseInt(mbXuHao[0]);
							int endXuHao = Integer.parseInt(mbXuHao[1]);
							int beg = begXuHao;
							// The passes cover the inclusive range in steps of listnum: begin 1,
							// end 250 and page 100 give 3 passes starting at 1, 101 and 201.
							for(int j =0;j<(((endXuHao - begXuHao+1)/listnum) +1);j++){
								List listSendBetween = db.sendMsgByBetween(beg, endXuHao, mobileNumber,listnum);
								if(listSendBetween.size() != 0 || listSendBetween != null){
									for(int i =0;i<listSendBetween.size();i++){
										// Each returned row is turned into a string with +"" and
										// sent with the phone type from the request.
										Global.SendNote(listSendBetween.get(i)+"", Integer.parseInt(mbType), msg, 9);
									}
									beg = beg + listnum;
								}
							}
						}
					}
				}
			}catch (MBException e) {
		        LogUtil.log(e, e.getMessage(), "err");
		        down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
		        down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
		        return -1;
			} catch (Exception e) {
				LogUtil.log(e, e.getMessage(), "err");
				down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
		        down.setValue(ywqtCommand.RespMsg, e.getMessage());
		        return -1;
			} finally{
				// This runs even after the inner catches return -1; if the update fails, its
				// MBException replaces that return and is handled by the outer catch, which still
				// gives -1.
				if(!pubfunc.updBatchFlag())
					throw new MBException(errNum, "批量业务更新错误！");
			}

			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg, "交易成功");
		} catch (MBException e) {
			LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
	        down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg, e.getMessage());
			return -1;
		}
		return 0;
	}

	
	
	public static void main(String[] args) {
		 // Builds a flag 1 request and switches off auto-commit on the inherited connection. It
		 // then runs execute, calls rollback and prints the response.
		 ywqt981900 aa = new ywqt981900();
			ywqtDownMsg down = new ywqtDownMsg();
			ywqtUpMsg up = new ywqtUpMsg();
			up.setValue("_jym", "981900");
			up.setValue("mbType", "1");//手机类型
			up.setValue("content", "没什么");
			up.setValue("flag", "1"); 
	        try {
	 			aa.conn.setAutoCommit(false);
	 		} catch (SQLException e) {
	 			e.printStackTrace();
	 		}			
			aa.execute(up, down);
			try {
				aa.rollback();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println(down.getValueByKey("RespCode")+"======="+down.getValueByKey("RespMsg"));
	}
}
