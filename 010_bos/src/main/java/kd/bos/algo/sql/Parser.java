/*
 * Abstract text parser with one entry point for a single expression and another for a sort list.
 */
package kd.bos.algo.sql;

import kd.bos.algo.sql.tree.Expr;

/**
 * Text to expression parser.
 */
public abstract class Parser {

    public abstract Expr parseExpr(String expr);

    public abstract Expr parseSortList(String expr);
}
