/*
 * Contract for nodes that SchemaTraverResolver replaces through resolve.
 */
package kd.bos.algo.sql.tree;

import kd.bos.algo.sql.schema.Schema;

/**
 * A node that must be replaced through a schema before compiling.
 */
public interface Unresolved {

    Expr resolve(Schema schema);
}
