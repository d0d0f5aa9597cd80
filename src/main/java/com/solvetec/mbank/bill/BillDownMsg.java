/*
 * Holds one message as a map from key to value plus a list of keys, read and written through typed
 * accessors, and converts it to and from wire text. Setters store values as trimmed strings, or as
 * Vector and subNode objects, and append the key to the list. The list drives XML output through
 * ConvertXmlMap, while the plain-text output walks the map itself. The configured parse type picks
 * the format: 0 means one "key value" pair per line and 1 means XML. Parsing XML replaces both the
 * map and the key list.
 */
package com.solvetec.mbank.bill;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ConvertXmlMap;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.platform.config.SystemConfigUtil;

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

public class BillDownMsg
{
  /**
   * Scalar setters store Strings here, and the structured setters store Vector or subNode; getters
   * cast, so reading a key with the wrong getter throws ClassCastException.
   */
  private HashMap msg; //最终返回到前台或报文中的HashMap

  public HashMap getMsg()
  {
    return msg;
  }

  public void setMsg(HashMap msg)
  {
    this.msg = msg;
  }

  /**
   * Key order for XML output; each set call appends once, so setting the same key twice lists it
   * twice while the map keeps only the last value.
   */
  private ArrayList list = new ArrayList();

  public ArrayList getList()
  {
    return list;
  }

  public void setList(ArrayList list)
  {
    this.list = list;
  }

  public BillDownMsg()
  {
    msg = new HashMap();
  }
  public String getString(String key)
  {
    return (String) msg.get(key.trim());
  }

  /**
   * Returns the value only when it is present and non-empty; otherwise throws MBException with
   * code 1, naming the field by cname.
   */
  public String getString(String key,String cname) throws MBException
  {
      if(getString(key)!=null && !getString(key).equals(""))
      {
          return getString(key);
      }
      else
      {
          throw new MBException(1,
                                 "[1000],读取[" + cname + "]错误，请联系银行");
      }
  }

  public void setString(String key,String value)
  {
    // The key is trimmed for the map but appended to list as given, so a key with surrounding
    // spaces differs between the two.
    msg.put(key.trim(),value.trim());
    list.add(key);
  }

  public int getInt(String key)
  {
    // Throws NullPointerException if the key is absent and NumberFormatException if the text is
    // not an integer; getLong and getDouble behave the same way.
    return Integer.parseInt(msg.get(key.trim()).toString());
  }

  public void setInt(String key,int value)
  {
    msg.put(key.trim(),value + "");
    list.add(key);
  }

  public long getLong(String key)
  {
    return Long.parseLong(msg.get(key.trim()).toString());

  }

  public void setLong(String key,long value)
  {
    msg.put(key.trim(),value + "");
    list.add(key);
  }

  public double getDouble(String key)
  {
    return Double.parseDouble(msg.get(key.trim()).toString());
  }

  public void setDouble(String key,double value)
  {
    msg.put(key.trim(),value + "");
    list.add(key);
  }

  public void setVector(String key, Vector value)
  {
    // Unlike the scalar setters the key is not trimmed, and it is appended once per element, so a
    // three-element Vector adds the key three times.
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

  void setValueByString(String StrMsg) throws Exception
  {
    // Reads the BillparseType setting; any value other than 0 or 1 leaves the map untouched.
    int parseType = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.BillparseType"));
    if (parseType == 0)
    {
        //解析类型[每行一个值如:jym 100106]
        String[] values = StrMsg.split("\n");
        for (int i = 0; i < values.length; i++)
        {
            // Splits on the first space only: "jym 100106" stores jym -> "100106" and "memo a b"
            // stores memo -> "a b". The value is not trimmed, so a trailing carriage return stays
            // in it, and keys parsed here are not added to list.
            String[] keys = values[i].split(" ", 2);
            if (keys.length == 0)
            {
                continue;
            }
            if (keys.length >= 2)
            {
                msg.put(keys[0].trim(), keys[1]);
            }
            else
            {
                // A line with no space stores the whole line as a key with an empty value.
                msg.put(keys[0].trim(), "");
            }
        }
    }
    else if(parseType == 1){
        //解析类型[xml结构]
        setValueByXml(StrMsg);
    }
  }

  ////////////////////////////////////////////////////////////////////////////

  String getValues() throws Exception
  {
    String value = "";
    // Uses the parseType setting, a different key from the one setValueByString reads; any other
    // value returns an empty string.
    int parseType = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.parseType"));
    if (parseType == 0)
    {

      //解析类型[每行一个值如:jym 100106]
      Set set = msg.keySet();
      Iterator keyit = set.iterator();
      while (keyit.hasNext())
      {
        String key = (String) keyit.next();
        // Order follows HashMap iteration, not insertion order, and every value must be a String
        // or the cast fails.
        value += key + " " + (String) msg.get(key) + "\n";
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


public void setValueByXml(String xmlString) throws Exception
{
    try
    {
        SAXReader saxReader = new SAXReader();
        //读取xml
        byte[] bytes = xmlString.trim().getBytes();
        InputStream in = new ByteArrayInputStream(bytes);
        String EnCode = SystemConfigUtil.getConfigValue("SystemConfig.project.EnCode");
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
    String root = SystemConfigUtil.getConfigValue("SystemConfig.project.xmlRootName");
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
    // A fixed default root is used when the xmlRootName setting is null or empty. Trimming and
    // removing every newline turns the serialized document into a single line.
    return _document.asXML().trim().replaceAll("\\n","");
}
}
