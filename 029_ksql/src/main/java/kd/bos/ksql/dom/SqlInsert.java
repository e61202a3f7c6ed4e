/*
 * Models an INSERT from either a value list or subQuery. columnList and valueList start empty, and
 * the final hint list is changed through getHints.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO tableName (columnList) VALUES (valueList) | subQuery.
 */
public class SqlInsert extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String tableName;
	public List columnList = new ArrayList();
	public List valueList = new ArrayList();
	public SqlSelectBase subQuery;
	private final List hints = new ArrayList();

	public SqlInsert(String tableName) {
		this.tableName = tableName;
	}

	public List getHints() {
		return hints;
	}
}
