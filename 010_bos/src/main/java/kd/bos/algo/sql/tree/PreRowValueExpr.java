/*
 * Refers to a column value taken from a different row. The child must be a column reference or an
 * unresolved attribute, whose name is looked up in the compile context's rowMeta2 to produce a
 * RightColumnCalc on that field index. The reported type is Any until the child is resolved, and
 * the child's type after that.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.RightColumnCalc;

/**
 * 用于表示不同行间的相关性，获取先行值。
 *
 */
public class PreRowValueExpr extends UnaryExpr {

    /**
     * The marker string is a public constant; the same text is also declared in
     * PreRowValueSelfExpr.
     */
    public final static String KEY = "$PreRowValue$";

    public PreRowValueExpr(Expr child, DataType inputType) {
        this(Optional.empty(), child, inputType);
    }

    public PreRowValueExpr(Optional<NodeLocation> location, Expr child, DataType inputType) {
        // inputType is supplied by the caller rather than fixed, unlike most unary nodes here.
        super(location, child, inputType);
    }

    @Override
    public DataType createDataType() {
        // UnresolvedAttribute 时返回 Any 类型
        return this.getChild() instanceof UnresolvedAttribute ? AnyType.instance : getChild().getDataType();
    }

    @Override
    public String sql() {
        // For example, a child rendering amount gives "PreRowValue(amount)".
        return "PreRowValue(" + getChild().sql() + ")";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // Visitors are not called for this node; accept returns null.
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        Expr child = this.getChild();
        String name;
        // A resolved column supplies its name, and an unresolved attribute supplies its sql text
        // as the name.
        if (child instanceof ColumnRef) {
            name = ((ColumnRef) child).getName();
        } else if (child instanceof UnresolvedAttribute) {
            name = ((UnresolvedAttribute) child).sql();
        } else {
            // Any other child, such as an arithmetic expression, fails at compile time with an
            // AlgoException.
            throw new AlgoException("Not support PreRowValue(" + child + ")");
        }
        // The name is resolved against rowMeta2, not the primary row meta, so the field must exist
        // in that second row layout.
        int index = context.rowMeta2.getFieldIndex(name);
        return new RightColumnCalc(this, index);
    }

}
