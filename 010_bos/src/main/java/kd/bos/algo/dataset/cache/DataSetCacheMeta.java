/*
 * Describes one cached dataset: its layout, paging, size, id, storage, compressor and reopened
 * view.
 */
package kd.bos.algo.dataset.cache;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.RowMeta;

public interface DataSetCacheMeta {
	RowMeta getRowMeta();

	int getPageSize();

	int getRowCount();

	String getId();

	String getStorageType();

	String getCompressor();

	CachedDataSet getCachedDataSet();
}
