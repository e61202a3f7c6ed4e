/*
 * Sorted row store that collects rows in a sort-policy heap store and, when that store's quota
 * refuses a row, moves all rows into an external sort merger. Either way rows come back in
 * comparator order: the heap store sorts on read, and the merger is given writeEof and then
 * wrapped with this store in an AutoCloseIterator. Only iterator writes are accepted; single-row
 * writes throw.
 */
package kd.bos.algo.dataset.store.heaplimit;

import com.google.common.collect.Iterators;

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
 * 基于 Tasha 归并排序
 */
public class TashaOrderStore extends AbstractStore {

	private static final long serialVersionUID = 5437528116901485019L;

	private final OrderItem[] orderItems;

	private HeapStore heapStore;
	private TashaSortMerger merger;

	private boolean closed;

	public TashaOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		super(rowMeta);
		this.orderItems = orderItems;
		ThreadContext.getCurrent().addStore(this);
		heapStore = HeapStoreFactory.createHeapOrderStore(rowMeta, orderItems);
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		if (merger == null) {
			return heapStore.getResultIterator();
		} else {
			try {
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
			return;
		}
		Row failedRow = heapStore.writeIterator(iter);
		if(failedRow != null) {
			// Rows already admitted to the heap must join the merger too, or they would be missing
			// from the sorted output.
			if (heapStore.getRowCount() > 0) 
			{ // 将内存中已有的行一并转入 merger
				Iterator<Row> originIter = heapStore.getOriginalIterator();
				iter = Iterators.concat(originIter, Iterators.singletonIterator(failedRow), iter);
				// Closing returns the heap quota and drops the list field, but the iterator taken
				// above still holds the list, so the concat stays readable.
				heapStore.close();
			} else {
				// Nothing was admitted, so only the refused row is put back ahead of the rest.
				iter = Iterators.concat(Iterators.singletonIterator(failedRow), iter);
			}
			writeX(rowMeta, iter);
		}
	}

	/**
	 * 创建 merger 并写入所有行
	 */
	private void writeX(RowMeta rowMeta, Iterator<Row> iter) {
		try {
			// Buffer count and size come from configuration; any failure building or feeding the
			// merger is rethrown as AlgoException.
			merger = new TashaSortMerger(rowMeta, new RowOrderComparator(rowMeta, orderItems),
					AlgoConfiguration.SORTMERGE_BUFFER_NUMBER.getInt(), AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt());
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
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	@Override
	public void write(Row row) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		checkClosed();
		if (merger == null) {
			return heapStore.getRowCount();
		} else {
			return merger.getRowCount();
		}
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public boolean isCopyable() {
		// Only a purely in-memory store reports itself copyable.
		return merger == null;
	}
}
