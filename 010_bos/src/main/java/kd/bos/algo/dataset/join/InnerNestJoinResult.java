/*
 * Computes an inner join by looking up each outer row in an index over an already stored inner
 * side. On the first `_hasNext`, it builds a `NestInnerIndex` on the inner join columns from
 * `innerStore`. Then, for each outer row, it extracts the join key, fetches the matching inner
 * rows and emits `makeFunc(outerRow, innerRow)` for each one. Outer rows with no match produce
 * nothing.
 */
package kd.bos.algo.dataset.join;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

public class InnerNestJoinResult extends InnerRowIterator {

	private Iterator<Row> outterIter;
	private Store innerStore;
	private RowMakeFunc makeFunc;
	private boolean inited;
	/**
	 * One key buffer reused for every outer row, so its contents are only valid for the current
	 * lookup.
	 */
	private final Object[] keys;
	private final int keyLen;
	private boolean empty = false;

	private Iterator<Row> innerIter;
	private NestInnerIndex innerIndex;
	private Row outterRow;
	private int[] outterJoinOnColumns;
	private int[] innerJoinOnColumns;

	public InnerNestJoinResult(Iterator<Row> outterIter, int[] outterJoinOnColumns,
			Store innerStore, RowMeta innerRowMeta, int[] innerJoinOnColumns, RowMakeFunc makeFunc) {

		this.outterIter = outterIter;
		this.outterJoinOnColumns = outterJoinOnColumns;
		this.innerStore = innerStore;
		this.innerJoinOnColumns = innerJoinOnColumns;
		this.makeFunc = makeFunc;

		keyLen = outterJoinOnColumns.length;
		keys = new Object[keyLen];
	}

	private void init() {
		inited = true;
		// With no outer rows or an empty inner store the result is empty, and no index is built.
		if (!outterIter.hasNext() || innerStore.size() <= 0) {
			empty = true;
		} else {
			buildIndex();
		}
	}

	private void buildIndex() {
		innerIndex = new NestInnerIndex(innerJoinOnColumns);
		innerIndex.build(innerStore);
	}

	@Override
	public boolean _hasNext() {
		if (!inited) {
			init();
		}
		if (empty)
			return false;

		// The current outer row still has matches to pair; otherwise the next outer row with
		// matches is looked up.
		if (innerIter != null && innerIter.hasNext()) {
			return true;
		}
		innerIter = getInnerIter();
		return innerIter != null;
	}

	private Iterator<Row> getInnerIter() {
		// Skips outer rows whose lookup returns null. It returns null only after the outer side is
		// exhausted, which ends the iteration.
		while (outterIter.hasNext()) {
			outterRow = outterIter.next();
			for (int i = 0; i < outterJoinOnColumns.length; i++) {
				keys[i] = outterRow.get(outterJoinOnColumns[i]);
			}

			// A one-column key is looked up by its bare value; longer keys are looked up by the
			// shared keys array.
			Iterator<Row> ret = innerIndex.get(keyLen == 1 ? keys[0] : keys);
			if (ret != null)
				return ret;
		}
		return null;
	}

	@Override
	public Row _next() {
		Row row = innerIter.next();
		return makeFunc.make(outterRow, row);
	}

	private boolean closed;

	@Override
	public void close() {
		if (!closed) {
			if (innerIndex != null) {
				innerIndex.close();
			}
			closed = true;
		}
	}
}
