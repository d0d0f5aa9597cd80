/*
 * Holds a parsed request: phone number and type, transaction code, card counter, random number,
 * MAC, version and pk1. Its fields are kept in a map keyed by "tag" plus the tag number. Handlers
 * read fields either leniently, getting an empty item, or strictly, getting an MBException.
 */
package com.solvetec.mbank.stkfunc;

import com.solvetec.mbank.exception.MBException;

import java.util.HashMap;

public class upMsg {

	String pk1;
	String mobileNumber;
	int mobileType;
	String tranCode;
	String cardCounter;
	String cardRandNubmer;
	String cardMac;
	public String getPk1() {
		return pk1;
	}
	public void setPk1(String pk1) {
		this.pk1 = pk1;
	}
	public int getCardVer() {
		return cardVer;
	}
	public void setCardVer(int cardVer) {
		this.cardVer = cardVer;
	}
	int cardVer;
 
	HashMap FiledItems = new HashMap();
	
	public void addFiledItem(FieldItem item) {
		// Tag 26 is stored under "tag26", and a later item with the same tag replaces the earlier
		// one.
		FiledItems.put("tag" + item.getFieldTag(), item);
	}
	/**
	 * A missing tag yields a new FieldItem whose value is null, so callers get null rather than an
	 * error.
	 */
	public FieldItem getFieldItem(int fieldtag) { //获取报文域值
		if(FiledItems.get("tag" + fieldtag) != null){			
			return (FieldItem) FiledItems.get("tag" + fieldtag);
		}else
			return new FieldItem();
	}
	/**
	 * A missing tag throws MBException code 1 with a message naming the field, for fields a
	 * handler cannot do without.
	 */
	public FieldItem getFieldItem(int fieldtag, String msg) throws MBException { //获取报文域值
		
		if(FiledItems.get("tag" + fieldtag) != null){			
			return (FieldItem) FiledItems.get("tag" + fieldtag);
		}else
			throw new MBException(1,"[1000]," + "读取上传域[" + msg + "]错误，请联系银行");
	}	
	public int getFiledItemsCount(){
		return FiledItems.size();
	}
	public HashMap getFiledItems() {
		return FiledItems;
	}
	/**
	 * The replacement map must use the same "tag"+number keys, or getFieldItem will not find
	 * entries.
	 */
	public void setFiledItems(HashMap filedItems) {
		FiledItems = filedItems;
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
	public String getTranCode() {
		return tranCode;
	}
	public void setTranCode(String tranCode) {
		this.tranCode = tranCode;
	}

	public String getCardCounter() {
		return cardCounter;
	}
	public void setCardCounter(String cardCounter) {
		this.cardCounter = cardCounter;
	}
	public String getCardMac() {
		return cardMac;
	}
	public void setCardMac(String cardMac) {
		this.cardMac = cardMac;
	}
	public String getCardRandNubmer() {
		return cardRandNubmer;
	}
	public void setCardRandNubmer(String cardRandNubmer) {
		this.cardRandNubmer = cardRandNubmer;
	}


	
}
