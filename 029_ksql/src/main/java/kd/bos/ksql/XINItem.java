package kd.bos.ksql;

/**
 * How one XIN list was written: through a temp table (isToTempTable, with the table handle) or inline.
 */
public class XINItem {
	private final boolean toTempTable;
	private final Object pkTempTable;

	public XINItem(boolean toTempTable, Object pkTempTable) {
		this.toTempTable = toTempTable;
		this.pkTempTable = pkTempTable;
	}

	public boolean isToTempTable() {
		return toTempTable;
	}

	public Object getPkTempTable() {
		return pkTempTable;
	}
}
