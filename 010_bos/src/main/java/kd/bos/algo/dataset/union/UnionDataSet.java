/*
 * Passes left as the first input and right as the only other one to UnionDataSetBatch.
 */
package kd.bos.algo.dataset.union;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * The rows of left, then those of right (UNION ALL).
 */
public class UnionDataSet extends UnionDataSetBatch {

    public UnionDataSet(AbstractDataSet left, AbstractDataSet right) {
        super(left, right);
    }
}
