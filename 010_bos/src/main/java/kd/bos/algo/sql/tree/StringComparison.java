package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * Base for comparisons whose two children are both expected to be strings.
 */
public abstract class StringComparison extends BinaryComparison {

    public StringComparison(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right, DataType.StringType, DataType.StringType);
    }
}
