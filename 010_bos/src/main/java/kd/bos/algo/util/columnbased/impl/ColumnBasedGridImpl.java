/*
 * Holds one page of a column grid as an array of per-column vectors, each starting as a
 * BitmapVector. Rows are appended across all vectors at once, and after every 100th row each
 * vector goes through VectorConverter, which may swap it for the other storage form depending on
 * how many distinct values it holds.
 */
package kd.bos.algo.util.columnbased.impl;

import java.io.Serializable;

import kd.bos.algo.util.columnbased.ColumnBasedGrid;

public class ColumnBasedGridImpl implements ColumnBasedGrid, Serializable {

	private static final long serialVersionUID = 3442061057461865383L;
	private Vector[] vectors;
	private int rowCount = 0;
	private int columnCount;

	public ColumnBasedGridImpl(int columnCount) {
		this.columnCount = columnCount;
		vectors = new Vector[columnCount];
		for (int i = 0; i < columnCount; i++) {
			vectors[i] = new BitmapVector();
		}
	}

	/**
	 * Wraps the given vectors without copying; rowCount becomes the longest vector's size, e.g.
	 * sizes 5, 8, 3 give 8.
	 */
	public ColumnBasedGridImpl(Vector[] vectors) {
		this.vectors = vectors;
		this.columnCount = vectors.length;
		int n = vectors.length;
		for (int i = 0; i < n; i++) {
			int size = vectors[i].getSize();
			if (rowCount < size) {
				rowCount = size;
			}
		}
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	public Vector getVector(int columnIndex) {
		return vectors[columnIndex];
	}

	@Override
	public void appendRow(Object[] objects) {
		// Checked only when assertions are enabled; otherwise an array shorter than columnCount
		// throws ArrayIndexOutOfBoundsException and extra entries are ignored.
		assert columnCount == objects.length;
		for (int i = 0; i < columnCount; i++) {
			vectors[i].append(objects[i]);
		}
		rowCount++;
		// Runs at rows 100, 200, 300 and so on; the result is stored back, so getVector may return
		// a different object afterwards.
		if (rowCount % 100 == 0) {
			for (int i = 0; i < columnCount; i++) {
				vectors[i] = VectorConverter.convert(vectors[i]);
			}
		}
	}

	@Override
	public void setCell(int columnIndex, int rowIndex, Object value) {
		vectors[columnIndex].set(rowIndex, value);
	}

	@Override
	public void toRowArray(int rowIndex, Object[] rowValues) {
		int n = vectors.length;
		for (int i = 0; i < n; i++) {
			rowValues[i] = vectors[i].get(rowIndex);
		}
	}

	@Override
	public Object getCell(int columnIndex, int rowIndex) {
		return vectors[columnIndex].get(rowIndex);
	}

	/**
	 * Forwards finishAppend to every column vector, releasing their append-time lookup state.
	 */
	public void finishAppend() {
		for (Vector vector : vectors) {
			vector.finishAppend();
		}
	}
}
