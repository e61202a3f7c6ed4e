/*
 * A single-method callback; the options map is raw-typed and the method may throw any exception.
 */
package kd.bos.ksql.util;

import java.util.Map;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;

/**
 * Writes a chain of AND/OR operations; the brackets say how many levels surround it.
 */
public interface SqlBinaryOpExprProcessor {
	void process(SqlBinaryOpExpr expr, int leftBracket, int rightBracket, Map options) throws Exception;
}
