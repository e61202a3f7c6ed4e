/*
 * Stores and reads cached datasets, either in one save call or through open, append and finish,
 * the order CachedDataSetBuilder uses. The returned meta later drives getList and delete.
 */
package kd.bos.algo.dataset.cache;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public interface DataSetCacheSpi {
	public DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iterator, CacheHint hint);

	public void open(RowMeta rowMeta, CacheHint hint);

	public void append(Iterator<Row> iterator);

	public void append(Row row);

	public DataSetCacheMeta finish();

	public DataSetCacheMeta getMeta(String id);

	public void delete(String id);

	public void delete(DataSetCacheMeta meta);

	public List<Row> getList(DataSetCacheMeta meta, int start, int count);
}
