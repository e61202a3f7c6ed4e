/*
 * Builds hash tables for hash joins; both methods return a SmartHashTable keyed on the column at
 * keyIndex.
 */
package kd.bos.algo.dataset.hashjoin;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.config.AlgoConfiguration;

public class HashTableFactory {
    
    /**
     * 创建 HashTable
     * @param keyIndex key的索引
     */
    public static HashTable createHashTable(DataSet dataSet, int keyIndex) {
        return createSmartHashTable(dataSet, keyIndex);
    }
    
    /**
     * 根据实际情况创建 HashTable（尽量为内存 HashTable）
     */
    public static HashTable createSmartHashTable(DataSet dataSet, int keyIndex) {
        // The configured row limit decides when the table moves its rows out of memory.
        return new SmartHashTable(dataSet, keyIndex, AlgoConfiguration.HASHJOIN_MAXMEMROWCOUNT.getInt());
    }

}
