/*
 * Keeps one entity's sync progress in the shared "dts" Redis cache, Hessian-serialised under a key
 * built from a cluster-scoped prefix and the entity key. begin and end each overwrite the whole
 * in-memory RateofprogressInfo and then store it again.
 */
package kd.bos.dts.rateofprogress;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.mservice.serializer.HessianSerializer;

/**
 * 初始同步进行信息的redis存储
 */
public class RateofprogressRedisImpl implements Rateofprogress {

    private RedisSessionlessCache cuationStore;
    private byte[]                storeKey;
    
    private static final String   STOREKEYPRE = "dts.rateofprogress.store." + Instance.getClusterName();
    private RateofprogressInfo rfgInfo;
    

    public RateofprogressRedisImpl(String entityKey) {
        this.storeKey = (STOREKEYPRE + entityKey).getBytes();
        this.cuationStore = (RedisSessionlessCache) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dts");
        rfgInfo = new RateofprogressInfo();
    }

	@Override
	public void begin(Object low, List<Object> ids) {
		rfgInfo.setLowObject(low);
		// Clearing the high bound keeps a stored entry from pairing a new batch with an earlier
		// end position.
		rfgInfo.setHighObject(null);
		rfgInfo.setIds(ids);
		store();
	}

	@Override
	public void end(Object high) {
		rfgInfo.setLowObject(null);
		rfgInfo.setHighObject(high);
		rfgInfo.setIds(null);
		store();
	}

    private void store() {
        cuationStore.put(this.storeKey, HessianSerializer.serialize(rfgInfo),172800);
    }

	@Override
	public RateofprogressInfo getRatePosition() {
        // Reads from the cache, not from rfgInfo, so it returns whatever was last stored under
        // this key, or null when nothing is stored or after clear.
        byte[] b = this.cuationStore.get(this.storeKey);
        if (b != null) {
            return (RateofprogressInfo) HessianSerializer.deserialize(b);
        }
		return null;
	}

	@Override
	public void clear() {
		this.cuationStore.remove(this.storeKey);
	}

}
