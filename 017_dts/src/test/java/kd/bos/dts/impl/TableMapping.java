/*
 * Passes rows through unchanged: the document is the row's data map, the id is the key as a
 * string, and the index is test_ plus the table name with type _doc; setRegion ignores its
 * argument.
 */
package kd.bos.dts.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;
import kd.bos.dts.es.Mapping;

/**
 * A custom mapping rule as a customer registers one: the row's columns, one index per table.
 */
public class TableMapping implements Mapping {

	@Override
	public List<RowInfo> preHandle(List<RowInfo> rows) {
		return rows;
	}

	@Override
	public Map<?, ?> convert2Es(String table, RowInfo row) {
		return row.getData();
	}

	@Override
	public String getKeyId(RowInfo row) {
		// String.valueOf yields "null" for a null key.
		return String.valueOf(row.getKey());
	}

	@Override
	public String getIndexName(String table) {
		return "test_" + table;
	}

	@Override
	public String getESDataType() {
		return "_doc";
	}

	@Override
	public void setRegion(String region) {
	}

	@Override
	public String getFieldStoredName(String table, String field) {
		return field;
	}
}
