/*
 * The shared base of single and UNION queries: order-by items, nested queries and hints, with a
 * clone that gives the copy its own lists.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * A query: a single SELECT or a UNION of two.
 */
public abstract class SqlSelectBase extends SqlObject {
	private static final long serialVersionUID = 1L;

	public List orderBy = new ArrayList();
	public List subQueries = new ArrayList();
	private List hints = new ArrayList();

	public List getHints() {
		return hints;
	}

	@Override
	public Object clone() {
		// The lists are copied one level deep. Adding to the copy's orderBy leaves the original
		// alone, but the items in both are the same objects.
		SqlSelectBase copy = (SqlSelectBase) super.clone();
		copy.orderBy = new ArrayList(orderBy);
		copy.subQueries = new ArrayList(subQueries);
		copy.hints = new ArrayList(hints);
		return copy;
	}
}
