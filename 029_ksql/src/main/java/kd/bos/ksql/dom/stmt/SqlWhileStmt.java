/*
 * Holds a loop condition and its body statements, which start empty and are kept in list order.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * WHILE condition stmtList.
 */
public class SqlWhileStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlExpr condition;
	public List stmtList = new ArrayList();

	public SqlWhileStmt(SqlExpr condition) {
		super(WHILE);
		this.condition = condition;
	}
}
