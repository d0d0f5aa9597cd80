/*
 * One tagged message field holding an integer tag, a string value and that value's length.
 */
package com.solvetec.mbank.stkfunc;

public class FieldItem {
	public int getFieldLen() {
		return FieldLen;
	}
	public void setFieldLen(int fieldLen) {
		FieldLen = fieldLen;
	}
	int FieldTag;
	int FieldLen;
	public int getFieldTag() {
		return FieldTag;
	}
	public void setFieldTag(int fieldTag) {
		FieldTag = fieldTag;
	}
	public String getFieldValue() {
		return FieldValue;
	}
	public void setFieldValue(String fieldValue) {
		// Stores the trimmed value and its length, so "  ab " gives "ab" with length 2. A null
		// value throws NullPointerException.
		FieldValue = fieldValue.trim();
		this.setFieldLen(fieldValue.trim().length());
	}
	String FieldValue;	
}
