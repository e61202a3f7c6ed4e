/*
 * ON criteria of a join, holding one condition expression.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * ON condition of a join.
 */
public class JoinOn extends JoinCriteria {

    private final Expr expression;

    public JoinOn(Expr expression) {
        this.expression = expression;
    }

    public Expr getExpression() {
        return expression;
    }

    @Override
    public List<Node> getNodes() {
        // Returns a one-element list that cannot be modified, holding the condition.
        return Collections.singletonList(expression);
    }
}
