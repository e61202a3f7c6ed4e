/*
 * Reports the node as failed once OutOfMemoryObserver has recorded an out-of-memory error, and
 * exposes that state as a 0/1 gauge registered when the class loads. After an OOM the health level
 * is ERROR, canResponse turns false, and the detail carries the first recorded OOM stack.
 * actionsWhenExceptions then asks for a pause and a dump, plus a delayed restart when autoRestart
 * is set. Both settings are filled by field name from external configuration.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bundle.Resources;
import kd.bos.metric.MetricSystem;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.action.Action;
import kd.bos.mservice.monitor.action.ActionFactory;
import kd.bos.mservice.monitor.action.ActionParam;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.thread.OutOfMemoryObserver;
import kd.bos.util.EnvUtils;
import kd.bos.util.ExceptionUtils;

public class OOMIndicator implements Indicator, IndicatorConfigurable {

    private ItemConfig config = new ItemConfig();

    static {
        try {
            String registerMetricKey = "kd.metrics.jvm.oom";
            // The gauge is evaluated on each read, so it reports 1 as soon as an OOM is recorded.
            // Catching Throwable keeps a registration failure from failing class initialization.
            MetricSystem.registerGauge(registerMetricKey, () -> OutOfMemoryObserver.hasOOM() ? 1 : 0);
        } catch (Throwable e) {
            ExceptionUtils.parseException(e);
        }
    }
    @Override
    public HealthLevel getHealthLevel() {
        if (OutOfMemoryObserver.hasOOM()) {
            return HealthLevel.ERROR;
        }
        return HealthLevel.NORMAL;
    }

    @Override
    public String getName() {
        return "oom";
    }

    @Override
    public String getDesc() {
        return getName() + ":" + Resources.get("bos-healthmanage",
                "OOMIndicator_1",
                "当出现OOM，该节点异常",
                new Object[0]);
    }

    @Override
    public void touch() {

    }

    @Override
    public boolean canResponse() {
        // Once any OOM has occurred, responses stop; nothing in this class resets the flag.
        return !OutOfMemoryObserver.hasOOM();
    }

    @Override
    public boolean isOnlyMservice() {
        return false;
    }

    @Override
    public String getHealthDetail() {
        if (OutOfMemoryObserver.hasOOM()) {
            // Uses the first recorded stack, so later OOMs do not change the text.
            return "error case by : " + OutOfMemoryObserver.getFirstOOMStack();
        }
        return "no oom";

    }


    @Override
    public boolean $configEnable() {
        return config.isEnable();
    }

    /**
     * Field names must equal the ConfigItemMeta names, because settings are written into fields by
     * name.
     */
    private static class ItemConfig extends CommonIndicatorItemConfig {

        /**
         * Restarts are enabled by default only when running inside a container.
         */
        private boolean autoRestart = EnvUtils.isRunningInsideContainer();

        private int restartAfterSeconds = 5 * 60; //5Min

        @Override
        public void initFieldMeta() {
            super.initFieldMeta();
            ConfigItemMeta normalMaxValueFiledMeta = new ConfigItemMeta("autoRestart")
                    .withDefaultValue(EnvUtils.isRunningInsideContainer())
                    .withDisplayLabelName("异常自动重启");

            initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);

            ConfigItemMeta busyMaxValueFiledMeta = new ConfigItemMeta("restartAfterSeconds")
                    .withDefaultValue(5 * 60)
                    .withDisplayLabelName("重启延迟(s)"
                    );
            initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);
        }
    }

    @Override
    public IndicatorItemConfig getIndicatorConfig() {
        return config;
    }


    @Override
    public List<Action> actionsWhenExceptions() {
        List<Action> ls = new ArrayList<>(2);
        // The level is computed once and shared by all actions; the detail text is recomputed for
        // each action.
        int leve = getHealthLevel().getLevel();
        // Actions are listed as pause, then dump, then the optional restart.
        ls.add(ActionFactory.getExcutor("pause").withParam(new ActionParam()
                .withIndicator(getName())
                .withDesc(getHealthDetail())
                .withLevel(leve)));
        ls.add(ActionFactory.getExcutor("dump").withParam(new ActionParam()
                .withIndicator(getName())
                .withDesc(getHealthDetail())
                .withLevel(leve)));

        if (config.autoRestart) {
            // The restart waits restartAfterSeconds, which defaults to 300.
            ls.add(ActionFactory.getExcutor("restart").withParam(new ActionParam()
                    .withIndicator(getName())
                    .withDesc(getHealthDetail())
                    .withWaitSeconds(config.restartAfterSeconds)
                    .withLevel(leve)));
        }

        return ls;
    }

    @Override
    public Set<String> getAssistDiagnoseType() {
        Set<String> s = new HashSet<>(2);
        // Diagnosis type names reported for this indicator.
        s.add("oomstack");
        s.add("stack");
        return s;
    }

}
