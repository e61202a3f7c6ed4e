/*
 * Positional parameter leaf whose data type is unknown and which renders as a question mark. It
 * cannot be compiled to a value: compile yields a NotSupportCalc tagged with this class name. A
 * parameter therefore has to be replaced before the tree is compiled.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;

/**
 * A positional "?" parameter; a resolver replaces it by its value.
 */
public class Parameter extends LeafExpr {

    private final int position;

    public Parameter(Optional<NodeLocation> location, int position) {
        super(location);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected DataType createDataType() {
        // Unknown because the type comes only from the value that replaces the parameter.
        return DataType.UnknownType;
    }

    @Override
    public String sql() {
        return "?";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitParameter(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new NotSupportCalc(this, Parameter.class.getName());
    }
}
