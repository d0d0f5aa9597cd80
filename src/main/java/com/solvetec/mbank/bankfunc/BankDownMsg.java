package com.solvetec.mbank.bankfunc;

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

/**
 * A message held as a key/value map plus a key list. The list sets element order in getValueByxml.
 */
public class BankDownMsg {
	public HashMap getMsg() {
		return msg;
	}

	public void setMsg(HashMap msg) {
		this.msg = msg;
	}

	/**
	 * Values are Strings, Vectors or subNode objects, depending on which setter stored them.
	 */
	private HashMap msg;

	public ArrayList getList() {
		return list;
	}

	public void setList(ArrayList list) {
		this.list = list;
	}

	/**
	 * A key can appear here more than once. setVector adds it once per element.
	 */
	private ArrayList list = new ArrayList();

    /**
     * 初始化构造函数
     */
    public BankDownMsg(){
    	msg=new HashMap();
    }

/**------------------------------------ 
 * getString()
 * 
 * 取Hashmap中的数据赋给指定关键字的String变量
 *  
 * @param key String型,关键字
 * @return 关键字对应的值
 * -------------------------------------*/
    public  String getString(String key) {
       // The key is trimmed before lookup. Returns null when the key is absent.
       return  (String) msg.get(key.trim());
    }



/**------------------------------------ 
 * getString()
 * 
 * 取Hashmap中的数据赋给指定关键字的String变量
 * 
 * @msg  HashMap 
 * @param key   关键字 
 * @param cname 中文描述
 * @return 关键字对应的值
 * @throws MBException 
 * -------------------------------------*/
    public  String getString(String key,String cname) throws MBException {
    	
    	// A missing value and an empty value both raise the error. cname is used only in the error
    	// text.
    	if(this.getString(key)!=null && !this.getString(key).equals(""))
       return  (String) this.getString(key);
    	else
    	{
    		throw new MBException(1,"[1000],读取["+cname+"]错误，请联系银行");
    	}
    }


/**------------------------------------ 
 * setString()
 * 
 * 将指定关键字的String变量放入Hashmap中
 * 
 * @msg  HashMap 
 * @param key String型 Hashmap的关键字
 * @param value 关键字对应的值
 * -------------------------------------*/
    public  void setString(String key ,String value) {
		// The value is trimmed too, so a null value throws NullPointerException.
		msg.put(key.trim(),value.trim());
		list.add(key);
    }

/**------------------------------------ 
 * getInt()
 * 
 * 取Hashmap中的数据赋给指定关键字的Int变量
 * 
 * @msg  HashMap 
 * @param key String型,关键字
 * @return 关键字对应的值
 * -------------------------------------*/
    public  int getInt(String key) {
       // Throws NullPointerException for an absent key and NumberFormatException for a non-integer
       // value.
       return  Integer.parseInt(msg.get(key.trim()).toString());
    }



/**------------------------------------ 
 * setInt()
 * 
 * 将指定关键字的Int变量放入Hashmap中
 * 
 * @msg  HashMap 
 * @param key String型 Hashmap的关键字
 * @param value 关键字对应的值
 * -------------------------------------*/
    public  void setInt(String key ,int value) {
		// Numbers are stored as decimal strings, so getString and getValues read them like any
		// other field.
		msg.put(key.trim(),value+"");
		list.add(key);
    }

    /**------------------------------------ 
     * getLong()
     * 
     * 取Hashmap中的数据赋给指定关键字的Long变量
     * 
     * @msg  HashMap 
     * @param key String型,关键字
     * @return 关键字对应的值
     * -------------------------------------*/
        public  long getLong(String key) {
           return  Long.parseLong(msg.get(key.trim()).toString());
        }

    /**------------------------------------ 
     * setLong()
     * 
     * 将指定关键字的Long变量放入Hashmap中
     * 
     * @msg  HashMap 
     * @param key String型 Hashmap的关键字
     * @param value 关键字对应的值
     * -------------------------------------*/
        public  void setLong(String key ,long value) {
    		msg.put(key.trim(),value+"");
    		list.add(key);
        }




/**------------------------------------ 
 * getDouble()
 * 
 * 取Hashmap中的数据赋给指定关键字的Double变量
 * 
 * @msg  HashMap 
 * @param key String型,关键字
 * @return 关键字对应的值
 * -------------------------------------*/
    public  double getDouble(String key) {
       return  Double.parseDouble(msg.get(key.trim()).toString());
    }



/**------------------------------------ 
 * setDouble()
 * 
 * 将指定关键字的Double变量放入Hashmap中
 * 
 * @msg  HashMap 
 * @param key String型 Hashmap的关键字
 * @param value 关键字对应的值
 * -------------------------------------*/
    public  void setDouble(String key ,double value) {
		// Uses Java double formatting: 1.5 gives "1.5", 100 gives "100.0", and 1e7 gives "1.0E7".
		msg.put(key.trim(),value+"");
		list.add(key);
    }

    
    /**------------------------------------ 
     * setVector()
     * 
     * 将指定关键字的Vector变量放入Hashmap中
     * 
     * @msg  HashMap 
     * @param key String型 Hashmap的关键字
     * @param value 关键字对应的值
     * -------------------------------------*/
        public  void setVector(String key ,Vector value) {
    		// Unlike the scalar setters, the key is not trimmed. An empty Vector adds nothing to
    		// list.
    		msg.put(key,value);
    		for(int i=0;i<value.size();i++)
    		{
    			list.add(key);
    		}
        }

    /**------------------------------------ 
      * getVector()
      * 
      * 取Hashmap中的数据赋给指定关键字的Vector变量
      * 
      * @msg  HashMap 
      * @param key String型,关键字
      * @return 关键字对应的值
      * -------------------------------------*/
         public  Vector getVector(String key) {
            return  (Vector) msg.get(key);
         }

         
         
         
/**------------------------------------ 
* setsubNode()
* 
* 将指定关键字的subNode变量放入Hashmap中
* 
* @msg  HashMap 
* @param key String型 Hashmap的关键字
* @param value 关键字对应的值
* -------------------------------------*/
   public  void setsubNode(String key ,subNode value) {
	msg.put(key,value);
	list.add(key);
   }

/**------------------------------------ 
 * getsubNode()
 * 
 * 取Hashmap中的数据赋给指定关键字的subNode变量
 * 
 * @msg  HashMap 
 * @param key String型,关键字
 * @return 关键字对应的值
 * -------------------------------------*/
    public  subNode getsubNode(String key) {
       return  (subNode) msg.get(key);
    }
    

/**------------------------------------ 
 * setValueByString()
 * 
 * 将格式化字符串转换至Hashmap格式
 * 
 * @msg  HashMap 
 * @param StrMsg	字符串消息
 * -------------------------------------*/
	void setValueByString(String StrMsg) throws Exception {
			/**"0"-格式化报文<br>
			"1"-XML报文<br>*/
			int parseType=Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.parseType"));

			// 0 selects line text and 1 selects XML. Any other value leaves msg unchanged.
			if (parseType==0)
			{
		        
				// Each line splits at its first space: "AMT 12 50" maps "AMT" to "12 50". The
				// value is not trimmed, and nothing is added to list.
				String[] values = StrMsg.split("\n");
		
				for (int i = 0; i < values.length; i++) {
					String[] keys = values[i].split(" ", 2);
			
					if (keys.length==0)
					{
						continue;
					}
					else{
						if (keys.length>=2)
						{
							msg.put(keys[0].trim(), keys[1]);
					
						}
						else
						{
							// A line with no space maps its key to "". An empty line stores the
							// key "".
							msg.put(keys[0].trim(), "");
						}
					}
				}
			}
			else if (parseType==1)
			{
				setValueByXml(StrMsg);
			}
	}

/**------------------------------------ 
 * setValueByPlat()
 * 
 * 将格式化的字符串转换至Hashmap格式
 * 
 * @msg  HashMap 
 * @param StrMsg	格式化的字符串消息
 * -------------------------------------*/
	void setValueByPlat(String StrMsg) throws Exception {
		// Same line format as setValueByString, but used regardless of parseType.
		String[] values = StrMsg.split("\n");

		for (int i = 0; i < values.length; i++) {
			String[] keys = values[i].split(" ", 2);
	
			
			if (keys.length==0)
			{
				continue;
			}
			else{
				if (keys.length>=2)
				{
					msg.put(keys[0].trim(), keys[1]);
				
				}
				else
				{
					msg.put(keys[0].trim(), "");
				}
			}
		}
	}
	
/**------------------------------------ 
 * getValues()
 * 
 * 将Hashmap转换至格式化字符串
 * 
 * @msg  HashMap 
 * @return	字符串消息
 * -------------------------------------*/
	String getValues() throws Exception {
		String value="";
		
		/**"0"-格式化报文<br>
		"1"-XML报文<br>*/
		int parseType=Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.parseType"));
		
		if (parseType==0)
		{
	    	// Output follows HashMap iteration order, not insertion order. A Vector or subNode
	    	// value throws ClassCastException here.
	    	Set keys=msg.keySet();
	    	Iterator keyit=keys.iterator();
	    	while(keyit.hasNext())
	    	{
	    		String key=(String) keyit.next();
	    		value += key+" "+(String)msg.get(key)+"\n";
	    	}
	    	return value;
		}
		
		else if (parseType==1)
		{
			value=getValueByxml();
		}
		return value;
		
	}
	
	/**
	 * 将xml报文传输的字符串转换至Map格式
	 * 
	 * @throws Exception
	 */
	 public void setValueByXml(String xmlString) throws Exception {
	  // Replaces msg and list outright, so earlier entries are discarded.
	  try {
		SAXReader saxReader = new SAXReader();
		xmlString = xmlString.trim();
		// The text is encoded with the platform default charset and decoded with EnCode, so
		// non-ASCII content needs the two to agree.
		byte[] bytes = xmlString.getBytes();
		InputStream in = new ByteArrayInputStream(bytes);
		String EnCode=SystemConfigUtil.getConfigValue("SystemConfig.project.EnCode");
		InputStreamReader strInStream = new InputStreamReader(in, EnCode);
		saxReader.setValidation(false);
		// 禁止DOCTYPE声明，防止外部实体注入
		saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document srcdoc = saxReader.read(strInStream);
		
		 Element root = srcdoc.getRootElement();
		 
		 
		 subNode subnode = new subNode();
		 ConvertXmlMap.convertStringXmlToMap(root, subnode);
		 msg = subnode.getHashMap();
		 list=subnode.getList();
	  } catch (Exception ex) {
	   throw ex;
	  }

	 }

	 /**
	  * 将散列格式转换至xml格式
	  * 
	  * @return
	  * @throws Exception
	  */
	 public String getValueByxml() throws Exception {
	  Document _document = DocumentHelper.createDocument();
	  // An absent or empty setting falls back to the root name SOLVETEC.
	  String root=SystemConfigUtil.getConfigValue("SystemConfig.project.xmlRootName");
	  if (root!=null&&!root.equals(""))
	  {
		  Element _root = _document.addElement(root);
		  ConvertXmlMap.convertMapToStringXml(list,msg, _root);
	  }else
	  {
		  Element _root = _document.addElement("SOLVETEC");
		  ConvertXmlMap.convertMapToStringXml(list,msg, _root);
	  }
	  
	  // Newlines are removed so the XML is sent as a single line.
	  return _document.asXML().trim().replaceAll("\\n", "");

	 }
}
