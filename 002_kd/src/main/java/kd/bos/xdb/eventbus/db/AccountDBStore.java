/*
 * Prefixes every DBStore key with the cluster name, '#', the current request's account id and '#',
 * so stored data is kept apart per cluster and per account.
 */
package kd.bos.xdb.eventbus.db;

import kd.bos.instance.Instance;
import kd.bos.xdb.eventbus.RequestContextInfo;

/**
 * @see kd.bos.xdb.eventbus.db.ClusterDBStore
 */
public class AccountDBStore extends DBStore {

	public AccountDBStore(String keyPrefix) {
		super(Instance.getClusterName() + '#' + RequestContextInfo.get().getAccountId() + '#' + keyPrefix);
	}

	public AccountDBStore(String keyPrefix, int timeout) {
		super(Instance.getClusterName() + '#' + RequestContextInfo.get().getAccountId() + '#' + keyPrefix,
				timeout);
	}

}
