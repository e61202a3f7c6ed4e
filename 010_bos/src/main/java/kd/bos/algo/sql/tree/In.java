/*
 * Membership test node in which the tested value becomes child 0 and the candidate list fills
 * children 1 onward. sql rebuilds "value IN (list)" from those children. compile picks a tuple
 * comparison or a plain one, depending on whether child 0 is a multi-column ExprList.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.InCalc;
import kd.bos.algo.sql.tree.calc.TupleInCalc;

/**
 * xx in (xxx)
 *
 */
public class In extends Expr {

    public In(Optional<NodeLocation> location, Expr value, Expr[] list) {
        // The value is prepended to the list, hence list.length + 1 input types; for example, a IN
        // (1, 2) has 3 children. A null list fails here.
        super(location, concatExprs(value, list), repeatDataTypes(
            AnyType.instance, list.length + 1));
    }

    @Override
    public String sql() {
        StringBuilder listSql = new StringBuilder();
        // The loop starts at 1 to skip the tested value. For a IN (1, 2) it yields "1,2" and
        // returns "a IN (1,2)".
        for (int i = 1; i < children.length; i++) {
            if (i > 1) {
                listSql.append(',');
            }
            listSql.append(children[i].sql());
        }
        return children[0].sql() + " IN (" + listSql + ")";
    }

    @Override
    public DataType createDataType() {
        return DataType.BooleanType;            
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitIn(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // 左侧为多列表达式列表时按元组比较
        if(children[0] instanceof ExprList && ((ExprList)children[0]).getChildrenCount() > 1)  return new TupleInCalc(this, compileChildren(context));
        // A plain value, or an ExprList with zero or one child, goes to InCalc. Both branches
        // receive every compiled child, the value included.
        return new InCalc(this, compileChildren(context));
    }
}
