/*
 * Counts produced and consumed items for one latch in a shared Redis-backed cache, so several
 * processes can coordinate one batch run. Producers add to one counter and consumers to another.
 * Each batch id is also written as a field of a status hash, so repeats can be detected.
 * endProduce marks that no more items will come. Completion is judged by comparing the two
 * counters as strings, either by polling in await or once in isFinish.
 */
package kd.bos.dts.latch;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.instance.Instance;

public class BatchLatchRedisImpl implements BatchLatch{
    private String key;
    private RedisSessionlessCache store;
    private static final String STORE_KEY = "dts.latch.store." + Instance.getClusterName();
    private static final String PRODUCE_BATCH = "Porduce";
    private static final String CONSUME_BATCH = "Consume";
    private static final String PRE_CONSUME_BATCH = "PreConsume";
    private String countKey ;
    private String downCountKey ;
    private String isEndKey ;
    private String statusKey;
    
    public BatchLatchRedisImpl(String key) {
        // Every key carries the cluster-wide prefix that clearAll searches for. The four derived
        // keys hold the produce total, the consume total, the end flag and the per-batch status
        // hash.
        this.key = STORE_KEY + key;
        this.countKey = this.key + "countKey";
        this.downCountKey = this.key + "downCountKey";
        this.isEndKey = this.key + "isEndKey";
        this.statusKey = this.key + "statusKey";
        this.store = (RedisSessionlessCache) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dts");
    }
    
    @Override
    public long countConsume(String batchId,int count) {
        // The batch's count is written before the counter is incremented. The counter adds again
        // on every call, so skipping a batch that was already counted relies on the caller
        // checking existsConsumeBatchId first.
        store.put(statusKey,getConsumeBatchKey(batchId),String.valueOf(count));
        return store.incrBy(downCountKey, count);
    }

    @Override
    public long countProduce(String batchId,int count) {
        store.put(statusKey,getPorduceBatchKey(batchId),String.valueOf(count));
        return store.incrBy(countKey, count);
    }

    @Override
    public boolean existsPorduceBatchId(String batchId) {
        String v = store.get(statusKey,getPorduceBatchKey(batchId));
        // Any stored count, even "0", makes the batch count as present.
        return v != null && v.length() > 0;
    }
    
    @Override
    public boolean existsConsumeBatchId(String batchId) {
        String v = store.get(statusKey,getConsumeBatchKey(batchId));
        return v != null && v.length() > 0;
    }
    
    @Override
    public boolean existsPreConsumeBatchId(String batchId) {
        String v = store.get(statusKey,getPreConsumeBatchKey(batchId));
        return v != null && v.length() > 0;
    }
    
    
    
    private String getPorduceBatchKey(String batchId) {
        return PRODUCE_BATCH + batchId;
    }
    
    private String getConsumeBatchKey(String batchId) {
        return CONSUME_BATCH + batchId;
    }
    
    private String getPreConsumeBatchKey(String batchId) {
        return PRE_CONSUME_BATCH + batchId;
    }

    @Override
    public void endProduce() {
        store.put(isEndKey, "true",Integer.MAX_VALUE, TimeUnit.SECONDS);
    }

    @Override
    public void await() {
        String count = store.get(countKey);
        String downCount = store.get(downCountKey);
        // Returns at once when nothing was produced. Otherwise it re-reads both totals every half
        // second until they are equal strings, and it ignores the end flag.
        while (count != null && !count.equals(downCount)){
            LockSupport.parkNanos(500000000);
            count = store.get(countKey);
            downCount = store.get(downCountKey);
        }
    }

    @Override
    public boolean isFinish() {
        String count = store.get(countKey);
        String downCount = store.get(downCountKey);
        String isEnd = store.get(isEndKey);
        if(count == null) return true;
        // E.g. produce 10, then consume 4 and 6: both counters read "10", yet this is true only
        // once endProduce has set the flag.
        if("true".equals(isEnd) && count.equals(downCount)) return true;
        return false;
    }

    @Override
    public void clear() {
        store.remove(countKey);
        store.remove(downCountKey);
        store.remove(isEndKey);
        store.remove(statusKey);
    }
    
    @Override 
    public void preCountConsume(String batchid, int batchCount) {
        store.put(statusKey, getPreConsumeBatchKey(batchid), String.valueOf(batchCount));
    }
    
    @Override
    public void clear(String batch) {
        // Drops only this batch's three status fields; both totals are kept.
        store.remove(statusKey, new String[]{getPreConsumeBatchKey(batch), getConsumeBatchKey(batch), getPorduceBatchKey(batch)});
    }
    
    @Override
    public void clearAll() {
        List<String> ls = store.getKeysWithPrefix(STORE_KEY);
        ls.forEach(key -> store.remove(key));
    }
}
