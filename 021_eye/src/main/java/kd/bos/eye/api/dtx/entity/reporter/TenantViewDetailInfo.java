/*
 * Groups one tenant's per-account counts before HistoryTenantViewDao.translate merges them into
 * TenantViewInfo rows.
 */
package kd.bos.eye.api.dtx.entity.reporter;

import java.util.Map;

/**
 * Counts of one tenant per account id (null for an account whose query failed).
 */
public class TenantViewDetailInfo {
    private String tenantId;
    private String tenantName;
    /**
     * The constructor keeps the reference it is given and makes no copy, so later changes the
     * caller makes to the map show through getResultMap.
     */
    private Map<String, CommonInfo> resultMap;

    public TenantViewDetailInfo(String tenantId, String tenantName, Map<String, CommonInfo> resultMap) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        this.resultMap = resultMap;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public Map<String, CommonInfo> getResultMap() {
        return resultMap;
    }
}
