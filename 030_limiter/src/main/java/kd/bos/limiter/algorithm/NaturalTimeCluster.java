/*
 * Gates per-tenant requests against a daily maximum read from a system property. The admission
 * check compares currentCounter, a value assigned outside this class, with that maximum, and
 * accepted requests are tallied in tempCounter. allowRequest returns false instead of throwing
 * when the limit is reached.
 */
package kd.bos.limiter.algorithm;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.limiter.scheduler.NaturalTimeScheduler;

public class NaturalTimeCluster {
    public static final String REDIS_KEY_PREFIX = "LIMITER_NATURAL_TIME_";
    public static final String TENANT_MAX_COUNT_PREFIX = "limiter.apiGateway.tenant.maxCount.";
    public static final int DEFAULT_MAX_COUNT = 100000;

    /**
     * 用于异步计量轮询
     */
    public AtomicLong tempCounter = new AtomicLong(0);

    /**
     * 用于计量的轮询
     */
    public volatile int currentCounter;


    private final String tenantId;

    private final String tenantMaxCountKey;

    public NaturalTimeCluster(String tenantId) {
        this.tenantId = tenantId;
        this.tenantMaxCountKey = TENANT_MAX_COUNT_PREFIX + tenantId;
    }

    /**
     * 检查 是否超出限流限制
     */
    public boolean allowRequest() {
        // currentCounter is not changed here, so the check uses its last assigned value.
        if (currentCounter >= getMaxCount()) {
            return false;
        }
        NaturalTimeScheduler.getInstance();
        tempCounter.incrementAndGet();
        return true;
    }

    private int getMaxCount(){
        // Reads limiter.apiGateway.tenant.maxCount. followed by the tenant id; Integer.getInteger
        // yields 100000 when that property is missing or is not a valid integer.
        return Integer.getInteger(tenantMaxCountKey, DEFAULT_MAX_COUNT);
    }

    public String getRedisKey() {
        // The key changes at local midnight; for example, tenant t1 gives LIMITER_NATURAL_TIME_t1_
        // followed by the yyyyMMdd date.
        return REDIS_KEY_PREFIX + tenantId + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }
}
