/*
 * Hands out the one shared SLF4J logger named "kingscript", so every caller logs under that name.
 */
package kd.sdk.kingscript.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KingScript 日志
 */
public final class Logs {

    public static final String KINGSCRIPT_LOG_NAME = "kingscript";

    private static final Logger logger = LoggerFactory.getLogger(KINGSCRIPT_LOG_NAME);

    public static Logger getLogger() {
        return logger;
    }
}
