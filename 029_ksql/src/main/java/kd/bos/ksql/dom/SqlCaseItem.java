/*
 * One WHEN/THEN branch of a CASE. The constructor sets both expressions, and both stay public so
 * they can be rewritten.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * WHEN conditionExpr THEN valueExpr.
 */
public class SqlCaseItem extends SqlObject {
	private static final long serialVersionUID = 1L;

	public SqlExpr conditionExpr;
	public SqlExpr valueExpr;

	public SqlCaseItem(SqlExpr conditionExpr, SqlExpr valueExpr) {
		this.conditionExpr = conditionExpr;
		this.valueExpr = valueExpr;
	}
}
