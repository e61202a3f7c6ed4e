/*
 * Builds an ordered merge result. The execution context is wrapped in a lazy result set and
 * handed, with the select features, to an OrderBySegMergeSet, and topDecorate finishes the result.
 * Metrics work as in the iterator engine: a real span is used when performance metrics are
 * enabled, and a no-op span otherwise.
 */
package kd.bos.xdb.mergeengine.orderby;

import java.sql.SQLException;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.orderby.segmerge.OrderBySegMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 支持order by的合并引擎
 */
public class OrderByMergeEngineImpl extends AbstractMergeEngine {
    @Override
    public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
        SelectFeature sf = executionContext.getSelectFeature();
        MergeFeatureSpan mspan;
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isPerformanceMetricEnabled()){
            mspan = new MergeFeatureSpan(sf);
            // The recorded merge path names OrderBySegMergeSet, the class built below.
            mspan.addMergePath(OrderBySegMergeSet.class.getSimpleName());
            mc.actionMetric().stat(mspan);
        }else {
            mspan = MergeFeatureSpan.blackHole();
        }
        return topDecorate(sf,new OrderBySegMergeSet(new ExecutionLazyResultSet(executionContext),sf),mspan);
    }
}
