/*
 * Abstract query body; because it is a Relation, a body can stand wherever a relation is expected,
 * such as in FROM.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Body of a query: a specification or a set operation.
 */
public abstract class QueryBody extends Relation {

    protected QueryBody(Optional<NodeLocation> location) {
        super(location);
    }
}
