/*
 * Pairs a variable reference with the expression assigned to it, tagged SET. The target is typed
 * SqlVarRefExpr, so only a variable node can be the target.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;

/**
 * SET @variant = value.
 */
public class SqlSetLocalVariantStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlVarRefExpr variant;
	public SqlExpr value;

	public SqlSetLocalVariantStmt(SqlVarRefExpr variant, SqlExpr value) {
		super(SET);
		this.variant = variant;
		this.value = value;
	}
}
