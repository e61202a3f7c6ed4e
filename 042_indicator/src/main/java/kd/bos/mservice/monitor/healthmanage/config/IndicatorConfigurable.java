/*
 * Implementations supply the name used for their setting and their config object; the default
 * $configEnable reads that config's enable flag.
 */
package kd.bos.mservice.monitor.healthmanage.config;

/**
 * An indicator whose config fields are set from ZooKeeper or the setting health.indicator.&lt;name&gt;
 * (a JSON object of field name to value).
 */
public interface IndicatorConfigurable {

    String getName();

    IndicatorItemConfig getIndicatorConfig();

    /**
     * Whether the config enables this indicator.
     */
    default boolean $configEnable() {
        return getIndicatorConfig().isEnable();
    }
}
