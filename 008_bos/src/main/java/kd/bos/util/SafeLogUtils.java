/*
 * Logs through SLF4J with one cached Logger per class name. Any Exception or Error thrown while
 * logging is caught, so a failing logger never reaches the caller. none and parseLogError have
 * empty bodies, so the caught failure is dropped.
 */
package kd.bos.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按类名缓存Logger，并忽略输出日志时抛出的异常
 */
public class SafeLogUtils {
    
    /**
     * Keyed by class name; computeIfAbsent creates each Logger once, even when the first calls for
     * a class arrive concurrently.
     */
    private static Map<String, Logger> logs = new ConcurrentHashMap<String, Logger>(2);
    
    private static Logger getLog(Class<?> cla) {
        return logs.computeIfAbsent(cla.getName(), k -> LoggerFactory.getLogger(k));
    }
    
    public static void error(Class<?> cla, String message, Throwable t) {
        try {
            getLog(cla).error(message, t);
        } catch (Exception | Error e) {
            parseLogError(e);
        }
    }
    
    public static void info(Class<?> cla, String message, Throwable t) {
        try {
            getLog(cla).info(message, t);
        } catch (Exception | Error e) {
            parseLogError(e);
        }
    }
    
    public static void info(Class<?> cla, String message) {
        try {
            getLog(cla).info(message);
        } catch (Exception | Error e) {
            parseLogError(e);
        }
    }
    
    public static void debug(Class<?> cla, String message, Throwable t) {
        try {
            getLog(cla).debug(message, t);
        } catch (Exception | Error e) {
            parseLogError(e);
        }
    }
    
    public static void none(Class<?> cla, String message, Throwable t) {
        
    }
    
    private static void parseLogError(Throwable e) {
        
    }

}
