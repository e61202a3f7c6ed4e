/*
 * Assigns the columns of one subquery row to several columns at once. columnList starts empty and
 * subQuery starts null.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * (columnList) = (subQuery).
 */
public class SubQueryUpdateItem extends AbstractUpdateItem {
	private static final long serialVersionUID = 1L;

	public List columnList = new ArrayList();
	public SqlSelect subQuery;
}
