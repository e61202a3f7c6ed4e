/*
 * Takes the rows from offset 0 up to length by handing them to RangeDataSet under the name Top.
 */
package kd.bos.algo.dataset.range;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * The first length rows.
 */
public class TopDataSet extends RangeDataSet {

    public TopDataSet(AbstractDataSet dataSet, int length) {
        super("Top", dataSet, 0, length);
    }
}
