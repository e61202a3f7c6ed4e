/*
 * Holds a procedure call. returnExpr is null unless a result target is set, and paramList starts
 * empty for the caller to fill in order.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * {[? =] CALL procName(paramList)}.
 */
public class CallStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlExpr returnExpr;
	public String procName;
	public List paramList = new ArrayList();

	public CallStmt() {
		super(CALL);
	}
}
