/*
 * Built by DBTableRWNotifier.confirmNotifierTableRW. confirm walks the live instances and keeps
 * each one whose cached mark matches rwmark neither by table nor by entity. isConfirmAll and
 * getTobeNotifier then report that outcome.
 */
package kd.bos.db.sharding.tablerw;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.RequestContextInfo;

/**
 * Checks that every live node runs a table with the given read/write mark: each node writes the
 * mark of the configs it loaded to the distributed cache under its own key
 * (DBTableRWNotifier.getObserveCachkey, by table, or by entity on standalone web nodes).
 */
public class ZKWatichConfirmNotifier {

    /**
     * Created lazily on the first cache() call and shared by every instance of this class.
     */
    private static volatile DistributeSessionlessCache cache;

    private final String entitynumber;
    private final String tableName;
    private final String rwmark;
    private final List<String> tobeNotifier = new ArrayList<>();

    ZKWatichConfirmNotifier(String entitynumber, String tableName, String rwmark) {
        this.entitynumber = entitynumber;
        this.tableName = tableName;
        this.rwmark = rwmark;
    }

    static DistributeSessionlessCache cache() {
        if (cache == null) {
            DistributeCacheHAPolicy policy = new DistributeCacheHAPolicy();
            policy.setTenantable(false);
            policy.setDbBackup(true);
            cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", policy);
        }
        return cache;
    }

    ZKWatichConfirmNotifier confirm() {
        RequestContextInfo rc = RequestContextInfo.get();
        // The list is cleared first, so calling confirm again recomputes it instead of adding to
        // it.
        tobeNotifier.clear();
        for (String instanceId : DBTableRWNotifier.getLiveInstances()) {
            String byTable = cache().get(DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(), instanceId, tableName));
            String byEntity = cache().get(DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(), instanceId, entitynumber));
            // Either key holding the mark confirms a node. With live nodes n1 and n2, where n1
            // holds the mark by table and n2 holds neither, only n2 is kept.
            if (!rwmark.equals(byTable) && !rwmark.equals(byEntity)) {
                tobeNotifier.add(instanceId);
            }
        }
        return this;
    }

    /**
     * With no live instances the list stays empty, and this returns true.
     */
    public boolean isConfirmAll() {
        return tobeNotifier.isEmpty();
    }

    public List<String> getTobeNotifier() {
        return tobeNotifier;
    }
}
