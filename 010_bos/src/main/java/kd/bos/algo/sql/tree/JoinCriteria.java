/*
 * Abstract join condition that exposes the nodes it holds as a list.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Condition of a join.
 */
public abstract class JoinCriteria {

    public abstract List<Node> getNodes();
}
