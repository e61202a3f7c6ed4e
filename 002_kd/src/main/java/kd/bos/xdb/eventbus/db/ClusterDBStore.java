package kd.bos.xdb.eventbus.db;

import kd.bos.instance.Instance;

/**
 * 基于数据库的缓存存储</p>
 */
public class ClusterDBStore extends DBStore {

	/**
	 * 如果需要自己管理key的前缀，可以使用该构造函数。</p>
	 * 
	 * @param keyPrefix key的前缀。
	 */
	public ClusterDBStore(String keyPrefix) {
		// Keys are prefixed cluster#keyPrefix, so stores built with the same prefix in one cluster
		// share entries.
		super(Instance.getClusterName() + '#' + keyPrefix);
	}

	/**
	 * 如果需要自己管理key的前缀和过期时间，可以使用该构造函数。</p>
	 * 
	 * @param keyPrefix key的前缀。
	 * @param timeout   过期时间。
	 * 
	 */
	public ClusterDBStore(String keyPrefix, int timeout) {
		super(Instance.getClusterName() + '#' + keyPrefix, timeout);
	}

}
