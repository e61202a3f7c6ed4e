/*
 * Splits a column grid into fixed-size pages of rows, each a ColumnBasedGridImpl, so every page's
 * vectors stay bounded and are converted on their own. A row index maps to page rowIndex /
 * pageSize at offset rowIndex % pageSize; appends fill the last page and open a new one once it is
 * full.
 */
package kd.bos.algo.util.columnbased.impl;

import java.util.ArrayList;

import kd.bos.algo.util.columnbased.ColumnBasedGrid;

public class PagedGrid implements ColumnBasedGrid {

	private static final long serialVersionUID = -8258012211539241512L;
	private int columnCount;
	/**
	 * Must be positive; zero makes every index calculation throw ArithmeticException.
	 */
	private int pageSize;
	private int rowCount;
	private ArrayList<ColumnBasedGridImpl> pageList = new ArrayList<ColumnBasedGridImpl>();

	public PagedGrid(int columnCount, int pageSize) {
		this.columnCount = columnCount;
		this.pageSize = pageSize;
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * With pageSize 10000, row 25000 is page 2, offset 5000; a row beyond the last page throws
	 * IndexOutOfBoundsException from pageList.
	 */
	@Override
	public Object getCell(int columnIndex, int rowIndex) {
		int pageIndex = rowIndex / pageSize;
		int pageOffset = rowIndex % pageSize;
		return pageList.get(pageIndex).getCell(columnIndex, pageOffset);
	}

	@Override
	public void setCell(int columnIndex, int rowIndex, Object value) {
		int pageIndex = rowIndex / pageSize;
		int pageOffset = rowIndex % pageSize;
		pageList.get(pageIndex).setCell(columnIndex, pageOffset, value);
	}

	/**
	 * A zero offset means no page exists yet or the last one is full, so a fresh page is added;
	 * with pageSize 3, rows 0 to 2 go to page 0 and row 3 opens page 1.
	 */
	@Override
	public void appendRow(Object[] objects) {
		int pageOffset = rowCount % pageSize;
		ColumnBasedGridImpl grid;
		if (pageOffset == 0) {
			grid = new ColumnBasedGridImpl(columnCount);
			pageList.add(grid);
		} else {
			grid = pageList.get(rowCount / pageSize);
		}
		grid.appendRow(objects);
		rowCount++;
	}

	@Override
	public void toRowArray(int rowIndex, Object[] objects) {
		int pageIndex = rowIndex / pageSize;
		int pageOffset = rowIndex % pageSize;
		pageList.get(pageIndex).toRowArray(pageOffset, objects);
	}

}
