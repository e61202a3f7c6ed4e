/*
 * Logical OR node over any number of boolean children. create flattens direct Or operands into one
 * child list, and sql either returns the original source slice or rebuilds a parenthesised OR
 * chain. Compiling hands all compiled children to one OrCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.OrCalc;

public class Or extends Expr {

    public static Or create(Optional<NodeLocation> location, Expr left, Expr right) {
        // Only operands that are themselves Or nodes are spliced in, and only one level deep. For
        // example, create(loc, Or(a, b), c) gives Or(a, b, c), while create(loc, a, Not(Or(b, c)))
        // keeps the Not as a single child.
        List<Expr> list = new ArrayList<>();
        if (left instanceof Or) {
            list.addAll(left.getChildren());
        } else {
            list.add(left);
        }
        if (right instanceof Or) {
            list.addAll(right.getChildren());
        } else {
            list.add(right);
        }
        return new Or(location, list.toArray(new Expr[list.size()]));
    }

    public Or(Optional<NodeLocation> location, Expr[] children) {
        // Every child is declared BooleanType; a null array gives zero input types.
        super(location, children, repeatDataTypes(
            DataType.BooleanType, children == null ? 0 : children.length));
    }

    @Override
    public String sql() {
        // When a source location exists, its text is returned verbatim, so the flattened children
        // are not re-rendered.
        if (location.isPresent()) {
            return location.get().getText();
        }
        // Without a location, children a, b and c render as "(a OR b OR c)".
        StringBuilder sb = new StringBuilder("(");
        int i = 0;
        for (Expr child : getChildren()) {
            if (i++ > 0) {
                sb.append(" OR ");
            }
            sb.append(child.sql());
        }
        return sb.append(')').toString();
    }

    @Override
    public DataType createDataType() {
        return DataType.BooleanType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitOr(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new OrCalc(this, compileChildren(context));
    }
}
