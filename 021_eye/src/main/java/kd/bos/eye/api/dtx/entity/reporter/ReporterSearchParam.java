/*
 * Carries the filter that DtxHandler.reporterParam reads from the JSON body; HistorySQL turns
 * dateRange, sceneId and xid into where conditions, while tenantId and accountId choose the
 * account for the log and account routes.
 */
package kd.bos.eye.api.dtx.entity.reporter;

/**
 * Report filter: dateRange [start, end) as yyyy-MM-dd[ HH:mm:ss]; empty values do not filter.
 */
public class ReporterSearchParam {
    /**
     * reporterParam always overwrites this with the route's kind ("realTime", "history" or null),
     * so a value sent in the body has no effect.
     */
    private String reporterType;
    private String[] dateRange;
    private int type;
    private String dataType;
    private String tenantId;
    private String accountId;
    /**
     * HistorySQL parses this with Long.parseLong, so a non-numeric value fails while the query is
     * built.
     */
    private String sceneId;
    private String xid;

    public String getReporterType() {
        return reporterType;
    }

    public void setReporterType(String reporterType) {
        this.reporterType = reporterType;
    }

    public String[] getDateRange() {
        return dateRange;
    }

    public void setDateRange(String[] dateRange) {
        this.dateRange = dateRange;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

}
