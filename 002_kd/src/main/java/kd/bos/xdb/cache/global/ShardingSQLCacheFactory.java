/*
 * Supplies the ShardingSQLCache instance that callers share.
 */
package kd.bos.xdb.cache.global;

public interface ShardingSQLCacheFactory {
	ShardingSQLCache getShardingSQLCache();
}
