/*
 * Holds an aggregate call's name, its arguments and an optional window clause. option starts as
 * All, so a call without a quantifier counts as ALL.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * An aggregate call; option 0 is DISTINCT, 1 ALL.
 */
public class SqlAggregateExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public static final int Distinct = 0, All = 1;

	public String methodName;
	public int option = All;
	public List paramList = new ArrayList();
	public SqlOverExpr overExpr;

	public SqlAggregateExpr(String methodName) {
		super(AGGREGATE);
		this.methodName = methodName;
	}

	/**
	 * A null overExpr means no OVER clause was given; this is the only check made.
	 */
	public boolean hasOver() {
		return overExpr != null;
	}
}
