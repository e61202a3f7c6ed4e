/*
 * Base visitor interface; visitNode returns null by default, so an implementor overrides only the
 * node kinds it handles.
 */
package kd.bos.algo.sql.tree;

/**
 * Visitor of every AST node: expressions and statements.
 */
public interface AstVisitor<R, C> extends AstExprVisitor<R, C> {

    default R visitNode(Node node, C context) {
        return null;
    }
}
