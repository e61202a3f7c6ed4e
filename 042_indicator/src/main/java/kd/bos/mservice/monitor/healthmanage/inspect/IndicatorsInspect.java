/*
 * A single daemon scheduler thread runs inspect, which can also be called directly; each result
 * becomes the stored status. lastLevels carries each indicator's level from one inspection to the
 * next, so actions fire on the change into ERROR rather than on every round.
 * getConfigableIndicatorMeta lists the config fields separately and does not touch the inspection
 * state.
 */
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.monitor.action.Action;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.items.Indicator;

/**
 * Inspects this node's health: samples the indicators of IndicatorChain, takes the worst level of
 * the enabled ones as the node's (MserviceStatusManger's status), and runs the actions of each
 * indicator that has just turned ERROR. HealthService (024_lifecycle) starts it every 10 seconds.
 */
public class IndicatorsInspect {

    private static final Log log = LogFactory.getLog(IndicatorsInspect.class);

    /**
     * Used for both the first delay and the gap between runs. With a fixed delay, a slow
     * inspection pushes the next one back instead of overlapping it.
     */
    private static final long INTERVAL_SECONDS = 10;

    /**
     * Concurrent because inspect may run on the timer thread and on a direct caller at once. It is
     * keyed by indicator name, so two indicators with the same name share an entry.
     */
    private static final Map<String, HealthLevel> lastLevels = new ConcurrentHashMap<>();

    private static ScheduledExecutorService timer;

    /**
     * The lock and the null check make repeated starts harmless: only the first call creates the
     * timer.
     */
    public static synchronized void start() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "health-indicators-inspect");
                t.setDaemon(true);
                return t;
            });
            // An exception escaping a run would end a fixed-delay schedule for good; inspect
            // catches each indicator's exceptions inside its loop.
            timer.scheduleWithFixedDelay(IndicatorsInspect::inspect, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * @return the node's health level
     */
    public static HealthLevel inspect() {
        IndicatorChain chain = IndicatorChain.getInstance();
        chain.touch();
        // Starts at NORMAL, so a node with no enabled indicators is NORMAL; e.g. indicators at
        // BUSY and OVERLOAD give OVERLOAD.
        HealthLevel nodeLevel = HealthLevel.NORMAL;
        for (Indicator indicator : chain.getIndicators().values()) {
            // Disabled indicators neither raise the level nor update lastLevels. So an indicator
            // re-enabled while still at ERROR does not fire its actions again.
            if (!indicator.isEnable()) {
                continue;
            }
            try {
                HealthLevel level = indicator.getHealthLevel();
                if (level.getLevel() > nodeLevel.getLevel()) {
                    nodeLevel = level;
                }
                // put returns the previous level, or null the first time, so an indicator that is
                // ERROR on its first inspection fires its actions too.
                HealthLevel last = lastLevels.put(indicator.getName(), level);
                // E.g. BUSY then ERROR fires the actions once; ERROR again fires nothing; NORMAL
                // then ERROR fires them again.
                if (level == HealthLevel.ERROR && last != HealthLevel.ERROR) {
                    for (Action action : indicator.actionsWhenExceptions()) {
                        action.execute();
                    }
                }
            } catch (Exception e) {
                // A failing indicator is logged and skipped, so it neither raises nor lowers the
                // node level. If an action throws, lastLevels already holds ERROR, so the
                // remaining actions are not retried on the next round.
                log.error("inspect indicator " + indicator.getName() + " exception", e);
            }
        }
        // Set only after the whole loop, so readers never see a level from a half-finished
        // inspection.
        MserviceStatusManger.setNodeHealthLevel(nodeLevel);
        return nodeLevel;
    }

    /**
     * The config fields (with their defaults) of each configurable indicator, by indicator name.
     */
    public static Map<String, Map<String, ConfigItemMeta>> getConfigableIndicatorMeta() {
        Map<String, Map<String, ConfigItemMeta>> metas = new LinkedHashMap<>();
        for (Indicator indicator : IndicatorChain.getInstance().getIndicators().values()) {
            if (indicator instanceof IndicatorConfigurable
                    && ((IndicatorConfigurable) indicator).getIndicatorConfig() instanceof CommonIndicatorItemConfig) {
                CommonIndicatorItemConfig config = (CommonIndicatorItemConfig) ((IndicatorConfigurable) indicator).getIndicatorConfig();
                // Runs on every call, so the map is filled before it is read; the copy keeps later
                // changes to the config's own map out of the result.
                config.initFieldMeta();
                metas.put(indicator.getName(), new LinkedHashMap<>(config.getInitInfosMap()));
            }
        }
        return metas;
    }
}
