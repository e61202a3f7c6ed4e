/*
 * Drives ConfigurationIndicator from a test MBean on the platform MBean server. sampled() sets the
 * gauge, then builds an indicator that reads its Value attribute against a high level of 100,
 * inits it and touches it. The test checks level and response at 80, 85 and 96.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorDef;

/**
 * The level thresholds of a JMX indicator: the average against the high level, 80% and 95% by
 * default, and the response threshold of 95%.
 */
class ConfigurationIndicatorTest {

    /**
     * Standard MBean naming: the interface is the class name plus MBean, so registering a Gauge
     * exposes getValue() as the attribute Value.
     */
    public interface GaugeMBean {
        double getValue();
    }

    public static class Gauge implements GaugeMBean {
        /**
         * volatile so a value set by the test is seen by whichever thread reads the attribute.
         */
        volatile double value;

        @Override
        public double getValue() {
            return value;
        }
    }

    private static ConfigurationIndicator sampled(Gauge gauge, double value) {
        gauge.value = value;
        // A fresh indicator per sample, so no level carries over between samples; the key is null
        // because Value is a plain double, not composite data.
        ConfigurationIndicator indicator = new ConfigurationIndicator(
                new ServiceHealthIndicatorDef("kd.test:type=Gauge", "Value", null, 100L, false));
        indicator.init();
        indicator.touch();
        return indicator;
    }

    @Test
    void levelsByThreshold() throws Exception {
        Gauge gauge = new Gauge();
        // Registered once for the test under the name the definition reads; registering the same
        // name again would throw InstanceAlreadyExistsException.
        ManagementFactory.getPlatformMBeanServer().registerMBean(gauge, new ObjectName("kd.test:type=Gauge"));

        ConfigurationIndicator indicator = sampled(gauge, 80);
        assertEquals(HealthLevel.NORMAL, indicator.getHealthLevel());
        assertTrue(indicator.canResponse());

        assertEquals(HealthLevel.BUSY, sampled(gauge, 85).getHealthLevel());

        indicator = sampled(gauge, 96);
        assertEquals(HealthLevel.OVERLOAD, indicator.getHealthLevel());
        assertFalse(indicator.canResponse());
        // With high 100 and used 96, the percent is 96 / 100 = 96%, past the 95% response
        // threshold, which is why canResponse() is false above.
        assertEquals("high: 100,used: 96.00, percent: 96%", indicator.getHealthDetail());
    }
}
