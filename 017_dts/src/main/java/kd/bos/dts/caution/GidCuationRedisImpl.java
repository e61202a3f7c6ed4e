/*
 * Records a begin/end gid window for one entity key in the shared distributed cache, together with
 * its changed fields and operation name, and classifies gids against it. begin() opens the window
 * with end set to Long.MAX_VALUE, and end() closes it with a fresh gid. Both write all four values
 * through store(). compare() and isInitializing() read the stored window into rbegin/rend,
 * reloading only when this entity's local marker is absent.
 */
package kd.bos.dts.caution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.instance.Instance;
import kd.bos.orm.datasync.gid.Gid;

public class GidCuationRedisImpl implements GidCaution {

    private String entityKey;
    private String beginKey;
    private String changeFieldKey;
    private String operateKey;
    private String endKey;
    private DistributeSessionlessCache cuationStore;
    /**
     * The local cache serves only as a freshness marker. An entry for entityKey means rbegin/rend
     * are current.
     */
    private LocalMemoryCache lcache;
    /**
     * All entities under a cluster share this one key. Each entity's values are fields named with
     * its entity key as prefix.
     */
    private static final String STORE_KEY = "dts.gidcuation.store." + Instance.getClusterName();
    private long beginNum = -1;
    private long endNum = -1;
    private String changeField = "";
    private String operate = "";

    GidCuationRedisImpl(String entityKey) {
        this.entityKey = entityKey;
        beginKey = entityKey + "begin";
        endKey = entityKey + "end";
        changeFieldKey = entityKey + "changeFieldKey";
        operateKey = entityKey + "operateKey";
        cuationStore =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dts");
        CacheConfigInfo cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(100);
        cacheConfig.setMaxItemSize(10000);
        cacheConfig.setTimeToLive(true);
        lcache = CacheFactory.getCommonCacheFactory()
            .$getOrCreateLocalMemoryCache(STORE_KEY, STORE_KEY, cacheConfig);
    }

    @Override
    public long begin() {
        // In this read, index 0 is the end gid and index 1 is the begin gid.
        List<String> ls = cuationStore.get(STORE_KEY, new String[] {endKey, beginKey});
        // If the previous run never ended, its begin gid is returned and nothing is written, and
        // beginNum takes that stored begin gid.
        if (ls != null && ls.size() == 2 && ls.get(0) != null && ls.get(1) != null) {
            long preEnd = Long.parseLong(ls.get(0));
            boolean preNotCompleted = preEnd == Long.MAX_VALUE;
            if (preNotCompleted) {
                // 上次未结束
                beginNum = Long.parseLong(ls.get(1));
                return beginNum;
            }
        }
        // Opens a new window, e.g. begin=500 and end=Long.MAX_VALUE until end() runs.
        beginNum = Gid.get().genGid();
        endNum = Long.MAX_VALUE;
        store();
        return beginNum;
    }

    private void store() {
        Map<String, String> map = new HashMap<>(4);
        map.put(beginKey, String.valueOf(beginNum));
        map.put(endKey, String.valueOf(endNum));
        map.put(changeFieldKey, changeField);
        map.put(operateKey, operate);
        //过期时间两天
        cuationStore.put(STORE_KEY, map, 2 * 24 * 60 * 60);
        // Removing the marker makes the next read on this instance reload the window. Other
        // instances reload once their own marker expires.
        lcache.remove(entityKey);
    }

    @Override
    public long end() {
        endNum = Gid.get().genGid();
        store();
        return endNum;
    }

    /**
     * Window as last loaded by refulsh. compare and isInitializing use these values, not
     * beginNum/endNum.
     */
    private long rbegin = -1;
    private long rend = -1;

    @Override
    public CautionType compare(long gid) {
        refulsh();
        // With begin=500 and end=900, gid 400 is left, 1000 is right, and 500 to 900 is in.
        if (rend == Long.MAX_VALUE) {
            return CautionType.running;
        }
        if (gid < rbegin) {
            return CautionType.left;
        }
        if (gid > rend) {
            return CautionType.right;
        }
        return CautionType.in;
    }

    private void refulsh() {
        //过期后，获取一次
        if (!lcache.contains(entityKey)) {
            synchronized(lcache) {
                //这里一起从缓存拿，防止部分事务
                List<String> ls = cuationStore.get(STORE_KEY, new String[] {beginKey, endKey, changeFieldKey, operateKey});
                // With no stored window, both bounds are -1, so any gid above -1 compares as
                // right.
                if (ls == null || ls.isEmpty() || ls.get(0) == null) {
                    rbegin = -1;
                    rend = -1;
                    changeField = "";
                    operate = "";
                } else {
                    rbegin = Long.parseLong(ls.get(0));
                    rend = Long.parseLong(ls.get(1));
                    changeField = ls.get(2);
                    operate = ls.get(3);
                }
                lcache.put(entityKey, entityKey);
            }
        }
    }

    @Override
    public String toString() {
        return entityKey + ": begin=" + beginNum + ",end=" + endNum;
    }

    @Override
    public String getChangeFields() {
        return changeField;
    }

    @Override
    public void setChangeFields(String entityfields) {
        // This value stays in memory until the next begin() or end() stores it, and a reload in
        // refulsh overwrites it.
        this.changeField = entityfields;
    }

    @Override
    public void setOperationType(String name) {
        this.operate = name;
    }

    @Override
    public String getOperationType() {
        return operate;
    }

    @Override
    public void clearAll() {
        // Removes the whole shared entry, clearing every entity's window in this cluster.
        cuationStore.remove(STORE_KEY);
    }

    @Override
    public boolean isInitializing() {
        refulsh();
        return rend == Long.MAX_VALUE;
    }

}
