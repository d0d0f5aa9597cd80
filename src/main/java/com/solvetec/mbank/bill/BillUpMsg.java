/*
 * Holds one message as a map from key to value plus an ordered key list, filled by typed setters
 * or by parsing wire text, and written back out in list order. Parse type 0 reads and writes one
 * "key value" pair per line. Type 1 goes through XML with ConvertXmlMap, where parsing replaces
 * both the map and the list. Scalar setters trim keys and store values as strings.
 */
package com.solvetec.mbank.bill;

import com.solvetec.mbank.pubfunc.ConvertXmlMap;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.platform.config.SystemConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class BillUpMsg
{
  HashMap msg;
  /**
   * Trimmed keys in the order they were set or parsed, one entry per call; getValues walks this
   * list, so a key set twice prints twice, both times with the map's last value.
   */
  ArrayList list = new ArrayList();

  public BillUpMsg()
  {
    msg = new HashMap();
  }
  public String getString(String key)
  {
    // Returns null when the key is absent; throws ClassCastException if the stored value is a
    // Vector or subNode.
    return (String) msg.get(key.trim());
  }
  public void setString(String key,String value)
  {
    msg.put(key.trim(),value.trim());
    list.add(key.trim());
  }

  public int getInt(String key)
  {
    // Throws NullPointerException when the key is absent and NumberFormatException for non-numeric
    // text; the long and double getters behave the same.
    return Integer.parseInt(msg.get(key.trim()).toString());
  }

  public void setInt(String key,int value)
  {
    msg.put(key.trim(),value + "");
    list.add(key.trim());
  }

  public long getLong(String key)
  {
    return Long.parseLong(msg.get(key.trim()).toString());

  }

  public void setLong(String key,long value)
  {
    msg.put(key.trim(),value + "");
    list.add(key.trim());
  }

  public double getDouble(String key)
  {
    return Double.parseDouble(msg.get(key.trim()).toString());
  }

  public void setDouble(String key,double value)
  {
    msg.put(key.trim(),value + "");
    list.add(key.trim());
  }

  public void setVector(String key, Vector value)
  {
    // The key is not trimmed and is listed once per element, so an empty Vector is stored but
    // never listed.
    msg.put(key,value);
    for (int i = 0; i < value.size(); i++)
    {
      list.add(key);
    }
  }

  public Vector getVector(String key)
  {
    return (Vector) msg.get(key);
  }

  /////////////////////////////////////////////////////////////////////////////
  //转帐子节点类型的赋值和解析
  public void setsubNode(String key, subNode value)
  {
    msg.put(key, value);
    list.add(key);
  }

  public subNode getsubNode(String key)
  {
    return (subNode) msg.get(key);
  }
  /////////////////////////////////////////////////////////////////////////////

  String getValues() throws Exception
  {
    // Reads BillparseType, while setValueByString reads parseType.
    int parseType = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.BillparseType"));
    String value = "";
    if (parseType == 0)
    {
      //解析类型[每行一个值如:jym 100106]
      for (int i = 0; i < list.size(); i++)
      {
        String key = (String) list.get(i);
        // Every listed key must be in the map or this throws NullPointerException; toString is
        // used instead of a cast, so non-String values print through their own toString.
        String keyValue = msg.get(key).toString();
        // An empty value prints the key alone, the same shape that a line without a space parses
        // back into.
        if (keyValue.equals(""))
        {
          value += key + "\n";
        }
        else
        {
          value += key + " " + keyValue + "\n";
        }
      }
      return value;
    }
    else if (parseType == 1)
    {
      //解析类型[xml结构]
      value = getValueByxml();
    }
    return value;
  }

  HashMap getValueByHashMap()
  {
    // Returns the map object itself, so changes made by the caller show up in this message.
    return msg;
  }

  void setValueByString(String StrMsg) throws Exception
  {
    int parseType = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.parseType"));
    if (parseType == 0)
    {
        //解析类型[每行一个值如:jym 100106]
        String[] values = StrMsg.split("\n");
        for (int i = 0; i < values.length; i++)
        {
            // Splits at the first space only: "jym 100106" gives jym -> "100106". The value is
            // untrimmed, so a trailing carriage return is kept, and parsed keys go into list in
            // line order.
            String[] keys = values[i].split(" ", 2);
            if (keys.length == 0)
            {
                continue;
            }
            if (keys.length >= 2)
            {
                msg.put(keys[0].trim(), keys[1]);
                list.add(keys[0].trim());
            }
            else
            {
                msg.put(keys[0].trim(), "");
                list.add(keys[0].trim());
            }
        }
    }
    else if(parseType == 1){
        //解析类型[xml结构]
        setValueByXml(StrMsg);
    }
  }

  public void setValueByXml(String xmlString) throws Exception
  {
      try
      {
		  SAXReader saxReader = new SAXReader();
		  //读取xml
		  byte[] bytes = xmlString.trim().getBytes();
		  InputStream in = new ByteArrayInputStream(bytes);
          String EnCode=SystemConfigUtil.getConfigValue("SystemConfig.project.EnCode");
		  InputStreamReader strInStream = new InputStreamReader(in, EnCode);
		  saxReader.setValidation(false);
		  //不解析外部实体
		  saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  Document srcdoc = saxReader.read(strInStream);
		  Element root = srcdoc.getRootElement();
		  subNode subnode = new subNode();
		  //解析xml
		  ConvertXmlMap.convertStringXmlToMap(root, subnode);
		  // Both map and list are replaced, dropping anything set before.
		  msg = subnode.getHashMap();
          list = subnode.getList();


    }
    catch (Exception ex)
    {
      throw ex;
    }
  }
  public String getValueByxml() throws Exception
  {
     Document _document = DocumentHelper.createDocument();
     String root=SystemConfigUtil.getConfigValue("SystemConfig.project.xmlRootName");
     if (root != null && !root.equals(""))
     {
       Element _root = _document.addElement(root);
       ConvertXmlMap.convertMapToStringXml(list, msg, _root);
     }
     else
     {
       Element _root = _document.addElement("SOLVETEC");
       ConvertXmlMap.convertMapToStringXml(list, msg, _root);
     }
     // The root name comes from xmlRootName, or a fixed default when that is null or empty;
     // newlines are removed so the result is one line.
     return _document.asXML().trim().replaceAll("\\n","");
  }
}
