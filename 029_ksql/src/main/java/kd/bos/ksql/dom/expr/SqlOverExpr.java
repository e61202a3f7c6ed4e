/*
 * Holds a window clause's partition expressions and ordering items. Both lists start empty and are
 * filled in order by the caller.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlOrderByItem;

/**
 * The OVER (PARTITION BY ... ORDER BY ...) of an aggregate.
 */
public class SqlOverExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public List<SqlExpr> partition = new ArrayList<>();
	public List<SqlOrderByItem> orderBy = new ArrayList<>();

	public SqlOverExpr() {
		super(OVER);
	}
}
