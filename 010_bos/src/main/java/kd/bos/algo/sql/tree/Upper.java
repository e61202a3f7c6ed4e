/*
 * Upper-case conversion of one string argument. It is built by UnresolvedFuncall when it resolves
 * UPPER, keeps a string result type and compiles to an UpperCalc over the compiled child.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.UpperCalc;

public class Upper extends UnaryExpr {
    public Upper(Optional<NodeLocation> location, Expr child) {
        // The child is expected to be a string.
        super(location, child, DataType.StringType);
    }

    @Override
    public String sql() {
        return "UPPER(" + children[0].sql() + ")";
    }

    @Override
    public DataType createDataType() {
        return DataType.StringType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new UpperCalc(this, compileChild(context, 0));
    }
}
