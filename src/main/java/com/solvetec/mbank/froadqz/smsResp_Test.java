/*
 * Handles one framed request from a simulator: it strips the four-byte header, parses the XML body
 * into an upMsg, takes a slot from a class-wide task pool, and runs the handler class configured
 * for the transaction code inside a commit-or-rollback unit. The handler's reply goes back with a
 * four-character length header in hex or decimal. The task slot is released once one was taken,
 * and the socket is freed at the end of every call. When the pool returns no slot, the request is
 * only logged and no reply is sent.
 */
package com.solvetec.mbank.froadqz;

import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.smsSecurity.ParseSmsTest;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.istkface;
import com.solvetec.mbank.tasklimit.taskBean;
import com.solvetec.mbank.tasklimit.taskPool;
import com.solvetec.platform.base.SocketResp;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.LogUtil;

public class smsResp_Test extends SocketResp {
    
	/**任务池*/
	private static taskPool tp1 = new taskPool("T");
	
	private taskBean tc;
	
	public smsResp_Test() {
		type = 2;
	}

	public void finallys() {

	}

	public void Resp(byte[] resp) {
		try {
			upMsg upmsg = new upMsg();
			ParseSmsTest pst = new ParseSmsTest();
			String socketName = this.socket.getSocketName();
			// The first four bytes are skipped as the incoming length header. A message shorter
			// than four bytes throws here and ends in the outer catch, where the socket is still
			// freed.
			byte[] bdata=new byte[resp.length-4];
			System.arraycopy(resp,4,bdata,0,resp.length-4);
			String data=new String(bdata);
			LogUtil.log("接收模拟器的消息["+data+"]", "infos");
			pst.setValueByXml(data, upmsg);
			String pk1=upmsg.getPk1();
			String mobile=upmsg.getMobileNumber();
			String code=upmsg.getTranCode();
			//取得任务池信息
			tc = tp1.returnTaskClass(Global.getCurrentTime());
			if (tc != null) {
				try {
				Thread.currentThread().setName(tc.getTaskName());
				// The thread is renamed to the task name, and the key, mobile number and code are
				// stored as JVM-wide properties under that same name. This makes the values
				// reachable from the running thread's name. System.setProperty throws on a null
				// value, so a null field ends in the outer catch.
				System.setProperty(tc.getTaskName(),pk1);
				System.setProperty(tc.getTaskName()+"_mobile",mobile);
				System.setProperty(tc.getTaskName()+"_code",code);
				LogUtil.log("接收模拟器的消息["+data+"]", "infos");
				// Key example: project p, socket s and code 1001 give SystemConfig.p.s.stk1001.
				// The value found is the handler class name.
				String execCls = SystemConfigUtil.getConfigValue("SystemConfig."
						+ SystemConfigUtil.getConfigValue("SystemConfig.project.name")
						+ "."+socketName+".stk"+ upmsg.getTranCode().trim());
				//判断交易码配置类是否存在,存在则继续执行操作
				if (execCls != null && !execCls.equals("")){
					try {
						DownMsg dmsg = new DownMsg();
						istkface function = (istkface) Class.forName(execCls)
								.newInstance();
						try {
							function.setAutoCommit(false);
							int res = function.execute(upmsg, dmsg);
							// Only a result of 0 commits; any other value rolls back. close runs
							// either way, even if execute throws.
							if (res == 0){
								function.commit();
							}
							else{
								function.rollback();
							}
						}
						finally {
							function.close();
							function = null;
						}
						String repmsg = pst.getValueByxml(dmsg);
						int DataChangeType = Integer.parseInt(SystemConfigUtil
								.getConfigValue("SystemConfig.project.DataChangeType")
								.trim());
						if (DataChangeType == 1){
							//长度头为十六进制
							int length = repmsg.getBytes().length;
							byte respmsgData[] = new byte[length + 4];
							String resmsgLengthStr = Integer.toHexString(length + 4).toUpperCase();
							System.arraycopy(Tools.LeftFill(resmsgLengthStr, 4,"0").getBytes(), 0, respmsgData, 0, 4);
							System.arraycopy(repmsg.getBytes(), 0, respmsgData, 4,length);
							LogUtil.log("返回给模拟器的消息["+repmsg+"]", "infos");
							socket.send(respmsgData);
						}else if (DataChangeType == 0){
							//长度头为十进制
							socket.send(Tools.LeftFill((repmsg.getBytes().length + 4)+"", 4, "0").getBytes());
							socket.send(repmsg.getBytes());
						} else {
							throw new Exception("请在配置文件里面定义解析的数据类型");
						}
						dmsg = null;
						upmsg = null;
					} catch (Exception ex) {
						LogUtil.logError(ex,ex.getMessage(), "err");
						tp1.releaseTaskClassState(tc);
						tc = null;
					}
				} else {
					LogUtil.log(upmsg.getTranCode().trim()+ "没有配置对应的处理类", "infos");
				}
				} finally {
				//释放线程使用对象
				tp1.releaseTaskClassState(tc);
				tc = null;
				}
			} else {
				LogUtil.logError("系统繁忙", "infos");
			}
		} 
		catch (Exception e) {
			LogUtil.logError(e,e.getMessage(), "err");
		}
		finally {
			socket.freeSocket();
		}
	}
}
