/*
 * Builder for a hash join against prepared hash tables. Tables are added with addHashTable, and
 * left fields and an optional JoinHint are set. Calling finish then produces the joined DataSet,
 * and every table must be added before finish is called.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 *
 * HHJDataSet的添加HHT的构造器，必须在finish之前全部添加进去
 */
@SdkPublic
public interface HashJoinDataSet {


    /**
     * Same as the four-argument form below, but without the isConventJoin flag.
     */
    HashJoinDataSet addHashTable(HashTable hht, String bloomFilterField, String[] selectedFields);
    /**
     *
     * @param hht  HashJoinDataSet用到的hashTable
     * @param bloomFilterField 用到的bloomFilter字段，必须在hashTable包含的字段范围内
     * @param selectedFields hashJoinDataSet最终要获取到的字段，必须在hashTable和leftDataSet的字段范围内
     * @param isConventJoin 是否为普通穷举join，非粗筛join
     */
    HashJoinDataSet addHashTable(HashTable hht, String bloomFilterField, String[] selectedFields,
                                 boolean isConventJoin);


    /**
     * 通常情况下，如果需要保留左表所有字段时，通过leftData.getRowMeta()拿到所有名字调用这个接口
     */
    HashJoinDataSet selectLeftFields(String[] fields);

    /**
     *
     * @param joinHint 使用Hint的话，一定要对左表的大小非常清楚
     */
    HashJoinDataSet hint(JoinHint joinHint);

    DataSet finish();
}
