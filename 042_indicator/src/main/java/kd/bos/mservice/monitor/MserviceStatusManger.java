/*
 * Publishes the node's health three ways: through a volatile status reference, through a metric
 * gauge that maps the level to a console code, and through canResponse. canResponse asks the
 * enabled indicators directly instead of reading the stored level.
 */
package kd.bos.mservice.monitor;

import kd.bos.metric.MetricSystem;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.util.ExceptionUtils;

/**
 * Holds this node's status; IndicatorsInspect sets its level after each inspection (NORMAL before
 * the first).
 */
public class MserviceStatusManger {

    /**
     * Volatile and replaced whole, so readers on other threads see each new status without
     * locking.
     */
    private static volatile MserviceStatus status = new MserviceStatus(HealthLevel.NORMAL);

    /**
     * The levels in the codes of the console's node-health widget (021's ServiceHealthHandler): 10
     * healthy, 40 busy, 100 overload; ERROR has no code of its own there (200, shown as an error).
     */
    private static final int[] NODE_HEALTH_CODES = {10, 40, 100, 200};

    static {
        try {
            // The lambda is evaluated on each read of the gauge; e.g. OVERLOAD (level 2) reports
            // 100.
            MetricSystem.registerGauge("kd.metrics.mservice.nodehealth", () -> NODE_HEALTH_CODES[status.getNodeHealthLevel().getLevel()]);
        } catch (Throwable e) {
            // A failure in the metric setup goes to ExceptionUtils instead of failing class
            // initialization, so the status still works without the gauge.
            ExceptionUtils.parseException(e);
        }
    }

    public static MserviceStatus getMserviceStatus() {
        return status;
    }

    public static void setNodeHealthLevel(HealthLevel level) {
        // The same level keeps the current object, so a repeated inspection makes no new status.
        if (status.getNodeHealthLevel() != level) {
            status = new MserviceStatus(level);
        }
    }

    /**
     * Whether this node can answer requests: no enabled indicator refuses.
     */
    public static boolean canResponse() {
        // Reads the indicators live, so the answer can differ from the stored level between
        // inspections; with no indicators it is true.
        for (Indicator indicator : IndicatorChain.getInstance().getIndicators().values()) {
            if (indicator.isEnable() && !indicator.canResponse()) {
                return false;
            }
        }
        return true;
    }
}
