/*
 * Models a DELETE with an optional second FROM and an optional condition. The hints sit in a final
 * list that getHints exposes, so callers add to it in place rather than replace it.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * DELETE FROM tableName [FROM tableSource] [WHERE condition].
 */
public class SqlDelete extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String tableName;
	public SqlTableSourceBase tableSource;
	public SqlExpr condition;
	private final List hints = new ArrayList();

	public SqlDelete(String tableName) {
		this.tableName = tableName;
	}

	public List getHints() {
		return hints;
	}
}
