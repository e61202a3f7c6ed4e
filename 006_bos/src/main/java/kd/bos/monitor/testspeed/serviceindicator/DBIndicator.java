/*
 * Health indicator for database access time on this node. doTest runs one randomly chosen database
 * connection tester from KDConnectionTesterCreator, while getHealthLevel and getHealthDetail read
 * count and getAvgMs inherited from AbstractIndicator. ItemConfig holds the millisecond thresholds
 * that turn the average into NORMAL, BUSY or OVERLOAD, and isOnlyMservice limits the indicator to
 * microservice nodes.
 */
package kd.bos.monitor.testspeed.serviceindicator;

import java.security.SecureRandom;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.monitor.testspeed.KDConnectionTesterCreator;
import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;

public class DBIndicator extends AbstractIndicator implements IndicatorConfigurable {

    /**
     * Asked for a fresh tester list on every doTest call.
     */
    private KDConnectionTesterCreator creatror = new KDConnectionTesterCreator();
    private final SecureRandom random = new SecureRandom();
    private ItemConfig config = new ItemConfig();
    @Override
    public HealthLevel getHealthLevel() {
        // A count above 3 forces OVERLOAD before the average is even read, matching the text of
        // getHealthDetail.
        if(count.get()>3){
            return HealthLevel.OVERLOAD;
        }
        // Example with the defaults: 150 ms is NORMAL, 350 ms is BUSY (above 200, at most 500),
        // and 800 ms is OVERLOAD.
        int avgMs = getAvgMs();
        if (avgMs <= config.normalMaxValue) {
            return HealthLevel.NORMAL;
        } else if (avgMs <= config.busyMaxValue) {
            return HealthLevel.BUSY;
        } else if (avgMs <= config.overloadMaxValue) {
            return HealthLevel.OVERLOAD;
        } else {
            return HealthLevel.OVERLOAD;
        }

    }

    @Override
    public String getName() {
        return "db";
    }

    @Override
    public String getDesc() {
        return getName() + ":" + BosRes.get("bos-monitor", "DBIndicator_1",
                "当前节点访问DB的时间，当超过阀值时，该节点比较繁忙或者过载");
    }

    @Override
    public void doTest() {
        // With count above 5 no new test starts; at 4 or 5 tests still run although the level
        // already reads OVERLOAD.
        if(count.get()>5){
            return;
        }
        List<SpeedTest> testors = creatror.getTesters();
        // nextInt needs a positive bound, so getTesters must return at least one tester or this
        // throws IllegalArgumentException.
        int index = random.nextInt(testors.size());
        testors.get(index).doTest();
    }

    @Override
    public boolean isOnlyMservice() {
        return true;
    }

    @Override
    public String getHealthDetail() {
        // Same threshold as getHealthLevel, so level and detail agree on the count case.
        if(count.get()>3){
            return "over 3 times speedTest not response";
        }
        return "avg access test time(ms):" + getAvgMs();
    }

    @Override
    public boolean $configEnable() {
        return config.isEnable();
    }

    private static class ItemConfig extends CommonIndicatorItemConfig {

        /**
         * Thresholds in milliseconds; each bound is inclusive and they are checked in ascending
         * order.
         */
        private int normalMaxValue = 200;
        private int busyMaxValue = 500;
        private int overloadMaxValue = 2000;

        /**
         * Registers metadata for each threshold under its field name, which ties the configuration
         * entries to these fields.
         */
        @Override
        public void initFieldMeta() {
            super.initFieldMeta();
            ConfigItemMeta normalMaxValueFiledMeta = new ConfigItemMeta("normalMaxValue").withDefaultValue(200)
                    .withDisplayLabelName("正常最大响应时间(ms)");
            initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);
            ConfigItemMeta busyMaxValueFiledMeta = new ConfigItemMeta("busyMaxValue").withDefaultValue(500)
                    .withDisplayLabelName("繁忙最大响应时间(ms)");
            initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);
            ConfigItemMeta overloadMaxValueFiledMeta = new ConfigItemMeta("overloadMaxValue").withDefaultValue(1000)
                    .withDisplayLabelName("过载最大响应时间(ms)");
            initInfosMap.put(overloadMaxValueFiledMeta.getFiledName(), overloadMaxValueFiledMeta);
        }
    }

    @Override
    public IndicatorItemConfig getIndicatorConfig() {

        return config;
    }
}
