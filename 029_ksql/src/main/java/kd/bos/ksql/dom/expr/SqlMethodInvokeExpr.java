/*
 * Holds a function call: an optional owner, a name and ordered parameters.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call: owner.methodName(parameters).
 */
public class SqlMethodInvokeExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlExpr owner;
	public String methodName;
	public List<SqlExpr> parameters = new ArrayList<>();

	public SqlMethodInvokeExpr(String methodName) {
		super(METHOD_INVOKE);
		this.methodName = methodName;
	}

	@Override
	public Object clone() {
		// The parameter list is copied into a new ArrayList, so adding or removing arguments on
		// the copy leaves this node's list alone. The element nodes are still shared.
		SqlMethodInvokeExpr copy = (SqlMethodInvokeExpr) super.clone();
		copy.parameters = new ArrayList(parameters);
		return copy;
	}
}
