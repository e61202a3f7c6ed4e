/*
 * Caches parsed statements by SQL text in a synchronized LRU map. SQL known to be non-sharding is
 * recorded by storing a shared proxy marker that throws on any method call. Text longer than the
 * configured maximum is neither stored nor looked up, so get returns null for it just as for a
 * miss; callers use isNonSharding to tell the marker apart.
 */
package kd.bos.xdb.cache.global;

import com.alibaba.druid.sql.ast.SQLStatement;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import kd.bos.xdb.XDBConfig;
import kd.bos.util.LRUCacheMap;

// AST语义缓存
public final class ShardingSQLCache {
	/** 空 SQLStatement，用于标记非 Sharding SQL */
	private static final SQLStatement EMPTY_STMT = (SQLStatement) Proxy.newProxyInstance(//
			SQLStatement.class.getClassLoader(), new Class[] { SQLStatement.class },
			(proxy, method, args) -> {
				throw new UnsupportedOperationException("Can't invoke an empty SQLStatement");
			});

	private static int cache_sql_max_length = XDBConfig.get().getCacheSqlMaxLength();

	public static SQLStatement tryClone(SQLStatement stmt) {
		return null;
	}

	private Map<String, SQLStatement> cache = Collections
			.synchronizedMap(new LRUCacheMap<>(XDBConfig.get().getCacheSqlSize()));

	public void addNonSharding(String sql) {
		if (sql.length() <= cache_sql_max_length) {
			addSharding(sql, EMPTY_STMT);
		}
	}

	public void addSharding(String sql, SQLStatement stmt) {
		if (sql.length() <= cache_sql_max_length) {
			cache.put(sql, stmt);
		}
	}

	public SQLStatement get(String sql) {
		if (sql.length() <= cache_sql_max_length) {
			return cache.get(sql);
		}
		return null;
	}

	public boolean isNonSharding(SQLStatement stmt) {
		return stmt == EMPTY_STMT;
	}

	public void clear() {
		cache.clear();
	}
}
