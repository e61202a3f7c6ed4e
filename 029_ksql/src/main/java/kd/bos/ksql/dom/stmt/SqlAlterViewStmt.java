/*
 * Holds a view's name and its new query. The constructor takes the query first and the name
 * second.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * ALTER VIEW name AS select.
 */
public class SqlAlterViewStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlSelectBase select;
	public String name;

	public SqlAlterViewStmt(SqlSelectBase select, String name) {
		super(ALTER_VIEW);
		this.select = select;
		this.name = name;
	}
}
