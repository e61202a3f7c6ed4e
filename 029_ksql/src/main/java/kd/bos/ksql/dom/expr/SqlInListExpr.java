/*
 * Holds the tested expression, a negation flag and the candidate-value list, which starts empty
 * and is filled by the caller after construction.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * expr [NOT] IN (targetList).
 */
public class SqlInListExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlExpr expr;
	public boolean not;
	public List targetList = new ArrayList();

	public SqlInListExpr(SqlExpr expr, boolean not) {
		super(IN_LIST);
		this.expr = expr;
		this.not = not;
	}
}
