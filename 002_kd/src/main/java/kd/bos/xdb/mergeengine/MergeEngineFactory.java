/*
 * Chooses the merge engine that combines a sharded query's results, checking union first, then
 * whether combining is needed, then grouping, aggregates, distinct and ordering in that order.
 */
package kd.bos.xdb.mergeengine;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.mergeengine.distinct.DistinctMergeEngineImpl;
import kd.bos.xdb.mergeengine.groupby.GroupByMergeEngineImpl;
import kd.bos.xdb.mergeengine.iterator.IteratorMergeEngineImpl;
import kd.bos.xdb.mergeengine.orderby.OrderByMergeEngineImpl;
import kd.bos.xdb.mergeengine.single.SingleMergeEngineImpl;
import kd.bos.xdb.mergeengine.union.UnionMergeEngineImpl;

public class MergeEngineFactory {
	/**
	 * One shared instance of each engine is returned to every caller.
	 */
	private static final SingleMergeEngineImpl singleMergeEngine = new SingleMergeEngineImpl();
	private static final IteratorMergeEngineImpl iteratorMergeEngine = new IteratorMergeEngineImpl();
	private static final DistinctMergeEngineImpl distinctMergeEngine = new DistinctMergeEngineImpl();
	private static final GroupByMergeEngineImpl groupByMergeEngine = new GroupByMergeEngineImpl();
	private static final OrderByMergeEngineImpl orderByMergeEngine = new OrderByMergeEngineImpl();
	private static final UnionMergeEngineImpl unionMergeEngine = new UnionMergeEngineImpl();

	public static MergeEngine get(ShardingResult shardingResult) {
		if (shardingResult.withUnion()) {
			return unionMergeEngine;
		}
		SelectFeature selectFeature = shardingResult.getSelectFeature();
		// A missing select feature, or at most one SQL info, needs no combining across shards, so
		// the single engine is used.
		if (selectFeature == null || shardingResult.getSQLInfos().length <= 1) {
			return singleMergeEngine;
		}
		if (selectFeature.hasGroupBy()) {
			return groupByMergeEngine;
		}
		// Aggregates without GROUP BY are treated as a grouping over the select items; for
		// example, a feature with an aggregate and no GROUP BY over three SQL infos gets its
		// select feature changed in place here and goes to the group-by engine.
		if (selectFeature.hasAggregate()) {
			selectFeature.setGroupByInfo(new GroupByInfo(selectFeature.getSelectItems()));
			selectFeature.setGroupbyAndOrderbySame();
			return groupByMergeEngine;
		}
		if (selectFeature.hasDistinct()) {
			return distinctMergeEngine;
		}
		if (selectFeature.hasOrderBy()) {
			return orderByMergeEngine;
		}

		return iteratorMergeEngine;
	}

}
