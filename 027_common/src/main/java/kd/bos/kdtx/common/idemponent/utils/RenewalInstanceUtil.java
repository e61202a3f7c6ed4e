/*
 * Gives this JVM an instance id: its start time in epoch milliseconds as a string, read once when
 * the class loads and returned unchanged on every call.
 */
package kd.bos.kdtx.common.idemponent.utils;

import java.lang.management.ManagementFactory;

/**
 * 续约实例
 */
public class RenewalInstanceUtil {

    private static String renewalInstance;
    static {
        Long jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        renewalInstance = jvmStartTime.toString();
    }


    public static String getRenewalInstance(){
        return RenewalInstanceUtil.renewalInstance;
    }

}
