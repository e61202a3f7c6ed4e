/*
 * The whole merge runs in the constructor through init(). It resolves metadata and column indexes,
 * builds and unites the segment data sets, sorts the result, and keeps it in setsOrderBy. next()
 * only asks setsOrderBy for another row. storesOrderBy gives the base class an order-by over
 * stores that uses the same order-by info.
 */
package kd.bos.xdb.mergeengine.distinct;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.orderby.ReduceOrderByColumnResultSetMetaData;
import kd.bos.xdb.mergeengine.orderby.segmerge.AbstractSegMergeSet;
import kd.bos.xdb.mergeengine.orderby.segmerge.DataSetsOrderBy;
import kd.bos.xdb.mergeengine.orderby.segmerge.ResultSetsOrderBy;
import kd.bos.xdb.mergeengine.orderby.segmerge.SegMergeDataSetBuilder;
import kd.bos.xdb.mergeengine.orderby.segmerge.SetsOrderBy;
import kd.bos.xdb.mergeengine.orderby.segmerge.StoresOrderBy;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * Distinct over many SQL results read in segments of perSegSize statements. Each segment is
 * drained into a data set and deduplicated; the segments are then united, deduplicated again and
 * sorted by the order-by items, if any.
 */
public class DistinctSegMergeSet extends AbstractSegMergeSet {

	public DistinctSegMergeSet(ExecutionLazyResultSet executionLazyResultSet, SelectFeature sf) throws SQLException {
		this.executionLazyResultSet = executionLazyResultSet;
		this.sf = sf;
		init();
	}

	private void init() throws SQLException {
		int sqls = executionLazyResultSet.getSqlsLength();
		// With at most streamSize statements, the lazy result set is switched to streaming.
		if (sqls <= streamSize) {
			executionLazyResultSet.setStream(true);
		}
		OrderByInfo obi = sf.getOrderByInfo();
		md = executionLazyResultSet.getResultSet().getMetaData();
		// When order-by columns were added to the select, the metadata is cut back to the original
		// select column count.
		if (obi != null && obi.isResetSelect()) {
			md = new ReduceOrderByColumnResultSetMetaData(md, obi.getOriginalSelectColumnCount());
		}
		rowMeta = getRowMeta();
		flushMetaNameIndex(executionLazyResultSet.getResultSet());
		// Order-by items resolve their indexes from the name maps, which flushMetaNameIndex must
		// fill first.
		if (obi != null) {
			obi.flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
		}
		// Ceiling division: 25 statements with perSegSize 10 give 2 + 1 = 3 segments, and 20 give
		// exactly 2.
		int segCnt = sqls / perSegSize + (sqls % perSegSize == 0 ? 0 : 1);
		DataSet[] segs = new DataSet[segCnt];
		for (int i = 0; i < segCnt; i++) {
			// The builder reads every row here, since a limit never caps a distinct query, and
			// closes the segment's result sets.
			segs[i] = new SegMergeDataSetBuilder(new ResultSetsOrderBy(executionLazyResultSet.getResultSetSet(perSegSize), obi),
					rowMeta, sf).build().distinct();
		}
		// Rows repeated across segments survive the per-segment distinct, so the union is
		// deduplicated again; a single segment needs no second pass.
		DataSet ds = segCnt == 1 ? segs[0] : segs[0].union(Arrays.copyOfRange(segs, 1, segCnt)).distinct();
		if (obi != null) {
			List<OrderByInfo.OrderByItem> items = obi.getOrderByItems();
			String[] orderByFields = new String[items.size()];
			for (int i = 0; i < orderByFields.length; i++) {
				// Each field is the dataSetColAliasMap alias of the item's resolved index,
				// followed by " asc" or " desc".
				orderByFields[i] = dataSetColAliasMap.get(items.get(i).getIndex()) + (items.get(i).isAsc() ? " asc" : " desc");
			}
			ds = ds.orderBy(orderByFields);
		}
		setsOrderBy = new DataSetsOrderBy(new DataSet[]{ds}, obi);
	}

	@Override
	protected SetsOrderBy storesOrderBy(Store[] stores) {
		return new StoresOrderBy(stores, sf.getOrderByInfo());
	}

	@Override
	public boolean next() throws SQLException {
		return setsOrderBy.hasNext();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return md;
	}
}
