/*
 * Serializable holder for one column's metadata, filled through setters without any checks. Fields
 * never set read as 0, false or null.
 */
package kd.bos.db;

import java.io.Serializable;

/**
 * 表字段信息
 */
public class FieldInfo implements Serializable {

	private static final long serialVersionUID = 2387641270718271871L;

	private int fieldId;
	private String fieldName;
	private String dataType;
	private int jdbcDataType;
	/**
	 * Length is a long, while precision and scale are ints.
	 */
	private long dataLength;
	private int dataPrecision;
	private int dataScale;
	/**
	 * The column default is kept as whatever object was set, and is null when there is none.
	 */
	private Object dataDefault;
	private boolean nullable;
	private String fieldComment;

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * The java.sql.Types code of the column's type; 0 when the driver does not list the type.
	 */
	public int getJDBCDataType() {
		return jdbcDataType;
	}

	public void setJDBCDataType(int jdbcDataType) {
		this.jdbcDataType = jdbcDataType;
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

	public Object getDataDefault() {
		return dataDefault;
	}

	public void setDataDefault(Object dataDefault) {
		this.dataDefault = dataDefault;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getFieldComment() {
		return fieldComment;
	}

	public void setFieldComment(String fieldComment) {
		this.fieldComment = fieldComment;
	}

	@Override
	public String toString() {
		// For example, a name "fid" with type "bigint" prints "fid bigint", and unset parts print
		// as "null".
		return fieldName + ' ' + dataType;
	}
}
