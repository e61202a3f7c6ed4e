/*
 * Holds a conversion target's type name and length. Both are final, fixed by the constructor and
 * only read afterwards.
 */
package kd.bos.ksql.dom.expr;

/**
 * A data type as argument of CONVERT/CAST, e.g. VARCHAR(20).
 */
public class SqlConvertTypeExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	private final String dataType;
	private final int len;

	public SqlConvertTypeExpr(String dataType, int len) {
		super(CONVERT_TYPE);
		this.dataType = dataType;
		this.len = len;
	}

	public String getDataType() {
		return dataType;
	}

	public int getLen() {
		return len;
	}
}
