/*
 * Holds one outgoing message as a map from key to a String, a Vector or a subNode, plus a list of
 * keys in the order they were set; the XML converter receives both. Setters fill both structures,
 * and the lookups read the map. The text form depends on the configured parseType, read on every
 * call. With 0 the text is one "key value" line per entry, and with 1 the text is XML built or
 * parsed through dom4j and ConvertXmlMap. A message can be filled by setters or by
 * setValueByString/setValueByXml, then turned to text with toString.
 */
package com.solvetec.mbank.ywqtfunc;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ConvertXmlMap;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 业务前台下送报文类.
 */
public class ywqtDownMsg
{
	/**
	 * Key to value store; setMap and setValueByXml replace it wholesale rather than merging into
	 * it.
	 */
	private HashMap map = new HashMap();

	/**
	 * Key order passed to ConvertXmlMap; a key appears once per setValue/setsubNode call and once
	 * per element for setVector.
	 */
	private ArrayList list = new ArrayList();

	/**
	 * 返回Map.
	 * @return Map
	 */
	public HashMap getMap()
	{
		return this.map;
	}
	/**
	 * 置Map.
	 * @param map
	 */
	public void setMap(HashMap map)
	{
		this.map=map;
	}
	/**
	 * 设置键值对.
	 * @param key
   * @param value
	 */
	public void setValue(String key,String value)
	{
		this.map.put(key,value);
		// Setting the same key twice overwrites the map value but records the key twice in the
		// list.
		this.list.add(key);
	}
	/**
	 * 根据键得到值.
   * @param key
	 * @return String
	 */
	public String getValueByKey(String key)
	{
		// Linear scan matching keys after trimming and ignoring case, so "Amount " finds "amount";
		// if several keys match, HashMap order decides which one wins, and a Vector or subNode
		// value throws ClassCastException on the cast.
		Set skey=this.map.keySet();
		for(Iterator it=skey.iterator();it.hasNext();){
			String mapKey=(String)it.next();
			if(mapKey.trim().equalsIgnoreCase(key.trim())){
				return (String)this.map.get(mapKey);
			}
		}
		return null;
	}
	/**
	 * 设置list.
	 * @param key
	 * @param value
	 */
  public void setVector(String key,Vector value){
  	this.map.put(key,value);
  	// An empty Vector is stored in the map but adds no entry to the list.
  	for(int i=0;i<value.size();i++){
      this.list.add(key);
    }
  }
	/**
	 * 根据键得到列表.
   * @param key
	 * @return Vector
	 */
	public Vector getVector(String key)
	{
		return (Vector)this.map.get(key);
	}
	 /**
   * 设置子节点类.
   * @param key
   * @param value
   */
	public void setsubNode(String key,subNode value)
	{
		this.map.put(key,value);
		this.list.add(key);
	}
	/**
	 * 根据键得到子节点.
   * @param key
	 * @return subNode
	 */
	public subNode getsubNode(String key)
	{
		return (subNode)this.map.get(key);
	}
  /**
   * 根据成员得到值.
   * @param key
   * @param cname
   * @return String
   * @throws MBException
   */
	public String getValueByKey(String key,String cname) throws MBException
	{
		Set skey=this.map.keySet();
		for(Iterator it=skey.iterator();it.hasNext();){
			String mapKey=(String)it.next();
			if(mapKey.trim().equalsIgnoreCase(key.trim())){
				// A key that is present but blank gives code 98, and an absent key gives code 99;
				// both messages carry cname rather than the key.
				if(((String)this.map.get(mapKey)).trim().equals("")){
					throw new MBException(98,"读取["+cname+"]错误");
				}
				return (String)this.map.get(mapKey);
			}
		}
		throw new MBException(99,"读取["+cname+"]错误");
	}

	/**
	 * 解析标准的字符串到Map.
	 * @param s
	 */
	public void setValueByString(String s) throws Exception
	{
		// A non-numeric config value throws NumberFormatException; values other than 0 and 1 leave
		// the message unchanged.
		int idParseType =  Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.parseType"));
		if(idParseType==0){
			String[] result = s.split("\n");
			for(int i=0;i<result.length;i++){
				// Splits on the first space only, so "memo a b" stores "memo" -> "a b"; a line
				// without a space, including a blank line, maps its trimmed text to "".
				String[] aresult = result[i].split(" ", 2);
				if(aresult.length>=2){
					// Only the map is filled here; the key list is left as it was.
					this.map.put(aresult[0].trim(),aresult[1].trim());
				}
				else{
					this.map.put(aresult[0].trim(),"");
				}
			}
		}else if(idParseType==1){
			setValueByXml(s);
		}

	}

	public String toString()
	{
		String back = "";
		// Entries come out in HashMap order, not list order, and each value is cast to String, so
		// a Vector or subNode entry throws ClassCastException.
		int idParseType =  Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.parseType"));
		if(idParseType==0){
			Set skey=this.map.keySet();
			for(Iterator it=skey.iterator();it.hasNext();){
				String mapKey=(String)it.next();
				back = back+mapKey+" "+((String)this.map.get(mapKey))+"\n";
			}
			return back;
		}else if(idParseType==1){
			try{
				back = getValueByxml();
			}catch(Exception e){
				// XML build failures are only logged, and the method returns "".
				LogUtil.log(e,e.getMessage(),"err");
			}

		}
		return back;
	}
	/**
	 * 解析XML字符串到Map.
	 * @param xmlString
	 *
	 */
	public void setValueByXml(String xmlString) throws Exception{
		try{
			SAXReader saxReader = new SAXReader();
	        // The bytes use the platform default charset but are decoded with the configured
	        // EnCode, so non-ASCII text survives only when the two agree.
	        byte[] bytes = xmlString.trim().getBytes();
	        InputStream in = new ByteArrayInputStream(bytes);
	        String EnCode = SystemConfigUtil.getConfigValue("SystemConfig.project.EnCode");
	        InputStreamReader strInStream = new InputStreamReader(in,EnCode);
	        saxReader.setValidation(false);
	        // 禁止解析外部实体
	        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        Document srcdoc = saxReader.read(strInStream);
	        Element root = srcdoc.getRootElement();
	        subNode subnode = new subNode();
	        ConvertXmlMap.convertStringXmlToMap(root,subnode);
	        // The converter's map and list replace the current ones, so entries set before parsing
	        // are dropped.
	        this.map = subnode.getHashMap();
	        this.list = subnode.getList();
		}catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * 将Map转换为XML字符串.
	 * @return
	 */
	public String getValueByxml() throws Exception{
		Document _document = DocumentHelper.createDocument();
		String root = SystemConfigUtil.getConfigValue("SystemConfig.project.xmlRootName");
		// A missing or empty xmlRootName falls back to the root element "SOLVETEC".
		if(root!=null && !root.equals("")){
			Element _root = _document.addElement(root);
			ConvertXmlMap.convertMapToStringXml(this.list,this.map,_root);
		}else{
			Element _root = _document.addElement("SOLVETEC");
			ConvertXmlMap.convertMapToStringXml(this.list,this.map,_root);
		}
		// Removes every newline, including any inside element text, so the XML comes out on one
		// line.
		String xmlString = _document.asXML().trim().replaceAll("\\n","");
		return xmlString;
	}

}
