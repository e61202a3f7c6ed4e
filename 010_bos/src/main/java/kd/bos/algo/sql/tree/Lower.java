/*
 * Lower-case function node whose input is declared StringType and whose result is StringType. It
 * renders "LOWER(child)" and compiles to a LowerCalc over the compiled child.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.LowerCalc;

/**
 * 这是一个函数表达式，同sql中自带的lower函数。
 *
 */
public class Lower extends UnaryExpr {

    public Lower(Optional<NodeLocation> location, Expr child) {
        super(location, child, DataType.StringType);
    }

    @Override
    public String sql() {
        // For example, a child rendering name gives "LOWER(name)".
        return "LOWER("  + children[0].sql() + ")";
    }

    @Override
    public DataType createDataType() {
        return DataType.StringType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // Visitors are not called for this node; accept returns null rather than dispatching.
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new LowerCalc(this, compileChild(context, 0));
    }
}
