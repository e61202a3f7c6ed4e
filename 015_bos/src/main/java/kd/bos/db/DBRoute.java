/*
 * Names the data source a SQL runs on by a route key, with optional per-table keys. Tables without
 * their own key fall back to the route key. Equality needs both the key and the table map to
 * match, while the hash uses only the key, which keeps hash and equals consistent.
 */
package kd.bos.db;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * 数据库路由：按路由标识(routeKey)取数据源
 */
public class DBRoute implements Serializable {

	private static final long serialVersionUID = -3318925218536591340L;

	/**
	 * 平台系统库
	 */
	public static final DBRoute base = new DBRoute("sys");

	/**
	 * 基础资料库
	 */
	public static final DBRoute basedata = new DBRoute("basedata");

	private final String routeKey;

	/**
	 * Looked up by the lowercased table name, so entries are found only under lowercase keys.
	 */
	private final Map<String, String> tableRouteKeys;

	public DBRoute(String routeKey) {
		this(routeKey, Collections.emptyMap());
	}

	DBRoute(String routeKey, Map<String, String> tableRouteKeys) {
		this.routeKey = routeKey;
		this.tableRouteKeys = tableRouteKeys;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}

	public boolean hasEmptyTableRouteKey() {
		return tableRouteKeys.isEmpty();
	}

	/**
	 * A table without its own key goes to the route's key.
	 */
	public String getTableRouteKey(String table) {
		String key = tableRouteKeys.get(table.toLowerCase());
		return key == null ? routeKey : key;
	}

	@Override
	public int hashCode() {
		return routeKey == null ? 0 : routeKey.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Goes through String.valueOf so that null route keys can be compared without a
		// NullPointerException.
		return obj instanceof DBRoute && String.valueOf(routeKey).equals(String.valueOf(((DBRoute) obj).routeKey))
				&& tableRouteKeys.equals(((DBRoute) obj).tableRouteKeys);
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
