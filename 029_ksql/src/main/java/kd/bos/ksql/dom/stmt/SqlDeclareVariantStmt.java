/*
 * Collects declared items in declItemList, which starts empty and keeps the order in which the
 * caller adds them.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * DECLARE of a variable outside a block.
 */
public class SqlDeclareVariantStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public List declItemList = new ArrayList();

	public SqlDeclareVariantStmt() {
		super(DECLARE_VARIANT);
	}
}
