/*
 * Maps a storage type to a DataSetCacheSpi. null, "kv" and "redis" give a KVSpiImpl over
 * StorageFactory's KV storage, "local" gives an FSSpiImpl over local file-system storage, and any
 * other value throws.
 */
package kd.bos.algo.dataset.cache;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.cache.fs.FSSpiImpl;
import kd.bos.algo.dataset.cache.kv.KVSpiImpl;
import kd.bos.algo.storage.FileSystemStorage;
import kd.bos.algo.storage.KVStorage;
import kd.bos.algo.storage.StorageFactory;

public class DataSetCacheSpiFactory {

	public static DataSetCacheSpi getSpi() {
		// When this property is unset the type is null, which selects the key-value SPI.
		String type = System.getProperty("algo.storage.datasetcache.type");
		return getSpi(type);
	}

	public static DataSetCacheSpi getSpi(String type) {
		if (type != null && !"kv".equals(type) && !"redis".equals(type)) {
			if ("local".equals(type)) {
				FileSystemStorage storage = StorageFactory.getLocalFileSystemStorage();
				return new FSSpiImpl(storage);
			}
			throw new AlgoException("not support type: " + type);
		} else {
			KVStorage storage = StorageFactory.getKVStorage();
			return new KVSpiImpl(storage);
		}
	}
}
