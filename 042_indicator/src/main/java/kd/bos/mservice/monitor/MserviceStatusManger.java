package kd.bos.mservice.monitor;

import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.items.Indicator;

/**
 * Holds this node's status; IndicatorsInspect sets its level after each inspection (NORMAL before
 * the first).
 */
public class MserviceStatusManger {

    private static volatile MserviceStatus status = new MserviceStatus(HealthLevel.NORMAL);

    public static MserviceStatus getMserviceStatus() {
        return status;
    }

    public static void setNodeHealthLevel(HealthLevel level) {
        if (status.getNodeHealthLevel() != level) {
            status = new MserviceStatus(level);
        }
    }

    /**
     * Whether this node can answer requests: no enabled indicator refuses.
     */
    public static boolean canResponse() {
        for (Indicator indicator : IndicatorChain.getInstance().getIndicators().values()) {
            if (indicator.isEnable() && !indicator.canResponse()) {
                return false;
            }
        }
        return true;
    }
}
