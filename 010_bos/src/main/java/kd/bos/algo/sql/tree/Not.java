/*
 * Logical negation node whose single child is declared BooleanType and whose result is boolean. It
 * renders "NOT child" and compiles to a NotCalc over the compiled child.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotCalc;

public class Not extends UnaryExpr {

    public Not(Optional<NodeLocation> location, Expr child) {
        super(location, child, DataType.BooleanType);
    }

    @Override
    public String sql() {
        // No parentheses are added, so grouping depends on the child's own sql output.
        return "NOT " + children[0].sql();
    }

    @Override
    public DataType createDataType() {
        return DataType.BooleanType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNot(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new NotCalc(this, compileChild(context, 0));
    }
}
