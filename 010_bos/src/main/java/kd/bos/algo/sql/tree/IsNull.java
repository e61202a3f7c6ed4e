/*
 * Null test that renders "child IS NULL", accepts a child of any type and always yields a boolean.
 * Compiling wraps the single compiled child in an IsNullCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.IsNullCalc;

public class IsNull extends UnaryExpr {

    public IsNull(Optional<NodeLocation> location, Expr child) {
        super(location, child, AnyType.instance);
    }

    @Override
    public String sql() {
        // The text is built from the child's own sql output, so any parentheses come from the
        // child.
        return children[0].sql() + " IS NULL";
    }

    @Override
    public DataType createDataType() {
        return DataType.BooleanType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitIsNull(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new IsNullCalc(this, compileChild(context, 0));
    }
}
