/*
 * Request holder with no defaults of its own: tenantId and fids are null until set, and size is 0,
 * not -1, when the client sends none.
 */
package kd.bos.eye.api.dtx.entity.lockedBusiness;

/**
 * tenantId: empty for every tenant; size: rows in all (-1 no limit); fids: rows to delete.
 */
public class LockedBusinessSearchParam {
    private String tenantId;
    private int size;
    private String[] fids;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String[] getFids() {
        return fids;
    }

    public void setFids(String[] fids) {
        this.fids = fids;
    }

}
