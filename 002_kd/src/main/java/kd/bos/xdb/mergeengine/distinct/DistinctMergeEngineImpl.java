/*
 * Merges DISTINCT queries: shard results are read lazily through the execution context and fed to
 * a DistinctSegMergeSet, then topDecorate adds a limit on top when the query has one.
 */
package kd.bos.xdb.mergeengine.distinct;

import java.sql.SQLException;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class DistinctMergeEngineImpl  extends AbstractMergeEngine {

	@Override
	public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
		SelectFeature sf = executionContext.getSelectFeature();
		ExecutionLazyResultSet lazyResultSet = new ExecutionLazyResultSet(executionContext);
		DistinctSegMergeSet distinctMergeSet = new DistinctSegMergeSet(lazyResultSet, sf);
		MetricsCollector mc = MetricsCollector.getCurrent();
		final MergeFeatureSpan mspan;
		// A metrics span recording the merge path is registered only when performance metrics are
		// enabled; otherwise the blackHole span is used so topDecorate always receives a span.
		if (mc.isPerformanceMetricEnabled()) {
			mspan = new MergeFeatureSpan(sf);
			mspan.addMergePath(DistinctSegMergeSet.class.getSimpleName());
			mc.actionMetric().stat(mspan);
		} else {
			mspan = MergeFeatureSpan.blackHole();
		}
		
		return topDecorate(sf, distinctMergeSet, mspan);
	}
}
