/*
 * Static entry point for cost collection: hands out Cost timers and logs statistics through
 * CollectorHolder, whose enabled flag switches both off.
 */
package kd.sdk.kingscript.performance;

import kd.sdk.kingscript.config.ConfigurableItem;

public interface Collector {

    @ConfigurableItem(desc = "启用耗费采集")
    static void setEnabled(boolean enabled) {
        CollectorHolder.enabled = enabled;
    }

    static boolean isEnabled() {
        return CollectorHolder.enabled;
    }

    static Cost cost(String type, String name) {
        return CollectorHolder.cost(type, name);
    }

    static void log(){
        CollectorHolder.log();
    }
}
