/*
 * Stores a column by giving each distinct value its own bit column and setting one bit per row in
 * the column of that row's value. values holds distinct values in first-seen order, index maps
 * each value to its position there, and the bitmap holds the row bits. Reading a row scans the bit
 * columns, so its cost grows with the number of distinct values.
 */
package kd.bos.algo.util.columnbased.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class BitmapVector implements Vector, Serializable {

	private static final long serialVersionUID = -7731971219180624754L;
	/**
	 * Sentinel that stands for null in values and index, so null rows get their own bit column.
	 */
	private static Object nullObject = new Object();
	private ArrayList<Object> values = new ArrayList<Object>(16);
	/**
	 * Value-to-column lookup used by append and set; finishAppend sets it to null, so neither may
	 * run after that.
	 */
	private HashMap<Object, Integer> index = new HashMap<Object, Integer>();
	SimpleBitmap bitmap = new SimpleBitmap();
	private int size;

	public BitmapVector() {

	}

	public BitmapVector(Object[] rows) {
		for (int i = 0; i < rows.length; i++) {
			append(rows[i]);
		}
	}

	public BitmapVector(Iterator<Object> iter) {
		while (iter.hasNext()) {
			append(iter.next());
		}
	}

	public BitmapVector(Collection<Object> collection) {
		Iterator<Object> iter = collection.iterator();
		while (iter.hasNext()) {
			append(iter.next());
		}
	}

	/**
	 * A new value takes column values.size() before being added, so columns follow first
	 * appearance; appending a, b, a sets bits (0,0), (1,1), (0,2).
	 */
	@Override
	public void append(Object o) {
		if (o == null) {
			o = nullObject;
		}
		Integer idx = index.get(o);
		if (idx == null) {
			bitmap.set(values.size(), size);
			index.put(o, values.size());
			values.add(o);
		} else {
			bitmap.set(idx, size);
		}
		size++;
	}

	/**
	 * Clears the row in every column first so at most one bit stays set; a null value leaves the
	 * row with no bit, which get reads back as null. Rows at or past size throw
	 * IllegalArgumentException.
	 */
	@Override
	public void set(int row, Object o) {
		if (row >= size)
			throw new IllegalArgumentException("row not found: " + row);
		// 清除原有值
		for (int i = 0; i < bitmap.getColumnCount(); i++) {
			bitmap.clear(i, row);
		}
		// 写入新值
		if (o == null)
			return;
		Integer idx = index.get(o);
		if (idx == null) {
			bitmap.set(values.size(), row);
			index.put(o, values.size());
			values.add(o);
		} else {
			bitmap.set(idx, row);
		}
	}

	@Override
	public int getSize() {
		return size;
	}

	/**
	 * Returns the value of the first column whose bit is set for the row, turning the sentinel
	 * back into null; a row with no bit set also yields null.
	 */
	@Override
	public Object get(int row) {
		Object ret = null;
		for (int i = 0; i < bitmap.getColumnCount(); i++) {
			if (bitmap.get(i, row)) {
				ret = values.get(i);
				if (ret == nullObject) {
					return null;
				} else {
					return ret;
				}
			}
		}
		return null;
	}

	@Override
	public int getCardinality() {
		return values.size();
	}

	/**
	 * Distinct values per row, e.g. 3 values over 100 rows gives 0.03; with no rows it computes
	 * 0.0 / 0, which is NaN.
	 */
	@Override
	public double getFactor() {
		return 1.0d * values.size() / size;
	}

	/**
	 * Compacts the bitmap and drops the lookup map; values and bits stay, so get and the iterator
	 * still work.
	 */
	@Override
	public void finishAppend() {
		bitmap.compact();
		index = null;
	}

	@Override
	public Iterator<Object> iterator() {
		return new MyIterator();
	}

	/**
	 * Walks rows 0 to size-1 through get, so each step costs a scan of the bit columns.
	 */
	private class MyIterator implements Iterator<Object> {
		int pos = 0;

		@Override
		public boolean hasNext() {
			return pos < size;
		}

		@Override
		public Object next() {
			Object t = get(pos);
			pos++;
			return t;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
}
