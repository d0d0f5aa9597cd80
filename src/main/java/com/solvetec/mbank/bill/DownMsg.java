/*
 * Holds a reply message as a map from field name to value. A parallel list records keys in the
 * order they were added, and toString and XML output follow that list. Values are filled either
 * from "key value" lines or from XML, and configuration decides which. String lookups trim both
 * keys and compare them without regard to case. Missing or blank fields become MBException codes
 * 99 and 98 in the two-argument form.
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

public class DownMsg {
	//存放value 的集合hashMap对象
	private HashMap map = new HashMap();

	public HashMap getMap() {
		return map;
	}

	public void setMap(HashMap map) {
		this.map = map;
	}

	/**
	 * Key order for output. A key appears once for each scalar or node and once for each element
	 * of a Vector.
	 */
	private ArrayList list = new ArrayList();

	public void setValue(String key, String value) {
		map.put(key, value);
		list.add(key);
	}

	/**
	 * Scans all keys and returns the first one that matches when trimmed and compared without
	 * regard to case, or null if none does. A non-String value at that key fails the cast.
	 */
	public String getValueByKey(String key) {
		Set skey = map.keySet();
		for (Iterator it = skey.iterator(); it.hasNext();) {
			String mapKey = (String) it.next();
			if (mapKey.trim().equalsIgnoreCase(key.trim())) {
				return (String) map.get(mapKey);
			}
		}
		return null;
	}

	public void setVector(String key, Vector value) {
		map.put(key, value);
		// Adds the key once per element, so an empty Vector is stored in the map but never appears
		// in the order list.
		for (int i = 0; i < value.size(); i++) {
			list.add(key);
		}
	}

	public Vector getVector(String key) {
		return (Vector) map.get(key);
	}

	public void setsubNode(String key, subNode value) {
		map.put(key, value);
		list.add(key);
	}

	public subNode getsubNode(String key) {
		return (subNode) map.get(key);
	}

	/**
	 * 
	 * @param key 业务域
	 * @param cname 易惠通业务域
	 */
	public String getValueByKey(String key, String cname) throws MBException {
		//去掉左右空格 键值对
		Set skey = map.keySet();
		for (Iterator it = skey.iterator(); it.hasNext();) {
			String mapKey = (String) it.next();
			if (mapKey.trim().equalsIgnoreCase(key.trim())) {
				// A key that is present but holds only whitespace gives code 98; a key that is
				// absent gives 99 below.
				if (((String) map.get(mapKey)).trim().equals("")) {
					throw new MBException(98, "读取[" + cname + "]错误");
				} else {
					return (String) map.get(mapKey);
				}
			}
		}
		throw new MBException(99, "读取[" + cname + "]错误");
	}

	/**
	 * @param str xml字符串或者k-v字符串
	 * @throws Exception 
	 */
	public void setValueByString(String str) throws Exception {
		//获取报文格式 k-v或者xml(通用类)
		int parseType = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.parseType"));
		// With type 0, each line splits at its first space: "memo a b" gives key "memo" and value
		// "a b". A bare "from" gives "from" with an empty value. A later duplicate key replaces
		// the earlier value.
		if (parseType == 0) {
			String[] lines = str.split("\n");
			for (int i = 0; i < lines.length; i++) {
				String[] line = lines[i].split(" ", 2);
				if (line.length >= 2) {
					this.map.put(line[0].trim(), line[1].trim());
				} else {
					this.map.put(line[0].trim(), "");
				}
			}
		} else if (parseType == 1) {
			// Any type other than 0 or 1 leaves the message unchanged.
			this.setValueByXml(str);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String key = "";
		for (int i = 0; i < list.size(); i++) {
			key = list.get(i).toString();
			String keyValue = map.get(key).toString();
			// An empty value is written as the key alone, so a bare key reads back as a bare key.
			if (keyValue.equals("")) {
				sb.append(key + "\n");
			} else {
				sb.append(key + " " + keyValue + "\n");
			}
		}
		return sb.toString();
	}

	public void setValueByXml(String xmlString) throws Exception {
		try {
			SAXReader saxReader = new SAXReader();
			// The string is encoded with the platform default charset but decoded with the
			// configured EnCode. The two must agree for non-ASCII text to survive.
			byte[] bytes = xmlString.trim().getBytes();
			InputStream in = new ByteArrayInputStream(bytes);
			String EnCode = SystemConfigUtil.getConfigValue("SystemConfig.project.EnCode");
			//按配置的字符编码读取
			InputStreamReader strInStream = new InputStreamReader(in, EnCode);
			//不校验XML
			saxReader.setValidation(false);
			//不加载外部实体和外部DTD
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			//通过XML流读xml文件,并作为Document接收
			Document srcdoc = saxReader.read(strInStream);
			Element root = srcdoc.getRootElement();
			subNode subnode = new subNode();
			//讲XML解析为map
			ConvertXmlMap.convertStringXmlToMap(root, subnode);
			// Replaces both the map and the order list, which drops any fields set before.
			this.map = subnode.getHashMap();
			this.list = subnode.getList();
		} catch (Exception ex) {
			throw ex;
		}
	}

	public String getValueByxml() throws Exception {
		Document _document = null;
		Element _root = null;
		_document = DocumentHelper.createDocument();
		String root = SystemConfigUtil.getConfigValue("SystemConfig.project.xmlRootName");
		// A missing or empty configured root name falls back to "SOLVETEC".
		if (root != null && !root.equals("")) {
			_root = _document.addElement(root);
			ConvertXmlMap.convertMapToStringXml(this.list, this.map, _root);
		} else {
			_root = _document.addElement("SOLVETEC");
			ConvertXmlMap.convertMapToStringXml(this.list, this.map, _root);
		}
		// Removes every newline from the serialized XML, so the result is a single line.
		return _document.asXML().trim().replaceAll("\\n", "");
	}

}
