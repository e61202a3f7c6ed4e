/*
 * Conditional minimum that reuses the plain minimum logic unchanged.
 */
package kd.bos.algo.util;

/**
 * Least value whose condition held.
 */
class Aggregator_MinIf extends Aggregator_Min {

    private static final long serialVersionUID = 1L;

    Aggregator_MinIf() {
        super(MINIF);
    }
}
