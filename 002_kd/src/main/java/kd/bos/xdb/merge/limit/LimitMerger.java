/*
 * Skipping and counting happen lazily inside next and nothing is buffered. merge records the path
 * in the span and builds the wrapper from the feature's offset and length. Getters, metadata and
 * close go straight to the inner set.
 */
package kd.bos.xdb.merge.limit;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.AbstractMerger;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * 分页归并：跳过offset行，最多返回length行
 */
public final class LimitMerger extends AbstractMerger<MergeSet> {

	public LimitMerger(MergeSet ms, SelectFeature sf) {
		super(ms, sf);
	}

	@Override
	public MergeSet merge(MergeFeatureSpan mspan) {
		mspan.addMergePath(LimitMergeSet.class.getSimpleName());
		return new LimitMergeSet(ms, sf.getOffset(), sf.getLength());
	}

	private static final class LimitMergeSet implements MergeSet {

		private final MergeSet ms;

		private int skip;

		private int left;

		LimitMergeSet(MergeSet ms, int offset, int length) {
			this.ms = ms;
			this.skip = offset;
			this.left = length;
		}

		@Override
		public boolean next() throws SQLException {
			// Offset rows are thrown away on the first call only. If the inner set runs out first,
			// both counters drop to zero, so this call and every later one return false.
			while (skip > 0) {
				skip--;
				if (!ms.next()) {
					skip = 0;
					left = 0;
				}
			}
			// With offset 2 and length 3 over 4 rows, the first call skips rows 1 and 2 and
			// returns row 3, and the second returns row 4. The third finds the inner set empty and
			// returns false.
			if (left <= 0 || !ms.next()) {
				left = 0;
				return false;
			}
			left--;
			return true;
		}

		@Override
		public <T> T get(int columnIndex, Class<T> type) throws SQLException {
			return ms.get(columnIndex, type);
		}

		@Override
		public <T> T get(String columnName, Class<T> type) throws SQLException {
			return ms.get(columnName, type);
		}

		@Override
		public void close() throws SQLException {
			ms.close();
		}

		@Override
		public ResultSetMetaData getMetaData() throws SQLException {
			return ms.getMetaData();
		}
	}

}
