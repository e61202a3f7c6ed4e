/*
 * Parses a join with an ON condition and checks that the condition expression is among the join's
 * children.
 */
package kd.bos.algo.sql.tree;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.algo.sql.parser.SqlParser;

public class JoinTest {

    @Test
    void onConditionIsAChild() {
        Query query = (Query) new SqlParser().parseStatement("select a.x from a join b on a.x = b.y");
        // For this statement, the join is the second child of the query's first child.
        Join join = (Join) query.getChildren().get(0).getChildren().get(1);
        assertTrue(join.getChildren().contains(((JoinOn) join.getCriteria().get()).getExpression()));
    }
}
