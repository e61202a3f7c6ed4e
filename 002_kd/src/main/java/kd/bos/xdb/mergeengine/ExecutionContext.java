/*
 * Carries what one sharded query needs while its SQL runs and its results are merged: the
 * connection holder, metrics collector, parallel execution context and DB route, plus the sharding
 * result with its SQL infos and select feature, and the caller's flags and timeout. Every field is
 * set in the constructor and this class only reads them afterwards.
 */
package kd.bos.xdb.mergeengine;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class ExecutionContext {
	private final ParallelConnectionHolder connectionHolder;
	private final MetricsCollector metrics;
	private ParallelExecuteContext parallelExecuteContext;
	private final String dbRoute;
	private ShardingResult shardingResult;

	private SQLInfo[] sqlInfos;

	private SelectFeature selectFeature;
	private String originalSQL;
	private boolean forManager;
	private boolean writtenInTX;
	private int queryTimeoutSeconds;

	public ExecutionContext(ShardingResult shardingResult, String originalSQL, boolean forManager, boolean writtenInTX,
			int queryTimeoutSeconds) {
		// The holder, metrics, parallel context and route are read from the current
		// ConnectionProvider, MetricsCollector and ExtContext at construction, so the context
		// reflects the state in force where it was created.
		this.connectionHolder = ConnectionProvider.get().getConnectionHolder();
		this.metrics = MetricsCollector.getCurrent();
		this.parallelExecuteContext = ExtContext.getParallelExecuteContext();
		this.dbRoute = ExtContext.get().getDBRoute();
		this.shardingResult = shardingResult;
		// shardingResult must not be null, since the SQL infos and select feature are read from it
		// here.
		this.sqlInfos = shardingResult.getSQLInfos();
		this.selectFeature = shardingResult.getSelectFeature();
		this.originalSQL = originalSQL;
		this.forManager = forManager;
		this.writtenInTX = writtenInTX;
		this.queryTimeoutSeconds = queryTimeoutSeconds;
	}

	public ParallelConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	public MetricsCollector getMetrics() {
		return metrics;
	}

	public ParallelExecuteContext getParallelExecuteContext() {
		return parallelExecuteContext;
	}

	public String getDbRoute() {
		return dbRoute;
	}

	public ShardingResult getShardingResult() {
		return shardingResult;
	}

	public SQLInfo[] getSqlInfos() {
		return sqlInfos;
	}

	public SelectFeature getSelectFeature() {
		return selectFeature;
	}

	public String getOriginalSQL() {
		return originalSQL;
	}

	public boolean isForManager() {
		return forManager;
	}

	public boolean isWrittenInTX() {
		return writtenInTX;
	}

	public int getQueryTimeoutSeconds() {
		return queryTimeoutSeconds;
	}

}
