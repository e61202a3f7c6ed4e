/*
 * Builds column grids as PagedGrid instances, taking the page size from the system property
 * algo.columnbasedgrid.pagesize when it is set.
 */
package kd.bos.algo.util.columnbased;

import kd.bos.algo.util.columnbased.impl.PagedGrid;

public class ColumnBasedGridFactory {
	private static final int DEFAULTPAGESIZE = 10000;

	/**
	 * An unparseable value falls back to 10000; any integer that parses, zero or negative
	 * included, is returned unchecked.
	 */
	private static int getPageSize() {
		String value = System.getProperty("algo.columnbasedgrid.pagesize");
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (Throwable e) {
				return DEFAULTPAGESIZE;
			}
		}
		return DEFAULTPAGESIZE;
	}

	public static ColumnBasedGrid create(int columnCount) {
		return create(columnCount, getPageSize());
	}

	public static ColumnBasedGrid create(int columnCount, int pageSize) {
		return new PagedGrid(columnCount, pageSize);
	}
}
