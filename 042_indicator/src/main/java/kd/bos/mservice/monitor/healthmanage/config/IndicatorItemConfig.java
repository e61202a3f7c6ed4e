/*
 * The one thing every config must answer is whether its indicator is enabled.
 */
package kd.bos.mservice.monitor.healthmanage.config;

/**
 * An indicator's config: its fields (and those of its direct superclass) are set by name from the
 * config JSON.
 */
public interface IndicatorItemConfig {

    boolean isEnable();
}
