/*
 * Starts a socket session for the business channel, naming its thread with a fresh UUID plus
 * "-ywqtqz" and using the socket's port as the user name.
 */
package com.solvetec.mbank.froadqz;

import com.solvetec.platform.base.BaseAction;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.mbank.util.UuidGenerator;

public class qzTran extends BaseAction {

	public void execute(SocketManager socket) throws Exception {
		socket.setThreadName(UuidGenerator.generate() + "-ywqtqz");
		
		socket.setUserName(""+socket.getSocket().getPort());

		socket.StartSocket();
	}

}
