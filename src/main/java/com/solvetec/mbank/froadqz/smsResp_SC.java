/*
 * Handles one inbound SMS request from a socket. It drops a 4-byte prefix, reads key/value fields,
 * fails the request if any field is null or empty, takes a task slot from a shared pool, and
 * replies with a stat/errmsg acknowledgement before freeing the socket. Only a clean request with
 * msg_fmt 1 goes further: the SMS is parsed into an upMsg and a handler class is looked up in
 * configuration. The transaction is then either refused as timed out or run under commit/rollback
 * before the DownMsg reply is sent, and the task slot is returned in the last finally block.
 */
package com.solvetec.mbank.froadqz;

import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.smsSecurity.parseSms;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.istkface;
import com.solvetec.mbank.tasklimit.taskBean;
import com.solvetec.mbank.tasklimit.taskPool;
import com.solvetec.platform.base.SocketResp;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.IOException;
import java.util.Date;

public class smsResp_SC extends SocketResp{
	/**
	 * Static, so all instances draw task slots from one pool.
	 */
	private static taskPool tp = new taskPool("T");
	private taskBean tc = null;

	public void Resp(byte[] data) {
		String socketName = socket.getSocketName();
		parseSms parse = new parseSms();
		int stat = 0;
		int mobiletype = 0;
		int msg_fmt = 0;
		String errmsg = "接收成功";//投递成功
		String down = "";
		byte[] bdata = new byte[data.length - 4];
		System.arraycopy(data, 4, bdata, 0, data.length - 4);
		String str = new String(bdata);
		
		SmsDownMsg dowSms = new SmsDownMsg();
		SmsDownMsg smsDown = new SmsDownMsg();
		dowSms.setValueByString(str);
		//创建上行包
		upMsg upmsg = new upMsg();
		//上行包内容
		String mobile = dowSms.getValueByKey("mobile");
		String content = dowSms.getValueByKey("content");
		String smobiletype = dowSms.getValueByKey("mobiletype");
		String smsg_fmt = dowSms.getValueByKey("msg_fmt");
		String sendTime = dowSms.getValueByKey("sendTime");
		String pk1 = dowSms.getValueByKey("RespPk");
		
		try {
			// Stops at the first null or empty field; a non-numeric mobiletype or msg_fmt makes
			// parseInt throw, and its message becomes errmsg.
			if (mobile == null || mobile.equals("")) {
				stat = 1;
				errmsg = "获取mobile域错！！！";
				throw new Exception(errmsg);
			}
			if (content == null || content.equals("")) {
				stat = 1;
				errmsg = "获取content域错！！！";
				throw new Exception(errmsg);
			}
			if (sendTime == null || sendTime.equals("")) {
				stat = 1;
				errmsg = "获取sendTime域错！！！";
				throw new Exception(errmsg);
			}
			if (smobiletype == null || smobiletype.equals("")) {
				stat = 1;
				errmsg = "获取mobiletype域错！！！";
				throw new Exception(errmsg);
			}
			mobiletype = Integer.parseInt(smobiletype);
			if (smsg_fmt == null || smsg_fmt.equals("")) {
				stat = 1;
				errmsg = "获取msg_fmt域错！！！";
				throw new Exception(errmsg);
			}
			msg_fmt = Integer.parseInt(smsg_fmt);
			if (pk1 == null || pk1.equals("")) {
				stat = 1;
				errmsg = "获取RespPk 域错！！！";
				throw new Exception(errmsg);
			}
		} catch (Exception e) {
			stat = 1;
			errmsg = e.getMessage();
			LogUtil.log(e,e.getMessage(),"err");
		}
		try {
			try{
				// A null slot sets stat to 1 without changing errmsg. The task name becomes the
				// thread name and the key prefix for pk1, mobile and a code that starts at 9999.
				tc = tp.returnTaskClass(Global.getCurrentTime());
				if (tc == null) {
					stat = 1;
				}else{
					Thread.currentThread().setName(tc.getTaskName());
					System.setProperty(tc.getTaskName(), pk1);
					System.setProperty(tc.getTaskName()+"_mobile", mobile);
					System.setProperty(tc.getTaskName()+"_code", "9999");
				}
			}catch(Exception ee){
				stat = 1;
				errmsg = ee.getMessage();
				LogUtil.log(ee,ee.getMessage(),"err");
			}
			// The acknowledgement goes out before any business work, length first and then body,
			// and the socket is freed, so the transaction result never returns on this connection.
			LogUtil.log("qzSms[" + socket.getUserName() + "]接收[" + str + "]","infos");
			smsDown.setValue("stat", String.valueOf(stat));
			smsDown.setValue("errmsg", String.valueOf(errmsg));
			down = smsDown.toString();
			LogUtil.log("qzSms[" + socket.getUserName() + "]响应[" + down + "]","infos");
			try {
				socket.send(Tools.int2byte(down.getBytes().length + 4));
				socket.send(down.getBytes());
			} catch (IOException e) {
				LogUtil.logError(e,e.getMessage(),"err");
			}

			down = null;
			socket.freeSocket();
			// Requests from the same number are not serialized here and may run concurrently.
			if (stat == 0 && msg_fmt == 1) {
				errmsg = "";
				upmsg.setPk1(pk1);
				//调用短信解析
				boolean bRet = parse.parseUpSms( mobile, content, mobiletype, upmsg);
				if(bRet){
					String cls = "";
					// For trimmed transaction code 1001 the key is
					// SystemConfig.<project>.<socket>.stk1001; a missing entry is only logged.
					cls = SystemConfigUtil.getConfigValue("SystemConfig."+SystemConfigUtil.getConfigValue("SystemConfig.project.name")+"." + socketName + ".stk" + upmsg.getTranCode().trim());
					if(cls == null || cls.equals("")){
						//没有配置对应的 stkface 
						LogUtil.log(upmsg.getTranCode().trim()+"没有配置对应的处理类","infos");
					}else{
						try{
							DownMsg dmsg = new DownMsg();
							long lsysTime = 0;
			  				long lsendTime = 0;
			  				lsysTime = (long)CalendarUtil.getDate(CalendarUtil.formatDateByFormat(new Date(), "MMddHHmmss"), "MMddHHmmss");
			  				lsendTime = (long)CalendarUtil.getDate(sendTime, "MMddHHmmss");
							long overTime = 0;
							// Minutes from overTime1 or overTime2 for types 1 and 2, ten minutes
							// (600000 ms) otherwise; e.g. overTime2 = 3 gives 180000.
							if (mobiletype == 1) {
								overTime = 60 * 1000 * Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.System.overTime1"));
		  					} else if (mobiletype == 2) {
		  						overTime = 60 * 1000 * Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.System.overTime2"));
		  					} else {
		  						overTime = 600000;
		  					}
		  				String sCheckOverTime = SystemConfigUtil.getConfigValue("SystemConfig.System.checkOverTime");
		  				boolean isCheckOverTime = false;
		  				if(sCheckOverTime != null && !sCheckOverTime.equals("") && (sCheckOverTime.equals("yes") || sCheckOverTime.equals("YES"))){
		  					isCheckOverTime = true;
		  				}
		  				
		  				// Refused only when checkOverTime is exactly yes or YES and the MMddHHmmss
		  				// send time plus overTime is before now, e.g. sent 120000 with a 3-minute
		  				// limit and handled at 120400.
		  				if(isCheckOverTime && (lsendTime + overTime < lsysTime)){
		  					// 短信超时不给受理
		  					dmsg.setMobileNumber(upmsg.getMobileNumber());
		  					dmsg.setMobileType(upmsg.getMobileType());
		  					dmsg.setRespCode(1);
							dmsg.setTranCode(upmsg.getTranCode());
							System.setProperty(tc.getTaskName()+"_code", upmsg.getTranCode());
							RecordItem item = new RecordItem();
							FieldItem fitem = new FieldItem();
							fitem.setFieldTag(tags.TAG_APPENDMSG);
							//短信发送超时,不受理
							fitem.setFieldValue( "交易超时，为了您的资金安全，本次交易不给予受理!" );
							item.addFiledItem(fitem);
							dmsg.addRecordItem(item);
		  				}else{
		  					System.setProperty(tc.getTaskName()+"_code", upmsg.getTranCode());
							//给对应的 stkface 赋值并执行逻辑事务
							istkface face = (istkface)Class.forName( cls ).newInstance();
							try{
								face.setAutoCommit( false );
								if( face.execute( upmsg, dmsg ) == 0 )
									face.commit();
								else
									face.rollback();
							}finally{
								face.close();
								face = null;
							}
		  				}
					
							// RespPk links the reply to the request; a failed send is only logged.
							dmsg.setRespPk( pk1 );
							if( Global.SendToCard( dmsg, 0 )  == false )
								LogUtil.log(  "发送失败","infos" );
						}catch( Exception e ){
							LogUtil.logError(e,e.getMessage(),"err");
							
						}
					}
					
					
				}else{
					LogUtil.log(  "解析失败","infos" );
				}
			}
		} 
		catch (Exception ex) {

			LogUtil.logError(ex,ex.getMessage(),"err");
		}
		finally{
			// Returns the slot on every exit path, but only when one was obtained.
			if(tc != null){
				tp.releaseTaskClassState(tc);
				tc = null;
				upmsg = null;
			}
		}
	}
	
	public void finallys(){}
}
