/*
 * Health indicator for RabbitMQ channel availability on this node, based on the count from
 * ChannelFactory.getChannnelNullCount. That count drives the health level, canResponse and the
 * detail text, and each of them queries ChannelFactory again, so two calls in a row may see
 * different counts. actionsWhenExceptions returns a pause action and, only when autoRestart is
 * configured, a restart action carrying the configured delay. Unlike DBIndicator it is not limited
 * to microservice nodes.
 */
package kd.bos.monitor.testspeed.serviceindicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.action.Action;
import kd.bos.mservice.monitor.action.ActionFactory;
import kd.bos.mservice.monitor.action.ActionParam;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;

public class RabbitMqChannelIndicator implements Indicator, IndicatorConfigurable {

    private ItemConfig config = new ItemConfig();

    @Override
    public HealthLevel getHealthLevel() {
        // Example with the default maxTryCount of 20: 0 is NORMAL, 5 is BUSY, 20 is still BUSY and
        // 21 is ERROR.
        int count = getNullChannelCount();
        if (count > config.maxTryCount) {
            return HealthLevel.ERROR;
        }
        if (count > 0) {
            return HealthLevel.BUSY;
        }
        return HealthLevel.NORMAL;

    }

    /**
     * Any Exception or Error from the query reads as zero, so a failed query looks like a healthy
     * node.
     */
    private int getNullChannelCount() {
        try {
            return ChannelFactory.getChannnelNullCount();
        } catch (Exception | Error e) {
            return 0;
        }
    }

    @Override
    public String getName() {
        return "rabbitmqchannel";
    }

    @Override
    public String getDesc() {
        return getName() + ":" + BosRes.get("bos-monitor", "RedisIndicator_1",
                "当前节点获取Rabbitmq的channel，当没有可用channel时，该节点比较繁忙或者异常");
    }

    @Override
    public void touch() {


    }

    @Override
    public boolean canResponse() {
        // True only when the count is zero, so a single null channel already makes this false
        // while the level is merely BUSY.
        return getNullChannelCount()==0;
    }

    @Override
    public boolean isOnlyMservice() {
        return false;
    }

    @Override
    public String getHealthDetail() {
        return "rabbit mq channel get null times: "+getNullChannelCount();
    }

    @Override
    public boolean $configEnable() {
        return config.isEnable();
    }

    private static class ItemConfig extends CommonIndicatorItemConfig {
        /**
         * Off by default, so by default only the pause action is produced.
         */
        private boolean autoRestart=false;
        /**
         * Passed to the restart action as its wait in seconds.
         */
        private int restartAfterSeconds = 120;
        /**
         * Counts above this value, not equal to it, turn the level to ERROR.
         */
        private int maxTryCount = 20;
        @Override
        public void initFieldMeta() {
            super.initFieldMeta();
            ConfigItemMeta normalMaxValueFiledMeta = new ConfigItemMeta("autoRestart").withDefaultValue(false)
                    .withDisplayLabelName("异常自动重启");
            initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);
            ConfigItemMeta busyMaxValueFiledMeta = new ConfigItemMeta("restartAfterSeconds").withDefaultValue(120)
                    .withDisplayLabelName("重启延迟(ms)");
            initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);
            ConfigItemMeta overloadMaxValueFiledMeta = new ConfigItemMeta("maxTryCount").withDefaultValue(20)
                    .withDisplayLabelName("异常次數閥值");
            initInfosMap.put(overloadMaxValueFiledMeta.getFiledName(), overloadMaxValueFiledMeta);
        }
    }
    @Override
    public IndicatorItemConfig getIndicatorConfig() {

        return config;
    }

    @Override
    public List<Action> actionsWhenExceptions() {
        // Level and detail are fetched separately, each with its own ChannelFactory query.
        List<Action> ls = new ArrayList<Action>(2);
        int leve = getHealthLevel().getLevel();
        // The pause action is added on every call, carrying the indicator name, the detail text
        // and the current level.
        ls.add(ActionFactory.getExcutor("pause").withParam(
                new ActionParam().withIndicator(getName()).withDesc(getHealthDetail()).withLevel(leve)));
        // The restart action is added only when autoRestart is set and carries restartAfterSeconds
        // as its wait.
        if(config.autoRestart){
            ls.add(ActionFactory.getExcutor("restart")
                    .withParam(new ActionParam().withIndicator(getName()).withDesc(getHealthDetail()).withWaitSeconds(config.restartAfterSeconds).withLevel(leve))
                    );
        }

        return ls;
    }

    @Override
    public Set<String> getAssistDiagnoseType() {
        // Requests stack diagnostics as the only assist type.
        Set<String> s = new HashSet<String>(2);
        s.add("stack");
        return s;
    }
}
