/*
 * Describes one column; the constructor needs only the name.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * A column of CREATE TABLE or ALTER TABLE; length, precision and scale are 0 when not given.
 */
public class SqlColumnDef extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String name;
	public String dataType;
	public int length;
	public int precision;
	public int scale;
	/**
	 * Boxed, so it starts as null, a third state besides true and false.
	 */
	public Boolean allowNull;
	public SqlExpr defaultValueExpr;
	public boolean isPrimaryKey;
	public boolean isUnique;
	public boolean clustered;
	public boolean autoIncrement;
	public SqlExpr checkExpr;
	public String containtName;

	public SqlColumnDef(String name) {
		this.name = name;
	}
}
