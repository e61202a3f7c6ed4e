/*
 * Computes an inner merge join that emits one joined row per call and buffers only the current run
 * of equal-key inner rows. The constructor sorts both inputs into order stores and reads the first
 * pair. `move` advances the side with the smaller key until the current outer and inner rows
 * match. After each emitted pair, `mergeEqualRow` picks the next pair. It extends the inner run
 * while rows keep the key, then replays the buffered run for each following outer row with the
 * same key. When the key changes, it resumes the inner stream from the parked `lastInnerRow`. A
 * null current row on either side means exhaustion, which `move` turns into `eof`.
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

public class InnerOptimizeMergeJoinResult extends InnerRowIterator {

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
	private boolean eof;

	public InnerOptimizeMergeJoinResult(Iterator<Row> outterIter, RowMeta outterRowMeta,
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
		assert (outterJoinOnColumns.length == innerJoinOnColumns.length);
		// Unlike the lazy variant, both inputs are fully drained and ordered at construction time.
		init();
	}

	private void init() {
		eof = !outterIter.hasNext() || !innerIter.hasNext();
		if (eof) {
			return;
		}
		outterOrderStore = StoreFactory.createOrderStore(outterRowMeta, outterOrderItems);
		outterOrderStore.write(outterIter);
		outterIter = outterOrderStore.getRowIterator();

		innerOrderStore = StoreFactory.createOrderStore(innerRowMeta, innerOrderItems);
		innerOrderStore.write(innerIter);
		innerIter = innerOrderStore.getRowIterator();
		// Reads the first row of each ordered side as the current candidates; an empty side sets
		// `eof`.
		initFirst();
	}

	private void initFirst() {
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
	}

	@Override
	public boolean _hasNext() {
		if (eof) {
			// Resources are released as soon as the join reports no more rows, without waiting for
			// the caller.
			close();
			return false;
		}
		move();
		if (!rowEquals) {
			close();
		}
		return rowEquals;
	}

	@Override
	public Row _next() {
		Row returnRow = makeFunc.make(outterRow, innerRow);
		// The pair is built before the state advances. With outer keys [1,1,2] and inner keys
		// [1,1,3], the outputs are (1a,1x), then (1a,1y) while buffering, then the replays (1b,1x)
		// and (1b,1y). Then outer 2 misses the buffer, inner resumes at 3, the outer side runs
		// out, and the join ends after four rows.
		mergeEqualRow();
		return returnRow;
	}

	private void mergeEqualRow() {
		if (innerStore != null) {
			if (stillWrite) {
				stillWriteInnerStore();
			} else {
				innerStoreNextRow();
			}
		} else {
			initInnerStore();
		}
	}

	private void move() {
		while (true) {
			if (innerRow == null || outterRow == null) {
				eof = true;
				rowEquals = false;
				return;
			}
			int compareResult = compare(outterRow, innerRow);
			if (compareResult > 0) {
				rowEquals = false;
				// A larger outer key while a replay is active means the buffered run no longer
				// matches, so the buffer is dropped and the parked inner row returns.
				if (innerStore != null && innerStoreIterator != null) {
					closeInnerStore();
				} else {
					nextInnerRow();
				}
			} else if (compareResult < 0) {
				rowEquals = false;
				// This branch only runs while the buffer is still being filled and no replay
				// iterator exists.
				if (innerStore != null && innerStoreIterator == null) {
					lessThanZeroHandleInnerStore();
				} else {
					nextOutterRow();
				}
			} else {
				break;
			}
		}
		rowEquals = true;
	}

	/**
	 * The row that ended the run was parked in `lastInnerRow` and becomes current again; if the
	 * inner side had ended, this is null and `move` stops.
	 */
	private void closeInnerStore() {
		innerStore.close();
		innerStoreIterator = null;
		innerStore = null;
		stillWrite = false;
		innerRow = lastInnerRow;
		lastInnerRow = null;
	}

	private void nextInnerRow() {
		if (innerIter.hasNext()) {
			innerRow = innerIter.next();
		} else {
			innerRow = null;
		}
	}

	private void nextOutterRow() {
		if (outterIter.hasNext()) {
			outterRow = outterIter.next();
		} else {
			outterRow = null;
		}
	}

	/**
	 * Treats the current inner row as the first row after the run. It parks that row and moves the
	 * outer side forward, then restarts the replay. If the outer side is exhausted, the buffer is
	 * dropped and the null outer row ends the join.
	 */
	private void lessThanZeroHandleInnerStore() {
		stillWrite = false;
		lastInnerRow = innerRow;
		if (outterIter.hasNext()) {
			outterRow = outterIter.next();
			innerStoreIterator = innerStore.getRowIterator();
			innerRow = innerStoreIterator.next();
		} else {
			outterRow = null;
			innerStore.close();
			innerStore = null;
			innerStoreIterator = null;
			stillWrite = false;
		}
	}

	private void createInnerStore() {
		if (innerStore != null) {
			innerStore.close();
		}
		innerStore = StoreFactory.createMergeJoinBufferStore(innerRowMeta);
	}

	/**
	 * Starts a run with the just-joined inner row. If the next inner row has the same key, it is
	 * buffered and stays current. Otherwise that row is parked, the replay starts, and the outer
	 * side advances. With no inner rows left, the buffer is replayed for the next outer row if
	 * there is one.
	 */
	private void initInnerStore() {
		createInnerStore();
		innerStore.write(innerRow);
		stillWrite = true;
		if (innerIter.hasNext()) {
			innerRow = innerIter.next();
			int compareResult = compare(outterRow, innerRow);
			if (compareResult == 0) {
				innerStore.write(innerRow);
			} else {
				lastInnerRow = innerRow;
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				nextOutterRow();
			}
		} else {
			if (outterIter.hasNext()) {
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				outterRow = outterIter.next();
			} else {
				outterRow = null;
				innerRow = null;
			}
		}
	}

	/**
	 * Steps through the buffered run for the current outer row. At the end of the run, the next
	 * outer row is tried against the buffer, or the join ends with the parked inner row current.
	 */
	private void innerStoreNextRow() {
		if (innerStoreIterator.hasNext()) {
			innerRow = innerStoreIterator.next();
		} else {
			if (outterIter.hasNext()) {
				compareOutterRowAndInnerStoreRow(false);
			} else {
				outterRow = null;
				innerRow = lastInnerRow;
			}
		}
	}

	/**
	 * The same growth step as `initInnerStore`, used for the second and later rows of a run.
	 */
	private void stillWriteInnerStore() {
		if (innerIter.hasNext()) {
			innerRow = innerIter.next();
			int compareResult = compare(outterRow, innerRow);
			if (compareResult == 0) {
				innerStore.write(innerRow);
			} else {
				lastInnerRow = innerRow;
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				nextOutterRow();
			}
		} else {
			if (outterIter.hasNext()) {
				compareOutterRowAndInnerStoreRow(true);
			} else {
				outterRow = null;
				innerRow = null;
			}
		}
	}

	/**
	 * Restarts the replay for the next outer row. On a key mismatch the buffer is dropped and the
	 * current inner row becomes the parked row, or null when the inner side had already ended, as
	 * the flag says.
	 */
	private void compareOutterRowAndInnerStoreRow(boolean setInnerRowNull) {
		stillWrite = false;
		innerStoreIterator = innerStore.getRowIterator();
		innerRow = innerStoreIterator.next();
		outterRow = outterIter.next();
		int compareResult = compare(outterRow, innerRow);
		if (compareResult != 0) {
			if (setInnerRowNull) {
				innerRow = null;
			} else {
				innerRow = lastInnerRow;
			}
			innerStore.close();
			innerStore = null;
			innerStoreIterator = null;
			stillWrite = false;
			lastInnerRow = null;
		}
	}

	/**
	 * `innerStore` holds the current equal-key inner run. `stillWrite` is true while that run is
	 * still being read from `innerIter`. `innerStoreIterator` is non-null only during a replay.
	 * `lastInnerRow` holds the inner row that followed the run.
	 */
	private Store innerStore;
	private boolean rowEquals;
	private Row outterRow;
	private Row innerRow;
	private Row lastInnerRow;
	private Iterator<Row> innerStoreIterator;
	private boolean stillWrite;

	/**
	 * Key columns are compared in order, and the first non-zero `compareValue` decides the sign.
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
		if (!closed) {
			if (innerStore != null) {
				innerStore.close();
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
