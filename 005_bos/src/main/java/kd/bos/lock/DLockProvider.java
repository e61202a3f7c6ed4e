/*
 * Maps a lock provider name to a DLock; only the ZooKeeper lock exists, so every accepted name
 * builds a CuratorLocker.
 */
package kd.bos.lock;

import kd.bos.bundle.Resources;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.curator.CuratorLocker;

/**
 * Creates the DLock of a provider name.
 */
public class DLockProvider {

	/**
	 * The ZooKeeper (Curator) lock, the default provider.
	 */
	public static final String CURATOR = "curator";

	/**
	 * @param provider provider name, null or blank for the default
	 * @param server ZooKeeper url
	 * @param sessionTimeout session timeout in ms; the lock waits twice as long
	 * @param listener asked for a new lock after a lost connection
	 */
	public static DLock createDLock(String provider, String server, int sessionTimeout, DLockListener listener)
			throws KDException {
		// Names are compared trimmed and case-blind, so null, blank, " Curator " and "ZOOKEEPER"
		// all pick the default.
		if (provider == null || provider.trim().isEmpty() || CURATOR.equalsIgnoreCase(provider.trim())
				|| "zookeeper".equalsIgnoreCase(provider.trim())) {
			return new CuratorLocker(server, sessionTimeout, listener);
		}
		// Any other name fails at once with the bosId code, naming the provider as it was given.
		throw new KDException(BosErrorCode.bosId,
				Resources.get("bos-id", "DLockProvider_0", "Unknown lock provider: {0}", provider));
	}
}
