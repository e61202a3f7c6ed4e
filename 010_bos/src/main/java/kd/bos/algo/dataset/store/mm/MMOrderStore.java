/*
 * Sorting store that buffers rows in a memory buffer store ordered by the order items, and
 * switches to an external sort merger only when more rows arrive than the configured buffer size.
 * Once the merger exists, every later batch goes straight to it. Reading signals end of input to
 * the merger and returns its merged iterator; without a merger the buffer's sorted iterator is
 * returned.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AutoCloseIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.AbstractStore;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;
import kd.bos.algo.dataset.store.sort.TashaSortMerger;
import kd.bos.algo.env.ThreadContext;

/**
 * 优先堆内排序存储（MemoryBufferStore），堆内不足，转硬盘分区(快照).<br>
 * 使用临界点MAX方式，避免不必要的硬盘IO
 */
public class MMOrderStore extends AbstractStore {
	private static final long serialVersionUID = 5437528116901485019L;
	private final OrderItem[] orderItems;
	private MemoryBufferStore heapStore;
	private TashaSortMerger merger;
	private boolean closed;
	/**
	 * Row limit for the heap buffer before the switch to the merger; it comes from the same
	 * setting used as the merger's buffer size.
	 */
	private final int heapMaxRows;
	private int heapSize;

	public MMOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		super(rowMeta);
		this.orderItems = orderItems;
		ThreadContext.getCurrent().addStore(this);
		heapMaxRows = AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt();
		heapStore = MMFactory.createMemeryBufferStore(rowMeta, new RowOrderComparator(rowMeta, orderItems));
		super.refer(this);
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		if (merger == null) {
			return heapStore.getRowIterator();
		} else {
			try {
				// End of input is signalled before the merged iterator is requested, and the
				// iterator is wrapped together with this store.
				merger.writeEof();
				Iterator<Row> iter = merger.getIterator();
				iter = new AutoCloseIterator(this, iter);
				return iter;
			} catch (InterruptedException e) {
				throw new AlgoException(e);
			}
		}
	}

	@Override
	public void write(Iterator<Row> iter) {
		if (merger != null) {
			merger.writeInput(iter);
		} else {
			// Fill the buffer up to heapMaxRows; if input remains, the buffered rows are read back
			// sorted and passed to the merger ahead of the rest, then the buffer is closed. With a
			// limit of 10,000 and 10,500 input rows, 10,000 go to the buffer and then all 10,500
			// reach the merger.
			while (heapSize < heapMaxRows && iter.hasNext()) {
				heapStore.write(iter.next());
				heapSize++;
			}
			if (iter.hasNext()) {
				writeX(rowMeta, heapStore.getRowIterator());
				heapStore.close();
				writeX(rowMeta, iter);
			}
		}
	}

	@Override
	public void write(Row row) {
		// Only batch writes through an iterator are supported here.
		throw new UnsupportedOperationException();
	}

	private void writeX(RowMeta rowMeta, Iterator<Row> iter) {
		try {
			if (merger == null) {
				merger = new TashaSortMerger(rowMeta, orderItems, AlgoConfiguration.SORTMERGE_BUFFER_NUMBER.getInt(),
						AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt());
			}
			merger.writeInput(iter);
		} catch (Exception e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public void realClose() {
		if (!closed) {
			ThreadContext.getCurrent().removeStore(this);
			closed = true;
			if (heapStore != null) {
				heapStore.close();
			}
			if (merger != null) {
				merger.close();
			}
		}
	}

	@Override
	public boolean isCopyable() {
		return this.merger == null;
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	@Override
	public int size() {
		checkClosed();
		// heapSize counts only buffered rows, so once the merger exists the count is taken from
		// it.
		if (merger == null) {
			return heapSize;
		} else {
			return merger.getRowCount();
		}
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

}
