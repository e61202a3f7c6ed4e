/*
 * AST node that attaches an output name to a child expression. It reports the child's data type
 * and renders as "child AS name". It compiles to exactly the child's Calc, so the name affects
 * only naming, not evaluation.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Alias extends UnaryExpr {

    private String alias;
    
    public Alias(Optional<NodeLocation> location, Expr child, String alias) {
        // AnyType as the expected input type means a child of any type is accepted.
        super(location, child, AnyType.instance);
        this.alias = alias;
    }
    
    public String getAlias() {
        return alias;
    }

    @Override
    public String sql() {
        return this.getChild().sql() + " AS " + this.alias;
    }

    @Override
    public DataType createDataType() {
        return this.getChild().getDataType();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitAlias(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return getChild().compile(context);
    }


}
