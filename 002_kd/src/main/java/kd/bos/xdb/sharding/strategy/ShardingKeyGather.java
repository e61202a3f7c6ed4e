package kd.bos.xdb.sharding.strategy;

import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Computes sharding indexes from each field's filter type and value.
 */
public interface ShardingKeyGather {
    /**
     * 根据分表字段以及该分表字段对应的查询条件值返回分表索引
     * @param filterTypes
     * @param values
     * @return
     */
    long [] keys(FilterType[] filterTypes, Object [] values) ;
}
