/*
 * Emits performance records as JSON through a pluggable sink. A subclass is registered with
 * setInstance, and the static log and logCost methods build a map of type, cost and tags,
 * serialize it, and pass the string to that instance's log0. Nothing is written until an instance
 * is set and PerfLoggerConfig enables the given type, so both calls are no-ops before setup.
 */
package kd.bos.perflog;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.JSONUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A performance logger
 *
 */
public abstract class PerfLogger {
    private static Logger logger = LoggerFactory.getLogger(PerfLogger.class);
    /**
     * Singleton instance of this class
     */
    private static PerfLogger instance;
    
    public static void setInstance(PerfLogger logger){
        instance = logger;
    }
    
    public static void log(String type, long costsInMillSeconds, String tags){
        Map<String,Object> logObject = new HashMap<String,Object>();
        if(tags != null && tags.length() > 0) {
            // Tags arrive as comma-separated key:value pairs. Entries without a colon are dropped,
            // and only the first colon splits, so "a:b:c" gives key a and value b:c.
            String[] tagArray = tags.split(",");
            for(String entry : tagArray) {
                if(entry.contains(":")) {
                    int index = entry.indexOf(':');
                    logObject.put(entry.substring(0,index), entry.substring(index+1));
                }
            }
        }
        logCost(type, costsInMillSeconds, logObject);
    }
    
    /**
     * Log the cost of operation
     * 
     * @param type type of operation
     * @param costsInMillSeconds cost milliseconds
     * @param tagMap tag map
     */
    public static void logCost(String type, long costsInMillSeconds, Map<String,Object> tagMap) {
        if(instance != null && PerfLoggerConfig.isLogEnable(type)) {
            Map<String,Object> logObject = new HashMap<String,Object>();
            // Tag entries are added after these two fixed keys, so a tag named perfLog-type or
            // perfLog-cost overwrites them.
            logObject.put("perfLog-type", type);
            logObject.put("perfLog-cost", costsInMillSeconds);
            if(tagMap != null && tagMap.size() > 0) {
                logObject.putAll(tagMap);
            }
            String msg = "";
            try {
                msg = JSONUtils.toString(logObject);
            } catch(Exception ex) {
                // If serialization fails, msg stays empty and that empty string is still passed to
                // log0.
                logger.warn("PerfLogger.logCost error:", ex);
            }
            
            instance.log0(msg);
        }
    }
    
    /**
     * Log the message.
     * 
     * @param msg perf log message
     */
    protected abstract void log0(String msg);
}
