package kd.bos.algo.dataset.store.spill;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.CachedDataSetImpl;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.fs.FSSpiImpl;
import kd.bos.algo.storage.local.LocalStorage;

/**
 * Spills through the dataset cache file SPI on local storage rather than through heap page
 * buffers.
 */
public class LocalStorageSpillWriter implements SpillWriter {
	private FSSpiImpl cacheSpi;
	DataSetCacheMeta meta;
	private boolean finished;

	public LocalStorageSpillWriter(RowMeta rowMeta) {
		LocalStorage storage = new LocalStorage();
		cacheSpi = new FSSpiImpl(storage);
		CacheHint hint = CacheHint.getDefault();
		hint.setStorageType("local");
		// The cache is stored in pages of 20000 rows and kept for 120 minutes.
		hint.setPageSize(20000);
		hint.setTimeout(120L, TimeUnit.MINUTES);
		cacheSpi.open(rowMeta, hint);
	}

	@Override
	public void writeRowIter(Iterator<Row> iter) {
		cacheSpi.append(iter);

	}

	@Override
	public void writeRow(Row row) {
		cacheSpi.append(row);

	}

	@Override
	public void writeEof() {
	}

	@Override
	public Iterator<Row> iterator() {
		if (!finished) {
			// finish() seals the cache and returns the metadata used to read rows by index, from 0
			// up to the row count.
			meta = this.cacheSpi.finish();
			finished = true;
		}
		CachedDataSetImpl cds = new CachedDataSetImpl(cacheSpi, meta);

		return cds.iterator(0, meta.getRowCount());
	}

	@Override
	public int size() {
		// Rows appended so far; meta is assigned only in iterator(), so it cannot be read here.
		return cacheSpi.getRowCount();
	}

	@Override
	public void close() {
		// Deletes the cached data that meta describes. An unread cache is finished first, so meta
		// exists and no page is written after the delete.
		if (!finished) {
			meta = this.cacheSpi.finish();
			finished = true;
		}
		cacheSpi.delete(meta);
	}

}
