/*
 * Abstract base of FROM-clause sources such as tables, joins, aliased relations and query bodies.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A source of rows in FROM.
 */
public abstract class Relation extends Node {

    protected Relation(Optional<NodeLocation> location) {
        super(location);
    }
}
