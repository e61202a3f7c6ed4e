/*
 * Chooses the Aggregator for an aggregate expression. A customized aggregate is built from its own
 * function, and group concat is built from its separator. Every other kind is looked up by its
 * function through Aggregator.getAggregator.
 */
package kd.bos.algo.dataset.groupby;

import kd.bos.algo.sql.tree.agg.CustomizedAggExpr;
import kd.bos.algo.sql.tree.agg.GroupConcatExpr;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.CustomizedAggregator;
import kd.bos.algo.util.GroupConcatAggregator;

public class AggregatorUtils {

	public static Aggregator getAggregator(IAgg expr) {
		if (expr instanceof CustomizedAggExpr) {
			return new CustomizedAggregator(((CustomizedAggExpr) expr).getAggFunc());
		} else if (expr instanceof GroupConcatExpr) {
			return new GroupConcatAggregator(((GroupConcatExpr) expr).getSeparator());
		} else {
			return Aggregator.getAggregator(expr.getFunc());
		}
	}
}
