package kd.sdk.kingscript.util;

import kd.sdk.kingscript.log.Logs;

/**
 * 标记尚未处理的情况, 仅记录日志
 */
public final class Todo {

    public static void todo(String message) {
        Logs.getLogger().debug("TODO: " + message);
    }
}
