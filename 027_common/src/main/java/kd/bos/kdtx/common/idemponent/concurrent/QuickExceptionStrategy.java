/*
 * Concurrent-request policy that never yields a value: result always throws a KDException carrying
 * the localized already-executed-or-executing message.
 */
package kd.bos.kdtx.common.idemponent.concurrent;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 并发时返回异常
 */
public class QuickExceptionStrategy {

    public static <T extends Serializable> T result() {
        throw new KDException(new ErrorCode("IdempotentServiceHelper",
                ResManager.loadKDString("本地调用的服务已执行或正在执行中...",
                        "IdempotentServiceHelper_0", "scmc-im-commen")));
    }



}
