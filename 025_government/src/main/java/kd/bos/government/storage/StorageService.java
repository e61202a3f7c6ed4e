/*
 * Sends a batch of storage requests to the cached Storage for the given type, which writes them to
 * Elasticsearch or drops them.
 */
package kd.bos.government.storage;

import java.util.List;

import kd.bos.government.StorageType;

public class StorageService {

    /**
     * 添加到存储器
     *
     * @param storageRequestList {@link List< StorageRequest>}
     */
    public static void addRequest(StorageType storageType, List<StorageRequest> storageRequestList) {
        StorageFactory.getStorage(storageType).execute(storageRequestList);
    }

}
