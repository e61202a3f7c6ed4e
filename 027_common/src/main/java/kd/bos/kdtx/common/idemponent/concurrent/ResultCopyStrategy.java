/*
 * Concurrent-request policy that answers with the first request's stored result. result reads it
 * as a string from idempotent storage by the properties' strategy, route and key, then parses that
 * JSON into tClass.
 */
package kd.bos.kdtx.common.idemponent.concurrent;

import java.io.Serializable;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.common.util.JsonUtils;

/**
 * 并发时返回第一次请求的结果
 */
public class ResultCopyStrategy {

    public static<T extends Serializable> T result(IdempotentProperties idempotentProperties, Class<T> tClass) {
        String result = IdempotentStorageHelper.copySuccessResult(idempotentProperties.getStorageStrategy(), idempotentProperties.getDbRoute(), idempotentProperties.getIdempotentKey());
        return JsonUtils.parseJson(result, tClass);
    }


}
