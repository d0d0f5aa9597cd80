/*
 * Names the incoming connection's thread with a generated id plus "-billqz", tags the connection
 * with its remote port, and starts it.
 */
package com.solvetec.mbank.bill;

import com.solvetec.platform.base.BaseAction;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.mbank.util.UuidGenerator;

public class qzBill extends BaseAction {
	public void execute(SocketManager socket) throws Exception 
	{
		socket.setThreadName(UuidGenerator.generate() + "-billqz");
		socket.setUserName(socket.getSocket().getPort()+"");
		socket.StartSocket();
	}
}
