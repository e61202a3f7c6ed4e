/*
 * Groups several child expressions into one node, each child declared with the AnyType input type.
 * Its SQL text comes from joinChildrenSql over the children, and compiling wraps the compiled
 * children in an ArrayCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.ArrayCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class ExprList extends Expr {

    public ExprList(Optional<NodeLocation> location, Expr[] children) {
        // A null children array gives zero input types here instead of failing on children.length.
        super(location, children, repeatDataTypes(
            AnyType.instance, children == null ? 0 : children.length));
    }

    @Override
    public String sql() {
        return joinChildrenSql(children);
    }

    @Override
    public DataType getDataType() {
        // Both getDataType and createDataType return null, so a list carries no single result type
        // and callers must not rely on one.
        return null;
    }

    @Override
    public DataType createDataType() {
        return null;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitExprList(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new ArrayCalc(this, compileChildren(context));
    }
}
