/*
 * AST node for logical AND over any number of boolean operands. Each operand is expected to be
 * boolean, the result is boolean, and the node compiles to an AndCalc over all compiled children.
 */
package kd.bos.algo.sql.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.AndCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class And extends Expr {

    /**
     * Flattens nested Ands into one n-ary node: combining And(a, b) with c gives And(a, b, c).
     * Only operands that are themselves And are unpacked, one level deep.
     */
    public static And create(Optional<NodeLocation> location, Expr left, Expr right) {
        List<Expr> memberList = new ArrayList<>();
        if ( left instanceof And ) 
            memberList.addAll(left.getChildren());
        else 
            memberList.add(left);

        if ( right instanceof And ) 
            memberList.addAll(right.getChildren());
        else 
            memberList.add(right);

        return new And(location, memberList.toArray(new Expr[memberList.size()]));
    }

    public And(Optional<NodeLocation> location, Expr[] children) {
        // One BooleanType input type is expected per child; a null array yields zero input types.
        super(location, children, repeatDataTypes(DataType.BooleanType, children == null ? 0 : children.length));
    }

    @Override
    public String sql() {
        // The node must have a source location, since Optional.get throws when it is empty; the
        // SQL text is taken from the source, not rebuilt from the children.
        return this.location.get().getText();
    }

    @Override
    public DataType createDataType() {
        return DataType.BooleanType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitAnd(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new AndCalc(this, compileChildren(context));
    }
}
