/*
 * Builds the merge set for a query whose sharding result is a chain of union branches. doMerge
 * walks the chain from the root, wraps each branch in its own execution context and hands them all
 * to a lazy union result set. When the root's select feature reports every union as UNION ALL, the
 * rows are streamed as they are. Otherwise they pass through an in-memory data set that is
 * deduplicated on first read. The root's select feature is also recorded in the current metrics
 * collector.
 */
package kd.bos.xdb.mergeengine.union;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.resultset.UnionExecutionLazyResultSet;
import kd.bos.xdb.mergeengine.resultset.UnionMemoryQueryDataSet;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class UnionMergeEngineImpl extends AbstractMergeEngine {

	public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
		ShardingResult rootShardingResult = executionContext.getShardingResult();
		boolean allUnionAll = rootShardingResult.getUnionRootSelectFeature().isAllUnionAll();

		// Each branch links to the next through getUnionShardingResult and the loop stops at null,
		// so a root with no further branch gives a list of one context.
		List<ExecutionContext> unionConextList = new ArrayList<>(3);
		ShardingResult shardingResult = rootShardingResult;
		while (null != shardingResult) {
			ShardingResult curShardingResult = shardingResult;
			unionConextList.add(copyAndRestShardingResultContext(curShardingResult, executionContext));
			shardingResult = shardingResult.getUnionShardingResult();
		}

		UnionExecutionLazyResultSet unionLazyResultSet = new UnionExecutionLazyResultSet(
				unionConextList.toArray(new ExecutionContext[unionConextList.size()]));
		// Rows are gathered into the in-memory data set only when some union in the chain is not
		// UNION ALL, and UnionMergeSet deduplicates them before reading.
		MergeSet mergeSet = allUnionAll ? new UnionAllMergeSet(unionLazyResultSet) : new UnionMergeSet(new UnionMemoryQueryDataSet(unionLazyResultSet));
		MetricsCollector.getCurrent().sqlFeature().setSelectFeature(rootShardingResult.getUnionRootSelectFeature());
		return mergeSet;
	}

	/**
	 * Gives one branch a new sharding result built from its SQL infos, statement info and select
	 * feature. The original SQL, manager flag, transaction flag and query timeout are taken from
	 * the root context.
	 */
	private ExecutionContext copyAndRestShardingResultContext(ShardingResult shardingResult, ExecutionContext rootExecutionContext) throws SQLException {
		return new ExecutionContext(ShardingResult.shardingResult(shardingResult.getSQLInfos(),
				shardingResult.getStatementInfo(), shardingResult.getSelectFeature()),
				rootExecutionContext.getOriginalSQL(), rootExecutionContext.isForManager(),
				rootExecutionContext.isWrittenInTX(), rootExecutionContext.getQueryTimeoutSeconds());
	}
}
