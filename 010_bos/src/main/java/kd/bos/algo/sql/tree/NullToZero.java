/*
 * Wraps a numeric child so that a null value becomes zero. The child's data type is captured when
 * the node is built, reported as this node's type, and passed to NullToZeroCalc when compiling.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NullToZeroCalc;

public class NullToZero extends UnaryExpr {

    private DataType dataType;

    public NullToZero(Optional<NodeLocation> location, Expr child) {
        // The input is declared NumericType, while the result type below is taken from the child
        // itself.
        super(location, child, NumericType.instance);
        // The type is read once here, so a child whose type changes later is not reflected in this
        // node.
        dataType = child.getDataType();
    }

    @Override
    public String sql() {
        return "NullToZero(" + getChild().sql() + ")";
    }

    @Override
    public DataType createDataType() {
        return dataType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // Visitors are not called for this node; accept returns null.
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new NullToZeroCalc(this, dataType, compileChild(context, 0));
    }
}
