/*
 * Holds one message as string key/value pairs, filled through setValue or parsed from
 * newline-separated "key value" lines and rendered back in the same form by toString. Lookups trim
 * both sides and ignore case, so they scan every entry instead of hashing.
 */
package com.solvetec.mbank.froadqz;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SmsDownMsg {
	HashMap map = new HashMap();
	
	
	public void setValue(String key, String value) {
		map.put(key, value);
	}
	public String getValueByKey(String key) {
		Set skey = map.keySet();    
		Iterator it = skey.iterator();
		String mapKey = "";
		while (it.hasNext()) {
			mapKey=(String)it.next();
			// Keys differing only in case or surrounding spaces match alike; if several stored
			// keys match, whichever the HashMap iterates first wins.
			if (mapKey.trim().equalsIgnoreCase(key.trim())) {
				return (String)map.get(mapKey);
			}
		}
		return null;
		
	}
	
	public String getValueByKey(String key, String cname) throws Exception {
		Set skey = map.keySet();    
		Iterator it = skey.iterator();
		String mapKey = "";
		while (it.hasNext()) {
			mapKey=(String)it.next();
			if (mapKey.trim().equalsIgnoreCase(key.trim())) {
				String temp = (String)map.get(mapKey);
				// A blank or whitespace-only value counts as missing; cname only labels the error
				// text.
				if(temp.trim().equals("")) {
					throw new Exception("["+cname+"]参数不能为空");
				}
				return (String)map.get(mapKey);
			}
		}
		throw new Exception("没有找到["+cname+"]参数");
		
	}
	
	public void setValueByString(String str) {
		String[] lines = str.split("\n");
		for(int i=0;i<lines.length;i++) {
			String[] line = lines[i].split(" ");
			if (line.length>=2) {
				// The value is everything after the first space, untrimmed, so "code 12 34" stores
				// "12 34"; "code " splits to one element and stores "".
				map.put((line[0]).trim(),lines[i].substring(lines[i].indexOf(" ")+1));
			}else {
				map.put((line[0]).trim(),"");
			}
		}
	}
	
	public String toString() {
		String value = "";
		Set skey = map.keySet();
		Iterator it = skey.iterator();
		String mapKey = "";
		while (it.hasNext()) {
			mapKey=(String)it.next();
			// Line order follows HashMap iteration, not insertion order.
			value += mapKey + " " + (String)map.get(mapKey)+"\n";
		}
		return value;
	}

	
 
}
