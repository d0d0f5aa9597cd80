/*
 * Handles one inbound request: it strips a 4-byte header, parses the rest into a ywqtUpMsg and
 * reads its "_jym" code. It takes a slot from a shared task pool, resolves a handler class from
 * configuration by that code and runs it inside a commit/rollback transaction. It sends the
 * handler's reply back framed by a configured length-prefix scheme. When no pool slot is free it
 * sends a fixed busy reply instead. Stage timestamps are then appended to a per-code timing file,
 * and the socket is freed on every path.
 */
package com.solvetec.mbank.froadqz;

import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.tasklimit.taskBean;
import com.solvetec.mbank.tasklimit.taskPool;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.iywqtface;
import com.solvetec.platform.base.SocketResp;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class tranResp_Test extends SocketResp{
	/**
	 * Static, so one pool is shared by every instance and thread of this responder; each acquired
	 * slot must be handed back through releaseTaskClassState.
	 */
	private static taskPool tp=new taskPool("G");
	private taskBean tc;
	public tranResp_Test(){
		type=2;
	}
	public void Resp(byte[] resp){
		try {
		String time1 ="";
		String time2="";
		String time3="";	
		String time4="";	
		String time5="";	
		String time6="";	
		String jym="";
		// Every timestamp uses the yyyyMMddHHmmssSSS layout because Test slices hours, minutes,
		// seconds and milliseconds out of it by fixed character positions.
		time1 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");	
		String pk=Global.qzOnlyKey();
		ywqtUpMsg upmsg=new ywqtUpMsg();
		// Drops the 4-byte length header. A resp shorter than 4 bytes gives a negative array size,
		// and that exception reaches the outermost catch, which only logs it.
		byte[] bdata=new byte[resp.length-4];
		System.arraycopy(resp,4,bdata,0,resp.length-4);
		String data=new String(bdata);
		try {
			upmsg.setValueByString(data);
		} catch (Exception ex) {
			throw new Exception("报文解析异常["+ex.getMessage()+"]");
		}

		jym=upmsg.getValueByKey("_jym");
		time2 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
		// A null result sends control to the busy-reply branch below; a non-null slot is always
		// released in the matching finally.
		tc=tp.returnTaskClass(Global.getCurrentTime());
		time3 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
		if (tc!=null){
				try {
					Thread.currentThread().setName(tc.getTaskName());
					// Publishes the request key and the code as JVM-wide system properties keyed
					// by the task name, so anything on this thread can look them up by that name.
					System.setProperty(tc.getTaskName(),pk);
					System.setProperty(tc.getTaskName()+"_code",jym);
					LogUtil.log("接收["+data+"]","infos");
					if (jym==null||jym.equals("")){
						LogUtil.log("ywqt无法获取对应的交易码！","infos");
					}else{

					// For example, project name P, socket name S and code 1001 give the config key
					// SystemConfig.P.S.ywqt1001, whose value must be a class implementing
					// iywqtface with a no-arg constructor.
					String cls=SystemConfigUtil.getConfigValue("SystemConfig."+SystemConfigUtil.getConfigValue("SystemConfig.project.name")+"."+socket.getSocketName()+".ywqt"+jym);
                    if (cls==null||cls.equals("")) {
						LogUtil.log(jym + "没有配置对应的处理类","infos");
					}else{

					try {
						ywqtDownMsg dmsg=new ywqtDownMsg();
                        time4 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
                        iywqtface face = null;
						face = (iywqtface)Class.forName(cls).newInstance();
                        time5 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
                        try {
                        // Only a return value of 0 from execute commits; any other value rolls
                        // back. close runs in the finally even if execute throws, and that
                        // exception is then logged by the catch below without sending a reply.
                        face.setAutoCommit(false);
						if(face.execute(upmsg,dmsg)==0){
							face.commit();
						}else{
							face.rollback();
						}
						} finally {
						//关闭数据库连接
						face.close();
						}
						face = null;
						String repmsg = dmsg.toString();
							// Read again on every request. A missing or non-numeric value throws,
							// so the reply is not sent and the error is only logged.
							int DataChangeType=Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.DataChangeType").trim());
							switch (DataChangeType) {
								case 1:
									//前4个字节为十六进制表示的报文总长度（含这4个字节）
									int length=repmsg.getBytes().length;
									// Scheme 1 sends a single buffer. For a 26-byte body the total
									// is 30, which becomes hex "1E" padded to "001E" and placed
									// ahead of the body.
									byte[] respmsgData=new byte[length+4];
									String resmsgLengthStr=Integer.toHexString(length+4).toUpperCase();
									
									System.arraycopy(Tools.LeftFill(resmsgLengthStr, 4, "0").getBytes(), 0, respmsgData, 0, 4);
									System.arraycopy(repmsg.getBytes(), 0, respmsgData, 4, length);
									socket.send(respmsgData);
									LogUtil.log("qzYwqt["+socket.getUserName()+"]响应["+new String(respmsgData)+"]","infos");		
									break;
								case 0:
									LogUtil.log("qzYwqt["+socket.getUserName()+"]响应["+new String(repmsg)+"]","infos");		
									// Scheme 0 sends two writes. The decimal total is padded to 4
									// characters, so a 26-byte body gives "0030", and the body
									// follows separately.
									socket.send(Tools.LeftFill(repmsg.getBytes().length+4+"", 4, "0").getBytes());
									socket.send(repmsg.getBytes());
									break;
								default:
									throw new Exception ("请在配置文件里面定义解析的数据类型");
							}
							
	                        dmsg = null;
	            			upmsg = null;
					}catch(Exception e){
						LogUtil.logError(e,e.getMessage(),"err");
					}
					}
					}
				}catch(Exception ex){
					LogUtil.logError(ex,ex.getMessage(),"err");
				}finally{
					// Returns the slot to the shared pool whatever happened above, so a failing
					// handler does not use up pool capacity.
					tp.releaseTaskClassState(tc);
					tc=null;
				}
		}else{
		// Busy path: no handler runs, and RespCode "1" with a busy message is framed with the same
		// DataChangeType schemes.
		try {
			LogUtil.log("接收["+data+"]","infos");
			ywqtDownMsg dmsg=new ywqtDownMsg();
			
			dmsg.setValue(ywqtCommand.RespCode,"1");
			dmsg.setValue(ywqtCommand.RespMsg,"系统繁忙,请稍候再试");
			String 	repmsg = dmsg.toString();
			
			int DataChangeType=Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.DataChangeType").trim());
			int length=0;
			switch (DataChangeType) {
				case 1:
					//前4个字节为十六进制表示的报文总长度（含这4个字节）
					length=repmsg.getBytes().length;
					byte[] respmsgData=new byte[length+4];
					// Unlike the handler path, this hex length is not upper-cased, so a total of
					// 30 is sent as "001e".
					String resmsgLengthStr=Integer.toHexString(length+4);
					System.arraycopy(Tools.LeftFill(resmsgLengthStr, 4, "0").getBytes(), 0, respmsgData, 0, 4);
					System.arraycopy(repmsg.getBytes(), 0, respmsgData, 4, length);
					socket.send(respmsgData);
					LogUtil.log("qzYwqt["+socket.getUserName()+"]响应["+new String(respmsgData)+"]","infos");		
					break;
				case 0:
					LogUtil.log("qzYwqt["+socket.getUserName()+"]响应["+new String(repmsg)+"]","infos");		
					socket.send(Tools.LeftFill(repmsg.getBytes().length+4+"", 4, "0").getBytes());
					socket.send(repmsg.getBytes());
					break;
				default:
					throw new Exception ("请在配置文件里面定义解析的数据类型");
			}
			
		} catch (Exception ex) {
			LogUtil.log(ex,ex.getMessage(),"err");
		}
	}
	time6 = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMddHHmmssSSS");
	Test(jym,time1,time2,time3,time4,time5,time6);
	} catch (Exception ex) {
		LogUtil.log(ex,ex.getMessage(),"err");
	}finally{
		// Frees the socket on every outcome, including header or parse failures.
		socket.freeSocket();
	}
}
	public void finallys(){

	}
	//把各处理阶段的耗时追加写入 WORKDIR/logs/Test/<交易码>_info.txt
	public void Test(String cmd,String time1,String time2,String time3,String time4,String time5,String time6) throws IOException{
		// Uses only the HHmmssSSS part. For 093015250 the result is 9*3600+30*60+15+0.25 =
		// 34215.25 seconds.
		double t1 = Double.parseDouble(time1.substring(8,10))*3600+Double.parseDouble(time1.substring(10,12))*60+Double.parseDouble(time1.substring(12,14))+Double.parseDouble(time1.substring(14,17))/1000;
		double t2 = Double.parseDouble(time2.substring(8,10))*3600+Double.parseDouble(time2.substring(10,12))*60+Double.parseDouble(time2.substring(12,14))+Double.parseDouble(time2.substring(14,17))/1000;
		double t3 = Double.parseDouble(time3.substring(8,10))*3600+Double.parseDouble(time3.substring(10,12))*60+Double.parseDouble(time3.substring(12,14))+Double.parseDouble(time3.substring(14,17))/1000;
		double t4 = Double.parseDouble(time4.substring(8,10))*3600+Double.parseDouble(time4.substring(10,12))*60+Double.parseDouble(time4.substring(12,14))+Double.parseDouble(time4.substring(14,17))/1000;
		double t5 = Double.parseDouble(time5.substring(8,10))*3600+Double.parseDouble(time5.substring(10,12))*60+Double.parseDouble(time5.substring(12,14))+Double.parseDouble(time5.substring(14,17))/1000;
		double t6 = Double.parseDouble(time6.substring(8,10))*3600+Double.parseDouble(time6.substring(10,12))*60+Double.parseDouble(time6.substring(12,14))+Double.parseDouble(time6.substring(14,17))/1000;
		String str ="交易进来时间:"+time1+" 取任务池开始时间:"+time2+" 取任务池结束时间："+time3+" 取任务池消耗时间"+(t3-t2)+" 开始进入业务时间："+time4+
		" 实例化时间："+time5+" 实例化花费时间："+(t5-t4)+" 业务处理完毕时间:"+time6+" 业务处理消耗时间："+(t6-t4)+" 总共时间差："+(t6-t1)+"\n";
		File infodir=new File(System.getProperty("WORKDIR")+"/logs/Test");
		File infofile=new File(infodir,cmd+"_info.txt");
		// The resolved file must sit directly under infodir, so a code such as "../x" that
		// resolves elsewhere is rejected before any file is created.
		if(!infofile.getCanonicalPath().startsWith(infodir.getCanonicalPath()+File.separator)){
			throw new IOException("交易码不能用作文件名["+cmd+"]");
		}
  	  	if(!infofile.exists()){
  	  		infofile.createNewFile();
  	  	}
  	  	// Opens in append mode, so each request adds one line to the code's file.
  	  	FileWriter infow=new FileWriter(infofile,true);
  	    infow.write(str.toString());
  	  	infow.close();
	}
}
