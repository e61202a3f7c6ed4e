/*
 * Rates the node's health by how many long-running background threads it has. touch() samples the
 * count into a volatile field, and getHealthLevel() and getHealthDetail() read that last sample
 * against the two thresholds held in the nested config, so the level only changes after a new
 * touch().
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bundle.Resources;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.thread.RunningThreadManage;

/**
 * 后台线程数指标
 */
public class BackendThreadIndicator implements Indicator, IndicatorConfigurable {

    /**
     * Last sampled thread count; volatile so readers on other threads see the value written by the
     * most recent touch(). Stays 0 until the first touch().
     */
    private volatile int runningThreadCount = 0;

    private ItemConfig config = new ItemConfig();

    @Override
    public HealthLevel getHealthLevel() {
        // Both bounds are inclusive: with the defaults 50 and 150, a count of 50 is NORMAL, 120 is
        // BUSY and 151 is OVERLOAD.
        if (runningThreadCount <= this.config.normalMaxValue) {
            return HealthLevel.NORMAL;
        } else if (runningThreadCount <= this.config.busyMaxValue) {
            return HealthLevel.BUSY;
        } else {
            return HealthLevel.OVERLOAD;
        }
    }

    @Override
    public String getName() {
        return "backendthread";
    }

    @Override
    public String getDesc() {
        return "BackendThreadIndicator:" + Resources.get("bos-healthmanage", "BackendThreadIndicator_3", "各种后台线程活跃指标，线程数超过阀值后，该节点比较繁忙或者过载", new Object[0]);
    }

    @Override
    public void touch() {
        // Overwrites rather than accumulates, so each call replaces the previous sample.
        this.runningThreadCount = RunningThreadManage.longRunningCount(6);
    }

    @Override
    public boolean canResponse() {
        return true;
    }

    @Override
    public boolean isOnlyMservice() {
        return true;
    }

    @Override
    public String getHealthDetail() {
        return "Running Thread Count is [" + this.runningThreadCount + "] ";
    }

    @Override
    public boolean $configEnable() {
        return config.isEnable();
    }

    /**
     * Holds the two inclusive upper bounds used by getHealthLevel(); initFieldMeta() registers
     * metadata for them under the same names as the fields, with defaults equal to the field
     * initializers.
     */
    private static class ItemConfig extends CommonIndicatorItemConfig {

        private int normalMaxValue = 50;

        private int busyMaxValue = 150;

        @Override
        public void initFieldMeta() {
            super.initFieldMeta();

            ConfigItemMeta normalMaxValueFiledMeta = new ConfigItemMeta("normalMaxValue").withDefaultValue(50).withDisplayLabelName(Resources.get("bos-healthmanage", "BackendThreadIndicator_1", "正常状态最高阀值", new Object[0]));
            this.initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);

            ConfigItemMeta busyMaxValueFiledMeta = new ConfigItemMeta("busyMaxValue").withDefaultValue(150).withDisplayLabelName(Resources.get("bos-healthmanage", "BackendThreadIndicator_1", "繁忙状态最高阀值", new Object[0]));
            this.initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);

        }

    }

    @Override
    public Set<String> getAssistDiagnoseType() {
        // A fresh set is built on every call, so callers may modify it.
        Set<String> s = new HashSet<>(2);
        s.add("backendthreadstack");
        return s;
    }

    @Override
    public IndicatorItemConfig getIndicatorConfig() {
        return config;
    }
}
