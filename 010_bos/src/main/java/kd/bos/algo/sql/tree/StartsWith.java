/*
 * Boolean test of whether the first string argument begins with the second. It is built by
 * UnresolvedFuncall when it resolves STARTSWITH and compiles to a StartsWithCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.StartsWithCalc;

public class StartsWith extends StringComparison {

    public StartsWith(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right);
    }

    @Override
    public String sql() {

        return "STARTSWITH(" + joinChildrenSql(children) + ")";
    }

    @Override
    public DataType getDataType() {
        // Returned directly rather than through createDataType, so the node always reports a
        // boolean whatever its string children are.
        return DataType.BooleanType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        // Child 0 is the string being tested and child 1 is the prefix, in the order the caller
        // gave them.
        return new StartsWithCalc(this, compileChild(context, 0), compileChild(context, 1));
    }
}
