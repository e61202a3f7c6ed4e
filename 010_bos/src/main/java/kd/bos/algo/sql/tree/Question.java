/*
 * Parameter subclass for a question-mark placeholder; visitors get it through visitQuestion
 * instead of visitParameter.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * A "?" placeholder.
 */
public class Question extends Parameter {

    public Question(Optional<NodeLocation> location, int position) {
        super(location, position);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitQuestion(this, context);
    }
}
