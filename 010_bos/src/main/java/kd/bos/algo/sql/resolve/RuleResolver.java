/*
 * Rewrites an Add whose left operand has a string type into a StringAdd with the same operands.
 * Every other expression, including an Add whose only string operand is on the right, is returned
 * unchanged.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.datatype.StringType;
import kd.bos.algo.sql.tree.Add;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.StringAdd;

public class RuleResolver implements Resolver {
    @Override
    public Expr resolve(Expr expr) {
        // '+' is parsed as add, but for strings '+' is concat
        if ( expr instanceof Add && expr.getChild(0).getDataType() instanceof StringType ) {
            return new StringAdd(expr.getLocation(), expr.getChild(0), expr.getChild(1), "+"); 
        }
        else {
            return expr;
        }
    }
}
