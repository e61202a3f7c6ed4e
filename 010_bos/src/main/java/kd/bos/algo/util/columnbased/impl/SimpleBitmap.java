/*
 * Keeps one IntBitSet per column in a list, growing it with empty bit sets whenever a column past
 * its end is touched. The column count is the list length, and rowCount tracks the largest row
 * index passed to set or clear.
 */
package kd.bos.algo.util.columnbased.impl;

import java.io.Serializable;
import java.util.ArrayList;

import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.IntBitSet;

public final class SimpleBitmap implements Bitmap, Serializable {

	private static final long serialVersionUID = 4052041633000507167L;

	private ArrayList<IntBitSet> bitsets = new ArrayList<IntBitSet>();

	/**
	 * Largest row index given to set or clear, not a count of rows.
	 */
	private int rowCount = 0;

	private IntBitSet newBitSet() {
		return BitSetFactory.createInt();
	}

	/**
	 * Writing column 3 into an empty list adds empty sets for columns 0 to 2 and a new set holding
	 * the row for column 3, so columns stay indexed by list position.
	 */
	@Override
	public void set(int column, int row) {
		if (bitsets.size() <= column) {
			for (int i = bitsets.size(); i < column; i++)
				bitsets.add(newBitSet());
			IntBitSet bitset = newBitSet();
			bitset.set(row);
			bitsets.add(bitset);
		} else {
			bitsets.get(column).set(row);
		}
		if (row > rowCount) {
			rowCount = row;
		}
	}

	/**
	 * Grows the list the same way set does, so clearing an unseen column still adds it and raises
	 * getColumnCount.
	 */
	@Override
	public void clear(int column, int row) {
		if (bitsets.size() <= column) {
			for (int i = bitsets.size(); i < column; i++)
				bitsets.add(newBitSet());
			IntBitSet bitset = newBitSet();
			bitset.remove(row);
			bitsets.add(bitset);
		} else {
			bitsets.get(column).remove(row);
		}
		if (row > rowCount) {
			rowCount = row;
		}
	}

	@Override
	public boolean get(int column, int row) {
		if (bitsets.size() <= column)
			return false;
		return bitsets.get(column).get(row);
	}

	@Override
	public int getColumnCount() {
		return bitsets.size();
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Does nothing; the bit sets are kept as they are.
	 */
	@Override
	public void compact() {
	}

}
