/*
 * One output column: an expression and an alias, which is null when there is none. The no-argument
 * constructor leaves both null to be filled later.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * One item of a select list: expr [AS alias].
 */
public class SqlSelectItem extends SqlObject {
	private static final long serialVersionUID = 1L;

	public SqlExpr expr;
	public String alias;

	public SqlSelectItem() {
	}

	public SqlSelectItem(SqlExpr expr, String alias) {
		this.expr = expr;
		this.alias = alias;
	}
}
