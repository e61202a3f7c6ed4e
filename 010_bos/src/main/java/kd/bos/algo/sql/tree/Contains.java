/*
 * String-comparison node for CONTAINS that renders itself as text, reports a Boolean type and
 * compiles itself to a calc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ContainsCalc;

/**
 * CONTAINS(text, part).
 */
public class Contains extends StringComparison {

    public Contains(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right);
    }

    @Override
    public String sql() {
        // Renders the children in order, text first and then part, inside CONTAINS(...).
        return "CONTAINS(" + joinChildrenSql(children) + ")";
    }

    @Override
    public DataType getDataType() {
        return DataType.BooleanType;
    }

    /**
     * Visitors get it as a string comparison, not through the binary-expression visit it would
     * otherwise inherit.
     */
    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitStringComparison(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // Child 0 compiles to the text calc and child 1 to the part calc, matching left and right.
        return new ContainsCalc(this, compileChild(context, 0), compileChild(context, 1));
    }
}
