/*
 * Creates FileStorageService backends by reflection and caches them in a static ConcurrentHashMap.
 * Later lookups with the same key return the same instance, since nothing is ever removed from the
 * map.
 */
package kd.bos.fileservice.spiimpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.util.StringUtils;

public class FileStorageSPIFactory {

    /**
     * Keyed by class name, or by fileServiceType in the deprecated lookup; both lookups share this
     * one map.
     */
    private static final Map<String, FileStorageService> fileStorageService =
            new ConcurrentHashMap<>();

    /**
     * Checks the cache first, so an empty name throws fileServerNotConfigured only when nothing is
     * cached under it. On a miss, a new instance is created and stored.
     */
    public static FileStorageService getFileStorageService(String className) {
        FileStorageService instance = fileStorageService.get(className);
        if (instance == null) {
            if (StringUtils.isEmpty(className)) {
                throw new KDException(BosErrorCode.fileServerNotConfigured, new Object[]{
                        "fileStorage.className cannot be empty."});
            }
            instance = createByClassName(className);
            fileStorageService.put(className, instance);
        }
        return instance;
    }

    /**
     * @param fileServiceType    文件存储集群唯一标识
     * @param className 指定文件存储类型
     * @deprecated 废弃
     */
    @Deprecated
    public static FileStorageService getFileStorageService(String fileServiceType, String className) {
        // The cache key is fileServiceType, so className matters only the first time a type is
        // seen.
        FileStorageService instance = fileStorageService.get(fileServiceType);
        if (instance == null) {
            if (StringUtils.isEmpty(className)) {
                throw new KDException(BosErrorCode.fileServerNotConfigured, new Object[]{
                        "fileStorage.className cannot be empty."});
            }
            instance = createByClassName(className);
            fileStorageService.put(fileServiceType, instance);
        }
        return instance;
    }

    /**
     * The class must have an accessible no-argument constructor and implement FileStorageService.
     * A missing class, a failed construction or a failed cast becomes bOSNotImplemented naming the
     * class.
     */
    private static FileStorageService createByClassName(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            return (FileStorageService) clazz.newInstance();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOSNotImplemented, new Object[]{
                    "Can't create FileStorage by class:" + className
            });
        }
    }

}
