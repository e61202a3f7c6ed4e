/*
 * Contract for tree nodes whose sql method returns them as SQL text.
 */
package kd.bos.algo.sql;

/**
 * A node that renders itself as SQL text.
 */
public interface Interpret {

    String sql();
}
