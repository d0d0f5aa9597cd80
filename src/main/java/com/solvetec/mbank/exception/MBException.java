/*
 * Exception carrying a numeric response code and a response message, which can be given directly
 * or built from an error code looked up through GlobalErr on a given connection.
 */
package com.solvetec.mbank.exception;

import com.solvetec.mbank.pubfunc.GlobalErr;

import java.sql.Connection;

public class MBException extends Exception {
	private static final long serialVersionUID = 1L;
	public MBException() {
		respCode = 0;
		respMsg = "";
	}
	public MBException(int _respCode,String _respMsg){
		super(_respMsg);
		respCode = _respCode;
		respMsg = _respMsg;
	}
	
	/**
	 * The exception message is the looked-up text plus _info with no separator, while respMsg
	 * wraps _info in brackets; for example info "x" gives text[x], and blank info such as " "
	 * leaves only the looked-up text.
	 */
	public MBException(int _respCode,String _errCode,String _info,Connection conn) {
		super(new GlobalErr(conn).getErrMsgByCode(_errCode)+_info);
		respCode = _respCode;
		// 初化化异常信息
		if ("".equals(_info.trim())) {
			respMsg = new GlobalErr(conn).getErrMsgByCode(_errCode);
		} else {
			respMsg = new GlobalErr(conn).getErrMsgByCode(_errCode) + "[" + _info
					+ "]";
		}
	}
	
	public int getRespCode() {
		return respCode;
	}
	public void setRespCode(int respCode) {
		this.respCode = respCode;
	}
	public String getRespMsg() {
		return respMsg;
	}
	public void setRespMsg(String respMsg) {
		this.respMsg = respMsg;
	}
	private int respCode;
	private String respMsg;
}
