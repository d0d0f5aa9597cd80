/*
 * One reply record: an insertion-ordered Vector of FieldItem entries, returned live by
 * getFiledItems.
 */
package com.solvetec.mbank.stkfunc;

import java.util.Vector;

public class RecordItem {
	public void addFiledItem(FieldItem oneItem){
		FiledItems.add(oneItem);
	}
	public int getFiledItemsCount(){
		return FiledItems.size();
	}
	Vector FiledItems = new Vector();
	public Vector getFiledItems() {
		return FiledItems;
	}	
}
