/*
 * Keeps the key columns in a raw list that starts empty; clustered defaults to false.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * PRIMARY KEY [CLUSTERED] (columnList).
 */
public class SqlTablePrimaryKey extends SqlTableConstraint {
	private static final long serialVersionUID = 1L;

	public boolean clustered;
	public List columnList = new ArrayList();
}
