/*
 * Fills all seven counts of the count base at construction, so an overview is always complete; the
 * arguments are all int, so a swapped pair compiles unnoticed.
 */
package kd.bos.eye.api.dtx.entity.reporter;

/**
 * Counts of all scenes.
 */
public class OverViewInfo extends CommonInfo {

    public OverViewInfo(int total, int success, int rollback, int exception, int autoRepair, int manualRepair, int notRepair) {
        setTotal(total);
        setSuccess(success);
        setRollback(rollback);
        setException(exception);
        setAutoRepair(autoRepair);
        setManualRepair(manualRepair);
        setNotRepair(notRepair);
    }
}
