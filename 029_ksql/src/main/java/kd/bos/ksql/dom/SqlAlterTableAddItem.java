/*
 * Keeps two raw lists, one of new column definitions and one of constraints. Both start empty and
 * are filled after construction.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * ALTER TABLE ... ADD columns and constraints.
 */
public class SqlAlterTableAddItem extends SqlObject {
	private static final long serialVersionUID = 1L;

	public List columnDefItemList = new ArrayList();
	public List constraintItemList = new ArrayList();
}
