/*
 * AST node for absolute value. It expects a numeric input, renders as ABS(child), and compiles to
 * an AbsCalc over the compiled child.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.AbsCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Abs extends UnaryExpr {

    public Abs(Optional<NodeLocation> location, Expr child) {
        super(location, child, NumericType.instance);
    }

    @Override
    public String sql() {
        return "ABS(" + getChild().sql() + ")";
    }

    @Override
    public DataType createDataType() {
        // The result reports the operand's own type rather than the generic numeric type given as
        // the expected input.
        return getChild().getDataType();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new AbsCalc(this, compileChild(context, 0));
    }

}
