/*
 * Builds the settings key for a registry address from the discovery type.
 */
package kd.bos.mservice.config;

import kd.bos.util.SystemProperties;

public class MserviceConfigUtil {

    /**
     * The registry address configured for a discovery type (setting mservice.registry.&lt;type&gt;.url),
     * or null, so callers fall back to their own settings.
     */
    public static String getRegisterUrlByType(String discoveryType) {
        // Example: the type nacos reads the setting mservice.registry.nacos.url through
        // SystemProperties.getWithEnv.
        return SystemProperties.getWithEnv("mservice.registry." + discoveryType + ".url");
    }
}
