/*
 * Conditional maximum that reuses the plain maximum logic unchanged.
 */
package kd.bos.algo.util;

/**
 * Greatest value whose condition held.
 */
class Aggregator_MaxIf extends Aggregator_Max {

    private static final long serialVersionUID = 1L;

    Aggregator_MaxIf() {
        super(MAXIF);
    }
}
