/*
 * Checks whether a full-text region answers, keeping each region's result in a small local memory
 * cache shared by all instances so repeated calls skip the remote check. A failed check is logged,
 * counted as unavailable, and its stack trace is kept for getLastCheckInfo.
 */
package kd.bos.dts.check.address;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DestinationESChecker implements DestinationChecker {

	private String region;
	private static LocalMemoryCache cache;
	private String lastErrorInfo = "null";
	
	static {
		try {
			// The cache is built once when the class loads; any failure here stops class
			// initialization with a system error.
			CacheConfigInfo cc = new CacheConfigInfo();
			cc.setMaxItemSize(10);
			cc.setTimeout(3);
			cc.setTimeToLive(true);
			cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("bos",
					DestinationESChecker.class.getName(), cc);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.systemError);
		}
	}
	
	public DestinationESChecker(String region) {
		this.region = region;
	}
	
	@Override
	public boolean isAvailable() {
		
		// A cached Boolean short-circuits the probe until the entry expires under the cache's
		// timeout settings.
		Object o = cache.get(this.region);
		if (o != null) {
			return (boolean) o;
		}
		boolean isAvailabel;
		try {
			
			ESAccess access = ESAccess.get(region);
			isAvailabel = access.check();
		} catch (Exception e) {
			
			ExceptionLogger.error(DestinationESChecker.class, "eschecker error ", e);
			isAvailabel = false;
			this.lastErrorInfo = ExceptionLogger.getStack(e);
		}
		// Failures are cached as well as successes, so an unreachable region is not probed again
		// until its entry expires.
		cache.put(region, isAvailabel);
		return isAvailabel;
	}

	@Override
	public String getAddrString() {
		return ESAccess.get(region).getAddressStr();
	}

	@Override
	public String getLastCheckInfo() {
		// Only a failed probe sets this field, so it still holds the last failure after later
		// successful checks.
		return this.lastErrorInfo;
	}

}
