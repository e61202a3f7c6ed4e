/*
 * Wires the group-by merge: an ExecutionLazyResultSet over the context is wrapped in an
 * IteratorQueryDataSet, GroupByMergeSet regroups its rows, and topDecorate receives that set
 * together with a metrics span.
 */
package kd.bos.xdb.mergeengine.groupby;

import java.sql.SQLException;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;
import kd.bos.xdb.mergeengine.resultset.IteratorQueryDataSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * group by（及无group by的聚合）的合并引擎
 */
public class GroupByMergeEngineImpl extends AbstractMergeEngine {

	@Override
	public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
		SelectFeature sf = executionContext.getSelectFeature();
		GroupByMergeSet groupByMergeSet = new GroupByMergeSet(
				new IteratorQueryDataSet(new ExecutionLazyResultSet(executionContext)), sf);
		MetricsCollector mc = MetricsCollector.getCurrent();
		final MergeFeatureSpan mspan;
		// With performance metrics on, a span naming GroupByMergeSet as the merge path is
		// recorded; otherwise the black-hole span is passed in its place.
		if (mc.isPerformanceMetricEnabled()) {
			mspan = new MergeFeatureSpan(sf);
			mspan.addMergePath(GroupByMergeSet.class.getSimpleName());
			mc.actionMetric().stat(mspan);
		} else {
			mspan = MergeFeatureSpan.blackHole();
		}
		// The limit counts merged groups, so it sits above the group-by set.
		return topDecorate(sf, groupByMergeSet, mspan);
	}
}
