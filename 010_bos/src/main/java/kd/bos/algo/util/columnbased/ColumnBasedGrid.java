/*
 * Contract for a column-oriented table addressed by column and row index; toRowArray copies one
 * row into a caller-supplied array sized to the column count.
 */
package kd.bos.algo.util.columnbased;

import java.io.Serializable;

/**
 * 基于列的二维表格数据存储结构：随机存取、多读少写
 */
public interface ColumnBasedGrid extends Serializable {
	public int getColumnCount();

	public int getRowCount();

	public Object getCell(int columnIndex, int rowIndex);

	public void setCell(int columnIndex, int rowIndex, Object value);

	public void appendRow(Object[] objects);

	public void toRowArray(int rowIndex, Object[] rowValues);

}
