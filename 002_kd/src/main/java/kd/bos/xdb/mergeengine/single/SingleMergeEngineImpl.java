/*
 * Reads one statement's result through an IteratorMergeSet over an ExecutionLazyResultSet and
 * passes it to topDecorate with the select feature and a black-hole span, so no merge feature span
 * is recorded.
 */
package kd.bos.xdb.mergeengine.single;

import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.iterator.IteratorMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;
import kd.bos.xdb.xpm.metrics.action.merge.MergeNoneSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 单SQL（或无查询特征）的合并引擎：结果直接逐行读出，只按limit跳过offset。
 */
public class SingleMergeEngineImpl extends AbstractMergeEngine {

	@Override
	public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
		MetricsCollector mc = MetricsCollector.getCurrent();
		// The no-merge span is recorded only for sharded statements, and only when performance
		// metrics are on.
		if (mc.isPerformanceMetricEnabled() && mc.sqlFeature().isSharding()) {
			mc.actionMetric().stat(MergeNoneSpan.INSTANCE);
		}
		// The shard SQL already returns offset + length rows from its start, as in
		// MergeManager.merge, so the limit only skips the offset.
		MergeSet ms = new IteratorMergeSet(new ExecutionLazyResultSet(executionContext));
		return topDecorate(executionContext.getSelectFeature(), ms, MergeFeatureSpan.blackHole());
	}
}
