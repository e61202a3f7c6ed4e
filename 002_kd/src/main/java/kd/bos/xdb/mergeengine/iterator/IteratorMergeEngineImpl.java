/*
 * Builds a merge result that streams rows in the order the lazy result set yields them. The
 * execution context is wrapped in an ExecutionLazyResultSet, then in an IteratorMergeSet, and
 * topDecorate combines that with the select features and a metrics span. When performance metrics
 * are on, a real span recording IteratorMergeSet as the merge path is registered; otherwise a
 * no-op span is passed.
 */
package kd.bos.xdb.mergeengine.iterator;

import java.sql.SQLException;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 基于迭代器的合并引擎
 */
public class IteratorMergeEngineImpl extends AbstractMergeEngine {
    @Override
    public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
        SelectFeature sf = executionContext.getSelectFeature();
        MergeSet iteratorMergeSet = new IteratorMergeSet(new ExecutionLazyResultSet(executionContext));
        MergeFeatureSpan mspan;
        MetricsCollector mc = MetricsCollector.getCurrent();
        // Either branch leaves mspan assigned, so topDecorate always gets a span.
        if (mc.isPerformanceMetricEnabled()){
            mspan = new MergeFeatureSpan(sf);
            mspan.addMergePath(IteratorMergeSet.class.getSimpleName());
            mc.actionMetric().stat(mspan);
        }else {
            mspan = MergeFeatureSpan.blackHole();
        }
        return topDecorate(sf, iteratorMergeSet, mspan);
    }
}
