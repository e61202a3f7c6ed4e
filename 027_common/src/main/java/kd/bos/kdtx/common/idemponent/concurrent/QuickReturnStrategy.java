/*
 * Gives a fresh instance of the requested type as the quick answer for a concurrent call.
 */
package kd.bos.kdtx.common.idemponent.concurrent;

import java.io.Serializable;

/**
 * 并发时快速返回: a new empty result, or null where the type has no public no-argument constructor
 */
public class QuickReturnStrategy {

    public static <T extends Serializable> T result(Class<T> tClass) {
        try {
            // getConstructor finds only a public no-argument constructor; one that throws also
            // ends in null through InvocationTargetException.
            return tClass == null ? null : tClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
