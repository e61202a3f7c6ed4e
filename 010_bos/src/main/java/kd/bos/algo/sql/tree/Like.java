/*
 * Pattern-match node built on StringComparison that renders "left LIKE right" and compiles to a
 * LikeCalc. The compiled value is child 0 and the compiled pattern is child 1.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.LikeCalc;

public class Like extends StringComparison {

    public Like(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right);
        this.operator = "LIKE";
    }

    @Override
    public String sql() {
        // The text is built directly from the two children with single spaces; for example, name
        // and 'a%' give "name LIKE 'a%'".
        return children[0].sql() + " LIKE " + children[1].sql();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitLike(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new LikeCalc(this, compileChild(context, 0), compileChild(context, 1));
    }

}
