/*
 * Holds an ALTER TABLE target and its change items. The caller fills items in order and sets item
 * separately, so keeping item equal to the first entry is up to the caller.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlObject;

/**
 * ALTER TABLE tableName item[, item ...]; item is the first of items.
 */
public class SqlAlterTableStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String tableName;
	public SqlObject item;
	public List items = new ArrayList();

	public SqlAlterTableStmt(String tableName) {
		super(ALTER_TABLE);
		this.tableName = tableName;
	}
}
