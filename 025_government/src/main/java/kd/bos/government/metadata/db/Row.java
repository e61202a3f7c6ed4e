/*
 * Holds one result row keyed by lower-cased column labels; lookups lower-case the asked name the
 * same way, with the root locale.
 */
package kd.bos.government.metadata.db;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.government.metadata.Result;

/**
 * 数据库查询结果的一行: 列名(小写)到值
 */
public class Row implements Result {

	private final Map<String, Object> map;

	public Row(Map<String, Object> map) {
		this.map = map;
	}

	public Map<String, Object> getMap() {
		return map;
	}

	@Override
	public String getString(String name) {
		Object value = map.get(name.toLowerCase(Locale.ROOT));
		return value == null ? null : value.toString();
	}

	@Override
	public Date getDate(String name) {
		// The stored value must be a Date or null, or the cast throws ClassCastException.
		return (Date) map.get(name.toLowerCase(Locale.ROOT));
	}
}
