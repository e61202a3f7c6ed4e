/*
 * Starts the watchdog and storage-clean tasks through ThreadPools.executeOnce while the flag is
 * unset. Every call then records the current request's tenant, account and route key in
 * IdempotentNamespacePool.
 */
package kd.bos.kdtx.common.idemponent.helper;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.task.IdempotentStorageCleanTask;
import kd.bos.kdtx.common.idemponent.utils.IdempotentNamespacePool;
import kd.bos.kdtx.common.idemponent.watchdog.IdempotentWatchDog;
import kd.bos.threads.ThreadPools;

/**
 * 幂等延时任务、保存连接、清理任务初始化
 */
public class IdempotentSchedule {

    private volatile static boolean taskFlag = false;

    public static void prepare(DBRoute dbRoute) {
        IdempotentWatchDog dog = IdempotentWatchDog.getInstance();
        IdempotentStorageCleanTask cleaner = IdempotentStorageCleanTask.getInstance();
        // Once the volatile flag is set, calls skip task submission and only record the namespace.
        if (!taskFlag) {
            ThreadPools.executeOnce("IdempotentWatchDog", dog);
            ThreadPools.executeOnce("IdempotentStorageCleanTask", cleaner);
            taskFlag = true;
        }
        // Both ids come from the current RequestContext, so prepare needs one on the calling
        // thread.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // 租户信息&账套信息保存
        IdempotentNamespacePool.add(tenantId, accountId, dbRoute.getRouteKey());

    }


}
