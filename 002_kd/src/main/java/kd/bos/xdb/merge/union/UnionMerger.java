/*
 * Chooses how to combine per-shard union results. Each pair goes through the callback to get the
 * ResultSet to read. If no shard is marked unoin, the sets are simply chained in a StreamMergeSet;
 * otherwise that stream is wrapped in DistinctDataSetMergeSet. The chosen path is recorded on the
 * metrics span, and an SQLException comes out wrapped as unchecked.
 */
package kd.bos.xdb.merge.union;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.UnionType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.MergeCallback;
import kd.bos.xdb.merge.Merger;
import kd.bos.xdb.merge.distinct.DistinctDataSetMergeSet;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.StreamMergeSet;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * union合并：全部为union all时输出StreamMergeSet，
 * 否则在StreamMergeSet之上用DistinctDataSetMergeSet去重
 */
public class UnionMerger implements Merger {
	private final List<Pair<ShardingResult, ResultSet>> rss;
	private final MergeCallback<ResultSet,Pair<ShardingResult,ResultSet>> rsCallback;
	public UnionMerger(List<Pair<ShardingResult, ResultSet>> rss,
			MergeCallback<ResultSet,Pair<ShardingResult,ResultSet>> rsCallback) {
		this.rsCallback = rsCallback;
		this.rss = rss;
	}
	@Override
	public MergeSet merge(MergeFeatureSpan mspan) {
		try {
			int size = rss.size();
			ResultSet[] rsArray = new ResultSet[size];
			for(int i = 0;i < size;i++) {
				// The callback results keep the order of rss, and the stream reads them in that
				// order.
				rsArray[i] = rsCallback.callback(rss.get(i));
			}
			boolean allUnionAll = true;
			for(Pair<ShardingResult, ResultSet> p:rss) {
				UnionType type = p.getKey().getUnionType();
				// One unoin anywhere switches the whole output to deduplication.
				if(type==UnionType.unoin) {
					allUnionAll = false;
					break;
				}
			}
			if(allUnionAll) {
				mspan.addMergePath(StreamMergeSet.class.getSimpleName());
				return new StreamMergeSet(rsArray);
			}else {
				// Both class names are recorded, inner first, matching the order in which they are
				// wrapped.
				mspan.addMergePath(StreamMergeSet.class.getSimpleName());
				mspan.addMergePath(DistinctDataSetMergeSet.class.getSimpleName());
				return new DistinctDataSetMergeSet(new StreamMergeSet(rsArray));
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}


}
