/*
 * Keeps the UNIQUE columns in a raw list that starts empty; clustered defaults to false, as it
 * does for the primary key.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * UNIQUE [CLUSTERED] (columnList).
 */
public class SqlTableUnique extends SqlTableConstraint {
	private static final long serialVersionUID = 1L;

	public boolean clustered;
	public List columnList = new ArrayList();
}
