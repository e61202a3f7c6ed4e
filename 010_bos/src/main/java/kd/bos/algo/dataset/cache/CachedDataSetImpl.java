/*
 * Reads a dataset that a DataSetCacheSpi has stored, guided by a DataSetCacheMeta holding its id,
 * row count, page size and row layout. A range no longer than one page comes back as a single
 * list; longer ranges go through a PagedIterator that fetches one list at a time. close deletes
 * the stored data, and after that the checked methods throw.
 */
package kd.bos.algo.dataset.cache;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.Iterators;
import kd.bos.algo.dataset.streamsource.CachedDataSetDataSet;
import kd.bos.algo.env.Environment;

public class CachedDataSetImpl implements CachedDataSet {

	private DataSetCacheSpi spi;
	private DataSetCacheMeta meta;
	private String id;
	private boolean closed;

	/**
	 * Takes the SPI type from the algo.storage.datasetcache.type system property and looks the
	 * meta up by id. A missing meta throws here instead of leaving a null meta behind.
	 */
	public CachedDataSetImpl(String id) {
		if (id == null) {
			throw new AlgoException("id is null.");
		}

		this.id = id;
		spi = DataSetCacheSpiFactory.getSpi();
		meta = spi.getMeta(id);
		if (meta == null) {
			throw new AlgoException("Cache dataset not found or timed out: " + id);
		}
	}

	public CachedDataSetImpl(String id, String storageType) {
		if (id == null) {
			throw new AlgoException("id is null.");
		}

		this.id = id;
		spi = DataSetCacheSpiFactory.getSpi(storageType);
		meta = spi.getMeta(id);
		if (meta == null) {
			throw new AlgoException("Cache dataset not found or timed out: " + id);
		}
	}

	public CachedDataSetImpl(DataSetCacheMeta meta) {
		this.spi = DataSetCacheSpiFactory.getSpi(meta.getStorageType());
		this.meta = meta;
		this.id = meta.getId();
	}

	public CachedDataSetImpl(DataSetCacheSpi spi, DataSetCacheMeta meta) {
		this.spi = spi;
		this.meta = meta;
		this.id = meta.getId();
	}

	private void checkAvailable() {
		if (closed) {
			throw new AlgoException("cache dataset has been closed: " + id);
		}
	}

	@Override
	public int getRowCount() {
		checkAvailable();

		return meta.getRowCount();
	}

	@Override
	public Iterator<Row> iterator(int begin, int length) {
		checkAvailable();

		// A range that runs past the end is clamped. With 100 rows, begin 90 and length 20, length
		// becomes 10. A begin at or past the end gives an empty iterator.
		if (meta.getRowCount() < begin + length) {
			length = meta.getRowCount() - begin;
			if (length <= 0)
				return Iterators.empty;
		}
		int pageSize = meta.getPageSize();
		if (length <= pageSize) {
			return spi.getList(meta, begin, length).iterator();
		}
		return new PagedIterator(begin, length);
	}

	/**
	 * Walks a range longer than one page. The first fetch stops at the next page boundary, and
	 * later fetches are whole pages with a shorter last one. With pageSize 20, begin 25 and length
	 * 70, it fetches 15 rows at 25, 20 at 40, 20 at 60, then 15 at 80.
	 */
	private class PagedIterator implements Iterator<Row> {

		private int begin;
		private int length;

		private Iterator<Row> current;
		private int pageSize;

		private int rowFetched;
		private boolean eof;

		public PagedIterator(int begin, int length) {
			this.begin = begin;
			this.length = length;
			this.pageSize = meta.getPageSize();
			init();
		}

		private void init() {
			int offset = begin % pageSize;
			current = spi.getList(meta, begin, pageSize - offset).iterator();
			rowFetched += (pageSize - offset);
		}

		@Override
		public boolean hasNext() {
			if (eof)
				return false;
			if (current != null && current.hasNext())
				return true;
			return advance() && current.hasNext();
		}

		@Override
		public Row next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return current.next();
		}

		private boolean advance() {
			if (rowFetched < length) {
				if (length - rowFetched < pageSize) {
					current = spi.getList(meta, begin + rowFetched, length - rowFetched).iterator();
					rowFetched = length;
				} else {
					current = spi.getList(meta, begin + rowFetched, pageSize).iterator();
					rowFetched += pageSize;
				}
				return true;
			}
			return false;
		}
	}

	@Override
	public String getCacheId() {
		return id;
	}

	@Override
	public void close() {
		// meta is null after the first close, so a second close deletes nothing.
		if (meta != null) {
			spi.delete(meta);
		}
		meta = null;
		closed = true;
	}

	@Override
	public RowMeta getRowMeta() {
		checkAvailable();

		return meta.getRowMeta();
	}

	@Override
	public List<Row> getList(int begin, int length) {
		checkAvailable();

		return spi.getList(meta, begin, length);
	}

	@Override
	public DataSet toDataSet(Algo algo, boolean closeAlso) {
		return new CachedDataSetDataSet((Environment) algo, this, closeAlso);
	}

}
