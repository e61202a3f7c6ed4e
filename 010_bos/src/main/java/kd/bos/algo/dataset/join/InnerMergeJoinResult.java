/*
 * Computes an inner join by merging two ordered inputs, one key group at a time. On the first
 * `_hasNext`, init drains both inputs into order stores built from the given order items, then
 * iterates the stored rows. Each `move` advances whichever side has the smaller key until the keys
 * match. It then copies every consecutive outer row and inner row with that key into two buffer
 * stores. A `Box` over those buffers yields the cross product of the group through `makeFunc`.
 * `_hasNext` closes a drained `Box` and calls `move` for the next group; `close` releases the box
 * and both order stores.
 */
package kd.bos.algo.dataset.join;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.util.AlgoUtil;

public class InnerMergeJoinResult extends InnerRowIterator {

	/**
	 * These start as the caller's inputs; after init they are replaced by iterators over the order
	 * stores, and `move` relies on both yielding rows ordered consistently with `compare`.
	 */
	private Iterator<Row> outterIter;
	private Iterator<Row> innerIter;
	private Store outterOrderStore;
	private Store innerOrderStore;

	private RowMeta innerRowMeta;
	private int[] innerJoinOnColumns;
	private RowMakeFunc makeFunc;
	private int[] outterJoinOnColumns;
	private RowMeta outterRowMeta;
	private String spanTag;
	private OrderItem[] outterOrderItems;
	private OrderItem[] innerOrderItems;
	/**
	 * `inited` makes init run once, lazily; `eof` ends iteration for good once either side runs
	 * out while searching for a match.
	 */
	private boolean inited;
	private boolean eof;

	public InnerMergeJoinResult(Iterator<Row> outterIter, RowMeta outterRowMeta,
			OrderItem[] outterOrderItems, int[] outterJoinOnColumns, Iterator<Row> innerIter,
			RowMeta innerRowMeta, OrderItem[] innerOrderItems, int[] innerJoinOnColumns,
			RowMakeFunc makeFunc, String spanTag) {
		this.outterIter = outterIter;
		this.innerIter = innerIter;
		this.outterRowMeta = outterRowMeta;
		this.outterOrderItems = outterOrderItems;
		this.outterJoinOnColumns = outterJoinOnColumns;
		this.innerRowMeta = innerRowMeta;
		this.innerOrderItems = innerOrderItems;
		this.innerJoinOnColumns = innerJoinOnColumns;
		this.makeFunc = makeFunc;
		this.spanTag = spanTag;
		// `compare` pairs `outterJoinOnColumns[i]` with `innerJoinOnColumns[i]`, so both arrays
		// must have the same length.
		assert (outterJoinOnColumns.length == innerJoinOnColumns.length);
	}

	private void init() {
		inited = true;
		// If either input is empty the inner join has no rows, so no order store is built and
		// `_hasNext` returns false from then on.
		eof = !outterIter.hasNext() || !innerIter.hasNext();
		if (eof)
			return;

		outterOrderStore = StoreFactory.createOrderStore(outterRowMeta, outterOrderItems);
		outterOrderStore.write(outterIter);
		// From here on the outer side is read back from the store instead of the original
		// iterator; the inner side is treated the same way below.
		outterIter = outterOrderStore.getRowIterator();

		innerOrderStore = StoreFactory.createOrderStore(innerRowMeta, innerOrderItems);
		innerOrderStore.write(innerIter);
		innerIter = innerOrderStore.getRowIterator();
	}

	/**
	 * Iterates the cross product of one key group: the outer buffer holds the outer rows with the
	 * key, and the inner buffer holds the matching inner rows.
	 */
	class Box implements Iterator<Row> {

		private Iterator<Row> outterIter;
		private Iterator<Row> innerIter;
		private Row outterRow;
		private Row innerRow;
		private Store innerBoxStore;
		private Store outterBoxStore;
		private boolean closed;

		public Box(Store outterBoxStore, Store innerBoxStore) {
			this.outterBoxStore = outterBoxStore;
			this.innerBoxStore = innerBoxStore;
			this.outterIter = outterBoxStore.getRowIterator();
			this.innerIter = innerBoxStore.getRowIterator();
		}

		@Override
		public boolean hasNext() {
			return outterIter.hasNext() || innerIter.hasNext();
		}

		@Override
		public Row next() {
			// The inner buffer is re-read from the start for each outer row. With 2 outer and 3
			// inner rows: the first call takes outer 1 with inner 1. After inner 3, the iterator
			// is exhausted, so it restarts and outer 2 is paired with inner 1. The sixth call ends
			// with both sides exhausted, so `hasNext` turns false.
			if (!innerIter.hasNext()) {
				innerIter = innerBoxStore.getRowIterator();
				innerRow = innerIter.next();

				outterRow = outterIter.next();
			} else {
				if (outterRow == null) {
					outterRow = outterIter.next();
				}
				innerRow = innerIter.next();
			}
			return makeFunc.make(outterRow, innerRow);
		}

		public void close() {
			if (!closed) {
				closed = true;
				try {
					outterBoxStore.close();
				} catch (Throwable e) {
				}
				try {
					innerBoxStore.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	private Box box = null;

	@Override
	public boolean _hasNext() {
		if (eof)
			return false;

		if (!inited) {
			init();
		}

		// The current group still has pairs, so no new `move` is needed; a drained box is closed
		// before looking for the next group.
		if (box != null) {
			if (box.hasNext())
				return true;
			else {
				box.close();
			}
		}
		box = null;
		// `move` leaves `box` null when no further key matches, which ends the iteration.
		move();
		return box != null;
	}

	@Override
	public Row _next() {
		return box.next();
	}

	private boolean firstMove = true;
	private Row outterRow;
	private Row innerRow;

	private void move() {
		// On the first call, reads one row from each side as the current candidates; an empty side
		// ends the join.
		if (firstMove) {
			if (!outterIter.hasNext()) {
				eof = true;
				return;
			}
			outterRow = outterIter.next();

			if (!innerIter.hasNext()) {
				eof = true;
				return;
			}
			innerRow = innerIter.next();

			firstMove = false;
		}
		// A null here means that side ran out while the previous group was being collected, so no
		// more matches can exist.
		if (outterRow == null || innerRow == null) {
			return;
		}

		// Merge step: if the outer key is 3 and the inner key is 5, `c < 0` advances the outer
		// side; if the inner key is smaller, the inner side advances, until the keys are equal.
		while (true) {
			int c = compare(outterRow, innerRow);
			if (c < 0) {
				if (!outterIter.hasNext()) {
					eof = true;
					return;
				}
				outterRow = outterIter.next();
			} else if (c > 0) {
				if (!innerIter.hasNext()) {
					eof = true;
					return;
				}
				innerRow = innerIter.next();
			} else {
				break;
			}
		}

		// begin row must have rows
		Row outterBeginRow = outterRow;
		Row innerBeginRow = innerRow;

		// These are cleared so that, if a side ends during the group scan below, the null tells
		// the next `move` to stop.
		outterRow = null;
		innerRow = null;

		createOutterBoxStore();
		createInnerBoxStore();
		outterBoxStore.write(outterBeginRow);
		innerBoxStore.write(innerBeginRow);
		while (true) {
			if (!outterIter.hasNext()) {
				outterRow = null;
				break;
			} else {
				outterRow = outterIter.next();
			}

			// Group membership is tested against the group's first row. The first row that differs
			// stays in `outterRow` as the next candidate; the inner loop below handles `innerRow`
			// the same way.
			if (equalsOutter(outterBeginRow, outterRow)) {
				// equal with previous row
				outterBoxStore.write(outterRow);
			} else {
				break;
			}
		}

		while (true) {
			if (!innerIter.hasNext()) {
				innerRow = null;
				break;
			} else {
				innerRow = innerIter.next();
			}

			if (equalsInner(innerBeginRow, innerRow)) {
				innerBoxStore.write(innerRow);
			} else {
				break;
			}
		}

		// The box reads from the two fresh buffers; the next `move` replaces them, closing the
		// previous ones.
		box = new Box(outterBoxStore, innerBoxStore);
	}

	private Store outterBoxStore = null;
	private Store innerBoxStore = null;

	private void createOutterBoxStore() {
		// Only one pair of group buffers is live at a time, so the previous buffer is closed
		// before a new one is created.
		if (outterBoxStore != null) {
			outterBoxStore.close();
		}
		outterBoxStore = StoreFactory.createMergeJoinBufferStore(outterRowMeta);
	}

	private void createInnerBoxStore() {
		if (innerBoxStore != null) {
			innerBoxStore.close();
		}
		innerBoxStore = StoreFactory.createMergeJoinBufferStore(innerRowMeta);
	}

	private boolean equalsInner(Row innerBeginRow, Row row2) {
		for (int i = 0; i < innerJoinOnColumns.length; i++) {
			int column = innerJoinOnColumns[i];
			Object o1 = innerBeginRow.get(column);
			Object o2 = row2.get(column);
			if (!AlgoUtil.equal(o1, o2)) {
				return false;
			}
		}
		return true;
	}

	private boolean equalsOutter(Row outterBeginRow, Row row2) {
		for (int i = 0; i < outterJoinOnColumns.length; i++) {
			int column = outterJoinOnColumns[i];
			Object o1 = outterBeginRow.get(column);
			Object o2 = row2.get(column);
			if (!AlgoUtil.equal(o1, o2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares key columns in order, and the first non-zero result decides. Keys (1, 5) against
	 * (1, 7) give the `compareValue` of 5 and 7.
	 */
	private int compare(Row outterRow, Row innerRow) {
		for (int i = 0; i < outterJoinOnColumns.length; i++) {
			Object o1 = outterRow.get(outterJoinOnColumns[i]);
			Object o2 = innerRow.get(innerJoinOnColumns[i]);

			int r = AlgoUtil.compareValue(o1, o2);
			if (r != 0)
				return r;
		}
		return 0;
	}

	private boolean closed;

	@Override
	public void close() {
		// The `closed` flag lets repeated calls release resources only once.
		if (!closed) {
			if (box != null) {
				box.close();
			}
			if (outterOrderStore != null) {
				outterOrderStore.close();
			}
			if (innerOrderStore != null) {
				innerOrderStore.close();
			}
			closed = true;
		}

	}
}
