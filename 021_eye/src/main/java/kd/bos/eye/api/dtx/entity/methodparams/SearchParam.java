/*
 * Carries only a tenantId, null until set.
 */
package kd.bos.eye.api.dtx.entity.methodparams;

public class SearchParam {
    private String tenantId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

}
