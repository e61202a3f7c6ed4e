/*
 * Hands out file-system and key-value storage back ends, caching reflectively created instances in
 * two concurrent maps. get resolves a storage type from system properties, and getStorageByType
 * maps that type either to a class named by an "algo.storage.<type>.class" property or to the
 * built-in local type. getKVStorage builds the Redis implementation by reflection on first use and
 * returns the cached instance afterwards.
 */
package kd.bos.algo.storage;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.storage.local.LocalStorage3;

public class StorageFactory {
    protected static String DEFAULTKEY = "algo.storage";
    protected static String ConfigKeyPrefix = DEFAULTKEY + ".";
    private static ConcurrentHashMap<String, FileSystemStorage> file_instances = new ConcurrentHashMap<String, FileSystemStorage>();
    private static ConcurrentHashMap<String, KVStorage> kv_instances = new ConcurrentHashMap<String, KVStorage>();
    
    /**
     * Bypasses the instance cache and returns a new LocalStorage3 on each call.
     */
    public static FileSystemStorage getLocalFileSystemStorage() {
        return getLocalStorage();
    }
    
    public static KVStorage getKVStorage() {
        return getRedisStorage();
    }

    /**
     * Lookup order is the given key (or the default key when null), then the default key, then
     * "local"; e.g. get("x") with neither property set resolves to the local type.
     */
    public static FileSystemStorage get(String configKey) {
        if (configKey == null) {
            configKey = DEFAULTKEY;
        }
        String value = System.getProperty(configKey);
        if (value == null) {
            value = System.getProperty(DEFAULTKEY);
        }
        if (value == null) {
            value = "local";
        }
        return getStorageByType(value);
    }

    private static FileSystemStorage getStorageByType(String type) {
        // A type-specific class property overrides the built-in mapping, and the instance is
        // cached under the class name rather than the type.
        String className = System.getProperty(ConfigKeyPrefix + type + ".class");
        if (className != null) {
            FileSystemStorage storage = file_instances.get(className);
            if (storage != null) {
                return storage;
            }
            return createByClassName(className);
        }
        FileSystemStorage storage = null;
        storage = file_instances.get(type);
        if (storage != null) {
            return storage;
        }
        // The match ignores case, but the instance is cached under the type string exactly as
        // passed, so "local" and "LOCAL" get separate entries.
        if ("local".equalsIgnoreCase(type)) {
            storage = getLocalStorage();
            file_instances.put(type, storage);
            return storage;
        }
        throw new AlgoException("Unsupported storage type:" + type);
    }

    private static KVStorage getRedisStorage() {
        return createKVStorageByClassName("kd.bos.algo.storage.redis.RedisStorage");
    }
    
    private static FileSystemStorage getLocalStorage() {
        return new LocalStorage3();
    }

    /**
     * Returns a cached instance if present; otherwise it loads the class, calls its no-arg
     * constructor and caches the result. Any failure, including a class that does not implement
     * FileSystemStorage, is wrapped in AlgoException.
     */
    private static FileSystemStorage createByClassName(String className) {
        if (file_instances.containsKey(className)) {
            return file_instances.get(className);
        }
        try {
            Class<?> clazz = Class.forName(className);
            FileSystemStorage storage = (FileSystemStorage)clazz.newInstance();
            file_instances.put(className, storage);
            return storage;
        } catch (Exception e) {
            throw new AlgoException("Can't create storage by class:" + className, e);
        }
    }
    
    /**
     * Same reuse-or-create logic as createByClassName, but for KVStorage classes and their
     * separate map.
     */
    private static KVStorage createKVStorageByClassName(String className) {
        if (kv_instances.containsKey(className)) {
            return kv_instances.get(className);
        }
        try {
            Class<?> clazz = Class.forName(className);
            KVStorage storage = (KVStorage)clazz.newInstance();
            kv_instances.put(className, storage);
            return storage;
        } catch (Exception e) {
            throw new AlgoException("Can't create storage by class:" + className, e);
        }
    }
}
