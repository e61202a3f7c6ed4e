/*
 * Lazily creates the single shared table storage on first use.
 */
package kd.bos.nosql;

import kd.bos.nosql.mongo.MongoTableStorage;

public class StorageFactory {

	/**
	 * Volatile so that, under double-checked locking, other threads only ever see a fully built
	 * instance.
	 */
	private static volatile IndexableTableStorage storage;

	/**
	 * The MongoDB storage that the setting nosql.mongodb.url points at.
	 */
	public static IndexableTableStorage getIndexableSotrage() {
		if (storage == null) {
			synchronized (StorageFactory.class) {
				if (storage == null) {
					// A local default address is used when the setting is absent.
					storage = new MongoTableStorage(System.getProperty("nosql.mongodb.url", "mongodb://127.0.0.1:27017/dts"));
				}
			}
		}
		return storage;
	}
}
