/*
 * Reads transport settings from JVM system properties.
 */
package com.alibaba.dubbo.remoting.transport;

import com.alibaba.dubbo.common.Constants;

public class ConstantUtils {

    public static int getIOThreads() {
        // 缺省为2个IO线程
        int count = Integer.getInteger("netty.iothreads", 2);
        if (count <= 0) {
            // Zero or negative values fall back to the shared default.
            count = Constants.DEFAULT_IO_THREADS;
        }
        return count;

    }

    public static boolean useNettyDirect(){
        // 缺省为false
        boolean dubboNettyInMemory = Boolean.getBoolean("dubbo.netty.poolbuf.direct.enable");
        return dubboNettyInMemory;
    }
}
