package kd.bos.xdb.eventbus.redis;

import kd.bos.instance.Instance;

/**
 * 基于Redis的集群级缓存存储，key以集群名作为前缀。</p>
 */
public final class ClusterRedisStore extends RedisStore {

	/**
	 * 如果需要自己管理key的前缀，可以使用该构造函数。</p>
	 * 
	 * @param keyPrefix key的前缀。
	 */
	public ClusterRedisStore(String keyPrefix) {
		// Keys are prefixed cluster#keyPrefix and are shared by every account in the cluster.
		super(Instance.getClusterName() + '#' + keyPrefix);
	}

	/**
	 * 如果需要自己管理key的前缀和过期时间，可以使用该构造函数。</p>
	 * 
	 * @param keyPrefix key的前缀。
	 * @param timeout   过期时间。
	 */
	public ClusterRedisStore(String keyPrefix, final int timeout) {
		super(Instance.getClusterName() + '#' + keyPrefix, timeout);
	}

}
