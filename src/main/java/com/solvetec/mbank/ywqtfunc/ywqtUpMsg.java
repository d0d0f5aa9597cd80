/*
 * Holds one incoming message as a map from key to a String, a Vector or a subNode, plus a list of
 * keys in arrival order. Parsing and printing follow the configured parseType. With 0 the text is
 * "key value" lines, and both parsing and printing keep that list order. With 1 the text is XML
 * handled by dom4j and ConvertXmlMap. String setters and plain-text parsing trim keys and values
 * before storing them, and the one-argument lookup trims what it returns, so stray spaces from the
 * request never reach callers.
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
import java.sql.SQLException;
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
 * 业务前台上送报文类.
 */
public class ywqtUpMsg
{
  /**
   * 上送map.
   */
  private HashMap map = new HashMap();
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
    // Replaces only the map; the key list keeps its old entries, which toString then looks up in
    // the new map.
    this.map=map;
  }
  
  /**
   * 上送队列.
   */
  ArrayList list = new ArrayList();
  
  /**
   * 设置键值对.
   * @param key
   * @param value
   */
  public void setValue(String key,String value)
  {
    // Both key and value are trimmed, so a null value throws NullPointerException; each call adds
    // the key to the list again, even when the key already exists.
    this.map.put(key.trim(),value.trim());
    this.list.add(key.trim());
  }
  /**
   * 根据键得到值.
   * @param key
   * @return String
   */
  public String getValueByKey(String key)
  {
    Set skey=this.map.keySet();
    for(Iterator it=skey.iterator();it.hasNext();){
      String mapKey=(String)it.next();
      if(mapKey.trim().equalsIgnoreCase(key.trim())){
        // The match ignores case and surrounding spaces, and the returned value is trimmed as
        // well; a Vector or subNode value throws ClassCastException.
        return ((String)this.map.get(mapKey)).trim();
      }
    }
    return null;
  }
  
  /**
   * 设置键值对队列.
   * @param key
   * @param value
   */
  public void setVector(String key,Vector value){
    this.map.put(key,value);
    // One list entry per element; an empty Vector is stored in the map but leaves no list entry.
    for(int i=0;i<value.size();i++){
      this.list.add(key);
    }
  }
  /**
   * 根据键得到值队列.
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
   * 根据键得到值，并添加注释.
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
      // This match is case-sensitive after trimming, unlike the one-argument lookup, so "JYM" does
      // not find "jym" here.
      if(mapKey.trim().equals(key.trim())){
        // A blank value and an absent key raise the same code 1 and message, so callers cannot
        // tell the two apart.
        if(((String)this.map.get(mapKey)).trim().equals("")){
          throw new MBException(1,"[2000],读取上送域错误["+cname+"]");
        }
        return (String)this.map.get(mapKey);
      }
    }
    throw new MBException(1,"[2000],读取上送域错误["+cname+"]");
  }

  /**
   * 解析标准字符串到map，并存入list (parseType=1，则是xml)。
   * @param s
   * @throws Exception
   */
  public void setValueByString(String s) throws Exception
  {
   // The parse mode is read from config on every call; a non-numeric value throws
   // NumberFormatException, and modes other than 0 and 1 parse nothing.
   int idParseType =  Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.parseType"));
   if(idParseType==0){
     String[] result = s.split("\n");
     for(int i=0;i<result.length;i++){
       // Splits at the first space: "amt 10 00" stores "amt" -> "10 00"; a line with no space, or
       // a blank line, stores its trimmed text with "".
       String[] aresult = result[i].split(" ", 2);
       if(aresult.length>=2){
         this.map.put(aresult[0].trim(),aresult[1].trim());
         // Each line's key goes to the list, so a repeated key is later printed once per
         // occurrence, each time with the last value.
         this.list.add(aresult[0].trim());
       }
       else{
         this.map.put(aresult[0].trim(),"");
         this.list.add(aresult[0].trim());
       }
     }
   }else if(idParseType==1){
     setValueByXml(s);
   }
  }

  /**
   * 解析map中的键值对到列表返回 (parseType=1,则返回xml字符串)。
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    String back = "";
    int idParseType =  Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.parseType"));
    if(idParseType==0){
      // Output follows list order and calls toString on any value type. A Vector key prints the
      // whole Vector once per element. A listed key missing from the map throws
      // NullPointerException.
      for(int i = 0; i<this.list.size();i++)
      {
        String key = (String)this.list.get(i) ;
        back = back+key+" "+this.map.get(key).toString()+"\n";
      }
      return back;
    }else if(idParseType==1){
      try{
        back = getValueByxml();
      }catch(Exception e){
        // XML errors are logged, and an empty string is returned instead of being thrown.
        LogUtil.log(e,e.getMessage(),"err");
      }
      
    }
    return back;
  }
  /**
   * 解析XML字符串到Map.
   * @param xmlString
   * @throws Exception
   */
  public void setValueByXml(String xmlString) throws Exception{
    try{
      SAXReader saxReader = new SAXReader();
      // Encoding with the platform default charset and decoding with EnCode only round-trips when
      // both charsets agree.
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
      // The parsed map and list replace the current ones, discarding anything set before.
      this.map = subnode.getHashMap();
      this.list = subnode.getList();
    }catch(Exception ex){
      throw ex;
    }
  }
  
  /**
   * 将Map转换为XML字符串.
   * @return xmlString
   * @throws Exception
   */
  public String getValueByxml() throws Exception{
    Document _document = DocumentHelper.createDocument();
    String root = SystemConfigUtil.getConfigValue("SystemConfig.project.xmlRootName");
    // With no configured root name, the root element is "SOLVETEC".
    if(root!=null && !root.equals("")){
      Element _root = _document.addElement(root);
      ConvertXmlMap.convertMapToStringXml(this.list,this.map,_root);
    }else{
      Element _root = _document.addElement("SOLVETEC");
      ConvertXmlMap.convertMapToStringXml(this.list,this.map,_root);
    }
    // Newlines are removed everywhere, including inside values, giving single-line XML.
    String xmlString = _document.asXML().trim().replaceAll("\\n","");
    return xmlString;
  }
  
  /**
   * @param args
   * @throws SQLException
   */
  public static void main(String[] args) throws SQLException
  {
  }
}
