/*
 * Builds a CachedDataSet by streaming rows into a DataSetCacheSpi chosen from the hint's storage
 * type. The constructor opens the SPI and starts a trace span, and each append passes rows
 * straight through. build finishes the SPI, tags the span with the row count and wraps the result
 * in a CachedDataSetImpl.
 */
package kd.bos.algo.dataset.cache;

import java.util.Iterator;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class CachedDataSetBuilder implements CachedDataSet.Builder {
	private DataSetCacheSpi spi;

	private TraceSpan span = null;

	public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
		this(rowMeta, hint, null);
	}

	public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint, String spanTag) {
		this.spi = DataSetCacheSpiFactory.getSpi(hint.getStorageType());
		this.span = Tracer.create("CachedDataSet", "build");
		if (spanTag != null) {
			this.span.addTag("type", spanTag, true);
		}
		this.spi.open(rowMeta, hint);
	}

	@Override
	public void append(Row row) {
		spi.append(row);
	}

	@Override
	public void append(Iterator<Row> iter) {
		spi.append(iter);
	}

	@Override
	public CachedDataSet build() {
		try {
			DataSetCacheMeta meta = spi.finish();
			span.addTag("size", String.valueOf(meta.getRowCount()), false);
			return new CachedDataSetImpl(spi, meta);
		} finally {
			span.close();
		}
	}
}
