/*
 * Models an UPDATE whose target is always a named table. updateList holds the SET items, and the
 * hints sit in a final list that is changed in place through getHints.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * UPDATE updateTable SET updateList [FROM tableSource] [WHERE condition].
 */
public class SqlUpdate extends SqlObject {
	private static final long serialVersionUID = 1L;

	public SqlTableSource updateTable;
	public List updateList = new ArrayList();
	public SqlTableSourceBase tableSource;
	public SqlExpr condition;
	private final List hints = new ArrayList();

	public SqlUpdate(SqlTableSource updateTable) {
		this.updateTable = updateTable;
	}

	public List getHints() {
		return hints;
	}
}
