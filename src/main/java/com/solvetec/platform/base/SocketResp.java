/*
 * Base for a listener's request handler: SocketManager sets the socket, reads one frame by
 * getType, calls Resp, then always calls finallys.
 */
package com.solvetec.platform.base;

import com.solvetec.platform.pubfunc.SocketManager;

/**
 * 监听端报文响应类: type 为请求报文长度头类型(见 SocketManager.read(int))。
 */
public abstract class SocketResp {

	protected SocketManager socket;

	protected int type;

	public void setSocket(SocketManager socket) {
		this.socket = socket;
	}

	public int getType() {
		return type;
	}

	/**
	 * 处理一帧报文(含4字节长度头)
	 */
	public abstract void Resp(byte[] resp);

	public abstract void finallys();
}
