/*
 * Plain counter holder for a report. All counts are primitive ints, so an unset count reads 0.
 * Nothing here checks that success, rollback and exception add up to total, or that the repair
 * counts do.
 */
package kd.bos.eye.api.dtx.entity.reporter;

/**
 * Transaction counts of a report.
 */
public class CommonInfo {
    /**
     * Each count is set on its own; none is derived from another here.
     */
    private int total;
    private int success;
    private int rollback;
    private int exception;
    private int autoRepair;
    private int manualRepair;
    private int notRepair;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getRollback() {
        return rollback;
    }

    public void setRollback(int rollback) {
        this.rollback = rollback;
    }

    public int getException() {
        return exception;
    }

    public void setException(int exception) {
        this.exception = exception;
    }

    public int getAutoRepair() {
        return autoRepair;
    }

    public void setAutoRepair(int autoRepair) {
        this.autoRepair = autoRepair;
    }

    public int getManualRepair() {
        return manualRepair;
    }

    public void setManualRepair(int manualRepair) {
        this.manualRepair = manualRepair;
    }

    public int getNotRepair() {
        return notRepair;
    }

    public void setNotRepair(int notRepair) {
        this.notRepair = notRepair;
    }

}
