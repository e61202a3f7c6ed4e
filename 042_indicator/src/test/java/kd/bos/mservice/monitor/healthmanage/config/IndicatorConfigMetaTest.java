/*
 * Builds five configurable indicators and takes each one's config as a CommonIndicatorItemConfig.
 * Each config fills its described items with initFieldMeta(), then the test gathers every field
 * name declared along the config's class chain. It fails, naming the indicator and item, when a
 * described item has no matching field.
 */
package kd.bos.mservice.monitor.healthmanage.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorDef;
import kd.bos.mservice.monitor.healthmanage.indicator.BackendThreadIndicator;
import kd.bos.mservice.monitor.healthmanage.indicator.ConfigurationIndicator;
import kd.bos.mservice.monitor.healthmanage.indicator.DBPoolIndicator;
import kd.bos.mservice.monitor.healthmanage.indicator.FullGCStatics;
import kd.bos.mservice.monitor.healthmanage.indicator.OOMIndicator;

/**
 * The config is set by field name, so every described config item must name a field of its config
 * (the DB pool's once did not).
 */
class IndicatorConfigMetaTest {

    @Test
    void metaNamesAreFieldNames() {
        // ConfigurationIndicator alone needs a JMX definition; any readable MBean attribute serves
        // here, since only its config's field names are checked.
        for (IndicatorConfigurable indicator : Arrays.asList(new BackendThreadIndicator(), new FullGCStatics(),
                new OOMIndicator(), new DBPoolIndicator(), new ConfigurationIndicator(
                        new ServiceHealthIndicatorDef("java.lang:type=Memory", "HeapMemoryUsage", "used", 1L, false)))) {
            // An indicator whose config is of another type fails this cast with
            // ClassCastException, which also fails the test.
            CommonIndicatorItemConfig config = (CommonIndicatorItemConfig) indicator.getIndicatorConfig();
            // Called before initInfosMap is read, because the loop below checks that map's keys.
            config.initFieldMeta();
            Set<String> fields = new HashSet<>();
            // Walks from the config class up to, but not including, Object. Fields declared on any
            // superclass therefore count, and private ones do too because getDeclaredFields
            // includes them.
            for (Class<?> c = config.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    fields.add(f.getName());
                }
            }
            for (String name : config.initInfosMap.keySet()) {
                assertTrue(fields.contains(name), indicator.getName() + " has no config field " + name);
            }
        }
    }
}
