/*
 * Accepts a row array only when, for each filtered column whose position is known, the row's value
 * at that position is in that column's allowed set. setColumns turns column names into positions
 * once, and accept reads that position map on every call.
 */
package com.pridero.filter;

import com.pridero.utils.DataStructureUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultRowFilter extends RowFilter {

	private String columns;

	private Map<String, Set<Object>> columnValueMap;

	private Map<String, Integer> columnPosMap;

	public DefaultRowFilter(String columns, Map<String, Set<Object>> columnValueMap) {
		this.setColumns(columns);
		this.setColumnValueMap(columnValueMap);
	}

	public DefaultRowFilter(Map<String, Set<Object>> columnValueMap) {
		this.setColumnValueMap(columnValueMap);
	}

	@Override
	public boolean accept(Object[] data) {
		if (data == null) {
			return false;
		}

		for (Map.Entry<String, Set<Object>> entry : columnValueMap.entrySet()) {
			String key = entry.getKey();
			Set<Object> vals = entry.getValue();

			// Filtered columns missing from the position map are skipped rather than rejected;
			// e.g. with positions {a:0,b:1} and allowed {b:{1,2}}, row [x,3] fails and [x,2]
			// passes.
			if (this.columnPosMap.containsKey(key)) {
				if (!vals.contains(data[this.columnPosMap.get(key)])) {
					return false;
				}
			}
		}

		return true;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
		List<String> cols = DataStructureUtil.asList(columns);
		this.setColumns(cols.toArray(new String[0]));
	}

	public Map<String, Set<Object>> getColumnValueMap() {
		return columnValueMap;
	}

	public void setColumnValueMap(Map<String, Set<Object>> columnValueMap) {
		this.columnValueMap = columnValueMap;
	}

	@Override
	public void setColumns(String[] cols) {
		// A null or empty array leaves any earlier position map in place.
		if (cols != null && cols.length > 0) {
			this.columnPosMap = new HashMap<>();
			for (int i = 0; i < cols.length; i++) {
				this.columnPosMap.put(cols[i], i);
			}
		}
	}
}
