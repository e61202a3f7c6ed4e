/*
 * Merge step for DISTINCT queries: it records the DistinctDataSetMergeSet path on the metrics span
 * and wraps the inherited merge set in that class, which does the deduplication.
 */
package kd.bos.xdb.merge.distinct;

import kd.bos.xdb.merge.AbstractMerger;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * distinct归并
 *
 */
public final class DistinctMerger extends AbstractMerger<MergeSet> {
	public DistinctMerger(MergeSet ms, final SelectFeature sf) {
		super(ms,sf);
	}

	@Override
	public MergeSet merge(MergeFeatureSpan mspan) {
		mspan.addMergePath(DistinctDataSetMergeSet.class.getSimpleName());
		return new DistinctDataSetMergeSet(this.ms);
	}

}
