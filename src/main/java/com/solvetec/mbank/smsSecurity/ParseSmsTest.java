/*
 * Converts between the plain-XML simulator messages and the upMsg and DownMsg classes.
 * setValueByXml fills an upMsg from the fixed header elements plus every tagNN child.
 * getValueByxml renders a DownMsg as one line of XML, with one LIST element per record and the
 * root name taken from SystemConfigUtil.
 */
package com.solvetec.mbank.smsSecurity;

import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.platform.config.SystemConfigUtil;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 模拟器报文(明文XML)与卡片报文类的转换, 对应 parseSms 的密文短信解析/组包:
 * 上行 <根><pk1/><mobile/><mobiletype/><trancode/><tag30>值</tag30>...</根>;
 * 下行 <根><mobile/><trancode/><RespCode/><LIST><tag30>值</tag30>...</LIST>...</根>, 每条记录一个LIST。
 */
public class ParseSmsTest {

	public void setValueByXml(String xml, upMsg up) throws Exception {
		Element root = DocumentHelper.parseText(xml.trim()).getRootElement();
		up.setPk1(root.elementTextTrim("pk1"));
		up.setMobileNumber(root.elementTextTrim("mobile"));
		// mobiletype must be present and numeric; a missing element yields null, and
		// Integer.parseInt then throws NumberFormatException.
		up.setMobileType(Integer.parseInt(root.elementTextTrim("mobiletype")));
		up.setTranCode(root.elementTextTrim("trancode"));
		for (Element e : root.elements()) {
			// Every root child whose name starts with "tag" becomes a field, in document order,
			// and the number after the prefix is the tag: <tag30>abc</tag30> gives tag 30, value
			// "abc" and length 3. The value is not trimmed, and the length counts characters, not
			// bytes.
			if (e.getName().startsWith("tag")) {
				FieldItem item = new FieldItem();
				item.setFieldTag(Integer.parseInt(e.getName().substring(3)));
				item.setFieldValue(e.getText());
				item.setFieldLen(e.getText().length());
				up.addFiledItem(item);
			}
		}
	}

	public String getValueByxml(DownMsg down) throws Exception {
		Document doc = DocumentHelper.createDocument();
		String rootName = SystemConfigUtil.getConfigValue("SystemConfig.project.xmlRootName");
		// getConfigValue returns "" for a missing key, so an unconfigured root name falls back to
		// SOLVETEC.
		Element root = doc.addElement(rootName.equals("") ? "SOLVETEC" : rootName);
		root.addElement("mobile").setText(String.valueOf(down.getMobileNumber()));
		root.addElement("trancode").setText(String.valueOf(down.getTranCode()));
		root.addElement("RespCode").setText(String.valueOf(down.getRespCode()));
		for (Iterator it = down.getRecordItems().iterator(); it.hasNext();) {
			Element list = root.addElement("LIST");
			for (Iterator fit = ((RecordItem) it.next()).getFiledItems().iterator(); fit.hasNext();) {
				FieldItem item = (FieldItem) fit.next();
				list.addElement("tag" + item.getFieldTag()).setText(String.valueOf(item.getFieldValue()));
			}
		}
		// asXML puts the XML declaration and the root on separate lines; removing the newlines
		// makes the reply a single line.
		return doc.asXML().trim().replaceAll("\\n", "");
	}
}
