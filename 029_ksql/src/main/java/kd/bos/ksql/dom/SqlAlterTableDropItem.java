/*
 * Mirrors the add item's two lists, but these hold names rather than definitions. Both start
 * empty.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * ALTER TABLE ... DROP columns (names) and constraints (names).
 */
public class SqlAlterTableDropItem extends SqlObject {
	private static final long serialVersionUID = 1L;

	public List columnDefItemList = new ArrayList();
	public List constraintItemList = new ArrayList();
}
