package com.solvetec.mbank.bill;

import com.solvetec.platform.base.BaseAction;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.pubfunc.Tools;

public class qzBill extends BaseAction {
	public void execute(SocketManager socket) throws Exception 
	{
		socket.setThreadName(Tools.getOnlyPK() + "-billqz");
		socket.setUserName(socket.getSocket().getPort()+"");
		socket.StartSocket();
	}
}
