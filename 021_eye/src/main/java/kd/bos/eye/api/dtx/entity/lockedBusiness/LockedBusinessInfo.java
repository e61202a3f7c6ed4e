/*
 * Plain holder for one locked-business row: its own id, the xid, the business id and type, and a
 * creation time. Every field is text with no parsing or checks, so all read null until set.
 */
package kd.bos.eye.api.dtx.entity.lockedBusiness;

public class LockedBusinessInfo {
    private String id;
    private String xid;
    private String businessId;
    private String businessType;
    private String createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

}
