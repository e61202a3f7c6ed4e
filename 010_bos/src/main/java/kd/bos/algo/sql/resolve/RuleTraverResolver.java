/*
 * Rule that turns '+' into string concatenation when either operand has a string type. Nested
 * Concat operands are merged into one n-ary Concat, and all other nodes are returned unchanged.
 */
package kd.bos.algo.sql.resolve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.sql.tree.Add;
import kd.bos.algo.sql.tree.Concat;
import kd.bos.algo.sql.tree.Expr;

public class RuleTraverResolver extends TraverResolver {

    public static final RuleTraverResolver instance = new RuleTraverResolver();

    @Override
    public Expr resolveSelf(Expr expr) {
        // '+' is parsed as add, but for strings '+' is concat

        if ( expr instanceof Add ) {
            DataType t1 = expr.getChild(0).getDataType();
            DataType t2 = expr.getChild(1).getDataType();
            // Unlike RuleResolver, a string on either side triggers the rewrite.
            if ( t1 instanceof StringType || t2 instanceof StringType ) {
                List<Expr> memberList = new ArrayList<>();
                // Splicing in an operand's children keeps chains flat: with a left operand
                // Concat(a, b) and right operand c, the result is Concat(a, b, c) rather than a
                // nested Concat.
                if ( expr.getChild(0) instanceof Concat )
                    memberList.addAll(expr.getChild(0).getChildren());
                else
                    memberList.add(expr.getChild(0));

                if ( expr.getChild(1) instanceof Concat )
                    memberList.addAll(expr.getChild(1).getChildren());
                else
                    memberList.add(expr.getChild(1));

                return new Concat(expr.getLocation(), memberList.toArray(new Expr[memberList.size()]));
            }
        }
        return expr;
    }

}
