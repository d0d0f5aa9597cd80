/*
 * Serves one framed request on a socket. It drops the four-byte header, parses the body into a
 * ywqtUpMsg and reads the transaction code from key _jym. With a slot from the class-wide task
 * pool, it runs the handler class configured for that code under commit-or-rollback, then sends
 * the handler's reply with a four-character length header. When the pool gives no slot, a reply
 * with RespCode 1 and a busy message is sent instead. Errors are logged rather than thrown, and
 * the socket is freed at the end of every call. Test appends the elapsed time between two
 * timestamps to a per-name file.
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
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class tranResp extends SocketResp {

	/**任务池*/
	private static taskPool tp = new taskPool("G");

	private taskBean tc;

	public tranResp() {
		type = 2;
	}

	public void finallys() {

	}

	public void Resp(byte[] resp) {
		try {
			// A key is taken for each request before parsing and is later stored as a system
			// property under the task name.
			String pk=Global.qzOnlyKey();
			ywqtUpMsg upmsg = new ywqtUpMsg();
			byte[] bdata=new byte[resp.length-4];
			System.arraycopy(resp,4,bdata,0,resp.length-4);
			String data=new String(bdata);
			try {
				// Parse failures are rewrapped with the parser's message and caught by the outer
				// handler. In that case no reply is sent and no pool slot is taken.
				upmsg.setValueByString(data);
			} catch (Exception e) {
				throw new Exception("报文解析异常["+e.getMessage()+"]");
			}
			String jym=upmsg.getValueByKey("_jym");
			tc=tp.returnTaskClass(Global.getCurrentTime());
			if (tc!=null) {
				try {
					// The thread name and both properties use the task name, so the key and code
					// are reachable from the running thread. A null _jym makes setProperty throw,
					// which is caught below with the slot still released.
					Thread.currentThread().setName(tc.getTaskName());
					System.setProperty(tc.getTaskName(),pk);
					System.setProperty(tc.getTaskName()+"_code",jym);
					LogUtil.log("接收["+data+"]", "infos");
					if (jym != null && !jym.equals("")){
						String ywqtCls=SystemConfigUtil.getConfigValue("SystemConfig."
							+ SystemConfigUtil.getConfigValue("SystemConfig.project.name")
							+ "."+socket.getSocketName() + ".ywqt"+ jym);
						if (ywqtCls != null && !ywqtCls.equals("")) {
							try {
								ywqtDownMsg dmsg = new ywqtDownMsg();
								iywqtface function = (iywqtface) Class.forName(ywqtCls).newInstance();
								try {
									function.setAutoCommit(false);
									// execute fills dmsg, and that content is what the reply is
									// built from. Only 0 commits; close runs even if execute
									// throws.
									int res = function.execute(upmsg, dmsg);
									if(res == 0) {
										function.commit();
									}
									else {
									    function.rollback();
									}
								}
								finally {
									function.close();
									function = null;
								}
								String repmsg = dmsg.toString();
								int DataChangeType = Integer
										.parseInt(SystemConfigUtil
												.getConfigValue("SystemConfig.project.DataChangeType")
												.trim());
								//长度头为十六进制
								if (DataChangeType == 1){
									// The header counts the body's bytes in the platform charset
									// plus its own four. A 20-byte body gives 24, hex 18, filled
									// with 0 to width 4. A multibyte character counts for more
									// than one byte.
									int length = repmsg.getBytes().length;
									byte respmsgData[] = new byte[length + 4];
									String resmsgLengthStr = Integer.toHexString(length + 4).toUpperCase();
									System.arraycopy(Tools.LeftFill(resmsgLengthStr, 4, "0").getBytes(),0, respmsgData, 0, 4);
									System.arraycopy(repmsg.getBytes(), 0,respmsgData, 4, length);
									socket.send(respmsgData);
									LogUtil.log("qzYwqt["+this.socket.getUserName()+"]响应["+new String(respmsgData)+"]","infos");
								}else if (DataChangeType == 0){
									//长度头为十进制
									LogUtil.log("qzYwqt["+this.socket.getUserName()+"]响应["+new String(repmsg)+"]","infos");
									// Decimal mode sends the header and the body as two separate
									// writes. A 20-byte body gives the header 0024.
									socket.send(Tools.LeftFill((repmsg.getBytes().length + 4)+"",4, "0").getBytes());
									socket.send(repmsg.getBytes());
								} else {
									throw new Exception("请在配置文件里面定义解析的数据类型");
								}
								dmsg = null;
								upmsg = null;
							}
							catch (Exception e) {
								LogUtil.logError(e,e.getMessage(), "err");
							}
						}
						else {
							LogUtil.log(jym+ "没有配置对应的处理类", "infos");
						}
					}
					else {
						LogUtil.log("ywqt无法获取对应的交易码！", "infos");
					}
				} catch (Exception e) {
					LogUtil.logError(e,e.getMessage(), "err");
				} finally {
					tp.releaseTaskClassState(tc);
					tc = null;
				}
			}
			else {
				// On the busy path the request is still answered, using the same header rules, so
				// the caller always gets a reply.
				try {
					LogUtil.log("接收["+data+"]", "infos");
					ywqtDownMsg dmsg = new ywqtDownMsg();
					dmsg.setValue(ywqtCommand.RespCode,"1");
					dmsg.setValue(ywqtCommand.RespMsg, "系统繁忙,请稍候再试");
					String repmsg = dmsg.toString();
					int DataChangeType = Integer.parseInt(SystemConfigUtil.getConfigValue(
							"SystemConfig.project.DataChangeType").trim());
					//长度头为十六进制
					if (DataChangeType == 1){
						int length = repmsg.getBytes().length;
						byte respmsgData[] = new byte[length + 4];
						String resmsgLengthStr = Integer.toHexString(length + 4);
						System.arraycopy(Tools.LeftFill(resmsgLengthStr,4, "0").getBytes(), 0,respmsgData, 0, 4);
						System.arraycopy(repmsg.getBytes(), 0, respmsgData,4, length);
						socket.send(respmsgData);
						LogUtil.log("qzYwqt["+this.socket.getUserName()+"]响应["+new String(respmsgData)+"]","infos");
					}else if (DataChangeType == 0){
						//长度头为十进制
						LogUtil.log("qzYwqt["+this.socket.getUserName()+"]响应["+new String(repmsg)+"]","infos");
						socket.send(Tools.LeftFill((repmsg.getBytes().length + 4)+"", 4, "0").getBytes());
						socket.send(repmsg.getBytes());
					} else {
						throw new Exception("请在配置文件里面定义解析的数据类型");
					}
				}
				catch (Exception e) {
				    LogUtil.log(e,e.getMessage(), "err");
				}
			}
		} catch (Exception e) {
			LogUtil.log(e,e.getMessage(), "err");
		}
		finally {
			socket.freeSocket();
		}
	}
	
	public void Test(String T,String stime,String etime) throws IOException{
		// Characters 8 to 16 are read as hours, minutes, seconds and milliseconds and turned into
		// seconds of the day: 123045123 gives 45045.123. A span that crosses midnight gives a
		// negative total.
		double st=Double.parseDouble(stime.substring(8,10))*60*60+Double.parseDouble(stime.substring(10,12))*60+Double.parseDouble(stime.substring(12,14))+Double.parseDouble(stime.substring(14,17))/1000;
		double et=Double.parseDouble(etime.substring(8,10))*60*60+Double.parseDouble(etime.substring(10,12))*60+Double.parseDouble(etime.substring(12,14))+Double.parseDouble(etime.substring(14,17))/1000;
		String str="业务处理开始时间:"+stime+" 业务处理结束时间:"+etime+" "+"总时间："+(et-st)+"\n"; 
	    // The file lives under WORKDIR/logs/Test, one per T, and is appended to. createNewFile
	    // throws IOException if that directory does not exist.
	    File infofile=new File(System.getProperty("WORKDIR")+"/logs/Test/"+T+"_ywqt.txt");
        if(!infofile.exists()){
            infofile.createNewFile();
        }
        FileWriter infow=new FileWriter(infofile,true);
        infow.write(str.toString());
        infow.close();
	}
}
