/*
 * Contract for a grid of bits addressed by column and row, with compact as a hook for shrinking
 * storage.
 */
package kd.bos.algo.util.columnbased.impl;

public interface Bitmap {
	public void set(int column, int row);

	public void clear(int column, int row);

	public boolean get(int column, int row);

	public int getColumnCount();

	public int getRowCount();

	public void compact();
}
