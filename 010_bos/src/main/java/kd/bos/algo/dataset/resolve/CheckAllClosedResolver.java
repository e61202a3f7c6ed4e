/*
 * Walks the dataset graph depth-first, checking each dataset before its inputs, and throws
 * AlgoException on the first open one; the dataset passed in is returned unchanged.
 */
package kd.bos.algo.dataset.resolve;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Fails when the dataset or any of its inputs, transitively, is still open.
 */
public class CheckAllClosedResolver implements Resolver {

    @Override
    public AbstractDataSet resolve(AbstractDataSet dataSet) {
        if (!dataSet.isClosed()) {
            throw new AlgoException("DataSet not closed: " + dataSet.getClass().getSimpleName());
        }
        for (AbstractDataSet input : dataSet.getInputs()) {
            // A dataset reached along two paths is checked twice.
            resolve(input);
        }
        return dataSet;
    }
}
