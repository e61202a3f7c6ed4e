/*
 * Empty marker interface implemented by MixShardingSpan, ShardingAllSpan, ShardingParameterSpan
 * and ShardingTableSpan.
 */
package kd.bos.xdb.xpm.metrics.action.sharding;

public interface ShardingSpan {
}
