/*
 * Static entry point that picks a storage backend for each call: StorageStrategyEnum.REDIS selects
 * the Redis implementation, and any other value, including null, selects the database one. Both
 * implementations are created once as static fields and shared by all callers. save builds the
 * record from IdempotentProperties before storing it, while cleanHistory and renewal take no
 * strategy and always use database storage.
 */
package kd.bos.kdtx.common.idemponent.storage;

import java.util.Date;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.utils.RenewalInstanceUtil;

public class IdempotentStorageHelper {

    private static IdempotentStorageService dbStorage = new IdempotentDbStorageImpl();

    private static IdempotentStorageService redisStorage = new IdempotentRedisStorageImpl();

    private static IdempotentStorageService getStorageImpl(StorageStrategyEnum storageStrategy) {
        if(StorageStrategyEnum.REDIS == storageStrategy) {
            return redisStorage;
        }
        return dbStorage;
    }

    /**
     * The third argument is passed on as the idempotent key of the lookup.
     */
    public static String copySuccessResult(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String renewalInstance) {
        return getStorageImpl(storageStrategy).copySuccessResult(dbRoute, renewalInstance);
    }

    public static void cleanHistory(DBRoute dbRoute) {
        dbStorage.cleanHistory(dbRoute);
    }

    public static void renewal(DBRoute dbRoute, String renewalInstance) {
        dbStorage.renewal(dbRoute, renewalInstance);
    }

    public static RpcIdempotentProcess get(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey) {
        return getStorageImpl(storageStrategy).get(dbRoute, idempotentKey);
    }

    public static void save(StorageStrategyEnum storageStrategy, DBRoute dbRoute, IdempotentProperties idempotentProperties) {
        // A new record starts with executeStatus "0", is stamped with the current time both as a
        // Date and in milliseconds, and takes its alive time from the properties and its renewal
        // instance id from RenewalInstanceUtil.
        RpcIdempotentProcess rpcIdempotentProcess = new RpcIdempotentProcess(idempotentProperties.getIdempotentKey(),
                new Date(), RenewalInstanceUtil.getRenewalInstance(), System.currentTimeMillis(),
                idempotentProperties.getAlivedTime(), "0");
        getStorageImpl(storageStrategy).save(dbRoute, rpcIdempotentProcess);
    }

    public static void executeCompleted(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey, String result) {
        getStorageImpl(storageStrategy).executeCompleted(dbRoute, idempotentKey, result);
    }

    public static void executeException(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey) {
        getStorageImpl(storageStrategy).executeException(dbRoute, idempotentKey);
    }

    public static void deleteIdem(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey) {
        getStorageImpl(storageStrategy).deleteIdem(dbRoute, idempotentKey);
    }
}
