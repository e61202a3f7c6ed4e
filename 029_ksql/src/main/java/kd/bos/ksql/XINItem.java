/*
 * Holds one flag telling whether an XIN list was written through a temp table, read back by
 * isToTempTable.
 */
package kd.bos.ksql;

/**
 * How one XIN list was written: through a temp table (isToTempTable) or inline.
 */
public class XINItem {
	private final boolean toTempTable;

	public XINItem(boolean toTempTable, Object pkTempTable) {
		this.toTempTable = toTempTable;
	}

	public boolean isToTempTable() {
		return toTempTable;
	}
}
