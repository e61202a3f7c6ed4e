/*
 * Conditional sum that reuses the plain sum logic unchanged.
 */
package kd.bos.algo.util;

/**
 * Sum of the values whose condition held (the condition is applied when the value is computed).
 */
class Aggregator_SumIf extends Aggregator_Sum {

    private static final long serialVersionUID = 1L;

    Aggregator_SumIf() {
        super(SUMIF);
    }
}
