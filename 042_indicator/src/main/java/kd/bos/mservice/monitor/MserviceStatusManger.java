package kd.bos.mservice.monitor;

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
}
