/*
 * Caches one Storage per StorageType and builds it on the first request for that type:
 * ELASTICSEARCH gets an ElasticsearchStorage, and DB or any other type gets a NoOutStorage that
 * keeps nothing.
 */
package kd.bos.government.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.government.StorageType;
import kd.bos.government.storage.impl.NoOutStorage;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchStorage;

public class StorageFactory {
    private static final Map<StorageType, Storage> storagePool = new ConcurrentHashMap<>(8);

    /**
     * 获取存储器
     *
     * @param storageType {@link StorageType}
     * @return {@link Storage}
     */
    public static Storage getStorage(StorageType storageType) {
        // computeIfAbsent on a ConcurrentHashMap runs the builder at most once per key, so
        // concurrent callers all share one instance per type.
        return storagePool.computeIfAbsent(storageType, k -> {
            if (storageType == StorageType.DB) {
                return new NoOutStorage();
            }
            if (storageType == StorageType.ELASTICSEARCH) {
                return new ElasticsearchStorage();
            }
            return new NoOutStorage();
        });
    }


}
