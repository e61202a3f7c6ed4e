/*
 * MAXP(expr , property) checks the compared value the way MAX checks its argument: it must be
 * present and Date-compatible or numeric. The property child is not checked here, and both
 * children compile together into one ArrayCalc.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class MaxPExpr extends AggWithPropertyExpr {

    public MaxPExpr(Optional<NodeLocation> location, Expr expr, Expr propertyExpr) {
        super(location, expr, propertyExpr, "MAXP", NumericType.instance);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitMaxPExpr(this, context);
    }

    @Override
    public void checkInputTypes() {
        // getChild(0) selects the compared value, not the property.
        Expr child = super.getChild(0);
        if (child == null) {
            throw AlgoException.create(this.toString() + " argument can't be null, but null found.");
        }

        DataType dataType = child.getDataType();
        if (!DataType.DateType.acceptsType(dataType) && !NumericType.instance.acceptsType(dataType)) {
            // The message shows the value's SQL text, the kinds it must be and the type that was
            // found.
            throw AlgoException.create(this.toString() + " DataType not compatible, %s should be %s, but %s found.",
                    child.sql(), "Numeric or Date/Timestamp", dataType);
        }
    }
}
