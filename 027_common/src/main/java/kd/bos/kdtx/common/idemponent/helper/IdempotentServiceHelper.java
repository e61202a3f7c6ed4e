/*
 * Decides whether an RPC call with a given idempotent key should run: idempotent returns false
 * when this request must execute and true when it is a duplicate. It deletes and rechecks records
 * that expired, failed or stopped renewing. A request that runs then reports executeCompleted or
 * executeException, while a duplicate fetches its answer from getConcurrentResult by concurrent
 * policy. Under the copy-result policy, ConcurrentCoordinator makes later requests wait on a
 * ZooKeeper node until the first finishes, then rerun the check.
 */
package kd.bos.kdtx.common.idemponent.helper;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.idemponent.concurrent.ConcurrentCoordinator;
import kd.bos.kdtx.common.idemponent.concurrent.QuickExceptionStrategy;
import kd.bos.kdtx.common.idemponent.concurrent.QuickReturnStrategy;
import kd.bos.kdtx.common.idemponent.concurrent.ResultCopyStrategy;
import kd.bos.kdtx.common.idemponent.exception.RetryIdempotentException;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.common.idemponent.watchdog.IdempotentWatchDog;

/**
 * 幂等校验服务
 *
 */
public class IdempotentServiceHelper<T> {

    /**
     * 60*60*1000*60 = 216,000,000 still fits in an int before the 24L factor widens it, giving
     * 5,184,000,000 ms, that is 60 days.
     */
    private static final Long MAX_ALIVE_TIME = 60 * 60 * 1000 * 60 * 24L; //60天


    /**
     * 幂等校验
     * 不存在的情况下，则进行存储幂等，以执行
     * 存在的情况下，如果幂等过期或异常，则删掉，以执行，否则返回已幂等
     *
     * @param idempotentProperties 幂等校验参数
     * @return 是否幂等
     */
    public static boolean idempotent(IdempotentProperties idempotentProperties) {
        validate(idempotentProperties);
        // 幂等延时任务、保存连接、清理任务初始化
        IdempotentSchedule.prepare(idempotentProperties.getDbRoute());
        // 查询幂等结果
        RpcIdempotentProcess rpcIdem = IdempotentStorageHelper.get(idempotentProperties.getStorageStrategy(), idempotentProperties.getDbRoute(), idempotentProperties.getIdempotentKey());
        // No stored record: save the initial one, then fall through to the policy check below
        // instead of returning early.
        if (rpcIdem == null) {
            // 当前不存在幂等结果，写入初始化的幂等数据
            IdempotentStorageHelper.save(idempotentProperties.getStorageStrategy(), idempotentProperties.getDbRoute(), idempotentProperties);
        } else {
            // 判断之前是否完成，是否异常，都需要重新执行
            long currentTimeMillis = System.currentTimeMillis();
            // Expiry is measured from the last renewal: renewed at 1,000,000 ms with an alive time
            // of 600,000 ms, the record expires at 1,600,000 ms and is deleted and checked again.
            if (currentTimeMillis >= rpcIdem.getAliveTime() + rpcIdem.getRenewalTime()) {
                // 当前存储的幂等有效期失效，删除后需要重新初始化
                return deleteAndRetryIdempotent(idempotentProperties);
            } else if ("2".equals(rpcIdem.getExecuteStatus())) {
                // 如果幂等状态是异常，需要删除幂等，重新执行。
                return deleteAndRetryIdempotent(idempotentProperties);
            } else {
                // "1" and "2" equal ExecuteStatus.COMPLETED and EXCEPTION; a completed record
                // reports a duplicate under every policy.
                if ("1".equals(rpcIdem.getExecuteStatus())) {
                    // 如果已经完成，那么需要执行快速返回或异常或拷贝首次请求结果
                    return true;
                } else if (currentTimeMillis < rpcIdem.getRenewalTime() + IdempotentWatchDog.INTERVAL_TIME) {
                    // 如果最近的一次续期时间没有超出看门狗巡检周期，那么也需要执行快速返回或异常或拷贝首次请求结果
                    if (ConcurrentPolicyEnum.COPY_EXECUTE_RESULT == idempotentProperties.getConcurrentPolicy()) {
                        // 拷贝执行结果策略下，等待首次请求执行完成后再校验，以便拷贝其结果
                        return ConcurrentCoordinator.awaitConcurrent(idempotentProperties);
                    }
                    // An executing record renewed less than one watchdog interval ago counts as
                    // still running, so this request is a duplicate. A stale renewal falls through
                    // to delete and rerun.
                    return true;
                }
                // 续期超时，需要删除幂等，重新执行。
                return deleteAndRetryIdempotent(idempotentProperties);
            }
        }
        // 拷贝执行结果策略下，通过zk节点协调并发请求
        if (ConcurrentPolicyEnum.COPY_EXECUTE_RESULT == idempotentProperties.getConcurrentPolicy()) {
            // Only this policy creates a node, so only this policy removes it in executeCompleted.
            // A request that waited for another one gets the result of its rerun check.
            return ConcurrentCoordinator.concurrentCoordinate(idempotentProperties);
        }
        // False tells the caller to execute the business method and then report executeCompleted
        // or executeException for this key.
        return false;
    }

    /**
     * 通过幂等存储策略，获取执行中返回结果
     */
    public static <T extends Serializable> T getConcurrentResult(IdempotentProperties idempotentProperties, Class<T> tClass) {
        // Called for duplicates: the result depends only on the policy, not on the stored status.
        ConcurrentPolicyEnum concurrentPolicy = idempotentProperties.getConcurrentPolicy();
        if (ConcurrentPolicyEnum.QUICK_RETURN == concurrentPolicy) {
            return (T) QuickReturnStrategy.result(tClass);
        } else if (ConcurrentPolicyEnum.COPY_EXECUTE_RESULT == concurrentPolicy) {
            // 这里查询数据库有可能获取到的幂等数据还等于0，数据可能会为空，比如第二次请求过来和第一次请求差了几毫秒
            return ResultCopyStrategy.result(idempotentProperties, tClass);
        } else {
            // Any other policy, a null one included, throws instead of returning a value.
            return QuickExceptionStrategy.result();
        }
    }


    /**
     * 执行成功之后 ， 进行幂等结果更新
     *
     * @param storageStrategy  存储策略
     * @param idempotentKey    幂等key
     * @param concurrentPolicy 并发策略
     * @param result           执行结果
     */
    public static void executeCompleted(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey,
                                        ConcurrentPolicyEnum concurrentPolicy, String result) throws Exception {

        // 更新幂等id ， 状态值
        IdempotentStorageHelper.executeCompleted(storageStrategy, dbRoute, idempotentKey, result);
        // Storage is updated before the node is removed, so waiters woken by its removal rerun the
        // check and find the completed status.
        if (ConcurrentPolicyEnum.COPY_EXECUTE_RESULT == concurrentPolicy) {
            ConcurrentCoordinator.removeConcurrent(idempotentKey);
        }

    }

    /**
     * 更新幂等失败状态
     *
     * @param storageStrategy 存储策略
     * @param idempotentKey   幂等key
     */
    public static void executeException(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey) {
        // 更新幂等id ， 状态值
        IdempotentStorageHelper.executeException(storageStrategy, dbRoute, idempotentKey);
        // The copy policy's node is removed too, so waiting requests rerun the check instead of
        // waiting on a request that has failed.
        ConcurrentCoordinator.removeConcurrent(idempotentKey);
    }

    /**
     * 重新执行幂等校验，异常包装为 RetryIdempotentException
     * @param idemProp
     */
    public static boolean retryIdempotent(IdempotentProperties idemProp) {
        // Every exception from the rerun is wrapped; ConcurrentCoordinator rethrows this type as
        // is but retries after other errors. Nested reruns wrap again, so the first cause can lie
        // several levels deep.
        try {
            return idempotent(idemProp);
        } catch (Exception e) {
            throw new RetryIdempotentException(e);
        }
    }

    /**
     * Deleting first makes the rerun see no record and save a fresh one, unless another request
     * saved one in between.
     */
    private static boolean deleteAndRetryIdempotent(IdempotentProperties properties) {
        IdempotentStorageHelper.deleteIdem(properties.getStorageStrategy(), properties.getDbRoute(), properties.getIdempotentKey());
        return retryIdempotent(properties);
    }

    private static void validate(IdempotentProperties idempotentProperties) {
        // Alive time above 5,184,000,000 ms is rejected before any storage access; exactly 60 days
        // passes.
        if (idempotentProperties.getAlivedTime() > MAX_ALIVE_TIME) {
            throw new KDException(new ErrorCode("IdempotentServiceHelper.idempotent", ResManager.loadKDString("有效时长alivetime大于60天，请重新设置。", "IdempotentServiceHelper_0", "scmc-im-commen")));
        }
    }

}
