/*
 * Backend contract the factory delegates to. The keys it receives are already masked store keys.
 */
package kd.bos.dlock;

import java.util.Map;

public interface DLockManager {

	public DLock createLock(String lockPath, String lockDesc, boolean reentrant);

	Map<String, DLockInfo> getAllLockInfo();
	
	DLockInfo getLockInfo(String storeKey);
	
	void forceUnlock(String... keys);
	
	void forceClear(String... keys);
}
