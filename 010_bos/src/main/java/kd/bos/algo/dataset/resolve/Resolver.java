/*
 * A single-method contract: take a dataset and return the dataset callers go on with.
 */
package kd.bos.algo.dataset.resolve;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Visits a dataset graph and returns the dataset to continue with.
 */
public interface Resolver {

    AbstractDataSet resolve(AbstractDataSet dataSet);
}
