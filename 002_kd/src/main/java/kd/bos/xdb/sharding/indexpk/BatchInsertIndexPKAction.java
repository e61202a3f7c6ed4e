/*
 * Queues parameter rows for one index-primary-key insert statement and runs them as a single batch
 * on commit. One action lives in the current cache under a fixed key: getOrCreate fetches it or
 * makes it. Callers set the SQL once, checking hasSetSQL first, and then add rows.
 * commitActionIfPresent runs the batch and then drops the cache entry.
 */
package kd.bos.xdb.sharding.indexpk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheAction;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.BatchInsertIndexPKActionSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 收集索引主键的批量插入参数，在缓存提交时统一执行。
 */
public final class BatchInsertIndexPKAction implements CacheAction {
	private String sql;
	private List<Object[]> paramsList = new ArrayList<>();

	public boolean hasSetSQL() {
		return this.sql != null;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	public void addBatch(Object[] params) {
		paramsList.add(params);
	}

	@Override
	public void commitAction() {
		executeBatch();
	}

	private void executeBatch() {
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new BatchInsertIndexPKActionSpan(this.sql, paramsList));
		}
		// The batch runs inside a manage context opened by try-with-resources and closed after the
		// call; any SQLException is rethrown wrapped.
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			XDB.get().executeBatch(this.sql, this.paramsList);
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		} finally {
			// Reset even when the batch fails, so a reused action never resends old rows or keeps
			// stale SQL.
			this.sql = null;
			this.paramsList.clear();
		}
	}

	public BatchInsertIndexPKAction() {
	}

	public static BatchInsertIndexPKAction getOrCreate() {
		return CacheContext.get().getCurrentCache().setIfAbsent("", "BatchInsertIndexPKAction",
				k -> new BatchInsertIndexPKAction());
	}

	public static void commitActionIfPresent() {
		Cache cc = CacheContext.get().getCurrentCache();
		BatchInsertIndexPKAction action = cc.get("", "BatchInsertIndexPKAction");
		if (action != null) {
			try {
				action.commitAction();
			} finally {
				// Removed even if the commit throws, so the next getOrCreate starts with a fresh
				// action.
				cc.remove("", "BatchInsertIndexPKAction");
			}
		}
	}
}
