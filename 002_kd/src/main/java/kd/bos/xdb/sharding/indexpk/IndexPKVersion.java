/*
 * Keeps a version number in the distributed XDB cache, keyed by tenant, account and store name,
 * for IndexPKStore to compare against its local copy.
 */
package kd.bos.xdb.sharding.indexpk;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.eventbus.RequestContextInfo;

public final class IndexPKVersion {
    /**
     * Minutes an entry lives in the distributed cache, updated from configuration at runtime.
     */
    private static int timeout = 120;
    static {
        ConfigurationUtil.observeInteger("xdb.indexpk.version.timeout",timeout,value -> timeout = value);
    }
    private final String name;
    private final String accountKey;
    private DistributeCacheHAPolicy distributeCacheHAPolicy = new DistributeCacheHAPolicy(true, false);
    private DistributeSessionlessCache pkVersionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("XDB", distributeCacheHAPolicy);


    public IndexPKVersion(String name) {
        RequestContextInfo rc = RequestContextInfo.get();
        // The tenant and account are captured from the request context at construction, so each
        // instance serves a single account.
        this.accountKey = rc.getTenantId()+'#'+rc.getAccountId();
        this.name = name;
    }

    /**
     * A missing or non-numeric entry is replaced with the current time in milliseconds, which then
     * becomes the version.
     */
    public long getLastVersion() {
        String version = pkVersionCache.get(getIndexPKVersionKey());
        if (version != null) {
            try {
                return Long.parseLong(version);
            } catch (NumberFormatException ignored) {
            }
        }
        long cur = System.currentTimeMillis();
        pkVersionCache.put(getIndexPKVersionKey(), String.valueOf(cur), timeout, TimeUnit.MINUTES);
        return cur;
    }

    /**
     * Increments the shared value in the cache and returns the new number, passing the same
     * expiry.
     */
    public long incVersion() {
        return pkVersionCache.inc(getIndexPKVersionKey(),timeout,TimeUnit.MINUTES);
    }

    private final String getIndexPKVersionKey() {
        return "XDB#IndexPKVersion#" + accountKey+'#'+name;
    }

}
