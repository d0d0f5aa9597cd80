/*
 * Stores one result row in column order, with names mapped case-insensitively to positions.
 */
package com.solvetec.platform.database.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 查询结果的一行: 按列名(不分大小写)或列序号(从1开始)取值, 空值为null。
 */
public class CustomRow {

	private List values = new ArrayList();

	private HashMap names = new HashMap();

	public void addColValue(String colName, Object value) {
		// A repeated column name, in any case, maps to its last position, while both values stay
		// reachable by index.
		names.put(colName.toUpperCase(), new Integer(values.size()));
		values.add(value);
	}

	public Object getColValue(String colName) {
		Integer i = (Integer) names.get(colName.toUpperCase());
		return i == null ? null : values.get(i.intValue());
	}

	public Object getColValue(int index) {
		// The index is 1-based like JDBC, so 0 or a value beyond size throws
		// IndexOutOfBoundsException.
		return values.get(index - 1);
	}

	public int size() {
		return values.size();
	}
}
