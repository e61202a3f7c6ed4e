/*
 * Numeric negation of a single child. The result type is copied from the child, the SQL is the
 * child's SQL with a leading minus, and compiling yields a UnaryMinusCalc over the compiled child.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.UnaryMinusCalc;

public class UnaryMinus extends UnaryExpr {

    public UnaryMinus(Optional<NodeLocation> location, Expr child) {
        super(location, child, NumericType.instance);
    }

    @Override
    public String sql() {
        // For example, a child rendering as x gives -x, with no parentheses added around compound
        // children.
        return "-" + children[0].sql();
    }

    @Override
    public DataType createDataType() {
        // For example, negating an integer column keeps the integer type instead of widening it.
        return children[0].getDataType();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitUnaryMinus(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new UnaryMinusCalc(this, compileChild(context, 0));
    }
}
