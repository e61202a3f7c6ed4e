/*
 * Wraps an ordering expression with a sort direction for ORDER BY style clauses. Visitors reach it
 * through visitSortOrder and read the direction with getSortDirect, but it cannot be compiled into
 * a value calculation.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;

public class SortOrder extends UnaryExpr {
    private SortDirect direct;
    public SortOrder(Optional<NodeLocation> location, Expr child, SortDirect direct) {
        super(location, child, AnyType.instance);
        this.direct = direct;
    }

    public SortDirect getSortDirect() {
        return direct;
    }

    @Override
    public String sql() {
        // The direction's enum constant name is appended after the child's SQL with one space
        // between them.
        return children[0].sql() + " " + direct.name();
    }

    @Override
    public DataType getDataType() {
        return null;
    }

    @Override
    public DataType createDataType() {
        return null;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitSortOrder(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // Compiling a sort key as a value is not supported, so a NotSupportCalc carrying this
        // class name is returned instead of a real calculation.
        return new NotSupportCalc(this, getClass().getName());
    }
}
