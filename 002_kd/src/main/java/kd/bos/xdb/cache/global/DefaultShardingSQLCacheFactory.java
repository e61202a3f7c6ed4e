/*
 * Returns the same ShardingSQLCache instance on every call to this factory.
 */
package kd.bos.xdb.cache.global;

public class DefaultShardingSQLCacheFactory implements ShardingSQLCacheFactory {
	private ShardingSQLCache cache = new ShardingSQLCache();

	@Override
	public ShardingSQLCache getShardingSQLCache() {
		return cache;
	}
}
