/*
 * Holds one set of idempotency settings: the key, the lifetime, the storage backend, the
 * concurrency policy and the database route. Storage defaults to REDIS and policy defaults to
 * QUICK_EXCEPTION until a setter overrides them. Key, lifetime and route start null.
 */
package kd.bos.kdtx.common.idemponent.properties;

import kd.bos.db.DBRoute;

/**
 * <p>
 * 幂等属性
 * </p>
 *
 */
public class IdempotentProperties {

    private String               idempotentKey;
    private Long                 alivedTime;
    /**
     * Because of this default, the database backend is used only when DB is set explicitly.
     */
    private StorageStrategyEnum  storageStrategy     = StorageStrategyEnum.REDIS;
    private ConcurrentPolicyEnum concurrentPolicy    = ConcurrentPolicyEnum.QUICK_EXCEPTION;
    /**
     * The same route type that every IdempotentDbStorageImpl method takes as its first argument.
     */
    private DBRoute              dbRoute;

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getIdempotentKey() {
        return idempotentKey;
    }

    public void setIdempotentKey(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }

    public Long getAlivedTime() {
        return alivedTime;
    }

    public void setAlivedTime(Long alivedTime) {
        this.alivedTime = alivedTime;
    }

    public ConcurrentPolicyEnum getConcurrentPolicy() {
        return concurrentPolicy;
    }

    public void setConcurrentPolicy(ConcurrentPolicyEnum concurrentPolicy) {
        this.concurrentPolicy = concurrentPolicy;
    }

    public StorageStrategyEnum getStorageStrategy() {
        return storageStrategy;
    }

    public void setStorageStrategy(StorageStrategyEnum storageStrategy) {
        this.storageStrategy = storageStrategy;
    }
}
