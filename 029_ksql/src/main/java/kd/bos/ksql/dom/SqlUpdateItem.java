/*
 * Assigns one expression to one column name; this is the simple form beside SubQueryUpdateItem in
 * a SET list.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * name = expr.
 */
public class SqlUpdateItem extends AbstractUpdateItem {
	private static final long serialVersionUID = 1L;

	public String name;
	public SqlExpr expr;

	public SqlUpdateItem(String name, SqlExpr expr) {
		this.name = name;
		this.expr = expr;
	}
}
