/*
 * Sends one request to the bank over TCP and fills downmsg from the reply, returning 0 or a
 * failure code from 1 to 4. The socket path reads address, timeout and framing type from
 * configuration, sends a length-prefixed body, strips the 4-byte length field from the reply,
 * parses the remainder and treats RespCode 2 as a timeout.
 */
package com.solvetec.mbank.bankfunc;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.LogUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnectToBank{
	/**
	 * Modes 1 and 3 and any unknown mode return 0 without sending anything.
	 */
	public int SendToBank(BankUpMsg upmsg, BankDownMsg downmsg) throws Exception{
		int flag = 0;
		String mode = SystemConfigUtil.getConfigValue("SystemConfig.mBank.bankConfig.connectMode");
		if (mode.trim().equals("1")){
			flag = SendToBankByC(upmsg, downmsg);
		}else if (mode.trim().equals("2")){
			flag = SendToBankBySocket(upmsg, downmsg);
		}else if (mode.trim().equals("3")){
			flag = SendToBankByCustom(upmsg, downmsg);
		}
		return flag;
	}
	
	private int SendToBankByC(BankUpMsg upmsg, BankDownMsg downMsg){
		int flag = 0;
		return flag;
	}
	
	private int SendToBankByCustom(BankUpMsg upmsg, BankDownMsg downMsg){
		int flag = 0;
		return flag;
	}
	
	private int SendToBankBySocket(BankUpMsg upmsg, BankDownMsg downMsg)throws Exception{
		int flag = 0;
		String value = upmsg.getValues();
		String ip = SystemConfigUtil.getConfigValue("SystemConfig.mBank.bankConfig.SocketIP").trim();
		// Port parsing sits before the try, so bad port text throws NumberFormatException to the
		// caller rather than yielding flag 3.
		int port = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.mBank.bankConfig.SocketPort").trim());

		SocketManager socket = null;
		try{
			socket = new SocketManager("ConnectToBank", ip, port);
			int iTimeOut = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.ConnectToBankTimeOut").trim());
			socket.getSocket().setSoTimeout(iTimeOut);			
			int DataChangeType = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.DataChangeType").trim());
			if (DataChangeType == 1){
				byte[] data = new byte[value.getBytes().length + 4];
				/***************************将十进制的数据长度转换成十六进制***************************/
				int length = value.getBytes().length;
				// The type 1 header is the hex of the body bytes plus 4; for a 300-byte body, 304
				// is hex 130, and LeftFill's first four bytes become data[0..3].
				String lengthStr = Integer.toHexString(length + 4).toUpperCase();
				System.arraycopy(Tools.LeftFill(lengthStr, 4, "0").getBytes(), 0, data, 0, 4);
				System.arraycopy(value.getBytes(), 0, data, 4, value.getBytes().length);
				socket.send(data);
				LogUtil.log("业务前置发送给银行信息["+new String(data)+"]","infos");
			}else if (DataChangeType == 0){
				// Type 0 sends the decimal byte count of the body alone, then the body, as two
				// writes.
				socket.send(Tools.LeftFill(String.valueOf(value.getBytes().length), 4, "0").getBytes());
				socket.send(value.getBytes());
			}else{
				throw new Exception("请在配置文件里面定义解析的数据类型");
			}
			byte[] resp=socket.read(2);
			LogUtil.log("业务前置收到银行的响应信息["+new String(resp)+"]","infos");

			/* 去掉跟在银行应答报文前面的4个字节长度字符 */
			byte[] r = new byte[resp.length - 4];
			// Assumes the reply keeps its 4-byte length field in front; a shorter reply fails with
			// NegativeArraySizeException, which ends as flag 4.
			System.arraycopy(resp, 4, r, 0, resp.length - 4);
			
			// Parse errors are logged and swallowed.
			try{downMsg.setValueByString(new String(r));}catch(Exception ex){LogUtil.log(ex, "解析报文异常["+ex.getMessage()+"]", "err");}
			if (downMsg.getString("RespCode") != null && downMsg.getString("RespCode").equals("2")){
				throw new SocketTimeoutException();
			}
		}catch(SocketException se){
			LogUtil.log(se, "银行通讯连接失败["+se.getMessage()+"]", "err");
			flag = 1;
		}catch(SocketTimeoutException ste){
			LogUtil.log(ste, "银行通讯通讯超时["+ste.getMessage()+"]", "err");
			flag = 2;
		}catch(IOException ioe){
			LogUtil.log(ioe, "银行通讯通讯异常["+ioe.getMessage()+"]", "err");
			flag = 3;
		}catch(NumberFormatException nf){
			LogUtil.log(nf, "银行通讯通讯超时["+nf.getMessage()+"]", "err");
			flag = 3;
		}catch(Exception e){
			LogUtil.log(e, "银行通讯通讯异常["+e.getMessage()+"]", "err");
			flag = 4;
		}finally{
			if (socket != null && socket.getSocket() != null && !socket.getSocket().isClosed()){
				socket.getSocket().close();
			}
		}
		return flag;
	}
}
