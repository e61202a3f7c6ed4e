/*
 * All rows of the inner merge set are sorted by wrapping them in a DataSetMergeSet and ordering it
 * by the feature's order-by info; the span records the DataSetMergeSet path.
 */
package kd.bos.xdb.merge.orderby;

import kd.bos.xdb.merge.AbstractMerger;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.dataset.DataSetMergeSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * order by归并：在DataSet上按order by排序
 */
public final class OrderByMerger extends AbstractMerger<MergeSet> {

	public OrderByMerger(MergeSet ms, SelectFeature sf) {
		super(ms, sf);
	}

	@Override
	public MergeSet merge(MergeFeatureSpan mspan) {
		mspan.addMergePath(DataSetMergeSet.class.getSimpleName());
		DataSetMergeSet dms = new DataSetMergeSet(ms);
		dms.orderBy(sf.getOrderByInfo());
		return dms;
	}

}
