/*
 * Holds one tenant's counts, keyed by a settable tenantId and filled in a single call.
 */
package kd.bos.eye.api.dtx.entity.reporter;

/**
 * Counts of one tenant.
 */
public class TenantViewInfo extends CommonInfo {
    private String tenantId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Sets all seven counts at once, in the same argument order as the OverViewInfo constructor; a
     * swapped pair of int arguments would compile unnoticed.
     */
    public void setMultiField(int total, int success, int rollback, int exception, int autoRepair, int manualRepair, int notRepair) {
        setTotal(total);
        setSuccess(success);
        setRollback(rollback);
        setException(exception);
        setAutoRepair(autoRepair);
        setManualRepair(manualRepair);
        setNotRepair(notRepair);
    }
}
