/*
 * Base type for the build side of a hash join: keyed row lookup, a DataSet view, a memory-overflow
 * flag and the key column.
 */
package kd.bos.algo.dataset.hashjoin;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;

public abstract class AbstractHashTable implements HashTable {
    
    public abstract DataSet toDataSet();
    public abstract boolean exceedMemory();
    public abstract Row lookup(Object key);
    public abstract String getKeyField();
}
