/*
 * Abstract base of parsed statements, Query among them; it adds nothing beyond Node.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Root of a parsed statement.
 */
public abstract class Statement extends Node {

    protected Statement(Optional<NodeLocation> location) {
        super(location);
    }
}
