/*
 * Holds one column's metadata as plain mutable fields with matching getters and setters; nothing
 * is checked or derived, so whatever the meta reader sets is exactly what callers read back.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * A column of a table as the database meta reports it; dataDefault holds the default as the
 * meta reader took it (a number, a character or the text).
 */
public class Column {

	/**
	 * Like the other numeric fields it reads zero until its setter is called.
	 */
	private int columnId;
	private String columnName;
	private String dataType;
	/**
	 * Kept as a long, unlike precision and scale, so a length beyond the int range still fits.
	 */
	private long dataLength;
	private int dataPrecision;
	private int dataScale;
	/**
	 * False until setNullable is called, so a column whose meta never set it reports not nullable.
	 */
	private boolean nullable;
	/**
	 * Typed Object, so callers must check the runtime type before using it; null until
	 * setDataDefault is called.
	 */
	private Object dataDefault;
	private String columnComment;

	public int getColumnId() {
		return columnId;
	}

	public void setColumnId(int columnId) {
		this.columnId = columnId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public long getDataLength() {
		return dataLength;
	}

	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}

	public int getDataPrecision() {
		return dataPrecision;
	}

	public void setDataPrecision(int dataPrecision) {
		this.dataPrecision = dataPrecision;
	}

	public int getDataScale() {
		return dataScale;
	}

	public void setDataScale(int dataScale) {
		this.dataScale = dataScale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public Object getDataDefault() {
		return dataDefault;
	}

	public void setDataDefault(Object dataDefault) {
		this.dataDefault = dataDefault;
	}

	public String getColumnComment() {
		return columnComment;
	}

	public void setColumnComment(String columnComment) {
		this.columnComment = columnComment;
	}
}
