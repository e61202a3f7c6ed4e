/*
 * Hands out one GidCaution per entity key and account, cached for the life of the process.
 */
package kd.bos.dts.caution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;

public class GidCautionFactory {

    private static Map<String, GidCaution> gidCautions = new ConcurrentHashMap<>();

    public static GidCaution get(String entityKey) {
        // The property defaults to "redis". Any other value throws KDException.
        if ("redis".equals(System.getProperty("dts.gid.gen.type", "redis"))) {
            String key = genKey(entityKey);
            return gidCautions.computeIfAbsent(key, k -> new GidCuationRedisImpl(k));
        }
        throw new KDException(DtsErrorCode.unsupport, "dts.gid.gen.type");
    }

    private static String genKey(String entityKey) {
        return entityKey + RequestContext.get().getAccountId();
    }
}
