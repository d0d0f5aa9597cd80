/*
 * Stores a tree of named values in one HashMap: strings, numbers kept as decimal strings, child
 * subNode objects and Vectors. An ArrayList records each key as it is set, in order and with
 * repeats. Typed getters cast or parse the stored value, so a key must be read with the kind of
 * setter that wrote it.
 */
package com.solvetec.mbank.pubfunc;

import com.solvetec.mbank.exception.MBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class subNode {
	private HashMap msg = new HashMap();
	private Vector vc = new Vector();
	/**
	 * Keys are appended as passed, untrimmed, and never removed, so setting a key again adds a
	 * second entry.
	 */
	private ArrayList list = new ArrayList();
	public ArrayList getList() {
		return list;
	}
	public void setList(ArrayList list) {
		this.list = list;
	}
	public Vector getVc() {
		return vc;
	}
	public void setVc(Vector vc) {
		this.vc = vc;
	}
	public HashMap getHashMap() {
		return msg;
	}
	public void setHashMap(HashMap msg) {
		this.msg = msg;
	}
	//取得子结点
	public subNode getSubNode(String key){
		return (subNode) msg.get(key);
	}
	//设置子结点
	public void setSubNode(String key, subNode sNode){
		msg.put(key, sNode);
		list.add(key);
	}
	//设置VECTOR结点
	public void SetVector(String key, Vector vec){
		msg.put(key, vec);
		// Adds the key once per element: a three-element Vector leaves the key three times in
		// list.
		for(int i=0;i<vec.size();i++)
			list.add(key);
	}
	public Vector getVector(String key){
		return (Vector) msg.get(key);
	}

	//取得指定字符串
	public String getString(String key) {
		return (String) msg.get(key.trim());
	}

	//取得指定字符串
	public String getString(String key,String cname) throws MBException{
		// A missing string and an empty string both raise MBException code 1 naming cname.
		if(getString(key) == null || getString(key).equals(""))
			throw new MBException(1, "[1000],读取[" + cname + "]错误，请联系银行");
		return getString(key);	
	}

	//设置指定字符串
	public void setString(String key, String value) {
		msg.put(key.trim(), value.trim());
		list.add(key);
	}
	//取得指定int
	public int getInt(String key) {
		// A missing key throws NullPointerException, and non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(msg.get(key.trim()).toString());
	}

	//设置指定int
	public void setInt(String key, int value) {
		msg.put(key.trim(), ""+value);
		list.add(key);
	}

	//取得指定long
	public long getLong(String key) {
		return Long.parseLong(msg.get(key.trim()).toString());
	}

	//设置指定long
	public void setLong(String key, long value) {
		msg.put(key.trim(), ""+value);
		list.add(key);
	}

	//取得指定double
	public double getDouble(String key) {
		return Double.parseDouble(msg.get(key.trim()).toString());
	}

	//设置指定double
	public void setDouble(String key, double value) {
		msg.put(key.trim(), ""+value);
		list.add(key);
	}	
}
