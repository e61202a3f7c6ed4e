/*
 * Lets a strategy map a BETWEEN or NOT BETWEEN value pair to sharding indexes.
 */
package kd.bos.xdb.sharding.strategy;

public interface SupportBetweenAndSharding {

    // 只支持表的单字段分表
    long [] shardingIndexBetweenAnd(Object value1, Object value2, boolean not_between_and);
}
