/*
 * Holds the two conditions of a tree query as public expression fields, each null until set.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * START WITH ... CONNECT BY ... of a tree query.
 */
public class HierarchicalQueryClause extends SqlObject {
	private static final long serialVersionUID = 1L;

	public SqlExpr startWithCondition;
	public SqlExpr connectByCondition;
}
