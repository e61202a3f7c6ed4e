/*
 * Holds the on/off switch and the set of enabled type names for performance logging. Both are read
 * from the system properties perfLog.enable and perfLog.types when the class loads, and are
 * reloaded whenever ConfigurationUtil reports a change to either key. PerfLogger calls isLogEnable
 * before every record it writes.
 */
package kd.bos.perflog;

import java.util.HashSet;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration of performance logging.
 * 
 */
public class PerfLoggerConfig {
    private static Logger logger = LoggerFactory.getLogger(PerfLoggerConfig.class);
    private static final String configKey = "perfLog";
    private static final String configKey_enabled = "perfLog.enable";
    private static final String configKey_types = "perfLog.types";
    private static boolean enabledLog = false;
    private static HashSet<String> logTypes = new HashSet<>();
    
    static {
        loadConfig();
        
        // Both observers run the same full reload, so a change to either key rereads both
        // properties.
        ConfigurationUtil.observeChange(PerfLoggerConfig.configKey_enabled, (k,v) -> loadConfig());
        ConfigurationUtil.observeChange(PerfLoggerConfig.configKey_types, (k,v) -> loadConfig());
    }
    
    private static void loadConfig() {
        try {
            String enableStr = System.getProperty(PerfLoggerConfig.configKey_enabled);
            if(StringUtils.isEmpty(enableStr)){
                enableStr = "false";
            }
            // Only the exact lowercase string true enables logging; TRUE, yes or a missing value
            // leave it off.
            enabledLog = "true".equals(enableStr);
            
            String logTypesStr = System.getProperty(PerfLoggerConfig.configKey_types);
            if(StringUtils.isNotEmpty(logTypesStr)) {
                for(String type : logTypesStr.split(",")) {
                    // Each comma-separated name is trimmed, so "sql, rpc" enables sql and rpc.
                    logTypes.add(type.trim());
                }
            }
        } catch(Exception ex) {
            logger.error("PerfLog Configuration error.", ex);
        }
    }
    
    /**
     * Checks the specified log type is enable or disable
     * 
     * @param type type of perf log operation
     * @return enable or disable
     */
    public static boolean isLogEnable(String type) {
        // A type counts as enabled only when the global switch is on and the type's name appears
        // in the set.
        return enabledLog && logTypes.contains(type);
    }
}
