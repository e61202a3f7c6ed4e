/*
 * Callback that judges each leaf SQL expression; antiNoEffective defaults to false, so AND nodes
 * stay AND.
 */
package kd.bos.xdb.sharding.sql.condition.eval;

import com.alibaba.druid.sql.ast.SQLExpr;

public interface PrimaryExecutor {
	public boolean effective(SQLExpr expr);
	default boolean antiNoEffective() {return false;};
}
