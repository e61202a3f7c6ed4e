/*
 * Reads typed settings from ConfigurationUtil's string values, returning the given default when
 * the key is absent or its text cannot be parsed. A parse failure is logged at error level and
 * never thrown to the caller.
 */
package kd.bos.algo.util;

import kd.bos.util.ConfigurationUtil;

import org.apache.log4j.Logger;

public class ConfigUtil {
    private static Logger log = Logger.getLogger(ConfigUtil.class);

    public static int getInteger(String key, int defaultValue) {
        String str = ConfigurationUtil.getString(key);
        if (str != null) {
            try {
                // Text such as "abc" or " 42" with spaces fails to parse, is logged, and
                // defaultValue is returned.
                return Integer.parseInt(str);
            } catch (Throwable t) {
                log.error("config error, " + str + " should be integer.");
            }
        }

        return defaultValue;
    }

    public static long getLong(String key, long defaultValue){
        String str = ConfigurationUtil.getString(key);
        if (str != null) {
            try {
                return Long.parseLong(str);
            } catch (Throwable t) {
                log.error("config error, " + str + " should be long.");
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue){
        String str = ConfigurationUtil.getString(key);
        if (str != null) {
            try {
                // parseBoolean never throws: any text other than "true" in any case gives false,
                // so the default is used only when the key is absent.
                return Boolean.parseBoolean(str);
            } catch (Throwable t) {
                log.error("config error, " + str + " should be boolean.");
            }
        }
        return defaultValue;
    }
}
