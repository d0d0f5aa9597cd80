/*
 * Holds the reply a transaction handler builds: response code, phone number and type, transaction
 * code, a reply key, and an insertion-ordered Vector of RecordItem entries. Handlers such as
 * stk1100 fill it, and the caller reads the records back.
 */
package com.solvetec.mbank.stkfunc;

import java.util.Vector;

public class DownMsg {
	int respCode;	
	public void addRecordItem(RecordItem oneItem){
		RecordItems.add(oneItem);
	}
	public int getRecordItemsCount(){
		return RecordItems.size();
	}	
	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public int getMobileType() {
		return mobileType;
	}
	public void setMobileType(int mobileType) {
		this.mobileType = mobileType;
	}

	String mobileNumber;
	int mobileType;
	String tranCode;
	public Vector getRecordItems() {
		return RecordItems;
	}
 
	public int getRespCode() {
		return respCode;
	}
	public void setRespCode(int respCode) {
		this.respCode = respCode;
	}
	/**
	 * Returned as the live Vector by getRecordItems, so callers that change it change this reply.
	 */
	Vector RecordItems = new Vector();
	public String getTranCode() {
		return tranCode;
	}
	public void setTranCode(String tranCode) {
		this.tranCode = tranCode;
	}
	public String getRespPk() {
		return respPk;
	}
	public void setRespPk(String respPk) {
		this.respPk = respPk;
	}
	/**
	 * Starts as an empty string, while the other string fields start as null.
	 */
	String respPk="";
	
	/**
	 * Lets an error path drop records already added before writing its own message.
	 */
	public void clearAllRecordItems(){
		RecordItems.clear();
	}
}
