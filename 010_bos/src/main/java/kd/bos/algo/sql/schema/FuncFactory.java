/*
 * Function lookup that a schema provides, given the call's name and its argument expressions.
 */
package kd.bos.algo.sql.schema;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.func.FuncDef;

/**
 * Looks up a function by name; null when it has none of that name.
 */
public interface FuncFactory {

    FuncDef lookupFunc(String name, Expr[] children);
}
