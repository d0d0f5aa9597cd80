/*
 * Reads WORKDIR/config/SystemConfig.xml once into a shared dom4j Document, falling back to
 * user.dir when WORKDIR is unset, and resolves dotted keys against it. getElement loads the file
 * on first use and walks one child element per key segment. getConfigValue turns the element it
 * finds into text or an attribute value, and getChildElement turns it into a list of child names.
 * LoadSystemConfig can be called again to pick up a changed WORKDIR or file.
 */
package com.solvetec.platform.config;

import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 系统配置读取: WORKDIR/config/SystemConfig.xml
 * 键 SystemConfig.a.b.c 为根下 a/b/c 元素的文本, SystemConfig.a.b.c[x] 为其属性 x, 不存在时返回"".
 */
public class SystemConfigUtil {

	/**
	 * Shared parsed configuration, null until a load succeeds; a failed reload leaves the previous
	 * document in place.
	 */
	private static Document doc = null;

	/**
	 * 加载(重新加载)配置文件
	 */
	public static synchronized void LoadSystemConfig() {
		String path = System.getProperty("WORKDIR", System.getProperty("user.dir")) + File.separator + "config"
				+ File.separator + "SystemConfig.xml";
		try {
			SAXReader reader = new SAXReader();
			reader.setEncoding("UTF-8");
			doc = reader.read(new File(path));
		} catch (Exception e) {
			LogUtil.log(e, "读取配置文件[" + path + "]失败", "err");
		}
	}

	private static synchronized Element getElement(String key) {
		if (doc == null) {
			LoadSystemConfig();
			// A document that is still null means the file could not be read, and callers then get
			// "" or an empty list.
			if (doc == null) {
				return null;
			}
		}
		String[] names = key.split("\\.");
		Element e = doc.getRootElement();
		// The first segment must name the root. For "SystemConfig.project.name" the code matches
		// root SystemConfig, then its first project child, then that element's first name child;
		// any missing step yields null.
		if (!e.getName().equals(names[0])) {
			return null;
		}
		for (int i = 1; i < names.length && e != null; i++) {
			e = e.element(names[i]);
		}
		return e;
	}

	/**
	 * 取配置值
	 * @param key 如 SystemConfig.project.name 或 SystemConfig.mBank.froadqz.ywqtqz.main[port]
	 */
	public static String getConfigValue(String key) {
		String attr = null;
		int i = key.indexOf('[');
		// A trailing [x] selects attribute x, so "a.b.main[port]" becomes key "a.b.main" with
		// attribute "port". A '[' at index 0 is not treated as an attribute suffix.
		if (i > 0 && key.endsWith("]")) {
			attr = key.substring(i + 1, key.length() - 1);
			key = key.substring(0, i);
		}
		Element e = getElement(key);
		if (e == null) {
			return "";
		}
		String value = attr == null ? e.getText() : e.attributeValue(attr);
		return value == null ? "" : value.trim();
	}

	/**
	 * 取 SystemConfig.name 下所有子元素名
	 */
	public static List getChildElement(String name) {
		List list = new ArrayList();
		Element e = getElement("SystemConfig." + name);
		if (e != null) {
			// Names come back in document order, and a repeated child name appears once per
			// element.
			for (Element child : e.elements()) {
				list.add(child.getName());
			}
		}
		return list;
	}
}
