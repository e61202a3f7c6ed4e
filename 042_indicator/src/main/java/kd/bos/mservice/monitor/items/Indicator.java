/*
 * Declares what every health indicator provides. touch() takes a sample, and getHealthLevel(),
 * canResponse() and getHealthDetail() report on it. The defaults give an indicator no error
 * actions and no diagnosis kinds. They make it enabled unless it implements IndicatorConfigurable,
 * in which case its config decides.
 */
package kd.bos.mservice.monitor.items;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.action.Action;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;

/**
 * One measure of this node's health, registered through META-INF/services and sampled by
 * IndicatorChain.touch().
 */
public interface Indicator {

    HealthLevel getHealthLevel();

    String getName();

    String getDesc();

    /**
     * Takes a sample.
     */
    void touch();

    /**
     * False when the node should refuse requests.
     */
    boolean canResponse();

    boolean isOnlyMservice();

    /**
     * An indicator counts as not web-only unless it overrides this.
     */
    default boolean isOnlyWeb() {
        return false;
    }

    String getHealthDetail();

    /**
     * A configurable indicator is enabled by its config; others always are.
     */
    default boolean isEnable() {
        // The instanceof test runs first, so the cast only ever happens on a configurable
        // indicator.
        return !(this instanceof IndicatorConfigurable) || ((IndicatorConfigurable) this).$configEnable();
    }

    /**
     * The actions to run when this indicator reports ERROR.
     */
    default List<Action> actionsWhenExceptions() {
        return Collections.emptyList();
    }

    /**
     * The kinds of diagnosis that help explain this indicator.
     */
    default Set<String> getAssistDiagnoseType() {
        return Collections.emptySet();
    }
}
