/*
 * Builds a RedisStore whose key prefix is the cluster name, '#', the current request's account id,
 * '#', and the caller's prefix, so keys are kept apart per cluster and account.
 */
package kd.bos.xdb.eventbus.redis;

import kd.bos.instance.Instance;
import kd.bos.xdb.eventbus.RequestContextInfo;

/**
 * @see kd.bos.xdb.eventbus.redis.ClusterRedisStore
 */
public final class AccountRedisStore extends RedisStore {

	public AccountRedisStore(String keyPrefix) {
		super(Instance.getClusterName() + '#' +
				RequestContextInfo.get().getAccountId() + '#' + keyPrefix);
	}

	public AccountRedisStore(String keyPrefix, final int timeout) {
		super(Instance.getClusterName() + '#' +
				RequestContextInfo.get().getAccountId() + '#' + keyPrefix, timeout);
	}
}
