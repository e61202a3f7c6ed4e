/*
 * Keeps the local and referenced columns in two raw lists that match by position. Both start
 * empty.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * FOREIGN KEY (columnList) REFERENCES refTableName (refColumnList).
 */
public class SqlTableForeignKey extends SqlTableConstraint {
	private static final long serialVersionUID = 1L;

	public List columnList = new ArrayList();
	public String refTableName;
	public List refColumnList = new ArrayList();
}
