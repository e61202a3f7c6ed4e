/*
 * The policy argument is not read: create returns the plain distributed cache of the region from
 * the common cache factory.
 */
package kd.bos.cache.ha.adapter;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Builds the distributed cache of a region under an HA policy, loaded by name from
 * CacheFactoryImpl. Without a database backup the region's Redis cache serves as is.
 */
public class CacheAdapterFactoryImpl {

	public DistributeSessionlessCache create(DistributeCacheHAPolicy policy, String region) {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
	}
}
