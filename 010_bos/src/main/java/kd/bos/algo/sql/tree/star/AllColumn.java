/*
 * Gives the column references that a star selection expands to.
 */
package kd.bos.algo.sql.tree.star;

import kd.bos.algo.sql.tree.bind.ColumnRef;

/**
 * An expansion of "*" into the columns it stands for.
 */
public interface AllColumn {

    ColumnRef[] getAll();
}
