/*
 * COUNT accepts an argument of any type and fixes the result type at Integer rather than the
 * argument's type. Like its base, it compiles to the argument's own Calc.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class CountExpr extends AggExpr {

    public CountExpr(Optional<NodeLocation> location, Expr child) {
        super(location, child, "COUNT",AnyType.instance);
    }

    @Override
    public DataType createDataType() {
        return DataType.IntegerType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitCountExpr(this, context);
    }

}
