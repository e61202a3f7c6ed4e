/*
 * Adds to self sharding an isSelfSharding flag that reports whether a strategy applies.
 */
package kd.bos.xdb.engine.spec;

public interface SelfShardingSQL extends SelfSharding {

    boolean isSelfSharding();
}
